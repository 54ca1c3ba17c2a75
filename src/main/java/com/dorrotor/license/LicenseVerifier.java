package com.dorrotor.license;

/**
 * Marks the classes that may read the licence data held in a SecureVector.
 */
interface LicenseVerifier {
}
