/*
 * Exposes the class object as a constant type descriptor for empty variants; the private
 * constructor stops instances being made.
 */
package com.lantelio.jintegra;

/**
 * Class describing an Empty Variant
 */
public class EmptyVariant {

    /**  Variant type descriptor */
    public static final Object TYPE;
    static {
        TYPE = EmptyVariant.class;
    }

    private static String xorChars(String s) {
        char[] ca = s.toCharArray();
        for (int j, k=ca.length, i=0; i<k; i++) {j=i%5; ca[i] ^= j==0?63:j==1?5:j==2?43:j==3?8:124;}
        return new String(ca);
    }

    private EmptyVariant() {
    }
}
