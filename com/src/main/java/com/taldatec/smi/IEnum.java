package com.taldatec.smi;

/**
 * A named number of an enumeration or BITS syntax.
 */
public interface IEnum {

  String getLabel();

  /** Gets the value as written in the source. */
  String getValue();

  /** Gets the value as number. */
  long getLongValue();

  String getComment();

  boolean hasComment();
}
