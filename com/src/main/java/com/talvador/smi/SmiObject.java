package com.talvador.smi;

import java.util.List;

import org.snmp4j.smi.OID;

/**
 * The <code>SmiObject</code> is the common view of any object defined in a MIB module: an OBJECT
 * IDENTIFIER value, an OBJECT-TYPE, a TEXTUAL-CONVENTION, a group, a module identity and so on.
 * Text clauses (DESCRIPTION, REFERENCE) are returned without their quotes.
 */
public interface SmiObject {

  /**
   * Gets the object's name (the symbol defined in the MIB module).
   * @return
   *    the object name, e.g. <code>sysDescr</code>.
   */
  String getObjectName();

  /**
   * Gets the object's OID.
   * @return
   *    the OID or <code>null</code> if the object has none (e.g. a textual convention).
   */
  OID getOID();

  /**
   * Gets the SNMP syntax of the object's values.
   * @return
   *    one of the SNMP4J {@link org.snmp4j.smi.SMIConstants} syntax values, or 0 if the object
   *    has no syntax.
   */
  int getSmiSyntax();

  /**
   * Gets the unquoted DESCRIPTION text.
   * @return
   *    the description or <code>null</code>.
   */
  String getDescription();

  /**
   * Gets the kind of the object.
   * @return
   *    the {@link SmiType} of this object.
   */
  SmiType getType();

  /**
   * Gets the objects registered directly below this object's OID.
   * @return
   *    an unmodifiable list of children, or <code>null</code> if the object cannot have any.
   */
  List<SmiObject> getChildren();

  /**
   * Gets the nearest object above this object's OID.
   * @return
   *    the parent object or <code>null</code>.
   */
  SmiObject getParent();

  /**
   * Gets the REFERENCE clause.
   * @return
   *    the reference or <code>null</code>.
   */
  String getReference();

  /**
   * Gets the STATUS clause.
   * @return
   *    the status of the object.
   */
  SmiStatus getStatus();

  /**
   * Gets the ASN.1 comments attached to the definition: the comment before it and the comment at
   * the end of its line.
   * @return
   *    the comments, entries may be <code>null</code>.
   */
  String[] getAsn1Comments();
}
