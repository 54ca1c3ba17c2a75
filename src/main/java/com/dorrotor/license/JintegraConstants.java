/*
 * resolve ignores both of its arguments and always returns the empty string. The class keeps no
 * state.
 */
package com.dorrotor.license;

/**
 * The pool of the fragments of the licence key. The fragments are hidden
 * text, so each one is empty here.
 */
class JintegraConstants {

  protected JintegraConstants() {
  }

  protected String resolve(String name, Object marker) {
    return "";
  }
}
