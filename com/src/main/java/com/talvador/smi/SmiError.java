package com.talvador.smi;

import java.io.Serializable;

/**
 * One error found while compiling a MIB source. Locations that are not known are -1.
 */
public class SmiError implements Serializable {

  public static final long serialVersionUID = 1000L;

  private String streamName;
  private int line;
  private int column;
  private int endLine;
  private int endColumn;
  private int position;
  private int errorType;
  private String text;
  private String details;
  private String offendingText;
  private String[] expectedTokens;

  /**
   * Creates an error.
   * @param streamName
   *    the name of the source.
   * @param line
   *    the line where the error starts.
   * @param column
   *    the column where the error starts.
   * @param endLine
   *    the line where the error ends.
   * @param endColumn
   *    the column where the error ends.
   * @param position
   *    the character offset of the offending token in the source.
   * @param errorType
   *    the error number.
   * @param text
   *    the full error text, starting with the source name in brackets.
   * @param details
   *    the short error text.
   * @param offendingText
   *    the text found at the error, or <code>null</code>.
   * @param expectedTokens
   *    the tokens the parser expected, or <code>null</code>.
   */
  public SmiError(String streamName, int line, int column, int endLine, int endColumn,
                  int position, int errorType, String text, String details,
                  String offendingText, String[] expectedTokens) {
    this.streamName = streamName;
    this.line = line;
    this.column = column;
    this.endLine = endLine;
    this.endColumn = endColumn;
    this.position = position;
    this.errorType = errorType;
    this.text = text;
    this.details = details;
    this.offendingText = offendingText;
    this.expectedTokens = expectedTokens;
  }

  public String getStreamName() {
    return streamName;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  public int getEndLine() {
    return endLine;
  }

  public int getEndColumn() {
    return endColumn;
  }

  public int getPosition() {
    return position;
  }

  public int getErrorType() {
    return errorType;
  }

  public String getText() {
    return text;
  }

  public String getDetails() {
    return details;
  }

  public String getOffendingText() {
    return offendingText;
  }

  public String[] getExpectedTokens() {
    return expectedTokens;
  }

  @Override
  public String toString() {
    return text;
  }
}
