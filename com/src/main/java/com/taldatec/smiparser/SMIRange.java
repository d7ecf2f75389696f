package com.taldatec.smiparser;

/**
 * A range element of a SYNTAX restriction as read by the parser, e.g.
 * <code>0..255</code> or a single value. The bounds keep their source
 * notation (decimal, <code>'..'H</code> or <code>'..'B</code>).
 */
public class SMIRange {

  private String lower;
  private String upper;

  /**
   * Creates a range.
   * @param lower the lower bound
   * @param upper the upper bound, equal to lower for a single value
   */
  public SMIRange(String lower, String upper) {
    this.lower = lower;
    this.upper = upper;
  }

  public String getLower() {
    return lower;
  }

  public String getUpper() {
    return upper;
  }

  public String toString() {
    return lower.equals(upper) ? lower : lower + ".." + upper;
  }
}
