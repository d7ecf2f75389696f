package com.taldatec.smiparser;

import com.taldatec.mib.MIBSyntax;

/**
 * The body of an OBJECT-TYPE (node -16): its syntax with ranges and enums, access and units.
 */
public class SMIObjectType extends SimpleNode {

  protected String access;
  protected String units;
  public MIBSyntax syntax;

  public SMIObjectType(Token name) {
    this(-16, name);
  }

  protected SMIObjectType(int id, Token name) {
    super(id, name);
  }

  /**
   * Returns the value of MAX-ACCESS, ACCESS or PIB-ACCESS.
   */
  public String getAccess() {
    return access;
  }

  /**
   * Returns the UNITS text with its quotes.
   */
  public String getUnits() {
    return units;
  }
}
