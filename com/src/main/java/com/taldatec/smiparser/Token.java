package com.taldatec.smiparser;

/**
 * Describes the input token stream of the SMI parser. It has the fields and
 * methods of the token class JavaCC generates, plus the character offset
 * of the token end in the parsed source.
 */
public class Token {

  /**
   * An integer that describes the kind of this token (see the token kind
   * constants of the generated parser). 0 stands for the end of input.
   */
  public int kind;

  /** The line number of the first character of this token (1-based). */
  public int beginLine;
  /** The column number of the first character of this token (1-based). */
  public int beginColumn;
  /** The line number of the last character of this token. */
  public int endLine;
  /** The column number of the last character of this token. */
  public int endColumn;

  /**
   * The exclusive 0-based character offset of the end of this token in the
   * source, so <code>endPos - image.length()</code> is the offset of its
   * first character.
   */
  public int endPos;

  /** The string image of the token. */
  public String image;

  /**
   * The next regular (non-special) token from the input stream, or
   * <code>null</code> if it has not been read yet.
   */
  public Token next;

  /**
   * The special token (e.g. a comment) that immediately precedes this
   * token, or <code>null</code> if there is none.
   */
  public Token specialToken;

  /**
   * An optional attribute value of the token. Tokens that carry no value
   * return <code>null</code>.
   * @return the value of this token
   */
  public Object getValue() {
    return null;
  }

  /**
   * Creates an empty token.
   */
  public Token() {}

  /**
   * Creates a token of the given kind.
   * @param kind the token kind
   */
  public Token(int kind) {
    this(kind, null);
  }

  /**
   * Creates a token of the given kind and image.
   * @param kind the token kind
   * @param image the token text
   */
  public Token(int kind, String image) {
    this.kind = kind;
    this.image = image;
  }

  /**
   * Returns the image.
   */
  public String toString() {
    return image;
  }

  /**
   * Returns a new Token object of the given kind and image.
   * @param ofKind the token kind
   * @param image the token text
   * @return a new token
   */
  public static Token newToken(int ofKind, String image) {
    return new Token(ofKind, image);
  }

  public static Token newToken(int ofKind) {
    return newToken(ofKind, null);
  }
}
