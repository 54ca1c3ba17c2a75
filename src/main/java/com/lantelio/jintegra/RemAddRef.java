/*
 * Builds a request that carries one identifier and a count, and checks the single result code in
 * the reply. writeBody writes the shared request header and then a nested entry structure.
 * readBody skips one value and throws when the result code is nonzero. Operation number 4 selects
 * this call.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemAddRef extends Rpc {
    Uuid ipid;
    int refs;

    RemAddRef(Uuid inIpid, int inRefs) {
        ipid = inIpid;
        refs = inRefs;
    }

    String getName() {
        return decode("");
    }

    void writeBody(MarshalWriter out) throws IOException {
        out.beginStruct(decode(""));
        writeRequestHeader(out);
        // Both fixed values are written as 1, and a single entry structure follows, so the request
        // always carries exactly one identifier and count pair.
        out.writeShortLabeled(1, decode(""), decode(""));
        out.writeUnsignedInt((long) 1, decode(""), decode(""));
        out.beginStruct(decode(""));
        Log.log(Log.LEVEL_DEBUG,
                decode("")
                + refs
                + decode("")
                + ipid);
        out.writeUuid(ipid, decode(""));
        out.writeUnsignedInt((long) refs, decode(""), decode(""));
        // A trailing 0 closes the entry after the count.
        out.writeUnsignedInt((long) 0, decode(""), decode(""));
        out.endStruct();
        out.endStruct();
    }

    void readBody(UnmarshalReader in) throws IOException {
        in.beginStruct(decode(""));
        readResponse(in);
        // The leading unsigned value of the reply is read and discarded before the nested
        // structure that holds the result code.
        in.readUnsignedInt(decode(""), decode(""));
        in.beginStruct(decode(""));
        long hr = in.readUnsignedInt(decode(""), decode(""));
        // Any nonzero code is logged in decimal through Long.toString and raised as
        // AutomationException. For example, hr 2147500037 is logged as that digit string, so the
        // caller gets an exception rather than a return value.
        if (hr != 0) {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_ATTEMPTING_TO_REM_ADD_REF,
                                            Long.toString(hr)));
            throw new AutomationException(hr);
        }
        in.endStruct();
        in.endStruct();
    }

    int getOpnum() {
        return 4;
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5. For example, index 7
     * uses 7 % 5 = 2, which is key 29. Because XOR is its own inverse, running the routine twice
     * returns the input.
     */
    private static String decode(String s) {
        char c[] = s.toCharArray();
        int last = c.length;
        for(int i = 0;
             i < last;
             i++) {
            switch(i % 5) {
                case 0:
                    c[i] ^= 116;
                    break;
                case 1:
                    c[i] ^= 99;
                    break;
                case 2:
                    c[i] ^= 29;
                    break;
                case 3:
                    c[i] ^= 92;
                    break;
                default:
                    c[i] ^= 94;
                    break;
            }
        }
        return new String(c);
    }
}
