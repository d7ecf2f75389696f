/*
 * Adds setters to a SUPPORTS clause for its module name, included groups and variations, the
 * variations as modifiable SMIVariation.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.IImplementationSpec;

/**
 * A modifiable SUPPORTS clause.
 */
public interface SMIImplementationSpec extends IImplementationSpec {

  void setSupports(String supports);

  void setIncludedGroups(String[] groups);

  void setVariations(SMIVariation[] variations);
}
