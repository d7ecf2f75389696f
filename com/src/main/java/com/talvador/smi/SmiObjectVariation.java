package com.talvador.smi;

import java.util.List;

/**
 * A VARIATION clause of an AGENT-CAPABILITIES definition.
 */
public interface SmiObjectVariation extends SmiObjectCompliance {

  /**
   * Gets the DEFVAL refinement as written.
   * @return
   *    the default value or <code>null</code>.
   */
  String getDefaultValue();

  /**
   * Gets the CREATION-REQUIRES objects.
   * @return
   *    the object names.
   */
  List<String> getCreationRequirements();
}
