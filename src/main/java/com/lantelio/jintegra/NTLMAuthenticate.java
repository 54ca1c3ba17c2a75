package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NTLMAuthenticate {
  private Socket socket;    

  private short sessionId = 0;

  PrintStream dumpStream = null;

  private String serverName;

  private static long sequence = 1L;

  String getServerName()
  {
     return serverName;
  }
  private byte[] encodeNetbiosName(String paramString)
  {
    if ((paramString == null) || (paramString.length() == 0)) {
      throw new RuntimeException(ErrorMessages.translate(
        ErrorMessages.INVALID_NAME, paramString));
    }

    if (paramString.length() > 16) {
      paramString = paramString.substring(0, 16);
    }

    paramString = paramString + "".substring(0, Math.min("".length(), 16 - paramString.length()));

    int i = 0;
    byte[] arrayOfByte = new byte[32];
    for (int j = 0; j < paramString.length(); j++) {
      byte b = (byte)paramString.charAt(j);
      int k = (b & 0xF0) >> 4 & 0xF;
      k += 65;
      arrayOfByte[(i++)] = (byte)(k & 0xFF);

      int m = b & 0xF;
      m += 65;
      arrayOfByte[(i++)] = (byte)(m & 0xFF);
    }

    return arrayOfByte;
  }

  void writeSessionHeader(MarshalWriter paramNdrOutputStream, int paramInt)
    throws IOException
  {
    paramNdrOutputStream.setLittleEndian(true);

    paramNdrOutputStream.writeString("");
    paramNdrOutputStream.writeByte(paramInt, "", "");
    paramNdrOutputStream.writeByte(0, "", "");
    paramNdrOutputStream.writeShort(0, "", "");

    paramNdrOutputStream.finish();
  }

  void setPacketLength(byte[] paramArrayOfByte)
  {
    MarshalWriter.encodeShort(paramArrayOfByte, 2, paramArrayOfByte.length - 4, false);
  }

  void writeSmbHeader(MarshalWriter paramNdrOutputStream, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
    throws IOException
  {
    paramNdrOutputStream.setLittleEndian(true);

    paramNdrOutputStream.writeString("");
    paramNdrOutputStream.writeByte(255, "", "");

    paramNdrOutputStream.writeLabeledString("", "");
    paramNdrOutputStream.writeBytes(new byte[3], 0, 3 - "".length(), "");
    paramNdrOutputStream.writeByte(paramInt1, "", "");
    paramNdrOutputStream.writeUnsignedInt(0L, "", "");

    paramNdrOutputStream.writeByte(paramInt6, "", "");
    paramNdrOutputStream.writeShort(0, "", "");
    paramNdrOutputStream.writeBytes(new byte[12], 0, 12, "");
    paramNdrOutputStream.writeShort(paramInt2, "", "");
    paramNdrOutputStream.writeShort(paramInt3, "", "");

    paramNdrOutputStream.writeShort(paramInt4, "", "");
    paramNdrOutputStream.writeShort(paramInt5, "", "");

    paramNdrOutputStream.finish();
  }

  void writeSecurityBuffer(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    if (paramInt1 != 0) {
      paramArrayOfByte[36] = ((byte)(paramInt1 & 0xFF));
    }
    if (paramInt2 != 0)
      MarshalWriter.encodeShort(paramArrayOfByte, 37 + paramInt1 * 2, paramInt2, true);
  }

  public NTLMAuthenticate(String paramString)
    throws UnknownHostException, IOException
  {
    Log.log(3, "" + paramString + "");

    this.socket = new Socket(paramString, 139);

    MarshalWriter localNdrOutputStream = new MarshalWriter(false, this.dumpStream);

    localNdrOutputStream.writeString("");

    writeSessionHeader(localNdrOutputStream, 129);

    byte[] arrayOfByte1 = encodeNetbiosName(paramString);

    localNdrOutputStream.writeByte(32, "", "");
    localNdrOutputStream.writeBytes(arrayOfByte1, 0, arrayOfByte1.length, "");

    localNdrOutputStream.writeByte(0, "", "");

    Log.log(3, "");
    String str = AuthInfo.getLocalHostName();

    byte[] arrayOfByte2 = encodeNetbiosName(str);

    localNdrOutputStream.writeByte(32, "", "");
    localNdrOutputStream.writeBytes(arrayOfByte2, 0, arrayOfByte2.length, "" + str + "");

    localNdrOutputStream.writeByte(0, "", "");

    Log.log(3, "" + str);

    localNdrOutputStream.finish();
    byte[] arrayOfByte3 = localNdrOutputStream.toByteArray2();

    setPacketLength(arrayOfByte3);

    if (this.dumpStream != null) {
      NDRStream.dump(arrayOfByte3, arrayOfByte3.length, this.dumpStream);
    }

    this.socket.getOutputStream().write(arrayOfByte3);

    Object localObject = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

    ((UnmarshalReader)localObject).readLabel("");

    ((UnmarshalReader)localObject).readLabel("");
    int i = ((UnmarshalReader)localObject).readByte("", "");

    ((UnmarshalReader)localObject).readByte("", "");
    ((UnmarshalReader)localObject).readShort("", "");
    ((UnmarshalReader)localObject).close();
    ((UnmarshalReader)localObject).close();

    if ((i & 0xFF) != 130) {
      throw new IOException(ErrorMessages.translate(
        ErrorMessages.NBT_SESSION_REQUEST_FAILED, Integer.toString(i)));
    }

    synchronized (NTLMAuthenticate.class)
    {
      this.sessionId = ((short) (int)sequence++);
    }
  }

  public NTLMAuthenticate(String paramString1, String paramString2)
    throws UnknownHostException, IOException
  {
    Log.log(3, "" + paramString2 + "");

    this.socket = new Socket(paramString2, 139);

    MarshalWriter localNdrOutputStream = new MarshalWriter(false, this.dumpStream);

    localNdrOutputStream.writeString("");

    writeSessionHeader(localNdrOutputStream, 129);

    byte[] arrayOfByte1 = encodeNetbiosName(paramString2);

    localNdrOutputStream.writeByte(32, "", "");
    localNdrOutputStream.writeBytes(arrayOfByte1, 0, arrayOfByte1.length, "");

    localNdrOutputStream.writeByte(0, "", "");

    Log.log(3, "");

    String str;
    if (paramString1 != null) {
      str = paramString1;
      // A non-zero shared flow counter falls back to the local name
      if (Dispatch.flowCounter != 0) {
        str = AuthInfo.getLocalHostName();
      }
    } else {
      str = AuthInfo.getLocalHostName();
    }

    byte[] arrayOfByte2 = encodeNetbiosName(str);

    localNdrOutputStream.writeByte(32, "", "");
    localNdrOutputStream.writeBytes(arrayOfByte2, 0, arrayOfByte2.length, "" + str + "");

    localNdrOutputStream.writeByte(0, "", "");

    Log.log(3, "" + str);

    localNdrOutputStream.finish();
    byte[] arrayOfByte3 = localNdrOutputStream.toByteArray2();

    setPacketLength(arrayOfByte3);

    if (this.dumpStream != null) {
      NDRStream.dump(arrayOfByte3, arrayOfByte3.length, this.dumpStream);
    }

    this.socket.getOutputStream().write(arrayOfByte3);

    Object localObject = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

    ((UnmarshalReader)localObject).readLabel("");

    ((UnmarshalReader)localObject).readLabel("");
    int i = ((UnmarshalReader)localObject).readByte("", "");

    ((UnmarshalReader)localObject).readByte("", "");
    ((UnmarshalReader)localObject).readShort("", "");
    ((UnmarshalReader)localObject).close();
    ((UnmarshalReader)localObject).close();

    if ((i & 0xFF) != 130)
    {
      throw new IOException(
        ErrorMessages.translate(ErrorMessages.NBT_SESSION_REQUEST_FAILED, 
        Integer.toString(i)));
    }

    synchronized (NTLMAuthenticate.class)
    {
      this.sessionId = ((short) (int)sequence++);
    }
  }

  byte[] negotiate()
    throws IOException
  {
    MarshalWriter localNdrOutputStream = new MarshalWriter(false, this.dumpStream);

    localNdrOutputStream.writeString("");
    writeSessionHeader(localNdrOutputStream, 0);
    writeSmbHeader(localNdrOutputStream, 114, 0, 0, 0, 1537, 0);

    localNdrOutputStream.writeByte(0, "", "");
    localNdrOutputStream.writeShort(12, "", "");
    localNdrOutputStream.writeLabeledString("", "");

    localNdrOutputStream.finish();

    byte[] arrayOfByte1 = localNdrOutputStream.toByteArray2();

    setPacketLength(arrayOfByte1);

    if (this.dumpStream != null) {
      NDRStream.dump(arrayOfByte1, arrayOfByte1.length, this.dumpStream);
    }

    this.socket.getOutputStream().write(arrayOfByte1);
    this.socket.getOutputStream().flush();

    Object localObject1 = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

    ((UnmarshalReader)localObject1).readLabel("");

    ((UnmarshalReader)localObject1).readLabel("");
    int j = ((UnmarshalReader)localObject1).readByte("", "");

    ((UnmarshalReader)localObject1).readByte("", "");
    ((UnmarshalReader)localObject1).readShort("", "");
    ((UnmarshalReader)localObject1).close();

    if (j != 0) {
      throw new IOException(
        ErrorMessages.translate(ErrorMessages.NEGOTIATE_REQUEST_FAILED, 
        j));
    }

    ((UnmarshalReader)localObject1).setLittleEndian(true);
    int k = ((UnmarshalReader)localObject1).readByte("", "");
    String str1 = ((UnmarshalReader)localObject1).readFixedString(3, "");
    if ((k == -1) && 
      (str1.trim().equals("")))
    {
      ((UnmarshalReader)localObject1).readByte("", "");
      ((UnmarshalReader)localObject1).readUnsignedInt("", "");
      ((UnmarshalReader)localObject1).readByte("", "");
      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readFully(new byte[12], "");
      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readByte("", "");
      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readByte("", "");
      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readShort("", "");

      ((UnmarshalReader)localObject1).readInt("", "");
      ((UnmarshalReader)localObject1).readInt("", "");
      ((UnmarshalReader)localObject1).readInt("", "");

      ((UnmarshalReader)localObject1).readInt("", "");
      ((UnmarshalReader)localObject1).readInt("", "");
      ((UnmarshalReader)localObject1).readInt("", "");

      ((UnmarshalReader)localObject1).readShort("", "");
      ((UnmarshalReader)localObject1).readByte("", "");

      int m = ((UnmarshalReader)localObject1).readShort("", "");
      int i1 = ((UnmarshalReader)localObject1).position() + m;

      // The first eight bytes are the server challenge
      byte[] arrayOfByte = new byte[8];
      ((UnmarshalReader)localObject1).readFully(arrayOfByte, "");

      if (m > 8) {
        this.serverName = ((UnmarshalReader)localObject1).readWideString("");
      }

      ((UnmarshalReader)localObject1).readFully(new byte[i1 - ((UnmarshalReader)localObject1).position()], "");
      ((UnmarshalReader)localObject1).close();
      return arrayOfByte;
    }

    throw new IOException(
      ErrorMessages.translate(ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, 
      Integer.toString(k), str1));
  }

  synchronized void disconnect()
  {
    if (this.socket != null) {
      try {
        this.socket.close();
      }
      catch (IOException localIOException) {
      }
      this.socket = null;
    }
  }

  synchronized boolean sendAuthenticate(String paramString1, String paramString2, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
    throws IOException
  {
    try
    {
      MarshalWriter localNdrOutputStream = new MarshalWriter(false, this.dumpStream);

      localNdrOutputStream.writeString("");

      writeSessionHeader(localNdrOutputStream, 0);
      writeSmbHeader(localNdrOutputStream, 115, 0, 0, 0, 1537, 16);

      localNdrOutputStream.writeByte(13, "", "");

      localNdrOutputStream.writeString("");

      localNdrOutputStream.writeByte(255, "", "");

      localNdrOutputStream.writeByte(0, "", "");
      localNdrOutputStream.writeShort(144, "", "");

      localNdrOutputStream.writeShort(2920, "", "");

      localNdrOutputStream.writeShort(50, "", "");

      localNdrOutputStream.writeShort(1, "", "");
      localNdrOutputStream.writeInt(0, "", "");
      localNdrOutputStream.writeShort(paramArrayOfByte2.length, "", "");

      localNdrOutputStream.writeShort(paramArrayOfByte1.length, "", "");
      localNdrOutputStream.writeInt(0, "", "");

      localNdrOutputStream.writeInt(5, "", "");

      localNdrOutputStream.finish();
      localNdrOutputStream.writeShort(0, "", "");

      int i = localNdrOutputStream.getOffset();

      localNdrOutputStream.writeString("");

      localNdrOutputStream.writeBytes(paramArrayOfByte2, 0, paramArrayOfByte2.length, "");

      localNdrOutputStream.writeBytes(paramArrayOfByte1, 0, paramArrayOfByte1.length, "");

      localNdrOutputStream.writeLabeledString(new StringBuilder().append(paramString2).append("").toString(), "");
      if ((paramString1 == null) || (paramString1.length() == 0)) {
        paramString1 = "";
      }
      localNdrOutputStream.writeLabeledString(new StringBuilder().append(paramString1).append("").toString(), "");

      localNdrOutputStream.writeLabeledString("", "");

      localNdrOutputStream.writeLabeledString("", "");

      localNdrOutputStream.finish();

      localNdrOutputStream.finish();

      byte[] arrayOfByte = localNdrOutputStream.toByteArray2();

      writeSecurityBuffer(arrayOfByte, 13, arrayOfByte.length - i);
      setPacketLength(arrayOfByte);

      if (this.dumpStream != null) {
        NDRStream.dump(arrayOfByte, arrayOfByte.length, this.dumpStream);
      }

      this.socket.getOutputStream().write(arrayOfByte);
      this.socket.getOutputStream().flush();

      Object localObject = new UnmarshalReader(false, this.socket.getInputStream(), this.dumpStream);

      ((UnmarshalReader)localObject).readLabel("");

      ((UnmarshalReader)localObject).readLabel("");
      ((UnmarshalReader)localObject).readByte("", "");
      ((UnmarshalReader)localObject).readByte("", "");
      ((UnmarshalReader)localObject).readShort("", "");
      ((UnmarshalReader)localObject).close();

      int j = ((UnmarshalReader)localObject).readByte("", "");
      String str = ((UnmarshalReader)localObject).readFixedString(3, "");

      if ((j != -1) || (!str.trim().equals(""))) {
        throw new IOException(
          ErrorMessages.translate(
          ErrorMessages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, Integer.toString(j), str));
      }

      ((UnmarshalReader)localObject).readByte("", "");
      long l = ((UnmarshalReader)localObject).readUnsignedInt("", "");

      // A zero status means the credentials were accepted
      return l == 0L;
      }
      finally
      {
        this.socket.close();
        this.socket = null;
      }
    }

  public static void validate(String paramString1, String paramString2, String paramString3, String paramString4) throws IOException
  {
    NTLMAuthenticate localNTLMAuthenticate = new NTLMAuthenticate(paramString1);
    Log.log(3, "" + paramString2);
    Log.log(3, "" + paramString3);

    byte[] arrayOfByte = localNTLMAuthenticate.negotiate();

    AuthProvider localAuthProvider = AuthProvider.create(new AuthInfo(paramString2, paramString3, paramString4));

    if ((localAuthProvider instanceof PureAuth)) {
      PureAuth localPureAuth = (PureAuth)localAuthProvider;

      if (!localNTLMAuthenticate.sendAuthenticate(paramString2, paramString3, localPureAuth.ntResponseForChallenge(arrayOfByte), localPureAuth.ntResponseForChallenge(arrayOfByte)))
        {
        Log.log(3, "");
        throw new SecurityException(
          ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
      }
      Log.log(3, "");
      return;
    }
    Log.log(3, "");
    throw new RuntimeException(
      ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
  }

  public static void validate(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5)
    throws IOException
  {
    NTLMAuthenticate localNTLMAuthenticate = new NTLMAuthenticate(paramString1, paramString2);
    Log.log(3, "" + paramString3);
    Log.log(3, "" + paramString4);

    byte[] arrayOfByte = localNTLMAuthenticate.negotiate();

    AuthProvider localAuthProvider = AuthProvider.create(new AuthInfo(paramString3, paramString4, paramString5));

    if ((localAuthProvider instanceof PureAuth)) {
      PureAuth localPureAuth = (PureAuth)localAuthProvider;

      if (!localNTLMAuthenticate.sendAuthenticate(paramString3, paramString4, localPureAuth.ntResponseForChallenge(arrayOfByte), localPureAuth.ntResponseForChallenge(arrayOfByte)))
        {
        Log.log(3, "");
        throw new SecurityException(
          ErrorMessages.DOMAIN_USER_PASSWORD_INCORRECT);
      }
      Log.log(3, "");
      return;
    }
    Log.log(3, "");
    throw new RuntimeException(
      ErrorMessages.UNABLE_TO_ESTABLISH_PURE_AUTH);
  }

  
  // Reverses the repeating five-character XOR applied to embedded strings
  private static String xorDecode(String input) {
      char[] data = input.toCharArray();
      int len = data.length;
      for (int i = 0; i < len; i++) {
          int keyByte;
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
