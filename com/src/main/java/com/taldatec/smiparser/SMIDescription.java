package com.taldatec.smiparser;

/**
 * A DESCRIPTION clause (node -7). The value keeps its quotes.
 */
public class SMIDescription extends SimpleNode {

  /**
   * Set when the description belongs to a sub-clause and must not replace the description of
   * the definition.
   */
  public boolean alreadyAssigned = false;

  public SMIDescription(Token description) {
    super(-7, description, description.image);
  }

  public String getValue() {
    return value;
  }
}
