/*
 * Exposes the library's settings as typed static accessors over one PropertySource, which Manager
 * supplies once when the class is initialised. Each accessor builds its key with decryptString and
 * passes it to one of three readers. hasProperty treats any present value as true. getIntProperty
 * and getLongProperty parse the value and fall back to the caller's default when it is absent or
 * unparsable. getStringProperty returns the raw value or null. No value is cached, so every call
 * queries the source again.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;

class PropertyConfig {

   /**
    * Resolved during class initialisation, so every accessor below reads through this one shared
    * source.
    */
   private static PropertySource properties = (PropertySource) Manager.get(PropertyConfig.class, PropertySource.class);


   static String getStringSetting() {
      return getStringProperty(decryptString(""));
   }

   static boolean isReadAheadDisabled() {

      return hasProperty(decryptString(""));
   }

   static boolean isLegacyUuidFormat() {

      return hasProperty(decryptString(""));
   }

   static boolean isCacheEnabled() {

      return hasProperty(decryptString(""));
   }

   static boolean isTcpNoDelay() {
      return hasProperty(decryptString(""));
   }

   static int getRetryCount() {

      return getIntProperty(decryptString(""), -1);
   }

   static int getMaxConnections() {
      return getIntProperty(decryptString(""), -1);
   }

   /**
    * Widened from an int parse, so values beyond the int range are not readable here; the default
    * is 0.
    */
   static long getConnectTimeout() {
      return getIntProperty(decryptString(""), 0);
   }

   static int getReadBufferSize() {

      return getIntProperty(decryptString(""), 0);
   }

   static long getIdleTimeout() {

      // The default 300000 applies when the key is missing or not an integer.
      return getIntProperty(decryptString(""), 300000);
   }

   static String getNtlmHostName() {
      return getStringProperty(decryptString(""));
   }

   static boolean isSecureMode() {
      return hasProperty(decryptString(""));
   }

   static int getThreadLimit() {

      return getIntProperty(decryptString(""), 20);
   }

   static boolean isThreadPerContext() {
      return hasProperty(decryptString(""));
   }

   static boolean isAutoReconnect() {
      return hasProperty(decryptString(""));
   }

   static boolean isStrictMode() {
      return hasProperty(decryptString(""));
   }

   static boolean isAsyncMode() {

      return hasProperty(decryptString(""));
   }

   static boolean isDisposeWhenIdle() {
      return hasProperty(decryptString(""));
   }

   /**
    * The random fallback is drawn before the lookup and is discarded if the property is set. For
    * example, with Math.random() returning 0.5 the fallback is 1025 + 1500 = 2525.
    */
   static int resolvePort(int defaultValue) {

      int value;
      // -1 picks a random port between 1025 and 4024
      if (defaultValue == -1)
         value = 1025 + (int) (Math.random() * 3000);
      else
         value = defaultValue;

      return getIntProperty(decryptString(""), value);
   }

   static boolean isVerbose() {

      return hasProperty(decryptString(""));
   }

   static String getUserName() {
      return getStringProperty(decryptString(""));
   }

   static int getQueueSize() {

      return getIntProperty(decryptString(""), 0);
   }

   static boolean isCompressionEnabled() {
      return hasProperty(decryptString(""));
   }

   static boolean isMemoryLogged() {
      return hasProperty(decryptString(""));
   }

   static boolean isTimestampedLogFile() {
      return hasProperty(decryptString(""));
   }

   static String getLogFile() {
      return getStringProperty(decryptString(""));
   }

   static int getLogLevel() {
      return getIntProperty(decryptString(""), 0);
   }

   static boolean isBatchMode() {
      return hasProperty(decryptString(""));
   }

   static boolean isFailFast() {

      return hasProperty(decryptString(""));
   }

   static boolean isMetricsEnabled() {
      return hasProperty(decryptString(""));
   }

   static boolean isLazyLoad() {

      return hasProperty(decryptString(""));
   }

   static boolean useMainThreadGroup() {

      return hasProperty(decryptString(""));
   }

   static int getMaxIdleMinutes() {

      return getIntProperty(decryptString(""), 6);
   }

   /**
    * The key is a fixed prefix followed by the caller's key. Only the text before the separator
    * found by indexOf is parsed, and 0 is returned when the property is absent. Unlike
    * getIntProperty, a NumberFormatException from parsing is not caught here.
    */
   static int getPrimaryNumber(String key) {
      String v = getStringProperty(decryptString("") + key);

      return v == null ? 0 : Integer.parseInt(v.substring(0, v.indexOf("")));
   }

   static int getSecondaryNumber(String key) {
      String v = getStringProperty(decryptString("") + key);

      // Parses the text after the separator, skipping it by one character. Absence gives 0, and a
      // parse failure propagates.
      return v == null ? 0 : Integer.parseInt(v.substring(v.indexOf("") + 1));
   }

   static String getLocalHostName() {
      String value = getStringProperty(decryptString(""));
      // The second key is consulted only when the first is absent, so a set first key always wins.
      return value == null ? getStringProperty(decryptString("")) : value;
   }

   static int getSoTimeout() {
      return getIntProperty(decryptString(""), 0);
   }

   static boolean isDefaultEnabled() {
      return hasProperty(decryptString(""));
   }

   static long getLogRotationInterval() {
      return getLongProperty(decryptString(""), 0);
   }

   static boolean isRemoteAccess() {
      return hasProperty(decryptString(""));
   }

   static boolean isLocalOnly() {
      return hasProperty(decryptString(""));
   }

   static boolean isHeadless() {
      return hasProperty(decryptString(""));
   }

   static boolean isOfflineMode() {
      return hasProperty(decryptString(""));
   }

   // whether calls on an object run in the thread context that exported it; off
   static boolean useObjectThreadContext() {
      return false;
   }

   private static String getStringProperty(String key) {
      return properties.getStringProperty(key);
   }

   /**
    * Catches any Throwable, so both a missing key and text such as "abc" yield defaultValue, while
    * "42" yields 42.
    */
   private static int getIntProperty(String key, int defaultValue) {
      int value = defaultValue;
      try {
         String v = getStringProperty(key);
         value = v == null ? defaultValue : Integer.parseInt(v);
      } catch (Throwable e) {
         value = defaultValue;
      }
      return value;
   }

   private static long getLongProperty(String key, long defaultValue) {
      long value = defaultValue;
      try {
         String v = getStringProperty(key);
         value = v == null ? defaultValue : Long.parseLong(v);
      } catch (Throwable e) {
         value = defaultValue;
      }
      return value;
   }

   private static boolean hasProperty(String key) {
      // Only presence counts: a value such as "false" still makes the flag true.
      return getStringProperty(key) != null ? true : false;
   }


   /**
    * Same five-position XOR cycle as the other helpers, but with its own key values, for example
    * 55 at index 0 and 35 at index 1.
    */
   private static String decryptString(String hexString) {
      char[] c = hexString.toCharArray();
      int s = c.length;
      for (int t = 0; t < s; t++) {
         switch (t % 5) {
         case 0:
            c[t] ^= 55;
            break;
         case 1:
            c[t] ^= 35;
            break;
         case 2:
            c[t] ^= 27;
            break;
         case 3:
            c[t] ^= 84;
            break;
         case 4:
            c[t] ^= 103;
            break;
         }
      }
      return new String(c);
   }
}
