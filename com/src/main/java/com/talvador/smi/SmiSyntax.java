package com.talvador.smi;

import java.util.List;

/**
 * The syntax of an object, textual convention or compliance refinement.
 */
public interface SmiSyntax {

  /**
   * Gets the name of the syntax as written, e.g. <code>INTEGER</code> or
   * <code>DisplayString</code>.
   * @return
   *    the syntax name.
   */
  String getSyntax();

  /**
   * Gets the kind of syntax.
   * @return
   *    the syntax type or <code>null</code> if it is not known.
   */
  SmiSyntaxType getSyntaxType();

  /**
   * Gets the SNMP syntax of values of this syntax.
   * @return
   *    one of the SNMP4J {@link org.snmp4j.smi.SMIConstants} syntax values.
   */
  int getSmiSyntax();

  /**
   * Gets the enumerations or, if there are none, the ranges of the syntax.
   * @return
   *    an unmodifiable list of elements.
   */
  List<SmiSyntaxElement> getSyntaxElements();

  /**
   * Gets the base syntax of a textual convention.
   * @return
   *    the base syntax, or <code>null</code> unless the syntax type is
   *    {@link SmiSyntaxType#CONVENTION}.
   */
  SmiSyntax getParentSyntax();

  /**
   * Gets the display hint of a textual convention, as written in the MIB.
   * @return
   *    the display hint or <code>null</code>.
   */
  String getDisplayHint();
}
