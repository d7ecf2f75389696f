package com.taldatec.smi;

/**
 * A MODULE clause of a MODULE-COMPLIANCE definition.
 */
public interface IRequirementsSpec {

  /** Gets the module name, <code>null</code> for the defining module. */
  String getModuleName();

  String[] getMandatory();

  IVariation[] getVariations();

  boolean hasMandatory();

  boolean hasVariations();
}
