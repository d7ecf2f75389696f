/*
 * Wraps IObjectID.isLessThan as a BinaryPredicate; its shared instance backs ObjectID.compare and
 * compareTo.
 */
package com.taldatec.mib;

import com.taldatec.smi.IObjectID;
import com.objectspace.jgl.BinaryPredicate;

public class ObjectIDPredicate 
        implements BinaryPredicate {
  public static final ObjectIDPredicate instance = new ObjectIDPredicate();

  public boolean execute (Object A, Object B) { // A < B ?
    try {
      return ((IObjectID) A).isLessThan((IObjectID) B);
    }
    catch (Exception ex) {
      // Arguments that are not IObjectID answer false.
      return false;
    }
  }
}
