package com.lantelio.jintegra;

import com.lantelio.spi.Executor;

import java.security.AccessController;

/**
 * The runtime's client class, and the home of its global state.
 */
public class Dispatch
{
    static int controlFlag;
    static int flowFlag;
    static int flowCounter;
    static int debugFlag;
    static int H;
    static int mode;
    static String bannerInfo = BuildInfo.banner;

    private static Executor executor;

    static
    {
        AccessController.doPrivileged(new SpiSetupAction());
    }

    static void initialize()
    {
    }

    static void start()
    {
    }

    static void setExecutor(Executor e)
    {
        executor = e;
    }

    static Executor getExecutor()
    {
        return executor;
    }

    static Executor getTaskQueue()
    {
        return executor;
    }

    static boolean isNativeMode()
    {
        return mode != 0;
    }

    static boolean isNativeEnabled(boolean report)
    {
        return false;
    }
}
