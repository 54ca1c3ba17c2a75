/*
 * Compares ComClassInfo objects by their wrappedClass names, using String.compareTo.
 */
package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders class infos by the name of the wrapped class.
 */
class ClassInfoComparator implements Comparator {
  ClassInfoComparator(NameMappingsDialog dialog) {
  }

  public int compare(Object a, Object b) {
    // Both arguments must be ComClassInfo, or the cast throws ClassCastException.
    return ((ComClassInfo)a).wrappedClass.getName().compareTo(((ComClassInfo)b).wrappedClass.getName());
  }
}
