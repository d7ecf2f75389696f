package org.snmp4j.clt;

import java.io.IOException;

/**
 * The {@code TimeoutException} is thrown by {@link UsmOperations} when the
 * agent sent no answer to a request within the target's timeout and retries.
 */
public class TimeoutException extends IOException {

  private static final long serialVersionUID = 1000L;

  /**
   * Creates a timeout exception.
   * @param message
   *    the detail message.
   */
  public TimeoutException(String message) {
    super(message);
  }
}
