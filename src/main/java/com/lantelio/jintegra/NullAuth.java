/*
 * Authentication provider for binds without authentication; all instances are equal to each other
 * and report level 1.
 */
package com.lantelio.jintegra;

/** No authentication: the bind carries no NTLM messages. */
final class NullAuth extends AuthProvider
{
    /** RPC_C_AUTHN_LEVEL_NONE. */
    int getLevel()
    {
        return 1;
    }

    public boolean equals(Object o)
    {
        return o instanceof NullAuth;
    }

    public int hashCode()
    {
        return 1;
    }
}
