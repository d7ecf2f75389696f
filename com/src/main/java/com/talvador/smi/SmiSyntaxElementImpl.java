package com.talvador.smi;

/**
 * Value holder for an enumeration or range of a syntax.
 */
public class SmiSyntaxElementImpl implements SmiSyntaxElement {

  private Type type;
  private String label;
  private long value;
  private Long upperBound;

  public SmiSyntaxElementImpl(Type type, String label, long value, Long upperBound) {
    this.type = type;
    this.label = label;
    this.value = value;
    this.upperBound = upperBound;
  }

  public Type getType() {
    return type;
  }

  public String getLabel() {
    return label;
  }

  public long getValue() {
    return value;
  }

  public Long getUpperBound() {
    return upperBound;
  }

  /**
   * Returns the SMI form of the element: <code>label(value)</code>, <code>lower..upper</code> or
   * the single value of a range.
   */
  @Override
  public String toString() {
    if (type == Type.Enumeration) {
      return label + "(" + value + ")";
    }
    return (upperBound == null) ? Long.toString(value) : value + ".." + upperBound;
  }
}
