/*
 * Sample interface with one method returning a double.
 */
package com.lantelio.java2com.sample;

/** A sample interface for the generator tests. */
public interface Shape {
  double area();
}
