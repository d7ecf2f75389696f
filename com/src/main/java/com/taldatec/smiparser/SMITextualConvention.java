package com.taldatec.smiparser;

import com.taldatec.mib.MIBSyntax;

/**
 * The body of a TEXTUAL-CONVENTION or of a plain type assignment <code>Name ::= Type</code>
 * (node -22). The display hint keeps its quotes and is null for a type assignment.
 */
public class SMITextualConvention extends SimpleNode {

  protected String displayHint;
  public MIBSyntax syntax;

  public SMITextualConvention(Token name) {
    super(-22, name);
  }

  public String getDisplayHint() {
    return displayHint;
  }
}
