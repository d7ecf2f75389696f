package com.taldatec.smiparser;

/**
 * A named number <code>label(value)</code> of an enumeration, a BITS type, SUBJECT-CATEGORIES
 * or INSTALL-ERRORS, with the comment that follows it on the same line.
 */
public class SMIEnum {

  protected Token token;
  protected String label;
  protected String value;
  public String comment;

  public SMIEnum(Token token, String label, String value) {
    this.token = token;
    this.label = label;
    this.value = value;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Returns the value as written, "" for a label without value.
   */
  public String getValue() {
    return value;
  }
}
