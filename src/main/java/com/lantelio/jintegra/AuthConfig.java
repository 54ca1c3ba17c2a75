/*
 * Reads the NTLM pass-through host from PropertyConfig once, when the class loads, and returns it
 * through a package-level getter.
 */
package com.lantelio.jintegra;

/** Settings of the server side of NTLM. */
final class AuthConfig
{
    /**
     * Host of the domain controller that checks callers by NTLM pass-through
     * (NTLMAuthenticate, SMB on port 139); null for none: callers then count
     * as not authenticated.
     */
    static String ntlmHostName = PropertyConfig.getNtlmHostName();

    static String getNtlmHostName()
    {
        return ntlmHostName;
    }
}
