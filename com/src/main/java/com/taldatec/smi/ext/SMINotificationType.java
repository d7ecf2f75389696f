package com.taldatec.smi.ext;

import com.taldatec.smi.INotificationType;

/**
 * A modifiable NOTIFICATION-TYPE or TRAP-TYPE definition.
 */
public interface SMINotificationType extends INotificationType {

  void setVariables(String[] variables);

  void setEnterprise(String enterprise);

  void setTrapType(int trapType);
}
