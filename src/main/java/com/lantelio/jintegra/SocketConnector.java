/*
 * Connects a client socket and returns its output stream. A daemon thread running a new
 * PDUManagerImpl built from the feedable and the socket is started before that return. Because
 * this is a PrivilegedExceptionAction, callers can run it with AccessController.doPrivileged.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PDUFeedable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

class SocketConnector implements PrivilegedExceptionAction
{
    private final PDUManagerImpl manager;
    private final PDUFeedable feedable;
    private final int localPort;
    private final String host;
    private final int port;
    private final int timeout;

    SocketConnector(PDUManagerImpl manager, int localPort, String host, int port, int timeout, PDUFeedable feedable)
    {
        this.manager = manager;
        this.localPort = localPort;
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.feedable = feedable;
    }

    public Object run() throws IOException
    {
        // A localPort of -1 leaves the local end to the system; any other value binds to the local
        // host address at that port.
        Socket s = (localPort == -1 ? new Socket(host, port)
          : new Socket(host, port, InetAddress.getLocalHost(), localPort) );
        // The read timeout in milliseconds applies to every blocking read on the socket.
        s.setSoTimeout(timeout);
        s.setTcpNoDelay(PDUManagerImpl.isTcpNoDelay());
        // When configured, the thread joins the main thread group; if that raises a
        // SecurityException, it is logged and the thread is started in the current group instead.
        if (PropertyConfig.useMainThreadGroup())
        {
            try
            {
                Thread t1 = new Thread(ExecutorThread.getMainThreadGroup(),
                                       new PDUManagerImpl(feedable, s, null),
                                       decryptString(""));
                t1.setDaemon(true);
                t1.start();
            }
            catch (SecurityException ex)
            {
                Log.log(Log.LEVEL_DEBUG, decryptString("") + ex.getMessage());
                Thread t2 = new Thread(new PDUManagerImpl(feedable, s, null),
                                       decryptString(""));
                t2.setDaemon(true);
                t2.start();
            }
        }
        else
        {
            Thread t2 = new Thread(new PDUManagerImpl(feedable, s, null),
                                   decryptString(""));
            t2.setDaemon(true);
            t2.start();
        }
        return s.getOutputStream();
    }

    private static String decryptString(String text)
    {
        // Uses the same repeating-XOR scheme as ServerConnection, but with its own five-character
        // key.
        char[] keys = {'\023', '*', '7', '3', 'M'};
        char[] cs = text.toCharArray();
        for (int ii=0,len=cs.length; ii < len; ii++)
        {
            cs[ii] ^= keys[ii % 5];
        }
        return new String(cs);
    }
}
