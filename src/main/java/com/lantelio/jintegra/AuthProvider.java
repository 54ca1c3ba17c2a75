/*
 * Drives the authentication data of a bind in two steps. write sends NEGOTIATE until read has
 * taken a challenge, then sends AUTHENTICATE once and goes back to NEGOTIATE. The step methods are
 * empty here, so a subclass decides what each step writes or reads.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The authentication of a connection: the messages that its bind carries.
 * NullAuth binds without them; PureAuth runs NTLM (NEGOTIATE in the bind,
 * CHALLENGE in the bind_ack, AUTHENTICATE in the auth3).
 */
public abstract class AuthProvider
{
    private boolean challengeRead;

    /** NullAuth without credentials, NTLM with them. */
    static AuthProvider create(AuthInfo authInfo)
    {
        if (authInfo == null)
            return new NullAuth();
        return new PureAuth(authInfo);
    }

    static AuthProvider getCurrent()
    {
        // Always a new NullAuth, whatever credentials exist.
        return new NullAuth();
    }

    /** The RPC authentication level: 2 = RPC_C_AUTHN_LEVEL_CONNECT. */
    int getLevel()
    {
        return 2;
    }

    /** Writes NEGOTIATE before a challenge was read, AUTHENTICATE after it. */
    void write(MarshalWriter out) throws IOException
    {
        if (challengeRead)
        {
            // The flag is cleared as AUTHENTICATE is written, so the next write starts over with
            // NEGOTIATE unless another challenge is read first.
            challengeRead = false;
            writeAuthenticate(out);
        }
        else
            writeNegotiate(out);
    }

    void read(UnmarshalReader in) throws IOException
    {
        readChallenge(in);
        // The flag is set only after readChallenge returns, so if it throws, the next write still
        // sends NEGOTIATE.
        challengeRead = true;
    }

    void writeNegotiate(MarshalWriter out) throws IOException
    {
    }

    void writeAuthenticate(MarshalWriter out) throws IOException
    {
    }

    void readChallenge(UnmarshalReader in) throws IOException
    {
    }

    void release()
    {
    }
}
