/*
 * Prepares inbound connection handling once through init. init gets the PDUManager provider,
 * initialises it with the preferred protocol family, and copies its local host names and port into
 * static fields. It then registers a ConnectionManager as handler, and each new inbound connection
 * becomes a ServerConnection. The setters can overwrite the host and port values at any time.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

/**
 * handles new inbound connections
 */
class ConnectionManager implements ConnectionHandler
{
    private static String[] stringBindings;
    private static String[] localHosts;
    private static int localPort;
    static boolean initialized = false;


    public static void setLocalHosts(String[] lh)
    {
        localHosts = lh;
    }

    public static void setLocalPort(int lp)
    {
        localPort = lp;
    }

    public static String[] getLocalHosts()
    {
        return localHosts;
    }

    public static int getLocalPort()
    {
        return localPort;
    }

    public static String[] getStringBindings()
    {
        return stringBindings;
    }

    public PDUFeedable newConnection(OutputStream outFeedTo, InetAddress peerHostName, int peerPort)
    {
        // Host and port are read when the connection arrives, so later setter calls affect only
        // later connections.
        return new ServerConnection(outFeedTo, localHosts, localPort, peerHostName, peerPort);
    }

    static synchronized void init(int preferredProtocolFamily)
    {
        if (initialized) return;
        // The flag is set before the work, so an init that throws, for example when no provider is
        // found, is never retried.
        initialized = true;

        PDUManager pduManager = (PDUManager) Manager.get(ConnectionManager.class, PDUManager.class);
        if (pduManager == null)
            throw new RuntimeException(ErrorMessages.NO_SPI_DES);

        pduManager.init(preferredProtocolFamily);
        localHosts = pduManager.getLocalHostNames();
        localPort = pduManager.getLocalPort();
        pduManager.registerConnectionHandler(new ConnectionManager());

        // One binding string per local host, each combining that host with the shared port.
        stringBindings = new String[localHosts.length];
        for (int i = 0; i < localHosts.length; i++)
            stringBindings[i] = localHosts[i] + "" + localPort + "";
        StartupTasks.afterConnectionInit();
    }


    private static String decode(String s)
    {
        char r [] = s.toCharArray();
        for (int i = 0, c = r.length; i < c; i++)
            r[i] ^= "DFr(0".charAt(i % 5);
        return new String(r);
    }


}
