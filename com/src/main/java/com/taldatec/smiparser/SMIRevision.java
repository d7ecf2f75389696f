package com.taldatec.smiparser;

/**
 * A REVISION clause of a MODULE-IDENTITY (node -19). Date and description keep their quotes.
 */
public class SMIRevision extends SimpleNode {

  protected String revision;
  protected String description;

  public SMIRevision(Token t, String revision, String description) {
    super(-19, t);
    this.revision = revision;
    this.description = description;
  }

  public String getRevision() {
    return revision;
  }

  public String getDescription() {
    return description;
  }
}
