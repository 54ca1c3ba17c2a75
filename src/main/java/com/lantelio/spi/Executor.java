/*
 * Task-running contract: run a task once with a context and caller credentials, or repeatedly at
 * an interval; it also exposes the current thread's context and an idle timeout.
 */
package com.lantelio.spi;

/** Runs the runtime's tasks on its threads. */
public interface Executor {

  boolean executeOnce(Executable task, Object context, CallerCredentials credentials);

  void executeRepeatedly(Executable task, long intervalMillis);

  Object getCurrentThreadContext();

  void setIdleThreadTimeout(long millis);
}
