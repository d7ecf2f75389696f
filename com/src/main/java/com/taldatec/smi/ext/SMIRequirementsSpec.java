package com.taldatec.smi.ext;

import com.taldatec.smi.IRequirementsSpec;

/**
 * A modifiable MODULE clause of a compliance statement.
 */
public interface SMIRequirementsSpec extends IRequirementsSpec {

  void setModuleName(String moduleName);

  void setMandatory(String[] groups);

  void setVariations(SMIVariation[] variations);
}
