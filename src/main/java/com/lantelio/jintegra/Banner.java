/*
 * Prints BuildInfo.banner, which is the version text, to standard error rather than standard out.
 */
package com.lantelio.jintegra;

/**
 * Prints the product banner.
 */
public class Banner {

    public static void printBanner() {
        System.err.println(BuildInfo.banner);
    }
}
