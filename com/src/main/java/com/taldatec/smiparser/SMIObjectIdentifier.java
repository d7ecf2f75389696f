package com.taldatec.smiparser;

import com.taldatec.mib.ObjectID;

/**
 * Builds object identifiers from the components of an OID value.
 */
public class SMIObjectIdentifier {

  private SMIObjectIdentifier() {
  }

  /**
   * Joins the components with dots. The result is valid only if every component is a number.
   * @param oid the components
   * @return the object identifier
   */
  public static ObjectID buildObjectID(StringToken[] oid) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < oid.length; i++) {
      if (i > 0) {
        b.append('.');
      }
      b.append(oid[i].string);
    }
    return new ObjectID(b.toString());
  }
}
