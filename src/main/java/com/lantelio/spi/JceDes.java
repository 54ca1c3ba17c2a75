/*
 * Implements DES with the platform's javax.crypto cipher. setKey only copies the 8 key bytes into
 * the int schedule, and ecbEncrypt copies them back out and encrypts exactly one 8-byte block.
 */
package com.lantelio.spi;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES on javax.crypto; the schedule holds the 8 key bytes. */
class JceDes implements DES {

  public void setKey(byte[] key, int[] schedule) {
    for (int i = 0; i < 8; i++) {
      // Masked to 0–255 so a negative byte is stored as its unsigned value; the byte cast in
      // ecbEncrypt restores it.
      schedule[i] = key[i] & 0xff;
    }
  }

  public void ecbEncrypt(byte[] in, byte[] out, int[] schedule) {
    byte[] key = new byte[8];
    for (int i = 0; i < 8; i++) {
      key[i] = (byte) schedule[i];
    }
    try {
      Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
      // Only the first 8 bytes of in are used, with no padding, and out must hold 8 bytes from
      // index 0.
      cipher.doFinal(in, 0, 8, out, 0);
    }
    catch (Exception e) {
      // Checked JCE exceptions are rethrown unchecked, keeping only their text.
      throw new RuntimeException(e.toString());
    }
  }
}
