/*
 * Read-only view of an OBJECT-TYPE definition, adding access, syntax, default value, units, index
 * clause and table-role queries to IObject.
 */
package com.taldatec.smi;

/**
 * An OBJECT-TYPE definition.
 */
public interface IObjectType extends IObject {

  String getAccess();

  ISyntax getSyntaxDef();

  String getDefaultValue();

  String getUnits();

  IIndexPart getIndex();

  String[] getTableEntries();

  boolean isTable();

  boolean isColumnarObject();

  boolean isScalar();

  boolean hasIndexPart();
}
