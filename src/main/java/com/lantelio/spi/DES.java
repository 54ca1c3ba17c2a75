/*
 * Two-step DES contract: setKey fills a schedule, and ecbEncrypt encrypts one block with it.
 */
package com.lantelio.spi;

/** Single-block DES in ECB mode. */
public interface DES {

  void setKey(byte[] key, int[] schedule);

  void ecbEncrypt(byte[] in, byte[] out, int[] schedule);
}
