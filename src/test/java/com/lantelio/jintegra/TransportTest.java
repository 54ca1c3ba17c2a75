/*
 * Exercises the RPC transport inside one JVM. RawRpc sends raw bytes over a ComChannel to this
 * process's own listener, and Echo takes the exporter's place to answer object calls. The
 * remaining tests build PDUs by hand with MarshalWriter and AuthTrailer, feed them to
 * ServerConnection or ComChannel, and read back what is written to a byte stream. The licensed
 * state must be entered and RemoteRequestHandler.getTable must be non-null before channel() opens
 * channels for that table. Tests that swap static state (the exporter, connection listeners)
 * restore it in finally blocks.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;
import com.lantelio.spi.CallerCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransportTest {

    /** A request whose body is raw bytes; its response is read back as raw bytes. */
    static class RawRpc extends Rpc {
        /**
         * Reported as the call's operation number; Echo reads it as the request body's length.
         */
        int opnum;
        byte[] body;
        /**
         * Allocated at the expected length up front; readBody fills it completely, so its length
         * sets how many response bytes are read.
         */
        byte[] reply;

        RawRpc(int opnum, byte[] body, int replyLength) {
            this.opnum = opnum;
            this.body = body;
            reply = new byte[replyLength];
            setVersion(5, 7);
        }

        int getOpnum() { return opnum; }

        String getName() { return "raw"; }

        void writeBody(MarshalWriter out) throws IOException {
            // The request header is written ahead of the raw body.
            writeRequestHeader(out);
            out.writeBytes(body, 0, body.length, null);
        }

        void readBody(UnmarshalReader in) throws IOException {
            in.readFully(reply, null);
        }
    }

    /** Serves object calls by sending back twice the request body, whose length the opnum gives; notes the context. */
    static class Echo extends LicenseRegistry {
        /**
         * Stays -1 until a call arrives; afterwards holds the context id of the last call served.
         */
        int context = -1;

        Echo() { super(RemoteRequestHandler.getTable()); }

        /**
         * Reads opnum bytes, writes them twice into a new writer, and sends that as the response
         * for the same call id and context. An IOException is wrapped because this method declares
         * no checked exceptions.
         */
        void scheduleCall(ServerConnection src, UnmarshalReader in, int opnum, long callId, int contextId,
                Uuid oid, Uuid cid, int authLength, CallerCredentials cc, PrintStream trace) {
            try {
                byte[] body = new byte[opnum];
                in.readFully(body, null);
                MarshalWriter out = new MarshalWriter(true, null);
                out.writeBytes(body, 0, body.length, null);
                out.writeBytes(body, 0, body.length, null);
                // Set before sending, so the value is in place by the time the client has the
                // reply.
                context = contextId;
                src.sendFragments(out, callId, contextId, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void listen() {
        LicensedState.enter();
        assertNotNull(RemoteRequestHandler.getTable());
    }

    static byte[] pattern(int n) {
        // Fills n bytes with a fixed, varied sequence, so a misplaced or repeated fragment changes
        // the arrays being compared.
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7 + i / 251);
        return b;
    }

    static ComChannel channel() throws IOException {
        return ComChannel.forEndpoint(RemoteRequestHandler.getTable(), null, null);
    }

    // Bind, a request of several fragments, the response reassembled; a second interface by alter-context.
    @Test(timeout = 20000)
    public void requestAndResponseCrossInFragmentsAndASecondInterfaceAltersContext() throws Exception {
        Echo echo = new Echo();
        LicenseRegistry saved = RemoteRequestHandler.exporter;
        // Calls reaching this process are served by echo until the finally block puts the saved
        // exporter back.
        RemoteRequestHandler.exporter = echo;
        try {
            Uuid first = new Uuid(), second = new Uuid();
            byte[] body = pattern(9000);
            ComChannel channel = channel();
            // An opnum of 9000 tells Echo to read 9000 bytes; the reply buffer holds the 18000
            // bytes sent back.
            RawRpc call = new RawRpc(body.length, body, 2 * body.length);
            call.sendRequest(channel, new Uuid(), 0, first);
            byte[] twice = new byte[2 * body.length];
            System.arraycopy(body, 0, twice, 0, body.length);
            System.arraycopy(body, 0, twice, body.length, body.length);
            assertArrayEquals(twice, call.reply);
            // The context id the client assigned to the first interface must match the one the
            // server reported.
            int context = channel.getContextId(first);
            assertEquals(context, echo.context);

            ComChannel again = channel();
            // While the first channel is unreleased, channel() hands back that same channel.
            assertSame(channel, again);
            RawRpc other = new RawRpc(100, pattern(100), 200);
            other.sendRequest(again, new Uuid(), 0, second);
            // A second interface on the same channel gets the next context id, on both the
            // server's side and the client's side.
            assertEquals(context + 1, echo.context);
            assertEquals(context + 1, again.getContextId(second));
        } finally {
            RemoteRequestHandler.exporter = saved;
        }
    }

    // A call the server cannot serve comes back as a fault, raised with the server's code.
    @Test(timeout = 20000)
    public void faultBecomesAutomationExceptionWithTheServersCode() throws Exception {
        RawRpc call = new RawRpc(9, new byte[0], 0);
        try {
            // An opnum of 9 with an empty body is a call the server cannot serve; the code checked
            // is the one carried in its fault.
            call.sendRequest(channel(), null, 0, new Uuid());
            fail();
        } catch (AutomationException e) {
            assertEquals(1745L, e.getCode());
        }
    }

    // A reply's error extent is read whole: the exception, then what the reply carries after it.
    @Test
    public void errorExtentLeavesTheRestOfTheReply() throws Exception {
        MarshalWriter body = new MarshalWriter(true, null);
        // The writer and reader must align alike, or the padding written before the marker would
        // be read differently.
        body.setAligning(true);
        ServerConnection.writeFaultBody(body, new AutomationException(0x80004005L, "broken"));
        body.writeUnsignedInt(0x12345678L, null, null);
        UnmarshalReader in = new UnmarshalReader(true, new ByteArrayInputStream(body.toByteArray()), null);
        in.setAligning(true);
        RawRpc reply = new RawRpc(0, new byte[0], 0);
        // readResponse must consume exactly the error extent, so the next read returns the marker
        // written after it.
        reply.readResponse(in);
        assertEquals(0x80004005L, reply.getException().getCode());
        assertEquals(0x12345678L, in.readUnsignedInt(null, null));
    }

    // A runtime without the licensed state refuses to listen.
    @Test(timeout = 20000)
    public void listeningWithoutLicenceIsRefused() throws Exception {
        URL classes = PDUManagerImpl.class.getProtectionDomain().getCodeSource().getLocation();
        // The fresh loader, with the platform loader as parent, loads the main classes again with
        // their own statics, so the licensed state entered in the test's loader does not apply
        // there.
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
        Class manager = fresh.loadClass(PDUManagerImpl.class.getName());
        try {
            manager.getMethod("init", int.class).invoke(manager.getConstructor().newInstance(), -1);
            fail();
        } catch (InvocationTargetException e) {
            // The exception is compared by class name because its class belongs to the fresh
            // loader. Reflection wraps it in InvocationTargetException.
            assertEquals("com.dorrotor.license.LicenseException", e.getCause().getClass().getName());
        }
    }

    // Every client asking counts, also when refused; the limit refuses beyond it.
    @Test
    public void connectionCounterCountsClientsAgainstTheLimit() {
        int base = ConnectionCounter.getCurrenyActiveObjects();
        // Each ask is counted before the limit is checked. With base 0, the first ask makes the
        // count 1, which the limit of 1 allows; the second makes it 2, which is refused but still
        // counted.
        assertTrue(ConnectionCounter.canIAllowClient(base + 1));
        assertFalse(ConnectionCounter.canIAllowClient(base + 1));
        assertEquals(base + 2, ConnectionCounter.getCurrenyActiveObjects());
        // Two removals undo both counted asks, leaving the count at base.
        ConnectionCounter.removeConnection();
        assertEquals(base + 1, ConnectionCounter.getCurrenyActiveObjects());
        ConnectionCounter.removeConnection();
    }

    @Test(timeout = 20000)
    public void connectionManagerListensOnceOnThePortItPublishes() throws Exception {
        int port = ConnectionManager.getLocalPort();
        // A second init with another port leaves the published port unchanged.
        ConnectionManager.init(port + 1);
        assertEquals(port, ConnectionManager.getLocalPort());
        // There is one string binding per local host.
        assertEquals(ConnectionManager.getLocalHosts().length, ConnectionManager.getStringBindings().length);
        ComChannel a = channel(), b = channel();
        assertNotSame(a, b);
        ComChannel.release(a);
        ComChannel.release(b);
    }

    // PDU rules --------------------------------------------------------------------------------

    @Test
    public void commonHeaderCarriesVersionTypeFlagsByteOrderLengthsAndCallId() throws Exception {
        MarshalWriter out = new MarshalWriter(true, null);
        // Writes a 16-byte common header: version 5.0, type 0 (request), flags 0x83, call id and
        // lengths. In the DCE RPC flag byte, 0x80 marks an object UUID and 0x02 the last fragment,
        // which the asserts read back.
        new AuthTrailer(0, 0x83, 0x1234567L, 40, 16).write(out);
        byte[] b = out.toByteArray();
        assertEquals(16, b.length);
        assertEquals(5, b[0]);
        assertEquals(0, b[1]);
        assertEquals(0, AuthTrailer.getPacketType(b));
        assertTrue(AuthTrailer.isLittleEndian(b));
        assertTrue(AuthTrailer.hasObjectUuid(b));
        assertTrue(AuthTrailer.isLastFragment(b));
        assertEquals(40, AuthTrailer.readFragLength(b, true));
        assertEquals(0x1234567L, AuthTrailer.readCallId(b, true));
        // Patches the fragment and auth lengths in place; parsing the bytes again shows that the
        // patch took.
        AuthTrailer.writeLengths(b, 300, 24, true);
        AuthTrailer back = new AuthTrailer(new UnmarshalReader(true, new ByteArrayInputStream(b), null));
        assertEquals(300, back.getFragLength());
        assertEquals(24, back.getAuthLength());
        assertEquals(0x1234567L, back.getCallId());
        assertTrue(back.hasObjectUuid());
    }

    /**
     * Splits a stream of whole PDUs by each header's fragment length. Bytes 8 and 9 are copied to
     * the offsets readFragLength reads in a scratch header, and are read as little-endian.
     */
    static Vector pdus(byte[] stream) throws IOException {
        Vector v = new Vector();
        for (int at = 0; at < stream.length; ) {
            int len = AuthTrailer.readFragLength(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, stream[at + 8], stream[at + 9] }, true);
            byte[] pdu = new byte[len];
            System.arraycopy(stream, at, pdu, 0, len);
            v.addElement(pdu);
            at += len;
        }
        return v;
    }

    @Test(timeout = 20000)
    public void serverFragmentsResponsesWithinTheClientsSizeAndSendsFaultStatus() throws Exception {
        ComChannel channel = channel();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The server writes to a byte stream instead of a socket, so its output can be parsed
        // directly.
        ServerConnection server = new ServerConnection(wire, null, 0, null, 0);
        MarshalWriter bind = new MarshalWriter(true, null);
        Uuid iid = new Uuid();
        // The real channel is used only to build a valid bind for a new interface, and is released
        // once the bind has been answered.
        channel.bindInterface(iid);
        new RpcBind(iid, 0, channel, null).writeBind(bind);
        byte[] pdu = bind.toByteArray();
        AuthTrailer.writeLengths(pdu, pdu.length, 0, true);
        server.newPDU(new ByteArrayInputStream(pdu));
        // The server's first reply is a PDU of type 12, the DCE RPC bind acknowledgement.
        assertEquals(12, ((byte[]) pdus(wire.toByteArray()).firstElement())[2]);
        ComChannel.release(channel);

        wire.reset();
        MarshalWriter body = new MarshalWriter(true, null);
        body.writeBytes(pattern(12000), 0, 12000, null);
        // Sends 12000 bytes as call 77 on context 0. Two fragments of at most 5840 bytes cannot
        // hold that together with their headers, so three are expected.
        server.sendFragments(body, 77, 0, 5);
        Vector frags = pdus(wire.toByteArray());
        assertEquals(3, frags.size());
        // The flags expected are first fragment (1), then neither flag (0), then last fragment
        // (2).
        int[] flags = { 1, 0, 2 };
        for (int i = 0; i < 3; i++) {
            byte[] f = (byte[]) frags.elementAt(i);
            assertEquals(2, f[2]);
            assertEquals(flags[i], f[3]);
            assertEquals(77L, AuthTrailer.readCallId(f, true));
            assertTrue(f.length <= 5840);
            // Byte 10, the low byte of the auth length, is 16 in every fragment.
            assertEquals(16, f[10]);
        }

        wire.reset();
        server.sendReply(new HResultException(0x80004005L), 78, 0);
        byte[] fault = wire.toByteArray();
        // A fault PDU (type 3) of 32 bytes. Its status sits at offset 24, after the 16-byte
        // header, the allocation hint, the context id, the cancel count and a reserved byte.
        assertEquals(3, fault[2]);
        assertEquals(32, fault.length);
        assertEquals(0x80004005L, UnmarshalReader.decodeUnsignedInt(true, fault, 24));
    }

    @Test(timeout = 20000)
    public void clientFilesFragmentsByCallIdAndDropsDiscardedOnes() throws Exception {
        ComChannel channel = channel();
        try {
            byte[][] f = new byte[4][];
            // Each pair is a call id and its flags. Call 9001 comes as a first fragment and then a
            // last one, while 9002 and 9003 each come as one complete fragment (flags 3).
            int[][] spec = { { 9001, 1 }, { 9002, 3 }, { 9003, 3 }, { 9001, 2 } };
            for (int i = 0; i < 4; i++) {
                MarshalWriter out = new MarshalWriter(true, null);
                new AuthTrailer(2, spec[i][1], spec[i][0], 16).write(out);
                f[i] = out.toByteArray();
            }
            // Discarding 9003 before its PDU arrives means that PDU is dropped rather than filed.
            channel.discardResponse(new Long(9003));
            for (int i = 0; i < 4; i++)
                channel.newPDU(new ByteArrayInputStream(f[i]));
            Vector got = channel.getResponses(new Long(9001));
            assertEquals(2, got.size());
            // The fragments of 9001 are kept in arrival order.
            assertEquals(1, ((byte[]) got.elementAt(0))[3]);
            assertEquals(2, ((byte[]) got.elementAt(1))[3]);
            assertEquals(1, channel.getResponses(new Long(9002)).size());
        } finally {
            ComChannel.release(channel);
        }
    }

    // A connection's first request tells the connection listeners, which may refuse it; its close is told too.
    @Test(timeout = 20000)
    public void connectionListenersHearEachConnectionAndMayRefuseIt() throws Exception {
        // Only this address is tracked; connections from any other remote are accepted and not
        // recorded, so other traffic does not disturb the check.
        final InetAddress peer = InetAddress.getByAddress(new byte[] { 10, 9, 8, 7 });
        final Vector heard = new Vector();
        final boolean[] accept = { true };
        ConnectionListener listener = new ConnectionListener() {
            public boolean newConnection(InetAddress remote, String domain, String user, boolean authenticated) {
                if (peer.equals(remote)) heard.addElement("open");
                return !peer.equals(remote) || accept[0];
            }
            public void connectionClosed(InetAddress remote) {
                if (peer.equals(remote)) heard.addElement("close");
            }
        };
        ComChannel channel = channel();
        Uuid iid = new Uuid();
        channel.bindInterface(iid);
        MarshalWriter bind = new MarshalWriter(true, null);
        new RpcBind(iid, 0, channel, null).writeBind(bind);
        byte[] bindPdu = bind.toByteArray();
        // The real channel only serves to produce a bind PDU and is released at once.
        AuthTrailer.writeLengths(bindPdu, bindPdu.length, 0, true);
        ComChannel.release(channel);
        MarshalWriter request = new MarshalWriter(true, null);
        // The request header is 24 bytes long: the 16-byte common header, a 4-byte allocation
        // hint, a 2-byte context id and a 2-byte opnum, written below.
        new AuthTrailer(0, 3, 5, 24).write(request);
        request.writeUnsignedInt(0, null, null);
        request.writeUnsignedShort(0, null, null);
        request.writeUnsignedShort(3, null, null); // ServerAlive
        byte[] requestPdu = request.toByteArray();
        AuthTrailer.writeLengths(requestPdu, requestPdu.length, 0, true);
        ServerConnection.addConnectionListener(listener);
        try {
            for (int i = 0; i < 2; i++) {
                // Round 0 accepts the connection and round 1 refuses it. Each round uses a new
                // ServerConnection that is first bound.
                accept[0] = i == 0;
                ByteArrayOutputStream wire = new ByteArrayOutputStream();
                ServerConnection server = new ServerConnection(wire, null, 0, peer, 0);
                server.newPDU(new ByteArrayInputStream(bindPdu));
                // Clears the bind acknowledgement, so that only the replies to the requests are
                // counted.
                wire.reset();
                try {
                    server.newPDU(new ByteArrayInputStream(requestPdu));
                    // A second request on the same connection must not notify the listener again;
                    // each round records one open.
                    server.newPDU(new ByteArrayInputStream(requestPdu));
                    assertTrue(accept[0]);
                    assertEquals(2, pdus(wire.toByteArray()).size());
                } catch (IOException refused) {
                    assertFalse(accept[0]);
                    // A refusal fails the first request, before any reply is written.
                    assertEquals(0, wire.size());
                }
                server.connectionClosed();
            }
            assertEquals("[open, close, open, close]", heard.toString());
        } finally {
            ServerConnection.removeConnectionListener(listener);
        }
    }

    // A client that connects before the connection handler is registered is handed to it, and listening goes on.
    @Test(timeout = 20000)
    public void aClientConnectingBeforeTheHandlerIsRegisteredReachesIt() throws Exception {
        URL classes = PDUManagerImpl.class.getProtectionDomain().getCodeSource().getLocation();
        URL tests = LicensedState.class.getProtectionDomain().getCodeSource().getLocation();
        // The fresh loader holds both the main and the test classes, so LicensedState can be
        // entered inside that loader before init.
        ClassLoader fresh = new URLClassLoader(new URL[] { classes, tests }, ClassLoader.getPlatformClassLoader());
        fresh.loadClass(LicensedState.class.getName()).getMethod("enter").invoke(null);
        Class manager = fresh.loadClass(PDUManagerImpl.class.getName());
        Object pdus = manager.getConstructor().newInstance();
        manager.getMethod("init", int.class).invoke(pdus, -1);
        int port = ((Integer) manager.getMethod("getLocalPort").invoke(pdus)).intValue();
        // Connects while no handler is registered; the sleep gives the listener time to accept it.
        Socket early = new Socket(InetAddress.getLoopbackAddress(), port);
        Thread.sleep(300);
        final CountDownLatch handed = new CountDownLatch(2);
        Class handlerType = fresh.loadClass("com.lantelio.spi.ConnectionHandler");
        // A dynamic proxy of the fresh loader's ConnectionHandler counts newConnection calls and
        // answers toString.
        Object handler = Proxy.newProxyInstance(fresh, new Class[] { handlerType },
            (proxy, method, args) -> {
                if (method.getName().equals("newConnection")) handed.countDown();
                return method.getName().equals("toString") ? "handler" : null;
            });
        manager.getMethod("registerConnectionHandler", handlerType).invoke(pdus, handler);
        Socket late = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            // The latch needs two hand-overs, so both the early socket and the late socket must
            // reach the handler.
            assertTrue(handed.await(5, TimeUnit.SECONDS));
        } finally {
            early.close();
            late.close();
        }
    }
}
