/*
 * Pages console output: each println() or println(String) counts a line, and once the count
 * reaches a page size of at least five, a prompt is printed and the thread blocks on standard
 * input before output continues.
 */
package org.snmp4j.clt;

import java.io.OutputStream;
import java.io.PrintStream;

public class BrowserOut extends PrintStream {

  /**
   * Lines printed since the last pause; after a pause it is reduced by pageSize rather than reset
   * to zero.
   */
  private int lineCount = 0;
  private int pageSize = 0;
  private final String prompt = "Press <Enter> to continue...";

  public BrowserOut(OutputStream outputStream) {
    super(outputStream);
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageSize() {
    return this.pageSize;
  }

  public void println(String x) {
    super.println(x);
    lineCount++;
    // Page sizes below five, including the default of zero, turn paging off.
    if (pageSize >= 5) {
      if (lineCount >= pageSize) {
        waitForEnter();
      }
    }
  }

  private void waitForEnter() {
    // Holding this stream's lock keeps other threads from writing while the prompt waits for
    // input.
    synchronized(this) {
      super.println();
      super.print(prompt);
      super.flush();
      try {
        // Reads until no buffered input remains, so one Enter press and any characters typed
        // before it are all consumed.
        do {
          System.in.read();
        } while (System.in.available() > 0);
      } catch (Exception ex) {}
      lineCount -= pageSize;
    }
  }

  public void println() {
    super.println();
    lineCount++;
    if (pageSize >= 5) {
      if (lineCount >= pageSize) {
        waitForEnter();
      }
    }
  }
}
