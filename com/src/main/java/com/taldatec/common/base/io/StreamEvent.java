package com.taldatec.common.base.io;

import java.util.EventObject;

/**
 * The <code>StreamEvent</code> enables to monitor the bytes transferred
 * by a monitored input or output stream.
 */

public class StreamEvent
    extends EventObject
{
  /**
   * The bytes transferred value if reset is called on the stream.
   * The stream may have transferred a lot of byte prior to this event.
   */
  public final static int RESET = -1;
  /**
   * The bytes transferred value if close is called on the stream.
   * The stream may have transferred a lot of byte prior to this event.
   */
  public final static int CLOSED = -2;

  /**
   * Holds either a byte count or one of the negative markers RESET or CLOSED.
   */
  private long bytesTransferred = 0;

  /**
   * Creates a new <code>StreamEvent</code> instance.
   *
   * @param source source
   * @param bytesTransferred bytesTransferred
   */
  public StreamEvent(Object source,
                     long bytesTransferred) {
    super(source);
    this.bytesTransferred = bytesTransferred;
  }

  /**
   * Gets the bytes transferred.
   *
   * @return bytesTransferred
   */
  public long getBytesTransferred() {
    return bytesTransferred;
  }
}
