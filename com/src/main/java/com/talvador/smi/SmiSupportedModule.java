package com.talvador.smi;

import java.util.List;

/**
 * A SUPPORTS clause of an AGENT-CAPABILITIES definition.
 */
public interface SmiSupportedModule {

  /**
   * Gets the supported module.
   * @return
   *    the module name.
   */
  String getModuleName();

  /**
   * Gets the INCLUDES groups.
   * @return
   *    the group names.
   */
  List<String> getIncludedGroupNames();

  /**
   * Gets the VARIATION clauses.
   * @return
   *    the variations.
   */
  List<SmiObjectVariation> getVariations();
}
