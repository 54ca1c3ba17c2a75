/*
 * Accepts loopback connections on port 139 and serves each on its own thread until the peer
 * closes. Unlike a domain controller, it keeps no per-connection state, and it answers every
 * message that is neither a session request nor NEGOTIATE as a session setup, without checking the
 * command byte.
 */
package com.lantelio.jintegra;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stands in for a Windows domain controller, the sign-in service that NTLM pass-through
 * (NTLMAuthenticate) asks over NetBIOS/SMB on port 139. It listens on 127.0.0.1:139 and
 * answers exactly what NTLMAuthenticate sends: the NetBIOS session request, SMB NEGOTIATE
 * (answered with a fixed 8-byte challenge) and SMB SESSION_SETUP_ANDX, which it accepts
 * (status 0) when the NT response is the NTLMv1 response of the one account that the
 * test set up, and refuses (STATUS_LOGON_FAILURE) otherwise. The SMB protocol id is the
 * same 3 zero bytes that NTLMAuthenticate writes; a real controller is not imitated.
 */
public class DomainControllerStandIn extends Thread
{
    /**
     * Sent in every NEGOTIATE reply, where a real controller issues a fresh random challenge.
     */
    static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };

    private ServerSocket server;
    private String user;
    private byte[] acceptedNtResponse;
    /** The calling name of the last session request. */
    volatile String callingName;

    /** Accepts the account (domain, user, password) and no other. */
    public DomainControllerStandIn(String domain, String user, String password) throws IOException
    {
        this.user = user;
        acceptedNtResponse = new PureAuth(new AuthInfo(domain, user, password)).ntResponseForChallenge(CHALLENGE);
        server = new ServerSocket(139, 5, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    public void close() throws IOException
    {
        server.close();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket s = server.accept();
                new Thread()
                {
                    public void run()
                    {
                        serve(s);
                    }
                }.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void serve(Socket s)
    {
        try
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true)
            {
                int type = in.read();
                if (type < 0)
                    break;
                in.readUnsignedByte();
                byte[] msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
                if (type == 0x81) // session request: positive session response
                {
                    StringBuilder name = new StringBuilder(); // the second name, two letters 'A'+nibble a character
                    for (int i = 35; i < 67 && msg[i] != 0; i += 2)
                        name.append((char) ((msg[i] - 'A') << 4 | (msg[i + 1] - 'A')));
                    callingName = name.toString();
                    out.write(new byte[] { (byte) 0x82, 0, 0, 0 });
                }
                else if (msg[4] == 0x72) // SMB NEGOTIATE: 17 words, then the challenge
                {
                    byte[] words = new byte[1 + 34 + 2];
                    words[0] = 17;
                    words[34] = 8; // ChallengeLength
                    words[35] = 8; // ByteCount
                    send(out, 0x72, 0, words, CHALLENGE);
                }
                else // SMB SESSION_SETUP_ANDX: LM and NT responses, then user and domain
                {
                    int lmLength = (msg[47] & 0xff) | (msg[48] & 0xff) << 8;
                    int ntLength = (msg[49] & 0xff) | (msg[50] & 0xff) << 8;
                    byte[] nt = Arrays.copyOfRange(msg, 61 + lmLength, 61 + lmLength + ntLength);
                    String names = new String(msg, 61 + lmLength + ntLength, msg.length - 61 - lmLength - ntLength);
                    // Apart from the NT response, only a prefix match on the user name is checked;
                    // the domain counts only through that response.
                    boolean ok = Arrays.equals(nt, acceptedNtResponse) && names.startsWith(user);
                    send(out, 0x73, ok ? 0 : 0xc000006d, new byte[3], new byte[0]);
                }
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /** A NetBIOS session message holding an SMB reply: header, words and bytes. */
    private static void send(OutputStream out, int command, int status, byte[] words, byte[] bytes) throws IOException
    {
        int length = 32 + words.length + bytes.length;
        byte[] m = new byte[4 + length];
        m[2] = (byte) (length >> 8);
        m[3] = (byte) length;
        m[4] = (byte) 0xff;
        m[8] = (byte) command;
        for (int i = 0; i < 4; i++)
            m[9 + i] = (byte) (status >>> (8 * i));
        System.arraycopy(words, 0, m, 36, words.length);
        System.arraycopy(bytes, 0, m, 36 + words.length, bytes.length);
        out.write(m);
        out.flush();
    }
}
