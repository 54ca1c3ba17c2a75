/*
 * A task with a single execute method, run by an Executor.
 */
package com.lantelio.spi;

/** A unit of work run by an Executor. */
public interface Executable {

  void execute();
}
