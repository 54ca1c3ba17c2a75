/*
 * Maps each service interface to the class name of its default provider in a static table, and
 * makes a fresh instance by reflection on every get call.
 */
package com.lantelio.spi;

import java.util.Hashtable;

/**
 * Hands out the provider of a service interface of this package.
 * The first argument is the class that asks, the second the interface that
 * it wants; the answer is a new provider, or null when there is none.
 */
public final class Manager {

  private static Hashtable providers = new Hashtable();

  static {
    providers.put(Logger.class, StreamLogger.class.getName());
    providers.put(PropertySource.class, SystemPropertySource.class.getName());
    providers.put(DES.class, JceDes.class.getName());
    // These two providers are named by string, so their classes are loaded only when first asked
    // for.
    providers.put(Executor.class, "com.lantelio.jintegra.ExecutorImpl");
    providers.put(PDUManager.class, "com.lantelio.jintegra.PDUManagerImpl");
  }

  private Manager() {
  }

  /**
   * requester is not used. An unknown interface, a missing class or any failure in the no-argument
   * constructor all give null, so callers must check for it.
   */
  public static Object get(Class requester, Class spi) {
    String name = (String) providers.get(spi);
    if (name == null) {
      return null;
    }
    try {
      return Class.forName(name).getDeclaredConstructor().newInstance();
    }
    catch (Exception e) {
      return null;
    }
  }
}
