/*
 * Keeps one JVM-wide table of values by key. Only package code can put values, and anyone can read
 * them. getValue returns null for a key that was never put.
 */
package com.dorrotor.license;

import java.util.Hashtable;

/**
 * The store of what the licence reader found, by key.
 */
public class Container {

  private static Hashtable values = new Hashtable();

  static void put(String key, Object value) {
    // Hashtable rejects null keys and values with NullPointerException.
    values.put(key, value);
  }

  public static Object getValue(String key) {
    return values.get(key);
  }
}
