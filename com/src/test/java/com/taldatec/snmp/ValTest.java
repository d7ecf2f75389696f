/*
 * Tests the hex reader of Val on unpadded byte tokens separated by whitespace, and checks that
 * decrypt returns the plain text only for the right password, giving null for a wrong password, an
 * input that is too short, or bytes that are no ciphertext.
 */
package com.taldatec.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ValTest {

  /**
   * "no licence, test text" encrypted once by hand with the password "test-password" in the
   * layout Val documents (IV, then AES-CBC ciphertext); not a licence.
   */
  private static final String CIPHER_TEXT =
      "6a 9d f8 13 29 dd b4 69 55 eb 71 b7 cd 94 90 6c 82 2e 47 e8 ce 75 1 fd 27 99 d1 31 52 5f " +
      "59 da ee fa 59 5d 35 d7 89 4b d2 19 ba 67 73 f9 c5 c7";

  @Test
  void fromHexStringReadsUnpaddedSpaceSeparatedBytes() {
    assertArrayEquals(new byte[] { (byte)0xbf, 6, 0x5d, 0x61, 0x0f, (byte)0xec },
        Val.fromHexString("bf 6 5d 61 f ec"));
    assertArrayEquals(new byte[] { 0, (byte)0xff }, Val.fromHexString(" 0  ff\t"));
    assertEquals(0, Val.fromHexString("").length);
    // Each token must fit one byte, so 100 (256) is refused, as is a token with non-hex digits.
    assertThrows(NumberFormatException.class, () -> Val.fromHexString("1 100"));
    assertThrows(NumberFormatException.class, () -> Val.fromHexString("1 zz"));
  }

  @Test
  void decryptNeedsTheRightPassword() {
    byte[] data = Val.fromHexString(CIPHER_TEXT);
    assertArrayEquals("no licence, test text".getBytes(StandardCharsets.US_ASCII),
        Val.decrypt(data, "test-password".toCharArray()));
    assertNull(Val.decrypt(data, "wrong-password".toCharArray()));
    // Eight bytes cannot even hold the 16-byte AES IV, so the result is null.
    assertNull(Val.decrypt(Val.fromHexString("1 2 3 4 5 6 7 8"), "test-password".toCharArray()));
    byte[] garbage = new byte[48];
    for (int i=0; i<garbage.length; i++) {
      // i*37 is cut to its low byte, e.g. 7*37 = 259 gives 3, so the 48 bytes form a fixed pattern
      // with no valid encryption behind it.
      garbage[i] = (byte)(i*37);
    }
    assertNull(Val.decrypt(garbage, "test-password".toCharArray()));
  }
}
