/*
 * Stand-in for class a (static helpers) of the obfuscated crypto library that the licence
 * code bundles, which cannot be had. It hands on to java.security (MD5) and java.util.Base64.
 */
package com.dorrotor.license.Acme.Crypto;

import java.security.MessageDigest;
import java.util.Base64;

public class a {

    /** The MD5 digest of the bytes. */
    public static byte[] c(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** The bytes that the Base64 text stands for. */
    public static byte[] b(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** The decoded bytes as a stream of serialised objects: they pass unchanged. */
    public static byte[] a(byte[] data) {
        return (byte[]) data.clone();
    }
}
