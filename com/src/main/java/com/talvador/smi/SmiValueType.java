package com.talvador.smi;

/**
 * A type that values can have, i.e. something with a syntax.
 */
public interface SmiValueType {

  /**
   * Gets the syntax of the values of this type.
   * @return
   *    the syntax.
   */
  SmiSyntax getSyntax();
}
