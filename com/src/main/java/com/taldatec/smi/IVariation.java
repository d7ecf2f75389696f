package com.taldatec.smi;

/**
 * A VARIATION of an agent capabilities module, or a GROUP or OBJECT clause
 * of a compliance module.
 */
public interface IVariation {

  /** Gets the name of the object or group the variation refers to. */
  String getVariation();

  ISyntax getSyntaxDef();

  ISyntax getWriteSyntaxDef();

  String getAccess();

  String getDescription();

  String getDefval();

  String[] getCreationRequires();

  boolean hasSyntax();

  boolean hasWriteSyntax();

  boolean hasAccess();

  boolean hasDefaultValue();

  boolean hasCreationRequires();

  Object getUserObject();
}
