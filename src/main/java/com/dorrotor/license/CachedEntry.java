/*
 * Holds three string fields, provider, key and value, all null until package code or a subclass
 * sets them.
 */
package com.dorrotor.license;

/**
 * One provider entry of the licence: the provider class, the method that
 * checks it, and the entry's extra value.
 */
class CachedEntry {
  protected String provider = null;
  protected String key = null;
  protected String value = null;

  protected CachedEntry() {
  }
}
