/*
 * Stand-in for class m (the document reader) of the bundled, obfuscated NanoXML-style
 * XML parser, which cannot be had. It only keeps the stream for the JDK's parser.
 */
package net.n3.nanoxml;

import java.io.InputStream;

public class m {
    final String systemId;
    final InputStream stream;

    private m(String systemId, InputStream stream) {
        this.systemId = systemId;
        this.stream = stream;
    }

    public static m a(String systemId, InputStream stream) {
        return new m(systemId, stream);
    }
}
