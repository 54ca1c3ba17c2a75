/*
 * Stand-in for the Windows DCOM service control manager, which this machine lacks: it answers
 * IRemoteActivation::RemoteActivation (opnum 0, MS-DCOM 3.1.2.5.2.3.1) on the port that the runtime
 * sends activation requests to (135, the port of a host binding without one), on the loopback
 * address. For a class id it was told about (register) it creates an instance of the Java class
 * registered for it, exports that object through this library's own server side and returns its
 * reference; for any other class id it returns REGDB_E_CLASSNOTREG. Bind, alter context and auth3
 * PDUs go to the library's own ServerConnection.
 * Start for a try: java com.lantelio.jintegra.ActivationService <class id> <Java class> ...
 * (the exported objects are served only behind the licence check, like any export).
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class ActivationService implements Runnable {

    /** The port of a host binding without one (ComChannel). */
    public static final int PORT = 135;

    private static Hashtable classes = new Hashtable(); // Uuid, Class

    private Socket socket;

    private ActivationService(Socket socket) {
        this.socket = socket;
    }

    /** Makes objects of the class for activation requests with that class id. */
    public static void register(String clsid, Class javaClass) {
        classes.put(new Uuid(clsid), javaClass);
    }

    /** Listens on the loopback address, port 135, in a daemon thread. */
    public static ServerSocket start() throws IOException {
        // Binds only the loopback address, while the Windows service control manager listens on
        // port 135 of the host's network addresses.
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true)
                        new Thread(new ActivationService(server.accept())).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2)
            register(args[i], Class.forName(args[i + 1]));
        start();
        Thread.sleep(Long.MAX_VALUE);
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ServerConnection connection = new ServerConnection(socket.getOutputStream(), new String[0], PORT,
                socket.getInetAddress(), socket.getPort());
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                // Always reads the fragment length as little-endian, whereas DCE/RPC takes its
                // byte order from the data representation label in bytes 4 to 7.
                byte[] pdu = new byte[(header[8] & 0xff) | (header[9] & 0xff) << 8];
                System.arraycopy(header, 0, pdu, 0, 16);
                in.readFully(pdu, 16, pdu.length - 16);
                // Every request PDU is handled as RemoteActivation, whatever its opnum or
                // presentation context, unlike the Windows endpoint on port 135, which dispatches
                // on both.
                if (pdu[2] == 0) // request
                    activate(connection, pdu);
                else
                    connection.newPDU(new ByteArrayInputStream(pdu));
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void activate(ServerConnection connection, byte[] pdu) throws IOException {
        long callId = (pdu[12] & 0xff) | (pdu[13] & 0xff) << 8 | (pdu[14] & 0xff) << 16 | (long) (pdu[15] & 0xff) << 24;
        int start = (pdu[3] & 0x80) != 0 ? 40 : 24; // behind the object uuid, if any
        UnmarshalReader in = new UnmarshalReader(true, new ByteArrayInputStream(pdu, start, pdu.length - start), null);
        in.setAligning(true);
        // ORPCTHIS: COMVERSION, flags, reserved1, cid, extensions (none), then the class id
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        in.readUuid(null, null);
        in.readUnsignedInt(null, null);
        Class javaClass = (Class) classes.get(in.readUuid(null, null));

        long hr = 0x80040154L; // REGDB_E_CLASSNOTREG
        StdObjRef ref = null;
        if (javaClass != null) {
            try {
                ref = LicenseRegistry.toObjRef(javaClass.newInstance(), null, null);
                hr = 0;
            } catch (InstantiationException e) {
                hr = 0x80080005L; // CO_E_SERVER_EXEC_FAILURE
            } catch (IllegalAccessException e) {
                hr = 0x80080005L;
            }
        }

        MarshalWriter w = new MarshalWriter(true, null);
        w.setAbsoluteAlignment(true);
        ServerConnection.writeFaultBody(w, null); // ORPCTHAT
        w.writeHyper(ref == null ? 0 : LicenseRegistry.getStartTime(), null, null); // OXID
        if (ref == null) {
            w.writeUnsignedInt(0, null, null);
        } else {
            NameTable bindings = LicenseRegistry.getBindings();
            w.writeUnsignedInt(w.nextPointerId(), null, null);
            w.writeUnsignedInt(bindings.encodedSize() - 2, null, null);
            bindings.writeTo(w);
        }
        w.writeUuid(LicenseRegistry.getInstanceUuid(), null); // IPID of IRemUnknown
        w.writeUnsignedInt(1, null, null); // authentication hint
        w.writeUnsignedShort(5, null, null); // COMVERSION
        w.writeUnsignedShort(2, null, null);
        w.writeUnsignedInt(hr, null, null);
        // Always returns one interface, IDispatch, whatever interface ids the request lists; the
        // real RemoteActivation answers each requested interface.
        w.writeUnsignedInt(1, null, null); // one interface
        w.writeUnsignedInt(ref == null ? 0 : w.nextPointerId(), null, null);
        if (ref != null)
            ref.marshal(w, ComClassInfo.IID_IDISPATCH, false);
        w.writeUnsignedInt(1, null, null);
        w.writeUnsignedInt(hr, null, null);
        w.writeUnsignedInt(0, null, null); // status
        connection.sendFragments(w, callId, 0, 0);
    }
}
