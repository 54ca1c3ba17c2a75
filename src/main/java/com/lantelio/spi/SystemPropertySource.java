/*
 * Reads settings from Java system properties, answering null for a null key and when a security
 * manager forbids the read.
 */
package com.lantelio.spi;

/** Settings from the system properties; an empty key is never set. */
class SystemPropertySource implements PropertySource {

  public String getStringProperty(String key) {
    if (key == null || key.length() == 0) {
      return null;
    }
    try {
      return System.getProperty(key);
    }
    catch (SecurityException e) {
      return null;
    }
  }
}
