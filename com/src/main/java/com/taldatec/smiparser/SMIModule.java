package com.taldatec.smiparser;

/**
 * The body of a MODULE-IDENTITY (node -3). The values keep their quotes.
 */
public class SMIModule extends SimpleNode {

  protected String lastUpdated;
  protected String organization;
  protected String contactInfo;

  public SMIModule(Token name) {
    this(-3, name);
  }

  protected SMIModule(int id, Token name) {
    super(id, name);
  }

  public String getLastUpdated() {
    return lastUpdated;
  }

  public String getOrganization() {
    return organization;
  }

  public String getContactInfo() {
    return contactInfo;
  }
}
