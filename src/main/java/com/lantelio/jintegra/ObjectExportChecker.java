/*
 * A single predicate over an object that decides whether it may leave this JVM.
 */
package com.lantelio.jintegra;

/**
 * Decides whether a Java object may be exported to COM callers outside this JVM.
 */
public interface ObjectExportChecker
{
    boolean exportAllowed(Object o);
}
