/*
 * Log sink: takes lines with a level, accepts a suggested output stream, and flushes.
 */
package com.lantelio.spi;

import java.io.PrintStream;

/** Writes the runtime's log lines. */
public interface Logger {

  void println(int level, String line);

  void suggestOutput(PrintStream out);

  void flush();
}
