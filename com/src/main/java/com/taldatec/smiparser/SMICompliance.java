package com.taldatec.smiparser;

import java.util.Vector;

/**
 * The MODULE clauses of a MODULE-COMPLIANCE (node -11), as MIBComplianceModule instances.
 */
public class SMICompliance extends SimpleNode {

  public Vector modules = new Vector();

  public SMICompliance(Token name) {
    super(-11, name);
  }
}
