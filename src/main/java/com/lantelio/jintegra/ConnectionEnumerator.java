/*
 * Fetches connection cookies lazily. hasMoreElements makes one remote Next call for a single
 * element when none is buffered. nextElement hands out that element's cookie and clears the
 * buffer, so the following check calls again.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Client side of a remote IEnumConnections: enumerates the cookies of the live
 * connections of a connection point, one IEnumConnections::Next call per element.
 */
class ConnectionEnumerator implements Enumeration {

    private StdObjRef objRef;
    private AuthInfo authInfo;
    private Next next;

    ConnectionEnumerator(StdObjRef objRef, AuthInfo authInfo) {
        this.objRef = objRef;
        this.authInfo = authInfo;
    }

    public boolean hasMoreElements() {
        if (next == null) {
            next = new Next(1);
            try {
                objRef.call(next, ComClassInfo.IID_IENUM_CONNECTIONS, authInfo);
            }
            catch (IOException ex) {
                // A failed call reads as no more elements, so the enumeration ends without
                // throwing.
                next.fetched = 0;
            }
        }
        // Repeated checks without nextElement reuse the element already fetched.
        return next.fetched != 0;
    }

    /**
     * @return the cookie (a Long) of the next connection
     */
    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        Long cookie = new Long(next.cookies[0]);
        // Clearing next forces a new remote call on the next check.
        next = null;
        return cookie;
    }

    /**
     * IEnumConnections::Next (opnum 3): celt in; CONNECTDATA array, fetched count and HRESULT out.
     */
    static class Next extends Rpc {
        long[] cookies;
        long fetched;

        Next(int celt) {
            // Sized to celt, the number of connections asked for in one call.
            cookies = new long[celt];
        }

        String getName() {
            return "";
        }

        void writeBody(MarshalWriter out) throws IOException {
            out.begin("");
            writeRequestHeader(out);
            out.writeUnsignedInt(cookies.length, "", "");
            out.end();
        }

        void readBody(UnmarshalReader in) throws IOException {
            in.begin("");
            readResponse(in);
            in.readUnsignedInt("", "");
            in.readUnsignedInt("", "");
            // Each entry carries a sink marker and then a cookie. The markers are kept because
            // every nonzero one has a sink reference after the array, which must be read past.
            int count = (int) in.readUnsignedInt("", "");
            long[] refs = new long[count];
            for (int i = 0; i < count; i++) {
                refs[i] = in.readUnsignedInt("", "");
                cookies[i] = in.readUnsignedInt("", "");
            }
            for (int i = 0; i < count; i++) {
                if (refs[i] != 0)
                    new StdObjRef(false, in); // the sink
            }
            // A fetched count of 0 is what ends the enumeration.
            fetched = in.readUnsignedInt("", "");
            in.readUnsignedInt("", ""); // HRESULT
            in.end();
        }

        int getOpnum() {
            return 3;
        }
    }
}
