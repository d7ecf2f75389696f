/*
 * Keeps the SPPI-only clauses of an OBJECT-TYPE body on top of what SMIObjectType keeps. Each
 * setter stores its value as given and the matching getter returns it unchanged; every field stays
 * null until its setter is called.
 */
package com.taldatec.smiparser.pib;

import com.taldatec.mib.MIBEnum;
import com.taldatec.smiparser.SMIObjectType;
import com.taldatec.smiparser.StringToken;
import com.taldatec.smiparser.Token;

import java.util.List;

/**
 * The body of an OBJECT-TYPE of an SPPI module (node -31) with the SPPI clauses.
 */
public class PIBObjectType extends SMIObjectType {

  protected List<MIBEnum> installErrors;
  protected List<StringToken> uniqueObjects;
  /**
   * A single StringToken rather than a list, whose token can point an error at the source.
   */
  protected StringToken pibReferences;
  protected StringToken tag;

  /**
   * The id -31 lets tree code tell this node from a plain SMIObjectType body.
   */
  public PIBObjectType(Token name) {
    super(-31, name);
  }

  public List<MIBEnum> getInstallErrors() {
    return installErrors;
  }

  public void setInstallErrors(List<MIBEnum> installErrors) {
    this.installErrors = installErrors;
  }

  /**
   * Returns the UNIQUENESS names, <code>null</code> without that clause.
   */
  public List<StringToken> getUniqueObjects() {
    return uniqueObjects;
  }

  public void setUniqueObjects(List<StringToken> uniqueObjects) {
    this.uniqueObjects = uniqueObjects;
  }

  public StringToken getPibReferences() {
    return pibReferences;
  }

  public void setPibReferences(StringToken pibReferences) {
    this.pibReferences = pibReferences;
  }

  public StringToken getTag() {
    return tag;
  }

  public void setTag(StringToken tag) {
    this.tag = tag;
  }
}
