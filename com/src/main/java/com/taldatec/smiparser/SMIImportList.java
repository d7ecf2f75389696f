package com.taldatec.smiparser;

/**
 * One <code>symbols FROM module</code> group of an IMPORTS clause (node -13).
 */
public class SMIImportList extends SimpleNode {

  protected String source;

  public SMIImportList(Token moduleToken, String source) {
    super(-13, moduleToken);
    this.source = source;
  }

  /**
   * Returns the name of the module the symbols are imported from.
   */
  public String getSource() {
    return source;
  }
}
