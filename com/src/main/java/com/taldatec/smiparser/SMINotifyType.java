package com.taldatec.smiparser;

/**
 * The ENTERPRISE clause of a TRAP-TYPE (node -15).
 */
public class SMINotifyType extends SimpleNode {

  protected String enterprise;

  public SMINotifyType(Token t, String enterprise) {
    super(-15, t);
    this.enterprise = enterprise;
  }

  public String getEnterprise() {
    return enterprise;
  }
}
