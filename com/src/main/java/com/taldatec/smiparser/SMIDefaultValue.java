package com.taldatec.smiparser;

/**
 * A DEFVAL clause (node -8). The value is the text inside the braces; a list of bits or OID
 * components keeps its own braces, e.g. <code>{ a, b }</code>.
 */
public class SMIDefaultValue extends SimpleNode {

  protected StringToken defaultValue;

  public SMIDefaultValue(StringToken defaultValue) {
    super(-8, defaultValue.token);
    this.defaultValue = defaultValue;
  }

  public StringToken getDefaultValue() {
    return defaultValue;
  }
}
