package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;

public class PDUManagerImpl implements PDUManager, Runnable, D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

    private static final int bufferSize = 5840;

    private static volatile ConnectionHandler connectionHandler;

    private static int connectionCount = 0;

    /**
     * The addresses resolved for the local host.  Set to null before
     * initialisation.
     */
    private static String[] localHostNames = null;
    /**
     * The local host port to open; incremented during initialisation until a free port is found.
     */
    private static int localPort = PropertyConfig.resolvePort(-1);

    /** The socket timeout to use when reading from the socket. */
    private static int soTimeout = 0;

    /** Used as a server (passing incoming connections as PDUs). */
    private ServerSocket serverSocket;

    /** Receives the PDUs read from the socket. */
    private PDUFeedable feedable;

    private Socket socket;

    private static boolean tcpNoDelay = PropertyConfig.isTcpNoDelay();

    private static boolean licensed = false;

    private static boolean initialized = false;

    /**
     * Create an instance of the PDUManager.
     */
    public PDUManagerImpl() {
        super();
    }

    /**
     * Create an instance of the PDUManager to act as a server.
     */
    private PDUManagerImpl(ServerSocket s) {
        serverSocket = s;
    }

    /**
     * Create an instance of the PDUManager to act as a client connection for the given socket.
     */
    private PDUManagerImpl(PDUFeedable feeder, Socket sock) {
        feedable = feeder;
        socket = sock;
    }

    /**
     * Registers a licensed class; the class name must carry the expected prefix.
     */
    protected synchronized static void registerClass(Class cls) {
        // check for a class of the right type
        if (!cls.getName().startsWith(decodeString(""))) {
            throw new LicenseException(decodeString(""));
        }
        licensed = true;
        LicenseRegistry.checkLicensedClass(cls);
        NativeObjectProxy.registerClass(cls);
    }

    /**
     * This call passes the incoming connections as PDUs to the callback.
     */
    public void registerConnectionHandler(ConnectionHandler handler) {
        synchronized (PDUManagerImpl.class) {
            connectionHandler = handler;
            PDUManagerImpl.class.notifyAll();
        }
        startListening();
    }

    /**
     * Starts listening for incoming connections if this has not already been done.
     */
    static synchronized void startListening() {
        if (initialized) {
            return;
        }

        if (Container.getValue(decodeString("")) == null &&
                !licensed) {
            throw new LicenseException(decodeString(""));
        }

        initialized = true;

        // only bind to a specific address when one was configured
        boolean bindToHost = false;

        try {
            String hostName = PropertyConfig.getLocalHostName();
            if (hostName != null) {
                localHostNames = new String[]{hostName};
            }

            soTimeout = PropertyConfig.getSoTimeout();

            // Determine the local hosts we wish to use
            if (localHostNames == null) {
                InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                if (addresses == null) {
                    Log.logError(ErrorMessages.CANNOT_GET_LOCAL_HOST);
                    throw new UnknownHostException(decodeString(""));
                }

                localHostNames = new String[addresses.length];

                for (int i = 0; i < addresses.length; i++) {
                    localHostNames[i] = addresses[i].getHostAddress();
                }
            } else {
                bindToHost = true;
            }
        }
        catch (Throwable t) {
            Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_GET_LOCAL_HOST_ADDRESSES, t));
        }

        // try keeping incrementing the port number until we find one that we can use
        int THRESHOLD = 65536;


        ServerSocket socket = null;
        while (localPort < THRESHOLD) {
            try {
                if (bindToHost) {
                    socket = new ServerSocket(localPort, 50,
                            InetAddress.getByName(localHostNames[0]));
                } else {
                    socket = new ServerSocket(localPort);
                }
                break;
            }
            catch (IOException io) {
                // port in use, try the next one
            }
            catch (SecurityException s) {
                Log.logError(ErrorMessages.translate(ErrorMessages.SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT, decodeString(""), ""));
                break;
            }
            localPort++;
        }

        if (socket == null) {
            Log.logError(ErrorMessages.translate(ErrorMessages.UNABLE_TO_RECEIVE_CALLS, decodeString(""), ""));
        } else {
            Log.log(Log.LEVEL_WARN, decodeString("") + localPort);

            PDUManagerImpl pduMgr = null;
            if (PropertyConfig.useMainThreadGroup()) {
                try {
                    pduMgr = new PDUManagerImpl(socket);
                    // Create and start the daemon thread.
                    Thread th = new Thread(ExecutorThread.getMainThreadGroup(), pduMgr, decodeString(""));

                    th.setDaemon(true);
                    th.start();
                }
                catch (SecurityException x) {
                    Log.log(Log.LEVEL_DEBUG, decodeString("") + x.getMessage());

                    pduMgr = new PDUManagerImpl(socket);
                    // Create and start the daemon thread.
                    Thread th = new Thread(pduMgr, decodeString(""));
                    th.setDaemon(true);
                    th.start();
                }
            } else {
                // Create and start the daemon thread.
                Thread th = new Thread(new PDUManagerImpl(socket), decodeString(""));
                th.setDaemon(true);
                th.start();
            }
        }
    }

    /**
     * Returns the addresses of the local host.
     *
     * @return Strings of local host names.
     */
    public String[] getLocalHostNames() {
        return localHostNames;
    }

    /**
     * Returns the numeric port on which it is listening for incoming connections.
     */
    public int getLocalPort() {
        return localPort;
    }

    public void run() {
        IRpcCommonHeader pduHeader = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        try {
            if (serverSocket != null) {
                // connections wait in the backlog until a handler is registered
                synchronized (PDUManagerImpl.class) {
                    while (connectionHandler == null) {
                        try {
                            PDUManagerImpl.class.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                while (serverSocket != null) {
                    Socket s = serverSocket.accept();
                    PDUFeedable feeder;
                    try {
                        s.setSoTimeout(soTimeout);
                        s.setTcpNoDelay(tcpNoDelay);
                        Log.logDebug(decodeString("") + connectionHandler);
                        feeder = connectionHandler.newConnection(s.getOutputStream(), s.
                                getInetAddress(), s.getPort());
                    } catch (IOException io) {
                        // only this client is lost; close its socket and go on listening
                        try {
                            s.close();
                        } catch (Throwable ignored) {
                        }
                        continue;
                    }
                    if (PropertyConfig.useMainThreadGroup()) {
                        try {
                            // Create and start the connection thread .
                            Thread th = new Thread(ExecutorThread.getMainThreadGroup(), new PDUManagerImpl(feeder, s), decodeString(""));
                            th.setDaemon(true);
                            th.start();
                        }
                        catch (SecurityException x) {
                            Log.log(Log.LEVEL_DEBUG, decodeString("") + x.getMessage());

                            // Create and start the connection thread.
                            Thread th = new Thread(new PDUManagerImpl(feeder, s), decodeString(""));
                            th.setDaemon(true);
                            th.start();
                        }
                    } else {
                        // Create and start the connection thread.
                        Thread th = new Thread(new PDUManagerImpl(feeder, s), decodeString(""));
                        th.setDaemon(true);
                        th.start();
                    }
                }
            } else {
                if (feedable != null && socket != null) {
                    InputStream is = socket.getInputStream();
                    DataInputStream dis = new DataInputStream(is);
                    byte[] pduData = new byte[bufferSize];

                    while (true) {
                        // Read and feed PDUs until the connection is closed by peer.
                        dis.readFully(pduData, 0, pduHeader.getValue(21));
                        int pduSize = AuthTrailer.readFragLength(pduData, AuthTrailer.isLittleEndian(pduData));
                        if (pduSize < pduHeader.getValue(21)) {
                            throw new IOException("Invalid PDU length: " + pduSize);
                        }
                        if (pduSize > pduData.length) { // grow the buffer to fit the whole PDU
                            byte[] oldData = pduData;
                            pduData = new byte[pduSize];
                            System.arraycopy(oldData, 0, pduData, 0, pduHeader.getValue(21));
                        }
                        dis.readFully(pduData, pduHeader.getValue(21), pduSize - pduHeader.getValue(21));
                        feedable.newPDU(new ByteArrayInputStream(pduData, 0, pduSize));
                    }
                }
            }
        } catch (IOException io) {
            // Just exit, we are not complaining about normal socket close exceptions etc.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Throwable ignored) {
            }

            Log.logDebug(decodeString("") + io);
            if (feedable != null) {
                feedable.connectionClosed();
            }
        }
    }

    public void init(int port) {
        if (port != -1) {
            localPort = port;
        }
        startListening();
    }

    public OutputStream openConnection(String host, int port, int sendBufferSize,
                                       int receiveBufferSize, PDUFeedable feeder)
            throws BindException, IOException {
        Log.log(Log.LEVEL_DEBUG, decodeString("") + host + "" +
                port + decodeString("") + sendBufferSize);

        // Open the connection with privileges
        try {
            return (OutputStream) AccessController.doPrivileged(new SocketConnector(this, sendBufferSize,
                    host, port, receiveBufferSize, feeder));
        }
        catch (PrivilegedActionException pe) {
            throw (IOException) pe.getException();
        }
    }

    /**
     * Whether TCP Nagle algorithm is disabled on accepted sockets.
     */
    static boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    /**
     * Lets SocketConnector create a client connection for the given socket.
     */
    PDUManagerImpl(PDUFeedable feeder, Socket sock, SocketConnector opener) {
        this(feeder, sock);
    }

    /*
    * This private function will decrypt a string
    * @param s the string to be decoded
    * @return a newly formed string (decoded)
    */
    private static String decodeString(String s) {
        String key = "=@+eA";
        char[] chars = s.toCharArray();
        int len = key.length();
        for (int i = 0; i < chars.length; i++) {
            // xor with key char
            chars[i] = (char) (chars[i] ^ key.charAt(i % len));
        }
        return new String(chars);
    }
}
