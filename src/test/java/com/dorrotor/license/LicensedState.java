package com.dorrotor.license;

/**
 * Test set-up only: puts into the licence store the entry that the runtime's
 * listening gate reads, so that a test can begin behind the licence check.
 * No licence is made; the check itself is not touched.
 */
public class LicensedState {

  public static void enter() {
    Container.put("", new Object());
  }
}
