package com.talvador.smi;

/**
 * The kinds of syntax, in the order of the MIB model's syntax type codes 0 to 3.
 */
public enum SmiSyntaxType {
  /** A built-in ASN.1 type such as INTEGER or OCTET STRING. */
  SIMPLE,
  /** An SMI application type such as Counter32 or IpAddress. */
  APPLICATION,
  /** A SEQUENCE OF (table) type. */
  SEQUENCE,
  /** A textual convention or other named type. */
  CONVENTION
}
