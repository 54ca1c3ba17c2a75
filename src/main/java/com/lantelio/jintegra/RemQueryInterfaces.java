/*
 * Sends a count after the shared header and walks the reply only to move the reader past it. No
 * parsed value is kept.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemQueryInterfaces extends Rpc {
    int count;

    RemQueryInterfaces(int inCount) throws IOException {
        count = inCount;
    }

    String getName() {
        return decode("");
    }

    void writeBody(MarshalWriter out) throws IOException {
        out.beginStruct(decode(""));
        writeRequestHeader(out);
        out.writeUnsignedInt((long) count, decode(""), decode(""));
        out.endStruct();
    }

    void readBody(UnmarshalReader in) throws IOException {
        in.beginStruct(decode(""));
        readResponse(in);
        // The two leading values are skipped; the third value sizes both loops below.
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        // the third value is the number of returned entries
        long elementCount = in.readUnsignedInt(decode(""), decode(""));
        {
            // The first pass skips a pair of unsigned values per entry, so an elementCount of 2
            // consumes four values.
            for(long i = 0;
                i < elementCount;
                     ++i) {
                in.readUnsignedInt(decode(""), decode(""));
                in.readUnsignedInt(decode(""), decode(""));
            }
        }
        {
            // The second pass builds a StdObjRef per entry only so that it consumes its bytes;
            // each object is discarded at once.
            for(long i = 0;
                i < elementCount;
                     ++i) {
                new StdObjRef(false, false, in);
            }
        }
        // Two trailing values are read and dropped before the structure closes.
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.endStruct();
    }

    int getOpnum() {
        return 3;
    }

    /**
     * Applies the same position-keyed XOR as the sibling classes, using this class's five keys.
     */
    private static String decode(String s) {
        char c[] = s.toCharArray();
        int last = c.length;
        for(int i = 0;
             i < last;
             i++) {
            switch(i % 5) {
                case 0:
                    c[i] ^= 101;
                    break;
                case 1:
                    c[i] ^= 125;
                    break;
                case 2:
                    c[i] ^= 67;
                    break;
                case 3:
                    c[i] ^= 107;
                    break;
                default:
                    c[i] ^= 82;
                    break;
            }
        }
        return new String(c);
    }
}
