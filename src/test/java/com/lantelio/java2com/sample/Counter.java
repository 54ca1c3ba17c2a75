/*
 * Sample class with a constant, a field, int and Shape methods, and listener registration.
 */
package com.lantelio.java2com.sample;

/** A sample class for the generator tests. */
public class Counter {
  public static final int LIMIT = 10;
  public int total;

  public int add(int n) {
    return total += n;
  }

  public double measure(Shape s) {
    return s.area();
  }

  public void addCounterListener(CounterListener l) {
  }
}
