/*
 * Lets a Java collection be enumerated from COM, once canHandle has accepted it.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * Adapter that exposes a Java collection as a COM collection: canHandle accepts the target
 * that _NewEnum then enumerates.
 */
public interface Collectionable {

    boolean canHandle(Object target);

    Enumeration _NewEnum();
}
