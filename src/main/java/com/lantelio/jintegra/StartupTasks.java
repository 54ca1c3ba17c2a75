/*
 * Startup hook that does nothing here: afterConnectionInit returns at once.
 */
package com.lantelio.jintegra;

/**
 * Work to be done once the listener is up; there is none in pure-Java mode.
 */
final class StartupTasks
{
    static void afterConnectionInit()
    {
    }
}
