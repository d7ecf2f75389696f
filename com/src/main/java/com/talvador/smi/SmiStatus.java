package com.talvador.smi;

/**
 * The STATUS values of SMIv1 and SMIv2. The constants are spelled like the SMI keywords, so
 * <code>valueOf</code> takes the keyword as written in the MIB.
 */
public enum SmiStatus {
  current,
  deprecated,
  obsolete,
  mandatory,
  optional
}
