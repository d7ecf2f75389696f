package com.taldatec.smi;

/**
 * A SUPPORTS clause of an AGENT-CAPABILITIES definition.
 */
public interface IImplementationSpec {

  String getSupports();

  String[] getIncludedGroups();

  IVariation[] getVariations();

  boolean hasVariations();
}
