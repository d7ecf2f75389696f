package com.taldatec.smi;

import java.util.Vector;

/**
 * The INDEX or AUGMENTS clause of a table entry.
 */
public interface IIndexPart {

  /** Gets the index object names (live). */
  Vector getIndexPartVector();

  String[] getIndexPart();

  boolean isAugment();

  boolean isImplied();

  /** Gets the kind: 1 INDEX, 2 AUGMENTS, 3 EXTENDS. */
  int getType();
}
