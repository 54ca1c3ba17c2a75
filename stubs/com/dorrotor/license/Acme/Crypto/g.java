/*
 * Stand-in for class g (a text digest) of the obfuscated crypto library that the licence
 * code bundles, which cannot be had.
 */
package com.dorrotor.license.Acme.Crypto;

public abstract class g {

    /** Adds the text to the digest. */
    public abstract void d(String text);

    /** The digest as hex text. */
    public abstract String toString();
}
