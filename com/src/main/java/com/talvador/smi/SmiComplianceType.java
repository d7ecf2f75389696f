package com.talvador.smi;

/**
 * The kinds of compliance clauses.
 */
public enum SmiComplianceType {
  /** A GROUP clause of a MODULE-COMPLIANCE. */
  GroupCompliance,
  /** An OBJECT clause of a MODULE-COMPLIANCE. */
  ObjectCompliance,
  /** A VARIATION clause of an AGENT-CAPABILITIES. */
  Variation
}
