package com.taldatec.smi.ext;

import com.taldatec.smi.IIndexPart;

/**
 * A modifiable INDEX or AUGMENTS clause.
 */
public interface SMIIndexPart extends IIndexPart {

  /** Sets whether the last index is IMPLIED. */
  void setImplied(boolean implied);
}
