/*
 * AGENT-CAPABILITIES definition whose SUPPORTS clauses are read as IImplementationSpec but can be
 * set only as modifiable SMIImplementationSpec.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.IImplementationSpec;
import com.taldatec.smi.IObject;

/**
 * An AGENT-CAPABILITIES definition.
 */
public interface SMIAgentCapabilities extends IObject {

  String getProductRelease();

  void setProductRelease(String productRelease);

  IImplementationSpec[] getImplementationSpecs();

  void setModules(SMIImplementationSpec[] modules);
}
