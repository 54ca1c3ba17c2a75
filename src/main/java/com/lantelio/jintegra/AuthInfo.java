/*
 * Holds the domain, user and password that a client binds with, and derives the NTLM NT and LM
 * password hashes from them, computing MD4 itself. Separately, a thread-local slot carries the
 * credentials of the remote caller: setCallerCredentials fills it, and getCallerCredentials reads
 * it back on the same thread only. equals compares all three fields, with String.valueOf turning
 * null into "null", while hashCode uses only domain and user.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Credentials of a caller: the domain, user and password that a client binds with,
 * and the identity of the remote caller on the thread that serves its call.
 * Each getter's comment says which NTLM field (MS-NLMP 2.2.1) the value fills.
 */
public class AuthInfo
{
    /**
     * Each thread sees only its own value, and a thread that never set one gets null.
     */
    private static ThreadLocal callerCredentials = new ThreadLocal();

    private String domain;
    private String user;
    private String password;

    public AuthInfo(String domain, String user, String password)
    {
        this.domain = domain;
        this.user = user;
        this.password = password;
    }

    static void setCallerCredentials(CallerCredentials credentials)
    {
        callerCredentials.set(credentials);
    }

    /** The credentials of the remote caller whose call this thread runs, or null. */
    public static CallerCredentials getCallerCredentials()
    {
        return (CallerCredentials) callerCredentials.get();
    }

    static String getLocalHostName()
    {
        try
        {
            // Falls back to the loopback address's name when the local host name can't be
            // resolved.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    /** The Workstation field: the name of this machine. */
    static String getWorkstation()
    {
        return getLocalHostName();
    }

    /** The DomainName field: the domain of the user. */
    String getDomain()
    {
        return domain;
    }

    /** The UserName field. */
    String getUser()
    {
        return user;
    }

    int getFlags()
    {
        return 0;
    }

    /** NTOWFv1 (MS-NLMP 3.3.1): MD4 of the UTF-16LE password. */
    byte[] getNtHash()
    {
        // UTF-16LE gives two bytes per char, so "ab" becomes 61 00 62 00, and MD4 of that gives
        // the 16-byte hash. A null password throws NullPointerException here.
        return md4(password.getBytes(StandardCharsets.UTF_16LE));
    }

    /** LMOWFv1 (MS-NLMP 3.3.1): DES of "KGS!@#$%" under both halves of the upper-case password, 14 bytes. */
    byte[] getLmHash()
    {
        byte[] magic = { 0x4b, 0x47, 0x53, 0x21, 0x40, 0x23, 0x24, 0x25 };
        byte[] key = new byte[14];
        // Characters outside ISO-8859-1 become '?'. Only the first 14 bytes are kept, and a
        // shorter password leaves zero padding in key.
        byte[] oem = password.toUpperCase().getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(oem, 0, key, 0, Math.min(oem.length, 14));
        byte[] hash = new byte[16];
        // encryptChallenge is called with offsets 0 and 7, one for each 7-byte half of key, and
        // each 8-byte result fills one half of the hash.
        System.arraycopy(PureAuth.encryptChallenge(magic, key, 0), 0, hash, 0, 8);
        System.arraycopy(PureAuth.encryptChallenge(magic, key, 7), 0, hash, 8, 8);
        return hash;
    }

    /** MD4 (RFC 1320); the JDK has none. */
    static byte[] md4(byte[] msg)
    {
        // The padded length makes room for the message, one 0x80 byte and an 8-byte length, in
        // whole 64-byte blocks. For example, 10 bytes give ((10+8)/64+1)*64 = 64, while 56 bytes
        // give 128, since 56+1+8 no longer fits in one block.
        int n = ((msg.length + 8) / 64 + 1) * 64;
        byte[] m = new byte[n];
        System.arraycopy(msg, 0, m, 0, msg.length);
        // Java zero-fills new arrays, so only the marker byte and the length need writing.
        m[msg.length] = (byte) 0x80;
        // The bit length goes little-endian into the last 8 bytes. For example, 10 bytes put 80
        // (0x50) into m[56].
        for (int i = 0; i < 8; i++)
            m[n - 8 + i] = (byte) ((msg.length * 8L) >>> (8 * i));
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] order3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
        // Rotation amounts, one row per round, indexed by the step's position within its group of
        // four.
        int[][] shifts = { { 3, 7, 11, 19 }, { 3, 5, 9, 13 }, { 3, 9, 11, 15 } };
        int[] x = new int[16];
        for (int off = 0; off < n; off += 64)
        {
            // Loads the block's 16 words, little-endian.
            for (int i = 0; i < 16; i++)
                x[i] = (m[off + 4 * i] & 0xff) | (m[off + 4 * i + 1] & 0xff) << 8
                        | (m[off + 4 * i + 2] & 0xff) << 16 | (m[off + 4 * i + 3] & 0xff) << 24;
            // Works on a copy so that the block's result can be added back to h afterwards.
            int[] v = h.clone();
            for (int i = 0; i < 48; i++)
            {
                // t cycles through A, D, C, B as j%4 goes 0, 1, 2, 3, and b, c and d are the three
                // registers after t. For example, j=1 gives t=3, so D is updated from A, B and C.
                int r = i / 16, j = i % 16, t = (4 - j % 4) % 4;
                int b = v[(t + 1) % 4], c = v[(t + 2) % 4], d = v[(t + 3) % 4], f, k;
                if (r == 0)
                {
                    f = (b & c) | (~b & d);
                    // Round 1 picks c where b has a bit set and d elsewhere, and reads the words
                    // in order.
                    k = j;
                }
                else if (r == 1)
                {
                    f = ((b & c) | (b & d) | (c & d)) + 0x5a827999;
                    // Round 2 takes the majority of b, c and d and reads the words column-wise.
                    // For example, j=1 gives k=4 and j=4 gives k=1.
                    k = (j % 4) * 4 + j / 4;
                }
                else
                {
                    // Round 3 takes the parity of b, c and d and reads the words in order3's
                    // sequence.
                    f = (b ^ c ^ d) + 0x6ed9eba1;
                    k = order3[j];
                }
                // int addition wraps modulo 2^32, which is the arithmetic MD4 needs.
                v[t] = Integer.rotateLeft(v[t] + f + x[k], shifts[r][j % 4]);
            }
            for (int i = 0; i < 4; i++)
                h[i] += v[i];
        }
        byte[] digest = new byte[16];
        for (int i = 0; i < 16; i++)
            digest[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        return digest;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AuthInfo))
            return false;
        AuthInfo other = (AuthInfo) o;
        return String.valueOf(domain).equals(String.valueOf(other.domain))
                && String.valueOf(user).equals(String.valueOf(other.user))
                && String.valueOf(password).equals(String.valueOf(other.password));
    }

    public int hashCode()
    {
        // Leaving the password out is consistent with equals, since equal objects already share
        // domain and user.
        return String.valueOf(domain).hashCode() ^ String.valueOf(user).hashCode();
    }

    public String toString()
    {
        return domain + "\\" + user;
    }
}
