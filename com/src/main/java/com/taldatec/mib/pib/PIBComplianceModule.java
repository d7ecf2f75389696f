package com.taldatec.mib.pib;

import com.taldatec.mib.MIBComplianceModule;

/**
 * The MODULE clause of an SPPI MODULE-COMPLIANCE; OBJECT clauses refine
 * the access with PIB-MIN-ACCESS.
 */
public class PIBComplianceModule extends MIBComplianceModule {

  public static final long serialVersionUID = 1000L;

  public PIBComplianceModule(String moduleName) {
    super(moduleName);
  }

  public PIBComplianceModule(PIBComplianceModule other) {
    super(other);
  }

  @Override
  protected String getMinAccessKeyWord() {
    return "PIB-MIN-ACCESS";
  }
}
