/*
 * Modifiable range whose setters take primitive longs, so none of them can set a null bound.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.IRange;

/**
 * A modifiable range.
 */
public interface SMIRange extends IRange {

  void setLower(long value);

  void setUpper(long value);

  void setLowerValue(long value);

  void setUpperValue(long value);
}
