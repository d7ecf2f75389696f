package com.talvador.smi;

import java.util.List;

/**
 * An OBJECT-GROUP or NOTIFICATION-GROUP.
 */
public interface SmiGroup extends SmiObject {

  /**
   * Gets the kind of group.
   * @return
   *    the group type.
   */
  SmiGroupType getGroupType();

  /**
   * Gets the names in the OBJECTS or NOTIFICATIONS clause.
   * @return
   *    the member names.
   */
  List<String> getObjectNames();
}
