package com.taldatec.smiparser.pib;

import com.taldatec.smiparser.SMIMib;
import com.taldatec.smiparser.Token;

/**
 * An SPPI module <code>Name PIB-DEFINITIONS ::= BEGIN ... END</code> (node -29).
 */
public class PIBMib extends SMIMib {

  public PIBMib(Token name) {
    super(-29, name);
    version = -1;
  }
}
