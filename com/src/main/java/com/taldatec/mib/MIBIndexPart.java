package com.taldatec.mib;

import com.taldatec.smi.ext.SMIIndexPart;
import com.taldatec.smiparser.SMI;

import java.io.Serializable;
import java.util.Vector;

/**
 * The INDEX or AUGMENTS clause of a table entry.
 */
public class MIBIndexPart implements SMIIndexPart, Serializable {

  public static final long serialVersionUID = 1000L;

  /** 1 INDEX, 2 AUGMENTS, 3 EXTENDS */
  protected int type;
  /** the index object names; for AUGMENTS the augmented entry */
  protected Vector<String> index;
  /** whether the last index is IMPLIED */
  protected boolean implied = false;

  /**
   * IndexStruct.baseType for the syntax codes of SMI.SMI_SYNTAX.
   */
  private static final int[] BASE_TYPES = {
      0, 1, 2, 6, 7, 6, 8, 7, 0, 5, 1, 9, 1, 7, 7, 12 };

  /**
   * Creates an index part.
   * @param type 1 INDEX, 2 AUGMENTS, 3 EXTENDS
   * @param names the index object names (the vector is kept)
   */
  public MIBIndexPart(int type, Vector names) {
    this.type = type;
    this.index = (names == null) ? new Vector<String>() : names;
  }

  /**
   * Creates a copy with its own vector of names.
   */
  public MIBIndexPart(MIBIndexPart other) {
    type = other.type;
    index = new Vector<String>(other.index);
    implied = other.implied;
  }

  public int getType() {
    return type;
  }

  public boolean isAugment() {
    return type == 2;
  }

  public String[] getIndexPart() {
    return index.toArray(new String[0]);
  }

  public Vector getIndexPartVector() {
    return index;
  }

  public void setImplied(boolean implied) {
    this.implied = implied;
  }

  public boolean isImplied() {
    return implied;
  }

  /**
   * Gets the keyword of the clause for the given type.
   */
  protected String getKeyWord(int type) {
    switch (type) {
      case 2:
        return "AUGMENTS";
      case 3:
        return "EXTENDS";
      default:
        return "INDEX";
    }
  }

  /**
   * Gets the clause, e.g. <code>INDEX { a, IMPLIED b }</code>, followed by
   * the end of line string.
   */
  public String toSMI(int mode, String eol) {
    StringBuffer b = new StringBuffer();
    MIBObject.addKeyWord(mode, b, getKeyWord(type));
    b.append(" { ");
    for (int i = 0; i < index.size(); i++) {
      if (i > 0) {
        b.append(", ");
      }
      if (implied && (i == index.size() - 1)) {
        MIBObject.addKeyWord(mode, b, "IMPLIED ");
      }
      MIBObject.addObjectLink(mode, b, index.get(i));
    }
    b.append(" }");
    b.append(eol);
    return b.toString();
  }

  /**
   * Gets the structure of the indexes in instance identifiers. The syntax
   * of each index object is resolved to its effective (base) syntax in r:
   * integer types take one sub-identifier, IpAddress four, NetworkAddress
   * five, OCTET STRING as many as its SIZE allows (up to 65535 without
   * SIZE), OBJECT IDENTIFIER up to 128. Values of variable length are
   * preceded by a length sub-identifier unless they are IMPLIED.
   * An AUGMENTS or EXTENDS clause gives the indexes of the augmented entry.
   * @param r the repository to resolve the index objects
   * @return one IndexStruct per index (an element is <code>null</code> if
   *    the object has no usable syntax), or <code>null</code> if an index
   *    object is not in r
   */
  public IndexStruct[] getIndexStruct(MIBRepository r) {
    return getIndexStruct(r, 0);
  }

  private IndexStruct[] getIndexStruct(MIBRepository r, int depth) {
    if (type == 2 || type == 3) {
      MIBObject o = (index.size() > 0) ? r.getObject(index.get(0)) : null;
      if (!(o instanceof MIBObjectType) || !((MIBObjectType) o).hasIndexPart() || (depth > 8)) {
        return null;
      }
      return ((MIBObjectType) o).getIndexPart().getIndexStruct(r, depth + 1);
    }
    IndexStruct[] result = new IndexStruct[index.size()];
    for (int i = 0; i < result.length; i++) {
      String name = index.get(i);
      MIBObject o = r.getObject(name);
      MIBSyntax syntax;
      if (o == null) {
        if (SMI.smiSyntax(name) < 0) {
          return null;
        }
        // SMIv1 allows a base syntax as index
        syntax = new MIBSyntax(name, 0);
      }
      else if ((o instanceof MIBObjectType) && (((MIBObjectType) o).getSyntax() != null)) {
        syntax = r.getEffectiveSyntax(((MIBObjectType) o).getSyntax()).getSyntax();
      }
      else {
        continue;
      }
      int code = SMI.smiSyntax(syntax.getSyntax());
      if (code < 0) {
        continue;
      }
      IndexStruct s = new IndexStruct();
      s.baseType = BASE_TYPES[code];
      s.impliedLength = implied && (i == result.length - 1);
      switch (s.baseType) {
        case 1:
          if (syntax.hasRanges()) {
            s.minLength = (int) Math.max(0, syntax.getMinOfRanges());
            s.maxLength = (int) Math.min(65535, syntax.getMaxOfRanges());
          }
          else {
            s.minLength = 0;
            s.maxLength = 65535;
          }
          break;
        case 2:
          s.minLength = 0;
          s.maxLength = 128;
          break;
        case 5:
          s.minLength = 4;
          s.maxLength = 4;
          break;
        case 12:
          s.minLength = 5;
          s.maxLength = 5;
          break;
        default:
          s.minLength = 1;
          s.maxLength = 1;
      }
      result[i] = s;
    }
    return result;
  }

  /**
   * Two index parts are equal if type, names and the IMPLIED flag are equal.
   */
  public boolean equals(Object o) {
    if (o instanceof MIBIndexPart) {
      MIBIndexPart p = (MIBIndexPart) o;
      return (type == p.type) && (implied == p.implied) && MIBObject.saveCompare(index, p.index);
    }
    return false;
  }

  public int hashCode() {
    return index.hashCode();
  }

  public String toString() {
    return toSMI(1, "");
  }
}
