package com.talvador.smi;

/**
 * A GROUP or OBJECT clause of a MODULE-COMPLIANCE.
 */
public interface SmiObjectCompliance {

  /**
   * Gets the name of the group or object the clause refers to.
   * @return
   *    the name.
   */
  String getName();

  /**
   * Gets the kind of clause.
   * @return
   *    the compliance type.
   */
  SmiComplianceType getComplianceType();

  /**
   * Gets the SYNTAX refinement.
   * @return
   *    the syntax or <code>null</code>.
   */
  SmiSyntax getSyntax();

  /**
   * Gets the WRITE-SYNTAX refinement.
   * @return
   *    the write syntax or <code>null</code>.
   */
  SmiSyntax getWriteSyntax();

  /**
   * Gets the MIN-ACCESS (or ACCESS) refinement.
   * @return
   *    the access or <code>null</code>.
   */
  SmiAccess getAccess();

  /**
   * Gets the unquoted DESCRIPTION.
   * @return
   *    the description.
   */
  String getDescription();
}
