package com.taldatec.smiparser;

/**
 * The parsed source (node -5); its children are the modules it contains.
 */
public class SMIFile extends SimpleNode {

  protected String name;

  public SMIFile(String name) {
    super(-5);
    this.name = name;
  }

  /**
   * Returns the name the source was parsed with, e.g. its path.
   */
  public String getName() {
    return name;
  }
}
