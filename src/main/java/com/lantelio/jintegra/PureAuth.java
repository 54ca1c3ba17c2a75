package com.lantelio.jintegra;

import com.lantelio.spi.DES;
import com.lantelio.spi.Manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PureAuth extends AuthProvider
            {
 private byte[] serverChallenge;
 private boolean oemEncoding;
 private String targetName;
 String name;
 private AuthInfo authInfo;

 private static final long FLAG_UNICODE = 0x00000001;

 private static final long FLAG_OEM = 0x00000002;

 static final long FLAG_UNICODE_AND_OEM = FLAG_UNICODE | FLAG_OEM;

 static final long UNICODE_CHARSET = 0x00000001;

 static final long OEM_CHARSET = 0x00000002;

 static final long FLAG_REQUEST_TARGET = 0x00000004;

 private static final long FLAG_SIGN = 0x00000010;

 private static final long FLAG_SEAL = 0x00000020;

 private static final long FLAG_DATAGRAM = 0x00000040;

 private static final long FLAG_LAN_MANAGER = 0x00000080;

 private static final long FLAG_NTLM = 0x00000100;

 private static final long FLAG_ANONYMOUS = 0x00000200;

 static final long FLAG_DOMAIN_SUPPLIED = 0x00001000;

 static final long FLAG_WORKSTATION_SUPPLIED = 0x00002000;

 private static final long FLAG_LOCAL_CALL = 0x00004000;

 private static final long FLAG_ALWAYS_SIGN = 0x00008000;

 static final long FLAG_TARGET_TYPE_DOMAIN = 0x00010000;

 static final long FLAG_TARGET_INFO = 0x02000000;

 public byte[] ntResponseForChallenge(byte[] challenge)
  {
  byte[] ntHash;

  ntHash = authInfo.getNtHash();
   if (ntHash == null) return new byte[0];
   else return buildResponse(challenge, ntHash);
  }

 byte[] lmResponseForChallenge(byte[] challenge)
  {
  byte[] lmHash;

  lmHash = authInfo.getLmHash();
   if (lmHash == null) return new byte[0];
   else return buildResponse(challenge, lmHash);
  }


 void readChallenge(UnmarshalReader reader)
            throws IOException
  {
  long flags;
  int targetNameLen;

  reader.readLabel(decodeString(""));
  reader.readFixedString(7, decodeString(""));
  reader.align(4);
  reader.readUnsignedInt(decodeString(""), decodeString(""));

  targetNameLen = reader.readUnsignedShort(decodeString(""), decodeString(""));
  reader.readUnsignedShort(decodeString(""), decodeString(""));
  reader.readUnsignedInt(decodeString(""), decodeString(""));

  flags = reader.readUnsignedInt(decodeString(""), decodeString(""));
  oemEncoding = (flags & FLAG_UNICODE) == 0;

  serverChallenge = new byte[8];
  reader.readFully(serverChallenge, decodeString(""));

  targetName = reader.readFixedString(targetNameLen, decodeString(""));

  reader.end();
  }

 void writeAuthenticate(MarshalWriter writer)
            throws IOException
  {
  byte[]
  ntHash,
  ntRespBuff,
  lmRespBuff,
  empty =
  { };
  int
  offset = 64,
  workstationOffset,
  domainOffset,
  userOffset,
  lmResponseOffset,
  ntResponseOffset,
  endOffset,
  userLength;
  String
  domain,
  user,
  workstation;
  long flags;

  ntHash = authInfo.getNtHash();
   ntRespBuff = ntHash == null ? empty : buildResponse(serverChallenge, ntHash);
   // no LM response (MS-NLMP 3.3.1, NoLMResponseNTLMv1): the LM slot repeats the NT response
   lmRespBuff = ntRespBuff;
  domain = authInfo.getDomain();
  user = authInfo.getUser();
  workstation = AuthInfo.getWorkstation();

  writer.writeLabel(decodeString(""));

  // payload follows the fixed 64-byte header
  domainOffset = offset;
  userOffset = domainOffset + (domain.length() * 2);
  userLength = oemEncoding ?
  user.length()
  :
  user.length() * 2;
  workstationOffset = userOffset + userLength;
  lmResponseOffset = workstationOffset + (workstation.length() * 2);
  ntResponseOffset = lmResponseOffset + lmRespBuff.length;
  endOffset = ntResponseOffset + ntRespBuff.length;

  writer.writeLabeledString(decodeString(""), decodeString(""));
  writer.writeBytes(new byte[7], 0, 7 - decodeString("").length(), decodeString(""));
  writer.writeByteLabeled(0, decodeString(""), decodeString(""));

  writer.writeUnsignedInt(3, decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(lmRespBuff.length,
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(lmRespBuff.length,
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(lmResponseOffset, decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(ntRespBuff.length, decodeString(""), decodeString(""));

  writer.writeShortLabeled(ntRespBuff.length,
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(ntResponseOffset, decodeString(""), decodeString(""));

  writer.writeShortLabeled(domain.length() * 2,
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(domain.length() * 2,
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(domainOffset, decodeString(""), decodeString(""));

  writer.writeShortLabeled(userLength, decodeString(""), decodeString(""));

  writer.writeShortLabeled(userLength, decodeString(""), decodeString(""));

  writer.writeUnsignedInt(userOffset, decodeString(""), decodeString(""));

  writer.writeShortLabeled(workstation.length() * 2,
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(workstation.length() * 2,
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(workstationOffset, decodeString(""), decodeString(""));

  writer.writeShortLabeled(0,
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(0,
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(endOffset,
  decodeString(""),
  decodeString(""));

  flags = 0x8200L | (oemEncoding ? FLAG_OEM : FLAG_UNICODE);

  writer.writeUnsignedInt(flags,
  decodeString(""),
  decodeString(""));

  writer.writeUtf16Chars(domain, decodeString(""));

  if (oemEncoding)
   {
   writer.writeLabeledString(user, decodeString(""));

   if (Dispatch.controlFlag != 0)
    writer.writeUtf16Chars(user, decodeString(""));
   }
   else
   writer.writeUtf16Chars(user, decodeString(""));

  writer.writeUtf16Chars(workstation, decodeString(""));

  writer.writeBytes(lmRespBuff, 0, lmRespBuff.length, decodeString(""));

  writer.writeBytes(ntRespBuff, 0, ntRespBuff.length, decodeString(""));

  writer.end();
  }

 // encrypts the challenge with three 7-byte slices of the zero-padded hash
 private byte[] buildResponse(byte[] challenge, byte[] keyMaterial)
  {
  byte[] paddedKey;
  byte[] rsp1;
  byte[] rsp2;
  byte[] rsp3;
  byte[] response;

  paddedKey = new byte[21];

  System.arraycopy(keyMaterial, 0, paddedKey, 0, keyMaterial.length);
  rsp1 = encryptChallenge(challenge, paddedKey, 0);
  rsp2 = encryptChallenge(challenge, paddedKey, 7);
  rsp3 = encryptChallenge(challenge, paddedKey, 14);

  response = new byte[24];

  System.arraycopy(rsp1, 0, response, 0, rsp1.length);
  System.arraycopy(rsp2, 0, response, 8, rsp1.length);
  System.arraycopy(rsp3, 0, response, 16, rsp1.length);

  return response;
  }

 static byte[] encryptChallenge(byte[] challenge, byte[] seven, int offset)
  {
  DES des;
  int[] key7;
  int[] key8;
  byte[] p8;
  byte[] keyMaterial;
  ByteArrayInputStream stream;
  int i, j, v;

  key8 = new int[32];
  p8 = new byte[8];
  keyMaterial = new byte[8];
  key7 = new int[7];

  stream = new ByteArrayInputStream(seven, offset, 7);

  for (i = 0; i < 7; i++)  key7[i] = stream.read();

  // spread the 56 key bits over 8 bytes of 7 bits each
  keyMaterial[0] = (byte) (key7[0] >> 1);
  keyMaterial[1] =
  (byte) ((((key7[0] & 0x01) << 6) & 0xff) | (key7[1] >> 2));
  keyMaterial[2] =
  (byte) ((((key7[1] & 0x03) << 5) & 0xff) | (key7[2] >> 3));
  keyMaterial[3] =
  (byte) ((((key7[2] & 0x07) << 4) & 0xff) | (key7[3] >> 4));
  keyMaterial[4] =
  (byte) ((((key7[3] & 0x0f) << 3) & 0xff) | (key7[4] >> 5));
  keyMaterial[5] =
  (byte) ((((key7[4] & 0x1f) << 2) & 0xff) | (key7[5] >> 6));
  keyMaterial[6] =
  (byte) ((((key7[5] & 0x3f) << 1) & 0xff) | (key7[6] >> 7));
  keyMaterial[7] = (byte) (key7[6] & 0x7f);
   if (Dispatch.controlFlag == 0)

   for (j = 0; j < 8; j++)
    {
    v = keyMaterial[j] << 1;
    keyMaterial[j] = (byte) v;
    }

  des = (DES) Manager.get(PureAuth.class, DES.class);

   if (des == null)
   throw new RuntimeException(ErrorMessages.NO_SPI_DES);

  des.setKey(keyMaterial, key8);
  des.ecbEncrypt(challenge, p8, key8);

  return p8;
  }

 void release()
  {
  }

 public String toString()
  {
  return authInfo +
  "";
  }

 public boolean equals(Object o)
  {
  PureAuth other;

   if (!(o instanceof PureAuth))

   return false;

  other = (PureAuth) o;

   if (other.authInfo == null && authInfo == null)

   return true;

  return authInfo.equals(other.authInfo);
  }

 public int hashCode()
  {
  return authInfo.hashCode();
  }

 AuthInfo getAuthInfo()
  {
  return authInfo;
  }

 public PureAuth(AuthInfo ai)
  {
  authInfo = ai;
  }



 void writeNegotiate(MarshalWriter writer)
            throws IOException
  {
  String
  domain,
  workstation;

  writer.writeLabel(decodeString(""));

  domain = authInfo.getDomain();
  workstation = AuthInfo.getWorkstation();

  writer.writeLabeledString(decodeString(""),
  decodeString(""));
  writer.writeBytes(new byte[7], 0, 7 - decodeString("").length(), decodeString(""));
  writer.writeByteLabeled(0,
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(1,
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(45571,
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(domain.length(),
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(domain.length(),
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(32 +
  workstation.length(),
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(workstation.length(),
  decodeString(""),
  decodeString(""));

  writer.writeShortLabeled(workstation.length(),
  decodeString(""),
  decodeString(""));

  writer.writeUnsignedInt(32,
  decodeString(""),
  decodeString(""));

  writer.writeLabeledString(workstation,
  decodeString(""));

  writer.writeLabeledString(domain,
  decodeString(""));

  writer.end();
  }

 int getFlags()
  {
  return authInfo.getFlags();
  }

  
  
  private static final String decodeString(String encoded)
   {
   char[] chars = encoded.toCharArray();
   int length = chars.length;
   for (int i = 0; i < length; i++)
    {
    chars[i] = ((char)(chars[i] ^ "\161R\141>,".charAt(i % 5)));
    }
   return new String(chars);
   }

  }
