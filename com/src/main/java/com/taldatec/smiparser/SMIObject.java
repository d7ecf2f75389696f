package com.taldatec.smiparser;

import com.taldatec.mib.ObjectID;

/**
 * A definition of a module (node -1). Its children are the nodes of its clauses. The type is
 * that of the definition: 0 OBJECT-IDENTITY, 1 OBJECT-TYPE, 2 TRAP-TYPE, 3 NOTIFICATION-TYPE,
 * 4 TEXTUAL-CONVENTION or type assignment, 5 MODULE-IDENTITY, 6 OBJECT-GROUP,
 * 7 NOTIFICATION-GROUP, 8 MODULE-COMPLIANCE, 9 AGENT-CAPABILITIES, 10 OBJECT IDENTIFIER value
 * and 11 any other assignment (SEQUENCE types, other values), which the converter skips.
 */
public class SMIObject extends SimpleNode {

  /** The comment before the definition. */
  public String asn1Comment;
  /** The comment after the definition on its last line. */
  public String inlineAsn1Comment;
  /** The position of the definition in its module. */
  public int sequenceID;

  protected String name;
  protected int type;
  protected String status;
  /** The OID value as written; <code>name(n)</code> components are given by their number. */
  protected StringToken[] oid;
  protected SMIMib mib;
  protected SMIObjectType objectType;
  protected boolean indexed;
  private StringToken[] resolvedOid;
  private boolean resolving;

  public SMIObject(Token name, int type, SMIMib mib) {
    super(-1, name);
    this.name = name.image;
    this.type = type;
    this.mib = mib;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  /**
   * Returns the STATUS value, <code>null</code> if there is none.
   */
  public String getStatus() {
    return status;
  }

  protected SMIObjectType getObjectType() {
    return objectType;
  }

  /** Whether an OBJECT-TYPE has an INDEX, AUGMENTS, PIB-INDEX or EXTENDS clause. */
  protected boolean hasIndex() {
    return indexed;
  }

  /**
   * Returns the OID as dotted text. Names are resolved as far as the module's definitions and
   * the known objects of its scope allow, an unresolved name stays in the text (e.g.
   * <code>foo.3</code>).
   * @param repository the repository with the module scopes
   * @return the OID, "" for a definition without OID
   */
  public String getPrintableOid(SMIRepository repository) {
    StringToken[] r = resolve(scopeOf(repository));
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < r.length; i++) {
      if (i > 0) {
        b.append('.');
      }
      b.append(r[i].string);
    }
    return b.toString();
  }

  /**
   * Returns the first component of the OID that is not resolved to a number, with its token.
   * @param repository the repository with the module scopes
   * @return the component or <code>null</code> if the OID is resolved
   */
  public StringToken getFirstUnresolvedSubId(SMIRepository repository) {
    StringToken[] r = resolve(scopeOf(repository));
    for (StringToken st : r) {
      if (!isNumber(st.string)) {
        return st;
      }
    }
    return null;
  }

  private ParseScope scopeOf(SMIRepository repository) {
    if ((mib != null) && (mib.scope != null)) {
      return mib.scope;
    }
    return (repository == null) ? null : repository.scope;
  }

  /**
   * Resolves the first component of the OID: a definition of the same module, a known object
   * of the scope (imports and root names) or an external reference Module.name. A fully
   * numeric result is kept.
   */
  protected StringToken[] resolve(ParseScope scope) {
    if (oid == null) {
      return new StringToken[0];
    }
    if (resolvedOid != null) {
      return resolvedOid;
    }
    StringToken[] prefix = null;
    if ((oid.length > 0) && !isNumber(oid[0].string) && !resolving) {
      StringToken first = oid[0];
      resolving = true;
      try {
        SMIObject local = (mib == null) ? null : mib.getDefinition(first.string);
        if ((local != null) && (local != this) && (local.oid != null)) {
          prefix = local.resolve(scope);
        }
        else if (scope != null) {
          ObjectID id;
          int dot = first.string.indexOf('.');
          if ((dot > 0) && Character.isUpperCase(first.string.charAt(0))) {
            id = scope.getObjectID(first.string.substring(0, dot), first.string.substring(dot + 1));
          }
          else {
            id = scope.getObjectID(first.string);
          }
          if ((id != null) && (id.size() > 0)) {
            String[] subIDs = id.toString().split("\\.");
            prefix = new StringToken[subIDs.length];
            for (int i = 0; i < subIDs.length; i++) {
              prefix[i] = new StringToken(subIDs[i], first.token);
            }
          }
        }
      }
      finally {
        resolving = false;
      }
    }
    StringToken[] r = oid;
    if (prefix != null) {
      r = new StringToken[prefix.length + oid.length - 1];
      System.arraycopy(prefix, 0, r, 0, prefix.length);
      System.arraycopy(oid, 1, r, prefix.length, oid.length - 1);
    }
    if (r.length > 0) {
      for (StringToken st : r) {
        if (!isNumber(st.string)) {
          return r;
        }
      }
      resolvedOid = r;
    }
    return r;
  }

  static boolean isNumber(String s) {
    if (s.length() == 0) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
