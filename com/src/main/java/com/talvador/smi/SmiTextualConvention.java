package com.talvador.smi;

/**
 * A TEXTUAL-CONVENTION (or a plain type assignment). It has no OID, so {@link #getOID()},
 * {@link #getChildren()} and {@link #getParent()} return <code>null</code>.
 */
public interface SmiTextualConvention extends SmiObject {

  /**
   * Gets the unquoted DISPLAY-HINT.
   * @return
   *    the display hint or <code>null</code>.
   */
  String getDisplayHint();

  /**
   * Gets the syntax the convention refines.
   * @return
   *    the syntax.
   */
  SmiSyntax getSyntax();
}
