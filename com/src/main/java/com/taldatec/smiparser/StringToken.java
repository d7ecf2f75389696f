package com.taldatec.smiparser;

/**
 * A string (e.g. a name or syntax identifier) together with the source token
 * it was read from. Two instances are equal and ordered by their strings
 * only, the token is used to locate errors.
 */
public class StringToken implements Comparable<StringToken> {

  /** The string value. */
  public String string;
  /** The source token, possibly <code>null</code>. */
  public Token token;

  public StringToken(String string, Token token) {
    this.string = string;
    this.token = token;
  }

  public boolean equals(Object o) {
    if (o instanceof StringToken) {
      String s = ((StringToken) o).string;
      return (string == null) ? (s == null) : string.equals(s);
    }
    return false;
  }

  public int hashCode() {
    return (string == null) ? 0 : string.hashCode();
  }

  public int compareTo(StringToken o) {
    if (string == null) {
      return (o.string == null) ? 0 : -1;
    }
    return (o.string == null) ? 1 : string.compareTo(o.string);
  }

  public String toString() {
    return string;
  }
}
