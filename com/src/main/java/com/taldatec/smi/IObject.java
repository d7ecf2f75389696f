package com.taldatec.smi;

/**
 * A definition of a MIB module: an object with a name and (mostly) an
 * object identifier.
 */
public interface IObject {

  /** Gets the name of this object. */
  String getName();

  /** Gets the object identifier as dotted numeric text, "" if it has none. */
  String getPrintableOid();

  /** Gets the object identifier. */
  IObjectID getObjectID();

  /** Gets the ID of the module this object is defined in. */
  Integer getModuleID();

  /** Gets the definition type code, an index into SMI.ENTRY_TYPES. */
  int getType();

  /** Gets the definition type name, e.g. "OBJECT-TYPE". */
  String getTypeString();

  /** Gets the status, e.g. "current", or <code>null</code>. */
  String getStatus();

  /** Gets the quoted description or <code>null</code>. */
  String getDescription();

  /** Gets the quoted reference or <code>null</code>. */
  String getReference();
}
