/*
 * Per-connection receiver: gets each PDU as a stream, and a notice when the connection closes.
 */
package com.lantelio.spi;

import java.io.IOException;
import java.io.InputStream;

/** Takes the PDUs of one connection. */
public interface PDUFeedable {

  void newPDU(InputStream in) throws IOException;

  void connectionClosed();
}
