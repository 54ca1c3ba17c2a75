/*
 * Callback for remote client connections: newConnection can refuse a client, and connectionClosed
 * reports that the client has gone.
 */
package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Hears of the connections that remote clients open and close.
 */
public interface ConnectionListener
{
    /**
     * A client has connected; returning false rejects the connection.
     */
    boolean newConnection(InetAddress remote, String domain, String user, boolean authenticated);

    void connectionClosed(InetAddress remote);
}
