/*
 * Callback for a Java object exported to COM, passed that object when no client references it any
 * longer.
 */
package com.lantelio.jintegra;

/**
 * Told when an exported object is no longer referenced by any COM client.
 */
public interface Unreferenced
{
    void objectUnreferenced(Object obj);
}
