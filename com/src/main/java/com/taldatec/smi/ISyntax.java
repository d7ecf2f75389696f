package com.taldatec.smi;

/**
 * A SYNTAX clause: the syntax name, its kind and its restrictions.
 */
public interface ISyntax {

  /** Gets the syntax name, e.g. "OCTET STRING" or a textual convention. */
  String getSyntax();

  /**
   * Gets the kind: 0 ASN.1 type, 1 application type, 2 SEQUENCE OF,
   * 3 named type or textual convention.
   */
  int getType();

  boolean hasEnums();

  IEnum[] getEnums();

  boolean hasRanges();

  IRange[] getRanges();
}
