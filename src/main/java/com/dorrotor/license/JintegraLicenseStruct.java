/*
 * A plain holder whose three strings start empty and whose limit starts at zero, so a field that
 * is never read in never comes out null.
 */
package com.dorrotor.license;

/**
 * The fields of one product licence text: its type, its date, the licensed
 * version and the connection limit.
 */
class JintegraLicenseStruct {
  protected String licenseType = "";
  protected String licenseDate = "";
  protected String duration = "";
  protected int limit = 0;

  protected JintegraLicenseStruct() {
  }
}
