/*
 * Callback that monitored streams call after each transfer, reset or close.
 */
package com.taldatec.common.base.io;

import java.util.EventListener;

/**
 * StreamListener for StreamEvents.
 *
 */

public interface StreamListener
	extends EventListener
{
  /**
   * Called synchronously inside the stream call; the count is a byte count, RESET or CLOSED.
   */
  void streamEvent(StreamEvent s);
}
