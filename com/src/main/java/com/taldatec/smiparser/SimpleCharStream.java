package com.taldatec.smiparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * The character stream of the SMI parser's token manager, in place of the one JavaCC
 * generates. It reads the whole source when it is created and also tracks the character
 * offset, which the token manager stores as <code>Token.endPos</code>. Each character,
 * a tab too, counts as one column; CR LF, CR and LF end a line.
 */
public class SimpleCharStream {

  public static final boolean staticFlag = false;

  private char[] text = new char[0];
  private int length;
  private int[] lines;
  private int[] columns;
  /** offset of the next character to read */
  private int pos;
  private int tokenBegin;

  public SimpleCharStream(Reader dstream, int startline, int startcolumn) {
    ReInit(dstream, startline, startcolumn);
  }

  public SimpleCharStream(InputStream dstream, String encoding, int startline,
                          int startcolumn) throws UnsupportedEncodingException {
    ReInit(dstream, encoding, startline, startcolumn);
  }

  public SimpleCharStream(InputStream dstream, int startline, int startcolumn) {
    ReInit(new InputStreamReader(dstream), startline, startcolumn);
  }

  public void ReInit(InputStream dstream, String encoding, int startline,
                     int startcolumn) throws UnsupportedEncodingException {
    ReInit((encoding == null) ? new InputStreamReader(dstream) :
           new InputStreamReader(dstream, encoding), startline, startcolumn);
  }

  /**
   * Reads the source and computes line and column of every character. A read failure ends
   * the source at the characters read so far.
   */
  public void ReInit(Reader dstream, int startline, int startcolumn) {
    StringBuilder b = new StringBuilder();
    char[] buf = new char[8192];
    try {
      for (int n; (n = dstream.read(buf)) > 0; ) {
        b.append(buf, 0, n);
      }
    }
    catch (IOException ex) {
      // the input ends here
    }
    length = b.length();
    text = new char[length];
    b.getChars(0, length, text, 0);
    lines = new int[length + 1];
    columns = new int[length + 1];
    int line = startline;
    int column = startcolumn;
    for (int i = 0; i <= length; i++) {
      lines[i] = line;
      columns[i] = column;
      if ((i < length) && ((text[i] == '\n') ||
          ((text[i] == '\r') && ((i + 1 >= length) || (text[i + 1] != '\n'))))) {
        line++;
        column = startcolumn;
      }
      else {
        column++;
      }
    }
    pos = 0;
    tokenBegin = 0;
  }

  /** Starts a new token and returns its first character. */
  public char BeginToken() throws IOException {
    tokenBegin = pos;
    return readChar();
  }

  /** Returns the next character; an IOException marks the end of the source. */
  public char readChar() throws IOException {
    if (pos >= length) {
      throw new IOException("end of input");
    }
    return text[pos++];
  }

  /** Goes back the given number of characters. */
  public void backup(int amount) {
    pos -= amount;
  }

  public String GetImage() {
    return new String(text, tokenBegin, pos - tokenBegin);
  }

  public char[] GetSuffix(int len) {
    char[] suffix = new char[len];
    System.arraycopy(text, pos - len, suffix, 0, len);
    return suffix;
  }

  public void Done() {
  }

  public int getBeginLine() {
    return lines[tokenBegin];
  }

  public int getBeginColumn() {
    return columns[tokenBegin];
  }

  public int getEndLine() {
    return lines[Math.max(pos - 1, 0)];
  }

  public int getEndColumn() {
    return columns[Math.max(pos - 1, 0)];
  }

  /**
   * Returns the offset after the last character read, i.e. the exclusive end offset of the
   * current token.
   */
  public int getEndOffset() {
    return pos;
  }
}
