package com.talvador.smi;

import java.util.List;

/**
 * An AGENT-CAPABILITIES definition.
 */
public interface SmiAgentCapabilities extends SmiObject {

  /**
   * Gets the unquoted PRODUCT-RELEASE.
   * @return
   *    the product release.
   */
  String getProductRelease();

  /**
   * Gets the SUPPORTS clauses.
   * @return
   *    the supported modules.
   */
  List<SmiSupportedModule> getSupportedModules();
}
