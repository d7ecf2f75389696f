/*
 * Modifiable REVISION clause of a MODULE-IDENTITY, with setters for the revision date and
 * description.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.IRevision;

/**
 * A modifiable REVISION clause.
 */
public interface SMIRevision extends IRevision {

  void setRevision(String revision);

  void setDescription(String description);
}
