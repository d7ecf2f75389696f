package com.taldatec.common.base.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Class for monitoring data transfer in bytes.
 */
public class MonitoredInputStream
  extends InputStream
{
  private InputStream inputStream;
  /**
   * Transient, so listeners are not serialized. The vector is replaced on every change and never
   * mutated in place, so firing can iterate without a lock.
   */
  private transient Vector streamListeners;

  /**
   * Creates an empty monitored transfer input stream.
   */
  public MonitoredInputStream() {
  }

  /**
   * Creates a monitored transfer input stream.
   *
   * @param is input stream
   */
  public MonitoredInputStream(InputStream is) {
    inputStream = is;
  }

  /**
   * Closes this input stream and releases and any system resources associated with the stream.
   *
   * @throws IOException IOException
   */
  public void close()
    throws IOException {
    inputStream.close();
    // The close event fires only after the delegate closed without throwing.
    fireStreamEvent(new StreamEvent(this, StreamEvent.CLOSED));
  }

  /**
   * Returns the number of bytes that can be read from this input stream without blocking.
   *
   * @return the number of bytes that can be read from this input stream without blocking.
   * @throws IOException IOException
   */
  public int available()
      throws IOException {
    return inputStream.available();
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

  /**
   * Reads the next byte of data from the input stream.
   *
   * @return the next byte of data, or -1 if the end of the stream is reached.
   * @throws IOException IOException
   */
  public int read()
      throws IOException {
    int i = inputStream.read();
    // Reports 0 when the read returned -1 at end of stream.
    fireStreamEvent(new StreamEvent(this, (i < 0) ? 0 : 1));
    return i;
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
    int i = inputStream.read(b, pos, len);
    // Reports 0 at end of stream, so listeners do not take -1 for RESET.
    fireStreamEvent(new StreamEvent(this, Math.max(i, 0)));
    return i;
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
    int i = inputStream.read(b);
    fireStreamEvent(new StreamEvent(this, Math.max(i, 0)));
    return i;
  }

  /**
   * Repositions this stream to the position at the time the mark method was last called on this input stream.
   *
   * @throws IOException IOException
   */
  public void reset()
      throws IOException {
    inputStream.reset();
    fireStreamEvent(new StreamEvent(this, StreamEvent.RESET));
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
    long s = inputStream.skip(n);
    fireStreamEvent(new StreamEvent(this, s));
    return s;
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


  /**
	 * Removes a stream listener.
	 * @param l the stream listener to remove.
	 */

  public synchronized void removeStreamListener(StreamListener l) {
    if ((streamListeners != null) && streamListeners.contains(l)) {
      // Copy-on-write: the old vector stays intact for any firing already in progress.
      Vector v = (Vector) streamListeners.clone();
      v.removeElement(l);
      streamListeners = v;
    }
  }

  /**
	 * Adds a stream listener.
	 * @param l the stream listener to add.
	 */

  public synchronized void addStreamListener(StreamListener l) {
    // Duplicates are ignored. The field is replaced only when something was added.
    Vector v = (streamListeners == null) ? new Vector(2) : (Vector) streamListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      streamListeners = v;
    }
  }

  /**
	 * Fires an StreamEvent.
	 * @param e the StreamEvent to fire.
	 */

  protected void fireStreamEvent(StreamEvent e) {
    if (streamListeners != null) {
      // Takes a snapshot of the field, so listeners added or removed during firing take effect
      // from the next event.
      Vector listeners = streamListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((StreamListener) listeners.elementAt(i)).streamEvent(e);
      }
    }
  }
}
