package com.taldatec.smi;

/**
 * A REVISION clause of a MODULE-IDENTITY.
 */
public interface IRevision {

  /** Gets the quoted revision date. */
  String getRevision();

  /** Gets the quoted description. */
  String getDescription();
}
