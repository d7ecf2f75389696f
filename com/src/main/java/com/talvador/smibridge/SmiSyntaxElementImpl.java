/*
 * Gives the smi package's syntax element holder a bridge-package name; the constructor forwards
 * all four arguments unchanged to the superclass.
 */
package com.talvador.smibridge;

import com.talvador.smi.SmiSyntaxElement;

/**
 * The bridge's name for {@link com.talvador.smi.SmiSyntaxElementImpl}.
 */
public class SmiSyntaxElementImpl extends com.talvador.smi.SmiSyntaxElementImpl {

  public SmiSyntaxElementImpl(SmiSyntaxElement.Type type, String label, long value,
                              Long upperBound) {
    super(type, label, value, upperBound);
  }
}
