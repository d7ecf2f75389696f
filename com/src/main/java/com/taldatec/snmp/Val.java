package com.taldatec.snmp;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads licence data: hex text and password based decryption.
 * <p>
 * Encrypted data is laid out as a 16 byte initialisation vector followed by the AES-128
 * ciphertext (CBC mode, PKCS#5 padding). The AES key is derived from the password with
 * PBKDF2-HMAC-SHA256 over the fixed salt {@link #SALT} in {@link #ITERATIONS} iterations.
 */
public final class Val {

  /** The fixed salt of the key derivation. */
  private static final byte[] SALT = {
      (byte)0x53, (byte)0x4d, (byte)0x49, (byte)0x2d, (byte)0x52, (byte)0x45, (byte)0x50, (byte)0x4f
  };
  /** The iteration count of the key derivation. */
  private static final int ITERATIONS = 10000;
  private static final int KEY_BITS = 128;
  private static final int BLOCK_SIZE = 16;

  private Val() {
  }

  /**
   * Converts hex text to bytes. Each byte is written as one or two hex digits, bytes are
   * separated by white space, e.g. <code>"bf 6 5d 61 f ec"</code>.
   * @param hex
   *    the hex text.
   * @return
   *    the bytes, an empty array for blank text.
   * @throws NumberFormatException
   *    if an element is not a hex number from 0 to ff.
   */
  public static byte[] fromHexString(String hex) {
    String s = hex.trim();
    if (s.length() == 0) {
      return new byte[0];
    }
    String[] elements = s.split("\\s+");
    byte[] result = new byte[elements.length];
    for (int i=0; i<elements.length; i++) {
      int b = Integer.parseInt(elements[i], 16);
      if ((b < 0) || (b > 0xFF)) {
        throw new NumberFormatException("Not a byte: "+elements[i]);
      }
      result[i] = (byte)b;
    }
    return result;
  }

  /**
   * Decrypts data with a password.
   * @param data
   *    the initialisation vector followed by the ciphertext.
   * @param password
   *    the password.
   * @return
   *    the plain data, or <code>null</code> if the data cannot be decrypted with the password
   *    (too short, bad padding or any other failure).
   */
  public static byte[] decrypt(byte[] data, char[] password) {
    if ((data == null) || (password == null) ||
        (data.length < 2*BLOCK_SIZE) || ((data.length % BLOCK_SIZE) != 0)) {
      return null;
    }
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
      KeySpec spec = new PBEKeySpec(password, SALT, ITERATIONS, KEY_BITS);
      byte[] key = factory.generateSecret(spec).getEncoded();
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                  new IvParameterSpec(Arrays.copyOf(data, BLOCK_SIZE)));
      return cipher.doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE);
    }
    catch (GeneralSecurityException | RuntimeException ex) {
      return null;
    }
  }
}
