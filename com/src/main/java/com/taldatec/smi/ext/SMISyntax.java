/*
 * Modifiable SYNTAX clause; setType takes the kind code 0 to 3 that ISyntax.getType returns.
 */
package com.taldatec.smi.ext;

import com.taldatec.smi.ISyntax;

/**
 * A modifiable SYNTAX clause.
 */
public interface SMISyntax extends ISyntax {

  void setSyntax(String syntax);

  void setType(int type);

  void setEnums(SMIEnum[] enums);
}
