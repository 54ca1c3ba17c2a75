package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * Credentials of a caller: the domain, user and password that a client binds with,
 * and the identity of the remote caller on the thread that serves its call.
 */
public class AuthInfo
{
    private static ThreadLocal callerCredentials = new ThreadLocal();

    static void setCallerCredentials(CallerCredentials credentials)
    {
        callerCredentials.set(credentials);
    }

    public static CallerCredentials getCallerCredentials()
    {
        return (CallerCredentials) callerCredentials.get();
    }
}
