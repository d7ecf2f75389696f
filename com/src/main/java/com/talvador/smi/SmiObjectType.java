package com.talvador.smi;

import java.util.List;

import org.snmp4j.smi.MaxAccess;
import org.snmp4j.smi.Variable;

/**
 * An OBJECT-TYPE definition: a scalar, a table, a table entry (row) or a column.
 */
public interface SmiObjectType extends SmiObject {

  /**
   * Gets the MAX-ACCESS (or ACCESS) of the object.
   * @return
   *    the maximum access.
   */
  MaxAccess getMaxAccess();

  /**
   * Gets the unquoted UNITS clause.
   * @return
   *    the units or <code>null</code>.
   */
  String getUnits();

  /**
   * Gets the maximum length of the text form of a value of this object.
   * @return
   *    the maximum length or -1 if it is not known.
   */
  int getMaxValueLength();

  /**
   * Gets the minimum length of the text form of a value of this object.
   * @return
   *    the minimum length or -1 if it is not known.
   */
  int getMinValueLength();

  /**
   * Gets the DEFVAL clause as written in the MIB.
   * @return
   *    the default value text or <code>null</code>.
   */
  String getDefaultValue();

  /**
   * Gets the DEFVAL clause as a variable.
   * @return
   *    the default value or <code>null</code> if none is defined or it cannot be converted.
   */
  Variable getDefaultVariable();

  /**
   * Creates a new variable of this object's syntax, set to the default value if there is one.
   * @return
   *    a new variable.
   */
  Variable createNewVariable();

  /**
   * Gets the syntax of the object.
   * @return
   *    the syntax or <code>null</code> if the object has none.
   */
  SmiSyntax getSyntax();

  /**
   * Gets the columns of a table entry.
   * @return
   *    the columns or <code>null</code> if this object is not a table entry.
   */
  List<SmiObjectType> getColumns();

  /**
   * Gets the index objects of a table entry.
   * @return
   *    the index objects or <code>null</code> if this object is not a table entry.
   */
  List<SmiObjectTypeIndex> getIndexObjects();
}
