/*
 * Logger that prints each line to one PrintStream, ignoring the level. All methods synchronise on
 * the logger, so a new stream never swaps in halfway through a println.
 */
package com.lantelio.spi;

import java.io.PrintStream;

/** Logger that writes to the stream last suggested, and drops lines until one is. */
class StreamLogger implements Logger {

  private PrintStream out;

  public synchronized void println(int level, String line) {
    if (out != null) {
      out.println(line);
    }
  }

  /**
   * Passing null turns output off again.
   */
  public synchronized void suggestOutput(PrintStream out) {
    this.out = out;
  }

  public synchronized void flush() {
    if (out != null) {
      out.flush();
    }
  }
}
