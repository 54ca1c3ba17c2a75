/*
 * Stand-in for class q (the parser factory) of the bundled, obfuscated NanoXML-style
 * XML parser, which cannot be had. It hands on to the JDK's XML parser.
 */
package net.n3.nanoxml;

public class q {

    public static g a() {
        return new g();
    }
}
