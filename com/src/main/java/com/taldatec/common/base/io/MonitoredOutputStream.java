package com.taldatec.common.base.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class for monitoring data transfer in bytes.
 */
public class MonitoredOutputStream
  extends OutputStream
{
  private OutputStream outputStream;
  private transient Vector streamListeners;

  /**
   * Creates a new MonitoredOutputStream.
   */
  public MonitoredOutputStream() {
  }

  /**
   * Creates a MonitoredOutputStream with the given OuputStream as delegate.
   *
   * @param os output stream
   */
  public MonitoredOutputStream(OutputStream os) {
    outputStream = os;
  }

  /**
   * Sets the output stream.
   *
   * @param outputStream output stream
   */
  public void setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
  }

  /**
   * Gets the output stream.
   *
   * @return outputStream the output stream
   */
  public OutputStream getOutputStream() {
    return outputStream;
  }

  /**
   * Closes this output stream and releases any system resources associated with this stream.
   *
   * @throws IOException IOException
   */
  public void close()
      throws IOException {
    outputStream.close();
    // The close event is sent only after the delegate closed without an exception.
    fireStreamEvent(new StreamEvent(this, StreamEvent.CLOSED));
  }

  /**
   * Flushes this output stream and forces any buffered output bytes to be written out.
   *
   * @throws IOException IOException
   */
  public void flush()
      throws IOException {
    // Flush sends no event, because no bytes are counted.
    outputStream.flush();
  }

  /**
   * Writes the specified byte to the output stream.
   *
   * @param b the byte
   * @throws IOException IOException
   */
  public void write(int b)
      throws IOException {
    outputStream.write(b);
    fireStreamEvent(new StreamEvent(this, 1));
  }

  /**
   * Writes len bytes from the specified byte array starting at offset down to this output stream.
   *
   * @param b the data
   * @param offset offset
   * @param len length
   * @throws IOException IOException
   */
  public void write(byte b[], int offset, int len)
      throws IOException {
    outputStream.write(b, offset, len);
    // Reports len as requested, because write either transfers everything or throws.
    fireStreamEvent(new StreamEvent(this, len));
  }

  /**
   * Writes the entire buffer to this output stream.
   *
   * @param b the data
   * @throws IOException IOException
   */
  public void write(byte b[])
      throws IOException {
    outputStream.write(b);
    // b must be non-null. Its whole length is reported.
    fireStreamEvent(new StreamEvent(this, b.length));
  }

  /**
   * Removes a stream listener.
   * @param l the stream listener to remove.
   */
  public synchronized void removeStreamListener(StreamListener l) {
    if ((streamListeners != null) && streamListeners.contains(l)) {
      Vector v = (Vector) streamListeners.clone();
      v.removeElement(l);
      streamListeners = v;
    }
  }

  /**
   * Adds a stream listener.
   *
   * @param l the stream listener to add.
   */
  public synchronized void addStreamListener(StreamListener l) {
    // Copy-on-write add. Duplicates leave the field unchanged.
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
      // Local snapshot, because concurrent add or remove replaces the field instead of changing
      // the vector.
      Vector listeners = streamListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((StreamListener) listeners.elementAt(i)).streamEvent(e);
      }
    }
  }
}
