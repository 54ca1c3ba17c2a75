/*
 * Wraps a MessageDigest for MD5, turning the checked missing-algorithm exception into an unchecked
 * one at construction.
 */
package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest over java.security.MessageDigest.
 */
class Md5Digest {
  private MessageDigest md;

  Md5Digest() {
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.toString());
    }
  }

  void reset() {
    md.reset();
  }

  void update(byte[] data, int length) {
    // Only the first length bytes of data are hashed.
    md.update(data, 0, length);
  }

  byte[] digest() {
    // MessageDigest.digest also resets the state, so the next update starts a fresh hash.
    return md.digest();
  }
}
