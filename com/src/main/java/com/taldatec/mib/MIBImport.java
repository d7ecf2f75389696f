package com.taldatec.mib;

import java.io.Serializable;
import java.util.Vector;

/**
 * One clause of the IMPORTS of a module: symbols and the module they are
 * imported from.
 */
public class MIBImport implements Serializable {

  public static final long serialVersionUID = 1000L;

  protected String source;
  protected Vector<String> imports;
  protected String comment;
  /**
   * Tokens of the source text (the parser puts the first symbol token and
   * the module name token here), not serialized.
   */
  protected transient Object userObject = null;

  /**
   * Creates an import clause.
   * @param source the name of the module imported from
   * @param imports the imported symbols (Strings)
   * @param comment a comment or <code>null</code>
   */
  public MIBImport(String source, Vector imports, String comment) {
    this.source = source;
    this.imports = (imports == null) ? new Vector<String>() : (Vector<String>) imports;
    this.comment = comment;
  }

  public String getSource() {
    return source;
  }

  public Vector<String> getImportsVector() {
    return imports;
  }

  public String[] getImports() {
    return imports.toArray(new String[0]);
  }

  public String getComment() {
    return comment;
  }

  public Object getUserObject() {
    return userObject;
  }

  public void setUserObject(Object userObject) {
    this.userObject = userObject;
  }

  /**
   * Gets the body of the clause, e.g. <code>ifIndex, ifEntry FROM IF-MIB</code>.
   * Long symbol lists are wrapped.
   */
  public String toSMI(MIBRepository r, int mode, String eol) {
    StringBuffer b = new StringBuffer();
    int lineStart = 0;
    for (int i = 0; i < imports.size(); i++) {
      if (i > 0) {
        b.append(',');
        if (b.length() - lineStart > 60) {
          b.append(eol).append("\t\t");
          lineStart = b.length();
        }
        else {
          b.append(' ');
        }
      }
      MIBObject.addObjectLink(mode, b, imports.get(i));
    }
    b.append(eol).append("\t\t");
    MIBObject.addKeyWord(mode, b, "FROM ");
    MIBObject.addString(mode, b, source, null);
    return b.toString();
  }

  public String toString() {
    return toSMI(null, 1, " ");
  }

  public boolean equals(Object o) {
    if (o instanceof MIBImport) {
      MIBImport i = (MIBImport) o;
      return MIBObject.saveCompare(source, i.source) && MIBObject.saveCompare(imports, i.imports);
    }
    return false;
  }

  public int hashCode() {
    return (source == null) ? 0 : source.hashCode();
  }
}
