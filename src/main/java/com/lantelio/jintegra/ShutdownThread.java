/*
 * Runs Cleaner.releaseAll on its own thread, with a debug log line before and after it.
 */
package com.lantelio.jintegra;

class ShutdownThread extends Thread
{
    public void run()
    {
        Log.logDebug(decode(""));
        Cleaner.releaseAll();
        Log.logDebug(decode(""));
    }

    private static String decode(String s)
    {
        char r [] = s.toCharArray();
        for (int i = 0, c = r.length; i < c; i++)
            r[i] ^= "K<WI4".charAt(i % 5);
        return new String(r);
    }
}
