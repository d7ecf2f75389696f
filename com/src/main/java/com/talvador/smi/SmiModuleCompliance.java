package com.talvador.smi;

import java.util.List;

/**
 * A MODULE-COMPLIANCE definition.
 */
public interface SmiModuleCompliance extends SmiObject {

  /**
   * Gets the MODULE clauses.
   * @return
   *    the compliance modules.
   */
  List<SmiComplianceModule> getModules();
}
