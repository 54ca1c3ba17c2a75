/*
 * Stand-in for class g (the parser) of the bundled, obfuscated NanoXML-style XML
 * parser, which cannot be had. It parses with the JDK's DOM parser (javax.xml).
 */
package net.n3.nanoxml;

import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

public class g {
    private m reader;

    public void a(m reader) {
        this.reader = reader;
    }

    /** Parses the reader's document; returns its root element as an e. */
    public Object e() throws Exception {
        InputSource source = new InputSource(reader.stream);
        source.setSystemId(reader.systemId);
        return new e(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement());
    }
}
