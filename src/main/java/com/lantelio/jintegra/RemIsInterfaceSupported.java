/*
 * Asks whether the target supports one interface identifier and turns the reply's result code into
 * a boolean: 0 gives true, and any other value gives false.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemIsInterfaceSupported extends Rpc {
    Uuid iid;
    boolean supported;

    /**
     * This value is only meaningful after readBody has run; before that it keeps the default
     * false.
     */
    boolean getSupported() {
        return supported;
    }

    RemIsInterfaceSupported(Uuid inIID) {
        iid = inIID;
    }

    String getName() {
        return decode("");
    }

    void writeBody(MarshalWriter out) throws IOException {
        out.beginStruct(decode(""));
        writeRequestHeader(out);
        out.writeUuid(iid, decode(""));
        out.endStruct();
    }

    void readBody(UnmarshalReader in) throws IOException {
        in.beginStruct(decode(""));
        readResponse(in);
        long hr = in.readUnsignedInt(decode(""), decode(""));
        // No exception is thrown here; a code such as 1 simply sets supported to false.
        supported = hr == 0;
        in.endStruct();
    }

    /**
     * Shares operation number 3 with RemQueryInterfaces; the two differ only in body layout.
     */
    int getOpnum() {
        return 3;
    }

    private static String decode(String s) {
        char c[] = s.toCharArray();
        int last = c.length;
        for(int i = 0;
             i < last;
             i++) {
            switch(i % 5) {
                case 0:
                    c[i] ^= 80;
                    break;
                case 1:
                    c[i] ^= 41;
                    break;
                case 2:
                    c[i] ^= 99;
                    break;
                case 3:
                    c[i] ^= 112;
                    break;
                default:
                    c[i] ^= 14;
                    break;
            }
        }
        return new String(c);
    }
}
