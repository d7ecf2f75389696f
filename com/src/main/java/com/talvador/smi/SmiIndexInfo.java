package com.talvador.smi;

/**
 * Describes how one index value is encoded in the instance OID of a table row.
 */
public interface SmiIndexInfo {

  /**
   * Tells whether the index is IMPLIED, i.e. its length is not encoded.
   * @return
   *    <code>true</code> for an implied length index.
   */
  boolean hasImpliedLength();

  /**
   * Gets the minimum number of sub-identifiers the index value takes.
   * @return
   *    the minimum length.
   */
  int getMinLength();

  /**
   * Gets the maximum number of sub-identifiers the index value takes.
   * @return
   *    the maximum length.
   */
  int getMaxLength();

  /**
   * Gets the SNMP syntax of the index value.
   * @return
   *    one of the SNMP4J {@link org.snmp4j.smi.SMIConstants} syntax values.
   */
  int getSnmpSyntax();

  /**
   * Gets the table entry this index belongs to.
   * @return
   *    the table entry.
   */
  SmiObjectType getTableEntry();
}
