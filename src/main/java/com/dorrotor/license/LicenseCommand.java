package com.dorrotor.license;

/**
 * Marks the classes that may load the licence data into the Container.
 */
interface LicenseCommand extends LicenseVerifier {
}
