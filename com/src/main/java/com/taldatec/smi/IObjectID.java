package com.taldatec.smi;

import java.util.List;

/**
 * An object identifier.
 */
public interface IObjectID {

  /** Gets the number of sub-identifiers. */
  int size();

  boolean isLessThan(IObjectID oid);

  /** Checks whether all sub-identifiers are resolved to numbers. */
  boolean isValid();

  boolean isParentOf(IObjectID oid);

  boolean isRootOf(IObjectID oid);

  boolean isChildOf(IObjectID oid);

  boolean isDescendantOf(IObjectID oid, int levelDistance);

  /** Gets the object identifier without its last sub-identifier. */
  IObjectID trim();

  boolean isEmpty();

  List getSubIdentifiers();

  String getLastSubIdentifier();
}
