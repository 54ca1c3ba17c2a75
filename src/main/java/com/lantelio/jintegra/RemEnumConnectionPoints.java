/*
 * Sends a request made only of the shared header and, from the reply, builds the returned object
 * reference that getObjRef exposes. A zero value where the reference marker should be becomes a
 * RuntimeException instead of a parse.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemEnumConnectionPoints extends Rpc {
    StdObjRef objRef;

    /**
     * Stays null until readBody completes.
     */
    StdObjRef getObjRef() {
        return objRef;
    }

    String getName() {
        return decode("");
    }

    void writeBody(MarshalWriter out) throws IOException {
        out.beginStruct(decode(""));
        writeRequestHeader(out);
        out.endStruct();
    }

    void readBody(UnmarshalReader in) throws IOException {
        in.beginStruct(decode(""));
        readResponse(in);
        in.beginStruct(decode(""));
        // A nonzero value marks that a reference body follows in the stream.
        long ppcp = in.readUnsignedInt(decode(""), decode(""));
        if (ppcp == 0) {
            long hr = 0;
            try {
                // On this path the result code is read only for the log; if the read fails, hr
                // stays 0 and the log shows 0.
                hr = in.readUnsignedInt(decode(""), decode(""));
            }
            catch (IOException ex) {
                // the result code is only used for the log message
            }
            Log.logError(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS,
                                            Long.toString(hr)));
            throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE);
        }
        // StdObjRef consumes the reference fields from the reader itself, leaving the stream at
        // the close of the inner structure.
        objRef = new StdObjRef(false, in);
        in.endStruct();
        in.endStruct();
    }

    int getOpnum() {
        return 7;
    }

    private static String decode(String s) {
        char c[] = s.toCharArray();
        int last = c.length;
        for(int i = 0;
             i < last;
             i++) {
            switch(i % 5) {
                case 0:
                    c[i] ^= 24;
                    break;
                case 1:
                    c[i] ^= 58;
                    break;
                case 2:
                    c[i] ^= 45;
                    break;
                case 3:
                    c[i] ^= 89;
                    break;
                default:
                    c[i] ^= 23;
                    break;
            }
        }
        return new String(c);
    }
}
