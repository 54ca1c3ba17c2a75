/*
 * Tests NTLM at two levels. The first four tests bind over loopback to the runtime's own listener,
 * with a DomainControllerStandIn checking credentials. In those tests a Callee, swapped in as the
 * exporter, records which CallerCredentials the called code sees. The remaining tests check the
 * message builders, hashes and responses byte for byte against fixed expected values. The exporter
 * and NTLM host are process-wide statics, so callAs restores both after every call.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NtlmAuthTest {

    /**
     * Created once for the class with one known domain, user and password, and closed after all
     * tests. It also records the calling name of the last validation.
     */
    static DomainControllerStandIn controller;

    /** Serves an object call on the runtime's executor and notes whom the called code sees as its caller. */
    static class Callee extends LicenseRegistry {
        /**
         * Written on the executor thread and read by the test thread after the reply arrives.
         * volatile makes that write visible there.
         */
        volatile CallerCredentials seen;

        Callee() { super(RemoteRequestHandler.getTable()); }

        void scheduleCall(final ServerConnection src, UnmarshalReader in, int opnum, final long callId,
                final int contextId, Uuid oid, Uuid cid, int authLength, CallerCredentials cc, PrintStream trace) {
            // The bound credentials travel with the task, and the tests expect
            // getCallerCredentials inside it to return them.
            Dispatch.getExecutor().executeOnce(new Executable() {
                public void execute() {
                    seen = AuthInfo.getCallerCredentials();
                    MarshalWriter out = new MarshalWriter(true, null);
                    try {
                        // Eight zero bytes form the reply body, sent back on the same connection
                        // with the request's call id and context id.
                        out.writeBytes(new byte[8], 0, 8, null);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    // The reply is sent only after seen is set, so once sendRequest returns the
                    // value is ready to read.
                    src.sendFragments(out, callId, contextId, 0);
                }
            }, null, cc);
        }
    }

    @BeforeClass
    public static void listen() throws IOException {
        LicensedState.enter();
        // The listener's endpoint table must exist before any bind to it.
        assertNotNull(RemoteRequestHandler.getTable());
        controller = new DomainControllerStandIn("Domain", "User", "Password");
    }

    @AfterClass
    public static void stop() throws IOException {
        controller.close();
    }

    /** Binds as ai (null: unauthenticated) over loopback, with the controller at host, and makes one object call. */
    static CallerCredentials callAs(AuthInfo ai, String host) throws Exception {
        Callee callee = new Callee();
        LicenseRegistry saved = RemoteRequestHandler.exporter;
        RemoteRequestHandler.exporter = callee;
        // The host where validation asks the controller. A null host leaves no controller to ask.
        AuthConfig.ntlmHostName = host;
        try {
            ComChannel channel = ComChannel.forEndpoint(RemoteRequestHandler.getTable(), null, ai);
            // Any object call will do, since Callee answers whatever arrives.
            new TransportTest.RawRpc(0, new byte[0], 0).sendRequest(channel, new Uuid(), 0, new Uuid());
            return callee.seen;
        } finally {
            // Both statics are restored even when the bind fails, so later tests see the runtime's
            // own exporter and no host.
            RemoteRequestHandler.exporter = saved;
            AuthConfig.ntlmHostName = null;
        }
    }

    // An authenticated bind; the call runs with the caller's domain and user, authenticated.
    @Test(timeout = 20000)
    public void authenticatedBindNamesTheCallerOnTheServer() throws Exception {
        CallerCredentials cc = callAs(new AuthInfo("Domain", "User", "Password"), "127.0.0.1");
        assertEquals("Domain", cc.getCallerDomain());
        assertEquals("User", cc.getCallerUser());
        assertTrue(cc.isCallerAuthenticated());
    }

    // A bind without credentials still serves calls; the caller is not authenticated.
    @Test(timeout = 20000)
    public void unauthenticatedBindLeavesTheCallerUnauthenticated() throws Exception {
        CallerCredentials cc = callAs(null, "127.0.0.1");
        // Either outcome passes: no credentials at all, or credentials marked unauthenticated.
        assertTrue(cc == null || !cc.isCallerAuthenticated());
    }

    // A caller the controller refuses is named but not authenticated; so is one with no controller to ask.
    @Test(timeout = 20000)
    public void callerTheControllerRefusesIsNotAuthenticated() throws Exception {
        CallerCredentials refused = callAs(new AuthInfo("Domain", "User", "Wrong"), "127.0.0.1");
        assertEquals("User", refused.getCallerUser());
        assertFalse(refused.isCallerAuthenticated());
        // With a null host no controller is asked, yet the user name is still reported.
        CallerCredentials unchecked = callAs(new AuthInfo("Domain", "Other", "Password"), null);
        assertEquals("Other", unchecked.getCallerUser());
        assertFalse(unchecked.isCallerAuthenticated());
    }

    // Validation through the controller names the calling machine as given, also after an earlier one.
    @Test(timeout = 20000)
    public void validateSendsTheGivenCallingName() throws Exception {
        Log.enabled = true;
        try {
            // The first call gives no calling name and the second names Caller. The controller
            // keeps the last one, which must be Caller.
            NTLMAuthenticate.validate("127.0.0.1", "Domain", "User", "Password");
            NTLMAuthenticate.validate("Caller", "127.0.0.1", "Domain", "User", "Password");
        } finally {
            Log.enabled = false;
            // Log and the flow counter are static, so both are reset for the tests that follow.
            Dispatch.flowCounter = 0;
        }
        assertEquals("Caller", controller.callingName);
    }

    // NTLM rules --------------------------------------------------------------------------------

    static byte[] hex(String s) {
        // The leading 1 keeps zero bytes that BigInteger would drop, and the copy takes the last
        // length/2 bytes, dropping that 1 and any sign byte. For example, "0011" parses as
        // 0x10011, giving 01 00 11, of which 00 11 is kept.
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        byte[] r = new byte[s.length() / 2];
        System.arraycopy(b, b.length - r.length, r, 0, r.length);
        return r;
    }

    static ByteBuffer le(byte[] b) {
        // Wraps the array without copying, so reads see exactly the bytes the writer produced.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** MS-NLMP 4.2.2: user "User", domain "Domain", password "Password", server challenge 0123456789abcdef. */
    @Test
    public void ntlmV1ResponsesMatchTheSpecVectors() {
        AuthInfo ai = new AuthInfo("Domain", "User", "Password");
        PureAuth auth = new PureAuth(ai);
        byte[] challenge = hex("0123456789abcdef");
        // The two password hashes are 16 bytes each, and the two responses to the challenge are 24
        // bytes each.
        assertArrayEquals(hex("a4f49c406510bdcab6824ee7c30fd852"), ai.getNtHash());
        assertArrayEquals(hex("e52cac67419a9a224a3b108f3fa6cb6d"), ai.getLmHash());
        assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"), auth.ntResponseForChallenge(challenge));
        assertArrayEquals(hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"), auth.lmResponseForChallenge(challenge));
    }

    @Test
    public void negotiateAnnouncesDomainAndWorkstation() throws Exception {
        MarshalWriter out = new MarshalWriter(true, null);
        AuthProvider.create(new AuthInfo("Domain", "User", "Password")).write(out);
        byte[] m = out.toByteArray();
        ByteBuffer b = le(m);
        // Offset 8 holds the message type, 1 for this first message.
        assertEquals(1, b.getInt(8));
        // UNICODE|OEM, NTLM, DOMAIN_SUPPLIED, WORKSTATION_SUPPLIED, ALWAYS_SIGN (MS-NLMP 2.2.2.5)
        assertEquals(0x1 | 0x2 | 0x200 | 0x1000 | 0x2000 | 0x8000, b.getInt(12));
        // Each name has a 16-bit length at 16 or 24 and a 32-bit offset at 20 or 28, and is stored
        // as single-byte text.
        assertEquals("Domain", new String(m, b.getInt(20), b.getShort(16)));
        String workstation = AuthInfo.getWorkstation();
        assertEquals(workstation, new String(m, b.getInt(28), b.getShort(24)));
        // The 32-byte header is followed by the workstation and the six bytes of Domain, so a
        // workstation named PC1 makes 41 bytes.
        assertEquals(32 + workstation.length() + 6, m.length);
    }

    /** A CHALLENGE (MS-NLMP 2.2.1.2) read by the client yields an AUTHENTICATE that the server reads back. */
    @Test
    public void challengeRoundTrip() throws Exception {
        AuthProvider auth = AuthProvider.create(new AuthInfo("Domain", "User", "Password"));
        // The provider must write its first message before read takes the challenge. Only then
        // does the next write produce the AUTHENTICATE.
        auth.write(new MarshalWriter(true, null));
        byte[] challenge = hex("0011223344556677");
        // A 48-byte message with type 2 at offset 8, flags at 20 and the eight-byte server
        // challenge at 24. All other fields stay zero.
        ByteBuffer c = le(new byte[48]);
        c.putInt(8, 2).putInt(20, 0xb203); // UNICODE and OEM both offered, as the own server echoes them: UNICODE wins
        c.position(24);
        c.put(challenge);
        auth.read(new UnmarshalReader(true, new ByteArrayInputStream(c.array()), null));

        MarshalWriter out = new MarshalWriter(true, null);
        out.writeBytes(new byte[12], 0, 12, null); // auth3 pad and sec_trailer, as PduMessage reads them
        auth.write(out);
        byte[] pdu = out.toByteArray();
        // The server-side parser reads the same bytes back into domain, user, workstation and both
        // responses.
        PduMessage msg = new PduMessage(new UnmarshalReader(true, new ByteArrayInputStream(pdu), null),
                new AuthTrailer(16, 3, 0L, pdu.length + 16, pdu.length - 12));
        // A fresh PureAuth with the same credentials gives the response the server must find.
        PureAuth expected = new PureAuth(new AuthInfo("Domain", "User", "Password"));
        assertEquals("Domain", msg.domain);
        assertEquals("User", msg.user);
        assertEquals(AuthInfo.getWorkstation(), msg.workstation);
        assertArrayEquals(expected.ntResponseForChallenge(challenge), msg.ntResponse);
        // no LM response (MS-NLMP 3.3.1, NoLMResponseNTLMv1): the LM slot repeats the NT response
        assertArrayEquals(expected.ntResponseForChallenge(challenge), msg.lmResponse);
    }
}
