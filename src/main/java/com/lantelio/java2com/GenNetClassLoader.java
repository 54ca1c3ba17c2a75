/*
 * Holds one static URLClassLoader over the given entries, installs it as the thread context
 * loader, and loads classes by name through it. Until createClassLoader runs, getClassForName
 * falls back to the context loader, then to this class's own loader. Each call to
 * createClassLoader replaces the current loader.
 */
package com.lantelio.java2com;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader over the user's jars and class directories.
 */
class GenNetClassLoader {
  static int controlFlag = 0;

  private static ClassLoader loader;

  /**
   * Makes a loader over the given jars and directories the current one.
   */
  static void createClassLoader(String[] classpathEntries) {
    URL[] urls = new URL[classpathEntries.length];
    try {
      for (int i = 0; i < classpathEntries.length; i++) {
        // toURI adds a trailing slash for an existing directory, which URLClassLoader needs in
        // order to treat it as a directory rather than a jar.
        urls[i] = new File(classpathEntries[i]).toURI().toURL();
      }
    } catch (Exception e) {
    }
    // The parent is this class's own loader, so by normal delegation a class that loader can see
    // is taken from there first.
    loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
    ThreadContextLoader.setContextClassLoader(loader);
  }

  /**
   * Loads a class through the current loader, else the context or own loader.
   */
  static Class getClassForName(String name) throws ClassNotFoundException {
    ClassLoader cl = loader;
    if (cl == null) {
      cl = ThreadContextLoader.getContextClassLoader();
    }
    if (cl == null) {
      cl = GenNetClassLoader.class.getClassLoader();
    }
    // Passing true runs the class's static initializers as soon as it loads.
    return Class.forName(name, true, cl);
  }
}
