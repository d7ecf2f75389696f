package com.taldatec.mib.pib;

import com.taldatec.mib.MIBIndexPart;

import java.util.Vector;

/**
 * The PIB-INDEX, AUGMENTS or EXTENDS clause of an SPPI table entry.
 */
public class PIBIndexPart extends MIBIndexPart {

  public static final long serialVersionUID = 1000L;

  /**
   * Creates an index part.
   * @param type 1 PIB-INDEX, 2 AUGMENTS, 3 EXTENDS
   * @param names the names (the vector is kept)
   */
  public PIBIndexPart(int type, Vector names) {
    super(type, names);
  }

  public PIBIndexPart(PIBIndexPart other) {
    super(other);
  }

  public boolean isIndex() {
    return type == 1;
  }

  public boolean isExtends() {
    return type == 3;
  }

  @Override
  protected String getKeyWord(int type) {
    return (type == 1) ? "PIB-INDEX" : super.getKeyWord(type);
  }
}
