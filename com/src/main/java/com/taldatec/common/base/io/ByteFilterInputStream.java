package com.taldatec.common.base.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte sequence replacement filter.
 */
public class ByteFilterInputStream
  extends InputStream
{

  /**
   * Prefix of the serialized class name, so that a match also depends on the class name and not on
   * the eight UID bytes alone.
   */
  private static final byte[] prefixAbstractDataSource =
      new String("com.klg.jclass.table.data.AbstractDataSource").getBytes();

  private static final byte[] oldSerialVersionUID =
      {
      124, -81, 108, -20, 114, 114, 64, -96};
  private static final byte[] newSerialVersionUID =
      {
      62, 71, -114, -96, 1, 17, -30, 17};

  /**
   * Class name followed by the old eight-byte UID; the length is the prefix length plus 8.
   */
  public static byte[] serialVersionUIDPatternLiveTable5 =
      new byte[prefixAbstractDataSource.length + oldSerialVersionUID.length];

  static {
    System.arraycopy(prefixAbstractDataSource, 0,
                     serialVersionUIDPatternLiveTable5, 0,
                     prefixAbstractDataSource.length);
    System.arraycopy(oldSerialVersionUID, 0,
                     serialVersionUIDPatternLiveTable5,
                     prefixAbstractDataSource.length,
                     oldSerialVersionUID.length);
  }

  /**
   * Same class name followed by the new eight-byte UID; with
   * {@link #serialVersionUIDPatternLiveTable5} it forms a same-length search and replacement pair.
   */
  public static byte[] serialVersionUIDPatternLiveTable62 =
      new byte[prefixAbstractDataSource.length + newSerialVersionUID.length];

  static {
    System.arraycopy(prefixAbstractDataSource, 0,
                     serialVersionUIDPatternLiveTable62, 0,
                     prefixAbstractDataSource.length);
    System.arraycopy(newSerialVersionUID, 0,
                     serialVersionUIDPatternLiveTable62,
                     prefixAbstractDataSource.length,
                     newSerialVersionUID.length);
  }

  private InputStream inputStream;
  private byte[] buffer;
  private byte[] searchPattern;
  private byte[] replacement;
  private int count = 0;

  /**
   * Both arrays must be non-null. The buffer holds pattern plus replacement length, so a full
   * buffer always has room for at least one whole pattern.
   */
  public ByteFilterInputStream(InputStream is,
                               byte[] searchPattern,
                               byte[] replacement) {
    inputStream = is;
    buffer = new byte[searchPattern.length + replacement.length];
    this.searchPattern = searchPattern;
    this.replacement = replacement;
  }

  /**
   * Closes this input stream and releases and any system resources associated with the stream.
   *
   * @throws IOException IOException
   */
  public void close()
    throws IOException {
    inputStream.close();
  }

  /**
   * Returns the number of bytes that can be read from this input stream without blocking.
   *
   * @return the number of bytes that can be read from this input stream without blocking.
   * @throws IOException IOException
   */
  public int available()
      throws IOException {
    // Bytes still held in the local buffer count as available, besides what the wrapped stream
    // reports.
    return inputStream.available() + count;
  }

  /**
   * Tests if this input stream supports the mark and reset methods.
   *
   */
  public boolean markSupported() {
    return inputStream.markSupported();
  }

  /**
   * Marks the current position in the wrapped stream.
   *
   * @param readlimit readlimit
   */
  public void mark(int readlimit) {
    inputStream.mark(readlimit);
  }

  private boolean fillBuffer()
      throws IOException {
    // Only the free tail of the buffer is filled, after the count bytes still pending.
    int read = inputStream.read(buffer, count, buffer.length - count);
    if (read < 0) {
      return false;
    }
    count += read;
    return true;
  }

  /**
   * Every window of pattern length inside the pending bytes is checked. A match is overwritten in
   * place and count is adjusted by the length difference.
   */
  private boolean replaceBuffer() {
    boolean matched = true;
    for (int j = 0; j <= count - searchPattern.length; j++) {
      matched = true;
      for (int i = 0; i < searchPattern.length; i++) {
        if (buffer[j + i] != searchPattern[i]) {
          matched = false;
          break;
        }
      }
      if (matched) {
        System.arraycopy(replacement, 0, buffer, j, replacement.length);
        count += (replacement.length - searchPattern.length);
        if (replacement.length < searchPattern.length) {
          System.arraycopy(buffer, searchPattern.length + j, buffer,
                           replacement.length,
                           replacement.length - searchPattern.length);
        }
      }
    }
    // Reports only whether the last window checked matched, not whether any match happened.
    return matched;
  }

  private int readBuffer(byte[] buffer, int pos, int len)
      throws IOException {

    // Fills the buffer as far as the stream allows, so that a pattern that straddles two reads of
    // the wrapped stream lies wholly in the buffer when replaceBuffer runs.
    boolean end = false;
    while ((count < this.buffer.length) && !end) {
      end = !fillBuffer();
    }
    if (count == 0) {
      return -1;
    }
    replaceBuffer();
    // Holds back a tail that may begin a pattern completed by the next fill, and caps the result
    // at what is buffered, so a read may return fewer bytes than asked.
    int ready = end ? count : count - searchPattern.length + 1;
    if (ready < len) {
      len = ready;
    }

    System.arraycopy(this.buffer, 0, buffer, pos, len);
    if (count - len > 0) {
      // Shifts the unread remainder to the front so that the next fill appends behind it.
      System.arraycopy(this.buffer, len, this.buffer, 0, count - len);
    }
    count -= len;

    return len;
  }

  /**
   * Reads the next byte of data from the input stream.
   *
   * @return the next byte of data, or -1 if the end of the stream is reached.
   * @throws IOException IOException
   */
  public int read()
      throws IOException {
    byte[] b = new byte[1];
    if (readBuffer(b, 0, 1) < 1) {
      return -1;
    }
    // Masks to 0..255 so that a byte value of -1 is not mistaken for end of stream.
    return b[0] & 0xFF;
  }

  /**
   * Reads up to len bytes of data from this input stream into an array of bytes.
   *
   * @param b byte array
   * @param pos offset
   * @param len length
   * @return number of bytes read or -1, on end of stream
   * @throws IOException IOException
   */
  public int read(byte b[], int pos, int len)
      throws IOException {
    return readBuffer(b, pos, len);
  }

  /**
   * Reads some number of bytes from the input stream and stores them into the buffer array b.
   *
   * @param b byte array
   * @return number of bytes read or -1, on end of stream
   * @throws IOException IOException
   */
  public int read(byte b[])
      throws IOException {
    return readBuffer(b, 0, b.length);
  }

  /**
   * Repositions this stream to the position at the time the mark method was last called on this input stream.
   *
   * @throws IOException IOException
   */
  public void reset()
      throws IOException {
    inputStream.reset();
    // Drops pending buffered bytes, because they belong to the position before the reset.
    count = 0;
  }

  /**
   * Skips over and discards n bytes of data from this input stream.
   *
   * @param n number of bytes
   * @return actual number of bytes skipped
   * @throws IOException IOException
   */
  public long skip(long n)
      throws IOException {
    if (n > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "Value n for FilterInputStream.skip(n) too large: " + n);
    }
    // Skipping means reading into a scratch array of size n, so a large n allocates that much
    // memory. Negative n throws from the array allocation.
    byte[] b = new byte[(int) n];
    long s = read(b);
    return (s < 0) ? 0 : s;
  }

  /**
   * Sets the input stream.
   *
   * @param inputStream input stream
   */
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * Gets the input stream.
   *
   * @return inputStream
   */
  public InputStream getInputStream() {
    return inputStream;
  }

}
