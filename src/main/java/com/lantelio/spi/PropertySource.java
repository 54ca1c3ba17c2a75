/*
 * Lookup of a named configuration string, answering null when it is absent.
 */
package com.lantelio.spi;

/** Answers the value of a setting, or null when it is not set. */
public interface PropertySource {

  String getStringProperty(String key);
}
