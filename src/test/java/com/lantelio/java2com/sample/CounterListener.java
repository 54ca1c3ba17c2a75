/*
 * Sample event interface: an EventListener with one callback taking an int.
 */
package com.lantelio.java2com.sample;

/** A sample listener-style event interface for the generator tests. */
public interface CounterListener extends java.util.EventListener {
  void counted(int total);
}
