package com.taldatec.smi;

import java.util.Vector;

/**
 * A NOTIFICATION-TYPE or TRAP-TYPE definition.
 */
public interface INotificationType extends IObject {

  /** Gets the names of the notification objects (live) or <code>null</code>. */
  Vector getVariablesVector();

  String[] getVariables();

  String getEnterprise();

  boolean isV1Trap();

  int getTrapType();
}
