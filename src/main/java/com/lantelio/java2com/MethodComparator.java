/*
 * Compares any two objects lexically by their whole toString text.
 */
package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders methods by their signatures.
 */
class MethodComparator implements Comparator {
  public int compare(Object a, Object b) {
    return a.toString().compareTo(b.toString());
  }
}
