/*
 * Holds one syntax description in fields that are set only in the constructors and returned
 * unchanged by the SmiSyntax getters. Nothing is derived or validated. The short constructor
 * delegates to the full one with a null parent syntax and a null display hint.
 */
package com.talvador.smi;

import java.util.List;

/**
 * Value holder for a syntax. The parent syntax and the display hint are set only for textual
 * conventions.
 */
public class SmiSyntaxImpl implements SmiSyntax {

  private String syntax;
  private SmiSyntaxType syntaxType;
  private int smiSyntax;
  private List<SmiSyntaxElement> syntaxElements;
  private SmiSyntax parentSyntax;
  private String displayHint;

  /**
   * For syntaxes that are not textual conventions: getParentSyntax and getDisplayHint then return
   * null.
   */
  public SmiSyntaxImpl(String syntax, SmiSyntaxType syntaxType, int smiSyntax,
                       List<SmiSyntaxElement> syntaxElements) {
    this(syntax, syntaxType, smiSyntax, syntaxElements, null, null);
  }

  public SmiSyntaxImpl(String syntax, SmiSyntaxType syntaxType, int smiSyntax,
                       List<SmiSyntaxElement> syntaxElements,
                       SmiSyntax parentSyntax, String displayHint) {
    this.syntax = syntax;
    this.syntaxType = syntaxType;
    this.smiSyntax = smiSyntax;
    // The element list is kept as the given reference, and getSyntaxElements returns that same
    // reference.
    this.syntaxElements = syntaxElements;
    this.parentSyntax = parentSyntax;
    this.displayHint = displayHint;
  }

  public String getSyntax() {
    return syntax;
  }

  public SmiSyntaxType getSyntaxType() {
    return syntaxType;
  }

  public int getSmiSyntax() {
    return smiSyntax;
  }

  public List<SmiSyntaxElement> getSyntaxElements() {
    return syntaxElements;
  }

  public SmiSyntax getParentSyntax() {
    return parentSyntax;
  }

  public String getDisplayHint() {
    return displayHint;
  }

  @Override
  public String toString() {
    // Gives only the name as written, such as DisplayString, without type, ranges or enumerations.
    return syntax;
  }
}
