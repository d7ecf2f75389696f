/*
 * Object identifier that can be changed as a whole, one sub-identifier at a time, or by appending.
 */
package com.taldatec.smi.ext;

import com.taldatec.mib.ObjectID;
import com.taldatec.smi.IObjectID;

/**
 * A modifiable object identifier.
 */
public interface SMIObjectID extends IObjectID {

  void set(String oid);

  void setSubID(int position, String subID);

  void setSubID(int position, long subID);

  /**
   * Takes the concrete ObjectID class, not IObjectID.
   */
  void append(ObjectID suffix);
}
