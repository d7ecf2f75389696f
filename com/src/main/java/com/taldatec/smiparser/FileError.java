package com.taldatec.smiparser;

/**
 * An error at a location of a parsed source: a syntax error (ParseException) or a semantic
 * error (SemanticError).
 */
public interface FileError {

  int getErrorType();

  /** The line of the first offending token. */
  int getLine();

  /** The column of the first offending token. */
  int getColumn();

  int getEndLine();

  int getEndColumn();

  /** The character offset after the first offending token. */
  int getEndPosition();

  Token getToken();

  /** The offending text. */
  String getFound();

  /** The offending text as in the source. */
  String getFoundTokenImage();

  /** The expected token sequences, or the arguments of a semantic error. */
  String[] getExpected();

  String[] getLastExpectedImages();
}
