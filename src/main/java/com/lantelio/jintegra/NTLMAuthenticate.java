/*
 * Checks a user's domain password against a host over the NetBIOS session service on TCP port 139,
 * as a single-use exchange. The constructor opens the socket, sends a session request and requires
 * a positive reply. negotiate() then sends an SMB negotiate and returns the server's eight-byte
 * challenge. sendAuthenticate() sends the challenge responses and closes the socket, so the calls
 * must run in that order and only once. The static validate methods chain the three steps, and a
 * class-wide counter gives each instance a session id.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NTLMAuthenticate {
  /**
   * Opened by the constructors and set to null by disconnect() or when sendAuthenticate()
   * finishes, so no request can follow those calls.
   */
  private Socket socket;    

  /**
   * Taken from the shared static sequence, narrowed to short, so the value wraps to negative after
   * 32767.
   */
  private short sessionId = 0;

  /**
   * When non-null, each outgoing packet is passed to NDRStream.dump, and the stream is handed to
   * every writer and reader the class creates.
   */
  PrintStream dumpStream = null;

  /**
   * Filled by negotiate() only when the reply's data area is longer than the challenge; otherwise
   * it stays null.
   */
  private String serverName;

  /**
   * Shared by all instances and advanced only while holding the class lock, so two connections
   * never draw the same value.
   */
  private static long sequence = 1L;

  String getServerName()
  {
     return serverName;
  }
  /**
   * Produces the NetBIOS first-level encoding: each character becomes two bytes, one per nibble,
   * offset from 65.
   */
  private byte[] encodeNetbiosName(String name)
  {
    if ((name == null) || (name.length() == 0)) {
      throw new RuntimeException(ErrorMessages.translate(
        ErrorMessages.INVALID_NAME, name));
    }

    // At most 16 characters fit in the 32-byte field, so longer names are cut.
    if (name.length() > 16) {
      name = name.substring(0, 16);
    }

    name = name + "".substring(0, Math.min("".length(), 16 - name.length()));

    int i = 0;
    // Any byte past twice the name length stays zero.
    byte[] encoded = new byte[32];
    for (int j = 0; j < name.length(); j++) {
      // The char is narrowed to its low eight bits, so characters above 255 lose their high bits.
      byte b = (byte)name.charAt(j);
      // For 'J' (0x4A), the high nibble 4 gives 69 and the low nibble 10 gives 75, so the pair is
      // "EK".
      int high = (b & 0xF0) >> 4 & 0xF;
      high += 65;
      encoded[(i++)] = (byte)(high & 0xFF);

      int low = b & 0xF;
      low += 65;
      encoded[(i++)] = (byte)(low & 0xFF);
    }

    return encoded;
  }

  /**
   * Writes the four-byte session header; the type byte selects the session request or the session
   * message.
   */
  void writeSessionHeader(MarshalWriter out, int type)
    throws IOException
  {
    out.setLittleEndian(true);

    out.writeString("");
    out.writeByte(type, "", "");
    out.writeByte(0, "", "");
    // Zero placeholder for the length, which setPacketLength() fills once the whole packet is
    // built.
    out.writeShort(0, "", "");

    out.finish();
  }

  /**
   * Stores the packet size minus the four-byte session header at offset 2. For example, a 76-byte
   * packet records 72.
   */
  void setPacketLength(byte[] packet)
  {
    MarshalWriter.encodeShort(packet, 2, packet.length - 4, false);
  }

  /**
   * Writes the fixed 32-byte SMB header that follows the session header, with the caller's
   * command, ids and flags.
   */
  void writeSmbHeader(MarshalWriter out, int command, int treeId, int processId, int userId, int multiplexId, int flags)
    throws IOException
  {
    // SMB fields are little-endian, unlike the session header's length.
    out.setLittleEndian(true);

    out.writeString("");
    out.writeByte(255, "", "");

    out.writeLabeledString("", "");
    out.writeBytes(new byte[3], 0, 3 - "".length(), "");
    out.writeByte(command, "", "");
    out.writeUnsignedInt(0L, "", "");

    out.writeByte(flags, "", "");
    out.writeShort(0, "", "");
    out.writeBytes(new byte[12], 0, 12, "");
    out.writeShort(treeId, "", "");
    out.writeShort(processId, "", "");

    out.writeShort(userId, "", "");
    out.writeShort(multiplexId, "", "");

    out.finish();
  }

  /**
   * Offset 36 is the word count, just past the 4-byte session header and the 32-byte SMB header.
   * The byte count follows the words, so for 13 words it lands at 37 + 26 = 63. A zero argument
   * leaves that field as written.
   */
  void setWordAndByteCount(byte[] packet, int wordCount, int byteCount)
  {
    if (wordCount != 0) {
      packet[36] = ((byte)(wordCount & 0xFF));
    }
    if (byteCount != 0)
      MarshalWriter.encodeShort(packet, 37 + wordCount * 2, byteCount, true);
  }

  /**
   * Sends a session request using the host as the called name and the local host name as the
   * calling name. It throws an IOException unless the reply type is 130.
   */
  public NTLMAuthenticate(String host)
    throws UnknownHostException, IOException
  {
    Log.log(Log.LEVEL_DEBUG, "" + host + "");

    // Port 139 is the NetBIOS session service.
    this.socket = new Socket(host, 139);

    MarshalWriter out = new MarshalWriter(false, this.dumpStream);

    out.writeString("");

    writeSessionHeader(out, 129);

    // The host string is encoded as given, so a dotted address becomes the called name as is.
    byte[] encodedCalled = encodeNetbiosName(host);

    // Each encoded name is preceded by its length, 32, and followed by a zero byte.
    out.writeByte(32, "", "");
    out.writeBytes(encodedCalled, 0, encodedCalled.length, "");

    out.writeByte(0, "", "");

    Log.log(Log.LEVEL_DEBUG, "");
    String caller = AuthInfo.getLocalHostName();

    byte[] encodedCalling = encodeNetbiosName(caller);

    out.writeByte(32, "", "");
    out.writeBytes(encodedCalling, 0, encodedCalling.length, "" + caller + "");

    out.writeByte(0, "", "");

    Log.log(Log.LEVEL_DEBUG, "" + caller);

    out.finish();
    byte[] packet = out.toByteArray2();

    setPacketLength(packet);

    if (this.dumpStream != null) {
      NDRStream.dump(packet, packet.length, this.dumpStream);
    }

    this.socket.getOutputStream().write(packet);

    UnmarshalReader reply = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

    reply.readLabel("");

    reply.readLabel("");
    int responseType = reply.readByte("", "");

    reply.readByte("", "");
    reply.readShort("", "");
    reply.close();
    reply.close();

    // Only the low byte is compared, so a sign-extended byte still matches 130.
    if ((responseType & 0xFF) != 130) {
      throw new IOException(ErrorMessages.translate(
        ErrorMessages.NBT_SESSION_REQUEST_FAILED, Integer.toString(responseType)));
    }

    // Locking on the class object guards the static counter across instances.
    synchronized (NTLMAuthenticate.class)
    {
      this.sessionId = ((short) (int)sequence++);
    }
  }

  /**
   * Same request as the one-argument constructor, except for how the calling name is chosen.
   */
  public NTLMAuthenticate(String callingName, String host)
    throws UnknownHostException, IOException
  {
    Log.log(Log.LEVEL_DEBUG, "" + host + "");

    this.socket = new Socket(host, 139);

    MarshalWriter out = new MarshalWriter(false, this.dumpStream);

    out.writeString("");

    writeSessionHeader(out, 129);

    byte[] encodedCalled = encodeNetbiosName(host);

    out.writeByte(32, "", "");
    out.writeBytes(encodedCalled, 0, encodedCalled.length, "");

    out.writeByte(0, "", "");

    Log.log(Log.LEVEL_DEBUG, "");

    String caller;
    if (callingName != null) {
      caller = callingName;
      // A non-zero shared flow counter falls back to the local name
      if (Dispatch.flowCounter != 0) {
        caller = AuthInfo.getLocalHostName();
      }
    } else {
      caller = AuthInfo.getLocalHostName();
    }

    byte[] encodedCalling = encodeNetbiosName(caller);

    out.writeByte(32, "", "");
    out.writeBytes(encodedCalling, 0, encodedCalling.length, "" + caller + "");

    out.writeByte(0, "", "");

    Log.log(Log.LEVEL_DEBUG, "" + caller);

    out.finish();
    byte[] packet = out.toByteArray2();

    setPacketLength(packet);

    if (this.dumpStream != null) {
      NDRStream.dump(packet, packet.length, this.dumpStream);
    }

    this.socket.getOutputStream().write(packet);

    UnmarshalReader reply = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

    reply.readLabel("");

    reply.readLabel("");
    int responseType = reply.readByte("", "");

    reply.readByte("", "");
    reply.readShort("", "");
    reply.close();
    reply.close();

    if ((responseType & 0xFF) != 130)
    {
      throw new IOException(
        ErrorMessages.translate(ErrorMessages.NBT_SESSION_REQUEST_FAILED, 
        Integer.toString(responseType)));
    }

    synchronized (NTLMAuthenticate.class)
    {
      this.sessionId = ((short) (int)sequence++);
    }
  }

  /**
   * Requires a connected session. It returns the challenge and, when present, records the server
   * name.
   */
  byte[] negotiate()
    throws IOException
  {
    MarshalWriter out = new MarshalWriter(false, this.dumpStream);

    out.writeString("");
    writeSessionHeader(out, 0);
    // Command 114 is the SMB negotiate request.
    writeSmbHeader(out, 114, 0, 0, 0, 1537, 0);

    out.writeByte(0, "", "");
    // The byte count is fixed at 12, so it must match the length of the dialect data written next.
    out.writeShort(12, "", "");
    out.writeLabeledString("", "");

    out.finish();

    byte[] packet = out.toByteArray2();

    setPacketLength(packet);

    if (this.dumpStream != null) {
      NDRStream.dump(packet, packet.length, this.dumpStream);
    }

    this.socket.getOutputStream().write(packet);
    this.socket.getOutputStream().flush();

    UnmarshalReader reply = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

    reply.readLabel("");

    reply.readLabel("");
    int responseType = reply.readByte("", "");

    reply.readByte("", "");
    reply.readShort("", "");
    reply.close();

    // A reply type other than 0 means the server did not send a session message.
    if (responseType != 0) {
      throw new IOException(
        ErrorMessages.translate(ErrorMessages.NEGOTIATE_REQUEST_FAILED, 
        responseType));
    }

    // The session header just read is big-endian; everything after it is read little-endian.
    reply.setLittleEndian(true);
    int protocolByte = reply.readByte("", "");
    String protocol = reply.readFixedString(3, "");
    if ((protocolByte == -1) && 
      (protocol.trim().equals("")))
    {
      // These reads only advance past the SMB header and the fixed negotiate fields to reach the
      // byte count.
      reply.readByte("", "");
      reply.readUnsignedInt("", "");
      reply.readByte("", "");
      reply.readShort("", "");
      reply.readFully(new byte[12], "");
      reply.readShort("", "");
      reply.readShort("", "");
      reply.readShort("", "");
      reply.readShort("", "");
      reply.readByte("", "");
      reply.readShort("", "");
      reply.readByte("", "");
      reply.readShort("", "");
      reply.readShort("", "");

      reply.readInt("", "");
      reply.readInt("", "");
      reply.readInt("", "");

      reply.readInt("", "");
      reply.readInt("", "");
      reply.readInt("", "");

      reply.readShort("", "");
      reply.readByte("", "");

      int byteCount = reply.readShort("", "");
      // The end offset is recorded so the trailing data can be drained whatever it contains.
      int end = reply.position() + byteCount;

      // The first eight bytes are the server challenge
      byte[] challenge = new byte[8];
      reply.readFully(challenge, "");

      // Anything after the eight challenge bytes is read as a wide-character server name.
      if (byteCount > 8) {
        this.serverName = reply.readWideString("");
      }

      // Consumes the rest of the data area so nothing is left unread on the stream.
      reply.readFully(new byte[end - reply.position()], "");
      reply.close();
      return challenge;
    }

    // Reached when the reply does not carry the expected SMB signature.
    throw new IOException(
      ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, 
      Integer.toString(protocolByte), protocol));
  }

  /**
   * Close failures are ignored; the socket is cleared either way, so repeated calls do nothing.
   */
  synchronized void disconnect()
  {
    if (this.socket != null) {
      try {
        this.socket.close();
      }
      catch (IOException ignored) {
      }
      this.socket = null;
    }
  }

  /**
   * Sends an SMB session setup with the LM and NT responses and returns true only for a zero
   * status. The socket is always closed afterwards, even on failure.
   */
  synchronized boolean sendAuthenticate(String domain, String user, byte[] ntResponse, byte[] lmResponse)
    throws IOException
  {
    try
    {
      MarshalWriter out = new MarshalWriter(false, this.dumpStream);

      out.writeString("");

      writeSessionHeader(out, 0);
      writeSmbHeader(out, 115, 0, 0, 0, 1537, 16);

      // Word count 13; setWordAndByteCount() also writes this value at offset 36.
      out.writeByte(13, "", "");

      out.writeString("");

      out.writeByte(255, "", "");

      out.writeByte(0, "", "");
      out.writeShort(144, "", "");

      out.writeShort(2920, "", "");

      out.writeShort(50, "", "");

      out.writeShort(1, "", "");
      out.writeInt(0, "", "");
      out.writeShort(lmResponse.length, "", "");

      out.writeShort(ntResponse.length, "", "");
      out.writeInt(0, "", "");

      out.writeInt(5, "", "");

      out.finish();
      // Zero placeholder for the byte count; the data area begins right after it.
      out.writeShort(0, "", "");

      // The data area starts here, so the byte count is the packet length minus this offset.
      int bytesStart = out.getOffset();

      out.writeString("");

      out.writeBytes(lmResponse, 0, lmResponse.length, "");

      out.writeBytes(ntResponse, 0, ntResponse.length, "");

      out.writeLabeledString(new StringBuilder().append(user).append("").toString(), "");
      // A missing domain is replaced so the string write never receives null.
      if ((domain == null) || (domain.length() == 0)) {
        domain = "";
      }
      out.writeLabeledString(new StringBuilder().append(domain).append("").toString(), "");

      out.writeLabeledString("", "");

      out.writeLabeledString("", "");

      out.finish();

      out.finish();

      byte[] packet = out.toByteArray2();

      // If the packet is 150 bytes and the data starts at 65, the byte count becomes 85.
      setWordAndByteCount(packet, 13, packet.length - bytesStart);
      setPacketLength(packet);

      if (this.dumpStream != null) {
        NDRStream.dump(packet, packet.length, this.dumpStream);
      }

      this.socket.getOutputStream().write(packet);
      this.socket.getOutputStream().flush();

      UnmarshalReader reply = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

      reply.readLabel("");

      reply.readLabel("");
      reply.readByte("", "");
      reply.readByte("", "");
      reply.readShort("", "");
      reply.close();

      // The reply must carry the same SMB signature that negotiate() checks.
      int protocolByte = reply.readByte("", "");
      String protocol = reply.readFixedString(3, "");

      if ((protocolByte != -1) || (!protocol.trim().equals(""))) {
        throw new IOException(
          ErrorMessages.translate(
          ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(protocolByte), protocol));
      }

      reply.readByte("", "");
      long status = reply.readUnsignedInt("", "");

      // A zero status means the credentials were accepted
      return status == 0L;
      }
      finally
      {
        // Closing here makes the instance unusable for any further request.
        this.socket.close();
        this.socket = null;
      }
    }

  /**
   * Throws SecurityException when the server rejects the credentials. It throws RuntimeException
   * when the created provider is not a PureAuth, because only that type can compute the challenge
   * response here.
   */
  public static void validate(String host, String domain, String user, String password) throws IOException
  {
    NTLMAuthenticate controller = new NTLMAuthenticate(host);
    Log.log(Log.LEVEL_DEBUG, "" + domain);
    Log.log(Log.LEVEL_DEBUG, "" + user);

    byte[] challenge = controller.negotiate();

    AuthProvider provider = AuthProvider.create(new AuthInfo(domain, user, password));

    if ((provider instanceof PureAuth)) {
      PureAuth pureAuth = (PureAuth)provider;

      // Both response arguments are computed from the same challenge before the request is sent.
      if (!controller.sendAuthenticate(domain, user, pureAuth.ntResponseForChallenge(challenge), pureAuth.ntResponseForChallenge(challenge)))
        {
        Log.log(Log.LEVEL_DEBUG, "");
        throw new SecurityException(
          ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
      }
      Log.log(Log.LEVEL_DEBUG, "");
      return;
    }
    Log.log(Log.LEVEL_DEBUG, "");
    throw new RuntimeException(
      ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
  }

  /**
   * Same flow as the four-argument validate, but the calling name is passed to the session
   * request.
   */
  public static void validate(String callingName, String host, String domain, String user, String password)
    throws IOException
  {
    NTLMAuthenticate controller = new NTLMAuthenticate(callingName, host);
    Log.log(Log.LEVEL_DEBUG, "" + domain);
    Log.log(Log.LEVEL_DEBUG, "" + user);

    byte[] challenge = controller.negotiate();

    AuthProvider provider = AuthProvider.create(new AuthInfo(domain, user, password));

    if ((provider instanceof PureAuth)) {
      PureAuth pureAuth = (PureAuth)provider;

      if (!controller.sendAuthenticate(domain, user, pureAuth.ntResponseForChallenge(challenge), pureAuth.ntResponseForChallenge(challenge)))
        {
        Log.log(Log.LEVEL_DEBUG, "");
        throw new SecurityException(
          ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
      }
      Log.log(Log.LEVEL_DEBUG, "");
      return;
    }
    Log.log(Log.LEVEL_DEBUG, "");
    throw new RuntimeException(
      ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
  }

  
  // Reverses the repeating five-character XOR applied to embedded strings
  private static String xorDecode(String input) {
      // XOR is its own inverse, so applying this twice returns the input.
      char[] data = input.toCharArray();
      int len = data.length;
      for (int i = 0; i < len; i++) {
          int keyByte;
          // The key repeats every five characters; for example, index 7 uses the key for 7 % 5 =
          // 2.
          switch (i % 5) {
              case 0: keyByte = 0x46; break;
              case 1: keyByte = 0x66; break;
              case 2: keyByte = 0x74; break;
              case 3: keyByte = 0x1f; break;
              default: keyByte = 0x45; break;
          }
          data[i] = (char) (data[i] ^ keyByte);
      }
      return new String(data);
  }

}
