package com.taldatec.smiparser.pib;

import com.taldatec.smiparser.SMIIndex;
import com.taldatec.smiparser.Token;

import java.util.Vector;

/**
 * The PIB-INDEX, EXTENDS or AUGMENTS clause of an SPPI OBJECT-TYPE (node -14, like SMIIndex).
 * An INDEX clause in an SPPI module stays an SMIIndex.
 */
public class PIBIndex extends SMIIndex {

  public PIBIndex(Token keyword, int type, Vector indecies, boolean implied) {
    super(keyword, type, indecies, implied);
  }
}
