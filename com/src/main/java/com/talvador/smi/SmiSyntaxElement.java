package com.talvador.smi;

/**
 * An enumeration (<code>label(value)</code>) or a range (<code>lower..upper</code>, or a single
 * value) of a syntax.
 */
public interface SmiSyntaxElement {

  /**
   * The kinds of syntax elements.
   */
  enum Type {
    Enumeration,
    Range
  }

  /**
   * Gets the kind of element.
   * @return
   *    the element type.
   */
  Type getType();

  /**
   * Gets the label of an enumeration.
   * @return
   *    the label, or <code>null</code> for a range.
   */
  String getLabel();

  /**
   * Gets the value of an enumeration or the lower bound of a range.
   * @return
   *    the value.
   */
  long getValue();

  /**
   * Gets the upper bound of a range.
   * @return
   *    the upper bound, or <code>null</code> for an enumeration or a single value range.
   */
  Long getUpperBound();
}
