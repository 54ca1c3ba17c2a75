/*
 * Sorts reflective members by simple name, breaking ties between same-named members by their full
 * toString text, which begins with modifiers and the return type.
 */
package com.lantelio.java2com;

import java.lang.reflect.Member;
import java.util.Comparator;

/**
 * Orders the members shown for a node by name.
 */
class MemberComparator implements Comparator {
  MemberComparator(ComTypeNode node) {
  }

  public int compare(Object a, Object b) {
    int c = ((Member)a).getName().compareTo(((Member)b).getName());
    return c != 0 ? c : a.toString().compareTo(b.toString());
  }
}
