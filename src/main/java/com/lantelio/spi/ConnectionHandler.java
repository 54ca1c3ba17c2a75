/*
 * Factory called for each accepted connection; given the reply stream and the peer address, it
 * returns the receiver for that connection's PDUs.
 */
package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/** Makes the consumer of a newly accepted connection. */
public interface ConnectionHandler {

  PDUFeedable newConnection(OutputStream out, InetAddress peer, int peerPort);
}
