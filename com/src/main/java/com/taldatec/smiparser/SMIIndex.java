package com.taldatec.smiparser;

import java.util.Vector;

/**
 * An INDEX or AUGMENTS clause (node -14). The names are StringTokens; in SMIv1 modules they
 * may be base types like INTEGER.
 */
public class SMIIndex extends SimpleNode {

  protected Vector indecies;
  protected int type;
  protected boolean implied;

  /**
   * @param keyword the INDEX (AUGMENTS, ...) token
   * @param type 1 for INDEX (PIB-INDEX), 2 for AUGMENTS, 3 for EXTENDS
   * @param indecies the names
   * @param implied whether the last name is IMPLIED
   */
  public SMIIndex(Token keyword, int type, Vector indecies, boolean implied) {
    super(-14, keyword);
    this.type = type;
    this.indecies = indecies;
    this.implied = implied;
  }

  public Vector getIndecies() {
    return indecies;
  }

  public int getType() {
    return type;
  }

  public boolean getImplied() {
    return implied;
  }
}
