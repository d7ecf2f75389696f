package com.talvador.smi;

import java.util.List;

/**
 * Thrown when a MIB source has errors. It carries all errors found, sorted by position.
 */
public class SmiParseException extends Exception {

  public static final long serialVersionUID = 1000L;

  private List<SmiError> errorList;

  /**
   * Creates the exception. Its message is the text of the errors, one per line.
   * @param errorList
   *    the errors sorted by position.
   */
  public SmiParseException(List<SmiError> errorList) {
    super(toMessage(errorList));
    this.errorList = errorList;
  }

  public List<SmiError> getErrorList() {
    return errorList;
  }

  private static String toMessage(List<SmiError> errorList) {
    StringBuilder buf = new StringBuilder();
    if (errorList != null) {
      for (SmiError error : errorList) {
        if (buf.length() > 0) {
          buf.append('\n');
        }
        buf.append(error.getText());
      }
    }
    return buf.toString();
  }
}
