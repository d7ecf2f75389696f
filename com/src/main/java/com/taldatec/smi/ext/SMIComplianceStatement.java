/*
 * MODULE-COMPLIANCE definition whose MODULE clauses are read as IRequirementsSpec but set as
 * modifiable SMIRequirementsSpec.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.IObject;
import com.taldatec.smi.IRequirementsSpec;

/**
 * A MODULE-COMPLIANCE definition.
 */
public interface SMIComplianceStatement extends IObject {

  IRequirementsSpec[] getRequirements();

  void setRequirements(SMIRequirementsSpec[] requirements);
}
