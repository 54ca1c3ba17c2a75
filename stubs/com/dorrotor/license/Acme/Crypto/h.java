/*
 * Stand-in for class h (the MD5 text digest) of the obfuscated crypto library that the
 * licence code bundles, which cannot be had. It hands on to java.security.MessageDigest.
 */
package com.dorrotor.license.Acme.Crypto;

public class h extends g {
    private final i md5 = new i();

    public void d(String text) {
        byte[] b = text.getBytes();
        md5.d(b, 0, b.length);
    }

    public String toString() {
        StringBuffer hex = new StringBuffer();
        byte[] sum = md5.d();
        for (int n = 0; n < sum.length; n++) {
            hex.append(Character.forDigit((sum[n] >> 4) & 0xf, 16)).append(Character.forDigit(sum[n] & 0xf, 16));
        }
        return hex.toString();
    }
}
