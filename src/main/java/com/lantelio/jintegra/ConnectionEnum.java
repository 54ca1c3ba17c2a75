/*
 * Serves remote IEnumConnections calls for one connection point by delegating them to its
 * DispatchRegistry.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Target of an exported IEnumConnections: walks the sinks registered with one connection point.
 */
class ConnectionEnum {

    DispatchRegistry registry;

    ConnectionEnum(DispatchRegistry registry) {
        this.registry = registry;
    }

    /**
     * Fills cookies and refs for the enumeration key and returns the count the registry reports.
     */
    int next(Uuid key, long[] cookies, StdObjRef[] refs) throws IOException {
        return registry.collectRefs(key, cookies, refs);
    }

    void release(Uuid key) {
        registry.removeEnumeration(key);
    }
}
