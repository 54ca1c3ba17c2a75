/*
 * Stand-in for class i (MD5) of the obfuscated crypto library that the licence code
 * bundles, which cannot be had. It hands on to java.security.MessageDigest.
 */
package com.dorrotor.license.Acme.Crypto;

import java.security.MessageDigest;

public class i {
    private final MessageDigest md;
    private byte[] sum;

    public i() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void d(byte[] data, int off, int len) {
        md.update(data, off, len);
    }

    /** The digest; asked again, it gives the same bytes. */
    public byte[] d() {
        if (sum == null) {
            sum = md.digest();
        }
        return sum;
    }
}
