/*
 * Transport contract: init listens on a port, and registered handlers receive accepted
 * connections. openConnection dials out with buffer sizes and a receiver for the replies, and the
 * local names and port can be queried.
 */
package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;

/** Listens on TCP, cuts the stream into PDUs and hands each connection to a handler. */
public interface PDUManager {

  void init(int port);

  String[] getLocalHostNames();

  int getLocalPort();

  void registerConnectionHandler(ConnectionHandler handler);

  OutputStream openConnection(String host, int port, int sendBufferSize, int receiveBufferSize, PDUFeedable feedable) throws IOException;
}
