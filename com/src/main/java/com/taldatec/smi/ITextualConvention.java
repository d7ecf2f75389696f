package com.taldatec.smi;

/**
 * A TEXTUAL-CONVENTION or type assignment.
 */
public interface ITextualConvention extends IObject {

  String getDisplayHint();

  boolean hasDisplayHint();

  ISyntax getSyntaxDef();
}
