package com.taldatec.smi;

/**
 * A value or size range of a syntax.
 */
public interface IRange {

  Long getLower();

  Long getUpper();

  long getLowerValue();

  long getUpperValue();
}
