package com.taldatec.smiparser;

import com.taldatec.mib.MIBSyntax;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The body of an AGENT-CAPABILITIES (node -9): PRODUCT-RELEASE (with quotes) and the
 * SUPPORTS clauses as MIBSupportedModule instances. Their INCLUDES and CREATION-REQUIRES
 * names are StringTokens until the converter reads them.
 */
public class SMIAgentCapabilities extends SimpleNode {

  public String productRelease;
  public Vector acModules = new Vector();
  /** the types of the VARIATION clauses, as nodes the converter checks */
  protected List<SMISyntax> syntaxes = new ArrayList<SMISyntax>();

  public SMIAgentCapabilities(Token name) {
    super(-9, name);
  }

  protected void addSyntax(MIBSyntax syntax) {
    syntaxes.add(new SMISyntax((StringToken) syntax.userObject, syntax.getType()));
  }
}
