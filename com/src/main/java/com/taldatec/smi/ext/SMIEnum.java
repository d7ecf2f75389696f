package com.taldatec.smi.ext;

import com.taldatec.smi.IEnum;

/**
 * A named number that can be copied into the model (see
 * <code>MIBSyntax.setEnums(SMIEnum[])</code>).
 */
public interface SMIEnum extends IEnum {
}
