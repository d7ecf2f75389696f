/*
 * Modifiable variation whose syntaxes are set as SMISyntax; the syntax, write syntax, access,
 * default value and creation requirements each have a matching has-check in IVariation.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.IVariation;

/**
 * A modifiable variation.
 */
public interface SMIVariation extends IVariation {

  void setSyntaxDef(SMISyntax syntax);

  void setWriteSyntaxDef(SMISyntax writeSyntax);

  void setVariation(String variation);

  void setAccess(String access);

  void setCreationRequires(String[] creationRequires);

  void setDefval(String defval);

  void setDescription(String description);
}
