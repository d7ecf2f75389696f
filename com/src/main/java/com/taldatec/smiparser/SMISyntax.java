package com.taldatec.smiparser;

/**
 * A type used in a sub-clause (node -21), e.g. the SYNTAX or WRITE-SYNTAX of a VARIATION.
 * The type is one of the MIBSyntax types: 0 ASN.1 type, 1 SMI application type,
 * 2 SEQUENCE OF, 3 named type.
 */
public class SMISyntax extends SimpleNode {

  protected StringToken syntax;
  protected int type;

  public SMISyntax(StringToken syntax, int type) {
    super(-21, syntax.token);
    this.syntax = syntax;
    this.type = type;
  }

  public StringToken getSyntax() {
    return syntax;
  }

  public int getType() {
    return type;
  }
}
