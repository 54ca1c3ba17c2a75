/*
 * Declares initialize, which has no result, and createLicense, which yields a ReflectiveLicense.
 */
package com.dorrotor.license;

/**
 * Loads the licence and hands out the License that checks it.
 */
public interface LicenseManager {

  void initialize();

  ReflectiveLicense createLicense();
}
