package com.taldatec.mib;

import com.taldatec.smi.IEnum;
import com.taldatec.smi.ext.SMIEnum;
import com.taldatec.smiparser.SMI;

import java.io.Serializable;

/**
 * A named number of an enumeration, e.g. <code>up(1)</code>, or a named
 * bit of a BITS syntax.
 */
public class MIBEnum implements SMIEnum, Serializable {

  public static final long serialVersionUID = 1000L;

  protected String label;
  /** the value as written in the source */
  protected String value;
  /** the comment after the named number, possibly several lines */
  protected String comment = null;

  public MIBEnum(String label, String value) {
    this.label = label;
    this.value = value;
  }

  public MIBEnum(String label, String value, String comment) {
    this(label, value);
    this.comment = comment;
  }

  /**
   * Creates a copy of another named number.
   * @param e the IEnum to copy
   */
  public MIBEnum(IEnum e) {
    this(e.getLabel(), e.getValue(), e.getComment());
  }

  public String getLabel() {
    return label;
  }

  public String getValue() {
    return value;
  }

  /**
   * Gets the value as number.
   * @return the value or 0 if it is not a number constant
   */
  public long getLongValue() {
    try {
      return SMI.parseLongConstant(value);
    }
    catch (NumberFormatException ex) {
      return 0;
    }
  }

  /**
   * Checks whether the value is a number constant.
   */
  public boolean hasValidValue() {
    try {
      SMI.parseLongConstant(value);
      return true;
    }
    catch (NumberFormatException ex) {
      return false;
    }
  }

  public boolean hasComment() {
    return (comment != null) && (comment.length() > 0);
  }

  public String getComment() {
    return comment;
  }

  /**
   * Gets the SMI text, e.g. <code>up(1)</code>, or just the label if there is no value
   * (SUBJECT-CATEGORIES { all }).
   */
  public String toSMI(int mode) {
    return ((value == null) || (value.length() == 0)) ? label : label + "(" + value + ")";
  }

  public String toString() {
    return toSMI(1);
  }

  /**
   * Two named numbers are equal if label and value are equal.
   */
  public boolean equals(Object o) {
    if (o instanceof MIBEnum) {
      MIBEnum e = (MIBEnum) o;
      return MIBObject.saveCompare(label, e.label) && MIBObject.saveCompare(value, e.value);
    }
    return false;
  }

  public int hashCode() {
    return (label == null) ? 0 : label.hashCode();
  }
}
