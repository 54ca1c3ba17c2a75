/*
 * Stand-in for class f (a DES stream cipher) of the obfuscated crypto library that the
 * licence code bundles, which cannot be had. It hands on to javax.crypto (DES, CFB8 mode,
 * key from the key text's first 8 bytes). Only decryption is here: the one caller of
 * encryption is the licence-code generator, which stays unused.
 */
package com.dorrotor.license.Acme.Crypto;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class f {
    private final byte[] key;

    public f(String key) {
        this.key = Arrays.copyOf(key.getBytes(), 8);
    }

    /** Encryption: not provided (see above). */
    public void c(byte[] in, int inOff, byte[] out, int outOff, int len) {
        throw new UnsupportedOperationException();
    }

    /** Decrypts len bytes of in into out. */
    public void d(byte[] in, int inOff, byte[] out, int outOff, int len) {
        try {
            Cipher des = Cipher.getInstance("DES/CFB8/NoPadding");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
            des.doFinal(in, inOff, len, out, outOff);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
