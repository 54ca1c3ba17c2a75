/*
 * Converts the text to bytes with a.b, passes them through the f instance built from the key text,
 * and returns the result as a String.
 */
package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.a;
import com.dorrotor.license.Acme.Crypto.f;

/**
 * Decrypts the encrypted text fields of the licence with the licensee's key.
 */
class JintegraCrypto {
  private f cipher = null;

  JintegraCrypto(String keyText) {
    cipher = new f(keyText);
  }

  String decrypt(String text) {
    byte[] in = a.b(text);
    byte[] out = new byte[in.length];
    // out has the same size as the input, and d is given offset 0 and the full length for both
    // arrays.
    cipher.d(in, 0, out, 0, in.length);
    // new String(out) decodes with the platform default charset, so bytes outside ASCII can read
    // differently on different machines.
    return new String(out);
  }
}
