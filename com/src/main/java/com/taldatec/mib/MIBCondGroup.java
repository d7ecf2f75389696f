package com.taldatec.mib;

/**
 * A GROUP clause of a compliance module: a conditionally required group.
 * The variation is the group name.
 */
public class MIBCondGroup extends MIBVariation {

  public static final long serialVersionUID = 1000L;

  public MIBCondGroup() {
  }

  /**
   * Creates a GROUP clause.
   * @param group the group name
   * @param descr the quoted description
   */
  public MIBCondGroup(String group, String descr) {
    super(group, descr);
  }

  public MIBCondGroup(MIBCondGroup other) {
    super(other);
  }

  /**
   * Gets the clause: <code>GROUP name DESCRIPTION "..."</code>.
   */
  public String toSMI(int mode, MIBRepository rep, MIBVariation c, String eol) {
    StringBuffer b = new StringBuffer(eol);
    b.append("\t\t");
    MIBObject.addKeyWord(mode, b, "GROUP ");
    MIBObject.addObjectLink(mode, b, getVariation(), (c == null) ? null : c.getVariation());
    b.append(eol).append("\t\t");
    MIBObject.addKeyWord(mode, b, "DESCRIPTION");
    b.append(eol);
    String d = (getDescription() == null) ? "\"\"" : getDescription();
    MIBObject.addText(eol, mode, b, MIBObject.formatLines("\t\t\t", d),
                      (c == null) ? null : MIBObject.formatLines("\t\t\t", c.getDescription()));
    b.append(eol);
    return b.toString();
  }
}
