package com.talvador.smi;

import java.util.List;

/**
 * A NOTIFICATION-TYPE or TRAP-TYPE definition.
 */
public interface SmiNotificationType extends SmiObject {

  /**
   * Gets the object types in the OBJECTS (or VARIABLES) clause that can be resolved in the
   * notification's module.
   * @return
   *    the objects.
   */
  List<SmiObjectType> getObjects();

  /**
   * Gets the names in the OBJECTS (or VARIABLES) clause.
   * @return
   *    the object names.
   */
  List<String> getObjectNames();
}
