/*
 * Tests the stream helpers of this package. It checks listener events of the monitored input and
 * output streams, and pattern replacement by the byte filter stream when the pattern falls across
 * read boundaries or meets mark, reset and skip. It also checks the numbered backup copies kept by
 * the file history. Two helpers support the tests: one builds a stream that yields at most three
 * bytes per bulk read, and one drains a stream in chunks of a chosen size.
 */
package com.taldatec.common.base.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

  private static final byte[] PATTERN = "abc".getBytes();
  private static final byte[] REPLACEMENT = "XYZ".getBytes();

  /** A wrapped stream that hands out at most three bytes a read, as a socket may. */
  private static InputStream trickle(String s) {
    return new FilterInputStream(new ByteArrayInputStream(s.getBytes())) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        // Only the array read is capped; FilterInputStream's single-byte read goes straight to the
        // wrapped stream, and its read(byte[]) passes through this override.
        return super.read(b, off, Math.min(len, 3));
      }
    };
  }

  private static String readAll(InputStream in, int chunk) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[chunk];
    // Stops only on -1; reads returning fewer bytes than the chunk are appended and the loop goes
    // on.
    for (int n; (n = in.read(b)) >= 0; ) {
      out.write(b, 0, n);
    }
    return out.toString();
  }

  @Test
  void monitoredStreamsReportBytesResetAndClose() throws IOException {
    List<Long> events = new ArrayList<>();
    StreamListener l = e -> events.add(e.getBytesTransferred());
    MonitoredInputStream in = new MonitoredInputStream(new ByteArrayInputStream("hello".getBytes()));
    in.addStreamListener(l);
    // The same listener is added twice, yet the expected list has one entry per transfer, so a
    // duplicate registration yields one notification.
    in.addStreamListener(l);
    assertEquals('h', in.read());
    in.mark(10);
    assertEquals(3, in.read(new byte[3]));
    in.reset();
    assertEquals('e', in.read());
    // skip and reads at the end report what they transferred
    assertEquals(3, in.skip(10));
    assertEquals(-1, in.read());
    assertEquals(-1, in.read(new byte[2]));
    in.close();
    // Trace: read 'h' gives 1, reading 3 bytes gives 3, reset gives RESET, re-reading 'e' gives 1,
    // skip(10) moves over the 3 remaining bytes, each read at end gives 0, and close gives CLOSED.
    assertEquals(List.of(1L, 3L, (long) StreamEvent.RESET, 1L, 3L, 0L, 0L,
        (long) StreamEvent.CLOSED), events);

    events.clear();
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    MonitoredOutputStream out = new MonitoredOutputStream(target);
    out.addStreamListener(l);
    out.write('a');
    out.write("bcd".getBytes(), 1, 2);
    // Removing the listener silences the later write and the close, so only 1 and 2 remain;
    // write("bcd", 1, 2) honours the offset and writes "cd".
    out.removeStreamListener(l);
    out.write("ef".getBytes());
    out.close();
    assertEquals("acdef", target.toString());
    assertEquals(List.of(1L, 2L), events);
  }

  @Test
  void byteFilterReplacesPatternAcrossReads() throws IOException {
    // the pattern straddles two reads of the wrapped stream and two reads of the caller
    String text = "0123456789abcdefabc";
    // With trickle and chunk 2 the wrapped reads are "012", "345", "678", "9ab", "cde", "fab",
    // "c". Each "abc" therefore spans two wrapped reads but is still replaced.
    assertEquals("0123456789XYZdefXYZ",
        readAll(new ByteFilterInputStream(trickle(text), PATTERN, REPLACEMENT), 2));
    assertEquals("0123456789XYZdefXYZ",
        readAll(new ByteFilterInputStream(new ByteArrayInputStream(text.getBytes()), PATTERN,
            REPLACEMENT), 64));
    // A trailing prefix of the pattern with no further input is passed through unchanged.
    assertEquals("ab", readAll(new ByteFilterInputStream(trickle("ab"), PATTERN, REPLACEMENT), 1));
  }

  @Test
  void byteFilterResetAndSkip() throws IOException {
    ByteFilterInputStream in = new ByteFilterInputStream(
        new ByteArrayInputStream("xxabcyy".getBytes()), PATTERN, REPLACEMENT);
    assertTrue(in.markSupported());
    in.mark(100);
    assertEquals('x', in.read());
    in.reset();
    // After the reset, the skip consumes "xx", so the next read is the first byte of the
    // replacement.
    assertEquals(2, in.skip(2));
    assertEquals('X', in.read());
    assertEquals("YZyy", readAll(in, 8));
    assertEquals(-1, in.read());
    // At end of input, skip reports 0 bytes rather than -1.
    assertEquals(0, in.skip(2));

    // the mark is set on the wrapped stream, here not at its start
    InputStream wrapped = new ByteArrayInputStream("--abcyy".getBytes());
    assertEquals(2, wrapped.skip(2));
    in = new ByteFilterInputStream(wrapped, PATTERN, REPLACEMENT);
    // The mark lands at position 2 of the wrapped stream, so reset returns there and the
    // replacement is produced again from 'X'.
    in.mark(100);
    assertEquals('X', in.read());
    in.reset();
    assertEquals("XYZyy", readAll(in, 8));
  }

  @Test
  void fileHistoryKeepsNumberedCopies(@TempDir Path dir) throws IOException {
    File file = dir.resolve("repo.dat").toFile();
    FileHistory history = new FileHistory();
    for (int i = 1; i <= 4; i++) {
      Files.writeString(file.toPath(), "v" + i);
      // Each call moves the file to the .001 copy and shifts older copies up, keeping at most two
      // copies. After v1 to v4, only v4 and v3 remain and the file itself is gone.
      history.addFile2History(file, 2);
    }
    assertFalse(file.exists());
    assertEquals("v4", Files.readString(dir.resolve("repo.dat.001")));
    assertEquals("v3", Files.readString(dir.resolve("repo.dat.002")));
    assertFalse(dir.resolve("repo.dat.003").toFile().exists());

    Files.writeString(file.toPath(), "v5");
    // With 0 copies to keep, the file stays in place and the existing .001 copy is untouched.
    history.addFile2History(file, 0);
    assertEquals("v5", Files.readString(file.toPath()));
    assertEquals("v4", Files.readString(dir.resolve("repo.dat.001")));
  }
}
