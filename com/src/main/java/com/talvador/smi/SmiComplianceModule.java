package com.talvador.smi;

import java.util.List;

/**
 * A MODULE clause of a MODULE-COMPLIANCE.
 */
public interface SmiComplianceModule {

  /**
   * Gets the names in the MANDATORY-GROUPS clause.
   * @return
   *    the group names.
   */
  List<String> getMandatoryGroupNames();

  /**
   * Gets the mandatory groups that can be resolved.
   * @return
   *    the groups or <code>null</code> if there is no MANDATORY-GROUPS clause.
   */
  List<SmiGroup> getMandatoryGroups();

  /**
   * Gets the GROUP and OBJECT clauses.
   * @return
   *    the compliances or <code>null</code> if there are none.
   */
  List<SmiObjectCompliance> getObjectCompliances();
}
