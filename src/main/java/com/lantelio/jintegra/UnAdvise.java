/*
 * Builds a request for operation 6 whose body is the common request header followed by the advise
 * cookie given to the constructor as an unsigned 32-bit value. The reply goes through the shared
 * response parser, then one trailing unsigned int is read.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class UnAdvise extends Rpc
{

    UnAdvise(long adviseCookie)
    {
        this.adviseCookie = adviseCookie;
    }

    public long getCookie()
    {
        return adviseCookie;
    }

    String getName()
    {
        return decodeString("");
    }

    void writeBody(MarshalWriter out)
        throws IOException
    {
        out.begin(decodeString(""));
        // Throws unless setVersion gave a non-zero major version before sendRequest.
        writeRequestHeader(out);
        out.writeUnsignedInt(adviseCookie, decodeString(""), decodeString(""));
        out.end();
    }

    void readBody(UnmarshalReader reader)
        throws IOException
    {
        reader.begin(decodeString(""));
        readResponse(reader);
        // Read only to advance past it; the value is discarded.
        reader.readUnsignedInt(decodeString(""), decodeString(""));
        reader.end();
    }

    int getOpnum()
    {
        return 6;
    }

    long adviseCookie;

    private static String decodeString(String s)
    {
        char[] a = s.toCharArray();
        for (int i = 0, l = a.length; i < l; i++)
        {
            a[i] ^= ((i % 5 == 0) ? 118 : (i % 5 == 1) ? 25
                    : (i % 5 == 2) ? 78 : (i % 5 == 3) ? 93 : 48);
        }
        return new String(a);
    }
}
