package com.talvador.smi;

/**
 * The kinds of groups.
 */
public enum SmiGroupType {
  OBJECT_GROUP,
  NOTIFICATION_GROUP
}
