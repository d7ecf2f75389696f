package com.talvador.smi;

/**
 * The kinds of SMI objects. OBJECT-TYPEs are split into scalars, tables, table entries (rows)
 * and columns.
 */
public enum SmiType {
  /** A plain OBJECT IDENTIFIER value assignment. */
  OBJECT_IDENTIFIER,
  /** An OBJECT-IDENTITY. */
  OBJECT_IDENTITY,
  OBJECT_TYPE_SCALAR,
  /** The SEQUENCE OF object of a table. */
  OBJECT_TYPE_TABLE,
  /** The row object of a table, the one with the INDEX or AUGMENTS clause. */
  OBJECT_TYPE_TABLE_ENTRY,
  OBJECT_TYPE_COLUMN,
  TRAP_TYPE,
  NOTIFICATION_TYPE,
  TEXTUAL_CONVENTION,
  MODULE_IDENTITY,
  OBJECT_GROUP,
  NOTIFICATION_GROUP,
  MODULE_COMPLIANCE,
  AGENT_CAPABILITIES;

  /**
   * Maps an entry type code of the MIB model (<code>MIBObject.getType()</code>) to an SMI type.
   * The code alone does not tell which kind of OBJECT-TYPE an object is, so code 1 gives
   * {@link #OBJECT_TYPE_SCALAR}; object types are classified by their table structure instead.
   * @param entryType
   *    an entry type code, the index in <code>SMI.ENTRY_TYPES</code>: 0 OBJECT-IDENTITY,
   *    1 OBJECT-TYPE, 2 TRAP-TYPE, 3 NOTIFICATION-TYPE, 4 TEXTUAL-CONVENTION, 5 MODULE-IDENTITY,
   *    6 OBJECT-GROUP, 7 NOTIFICATION-GROUP, 8 MODULE-COMPLIANCE, 9 AGENT-CAPABILITIES,
   *    10 OBJECT IDENTIFIER.
   * @return
   *    the SMI type; any other code gives {@link #OBJECT_IDENTIFIER}.
   */
  public static SmiType fromJasmiType(int entryType) {
    switch (entryType) {
      case 0: return OBJECT_IDENTITY;
      case 1: return OBJECT_TYPE_SCALAR;
      case 2: return TRAP_TYPE;
      case 3: return NOTIFICATION_TYPE;
      case 4: return TEXTUAL_CONVENTION;
      case 5: return MODULE_IDENTITY;
      case 6: return OBJECT_GROUP;
      case 7: return NOTIFICATION_GROUP;
      case 8: return MODULE_COMPLIANCE;
      case 9: return AGENT_CAPABILITIES;
      default: return OBJECT_IDENTIFIER;
    }
  }
}
