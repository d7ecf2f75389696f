package com.taldatec.mib;

/**
 * An OBJECT clause of a compliance module: a refinement of the syntax,
 * write syntax or (minimum) access of an object. The variation is the
 * object name, the access is the MIN-ACCESS.
 */
public class MIBException extends MIBVariation {

  public static final long serialVersionUID = 1000L;

  public MIBException() {
  }

  /**
   * Creates an OBJECT clause.
   * @param object the object name
   * @param descr the quoted description
   */
  public MIBException(String object, String descr) {
    super(object, descr);
  }

  public MIBException(MIBException other) {
    super(other);
  }

  public String toSMI(int mode, MIBRepository rep, MIBVariation c, String eol) {
    return toSMI(mode, rep, c, eol, "MIN-ACCESS");
  }

  /**
   * Gets the clause: <code>OBJECT name [SYNTAX ..] [WRITE-SYNTAX ..]
   * [MIN-ACCESS ..] DESCRIPTION "..."</code>.
   * @param accessKeyWord the keyword of the access refinement
   */
  public String toSMI(int mode, MIBRepository rep, MIBVariation c, String eol,
                      String accessKeyWord) {
    StringBuffer b = new StringBuffer(eol);
    b.append("\t\t");
    MIBObject.addKeyWord(mode, b, "OBJECT ");
    MIBObject.addObjectLink(mode, b, getVariation(), (c == null) ? null : c.getVariation());
    b.append(eol);
    if (hasSyntax()) {
      b.append("\t\t");
      MIBObject.addKeyWord(mode, b, "SYNTAX ");
      b.append(getSyntax().toSMI(mode, rep, (c == null) ? null : c.getSyntax(), eol));
    }
    if (hasWriteSyntax()) {
      b.append("\t\t");
      MIBObject.addKeyWord(mode, b, "WRITE-SYNTAX ");
      b.append(getWriteSyntax().toSMI(mode, rep, (c == null) ? null : c.getWriteSyntax(), eol));
    }
    if (hasAccess()) {
      b.append("\t\t");
      MIBObject.addKeyWord(mode, b, accessKeyWord + " ");
      MIBObject.addString(mode, b, getAccess(), (c == null) ? null : c.getAccess());
      b.append(eol);
    }
    b.append("\t\t");
    MIBObject.addKeyWord(mode, b, "DESCRIPTION");
    b.append(eol);
    String d = (getDescription() == null) ? "\"\"" : getDescription();
    MIBObject.addText(eol, mode, b, MIBObject.formatLines("\t\t\t", d),
                      (c == null) ? null : MIBObject.formatLines("\t\t\t", c.getDescription()));
    b.append(eol);
    return b.toString();
  }
}
