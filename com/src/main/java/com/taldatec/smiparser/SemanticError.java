package com.taldatec.smiparser;

/**
 * A semantic error found while a parse tree is converted: it points at a token and carries
 * what was found there and the arguments of its error text.
 */
public class SemanticError extends ParseException {

  protected int beginLine;
  protected int beginColumn;
  protected int endPos;
  protected String found;
  protected String foundTokenImage;
  protected String[] expected;

  /**
   * @param errorType the error code
   * @param beginLine the line of the token
   * @param beginColumn the column of the token
   * @param endPos the character offset after the token
   * @param t the token
   * @param found the name the error is about
   * @param foundTokenImage the text of the token
   * @param expected the arguments of the error text
   */
  public SemanticError(int errorType, int beginLine, int beginColumn, int endPos, Token t,
                       String found, String foundTokenImage, String[] expected) {
    super(found, t, null, expected, errorType, false);
    this.beginLine = beginLine;
    this.beginColumn = beginColumn;
    this.endPos = endPos;
    this.found = found;
    this.foundTokenImage = foundTokenImage;
    this.expected = expected;
  }

  public String getFound() {
    return found;
  }

  public String getFoundTokenImage() {
    return foundTokenImage;
  }

  public String[] getExpected() {
    return expected;
  }

  public int getLine() {
    return beginLine;
  }

  public int getColumn() {
    return beginColumn;
  }

  public int getEndPosition() {
    return endPos;
  }
}
