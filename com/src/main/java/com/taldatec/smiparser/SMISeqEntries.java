package com.taldatec.smiparser;

import java.util.Vector;

/**
 * The members of a <code>Entry ::= SEQUENCE { ... }</code> type (node -20), a child of the
 * type's SMIObject. Each entry is a <code>Pair</code> of the member name and its syntax name,
 * both StringTokens.
 */
public class SMISeqEntries extends SimpleNode {

  protected Vector entries;

  public SMISeqEntries(Token t, Vector entries) {
    super(-20, t);
    this.entries = entries;
  }

  public Vector entries() {
    return entries;
  }
}
