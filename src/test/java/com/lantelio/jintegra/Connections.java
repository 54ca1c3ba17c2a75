/*
 * Returns the cookie enumeration of a source's connection point for one iid, reached through the
 * source's object reference.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

/** Test inspection only: the cookies of the sinks advised on a source's connection point. */
public class Connections {

    public static Enumeration of(Dispatch source, String iid) throws IOException {
        return new ConnectionPointContainer(source.getObjRef(), null).getConnectionPoint(new Uuid(iid), null)
            .enumConnections(null);
    }
}
