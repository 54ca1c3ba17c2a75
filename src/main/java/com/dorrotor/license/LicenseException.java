/*
 * An unchecked exception, so methods need not declare it. It also carries two package-wide static
 * flags, both false at start.
 */
package com.dorrotor.license;

/**
 * Thrown when the licence is missing, invalid or expired.
 */
public class LicenseException extends RuntimeException {

  static boolean checksOff = false;
  static boolean controlFlag = false;

  public LicenseException() {
  }

  public LicenseException(String message) {
    super(message);
  }
}
