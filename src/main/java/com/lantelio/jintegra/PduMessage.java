package com.lantelio.jintegra;

import java.io.IOException;

final class PduMessage implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{
    int size;
    AuthProvider message;
    long requestId;

    int getSize()
    {
        return size;
    }

    PduMessage(AuthProvider message, long requestId)
    {
        this.message = message;
        this.requestId = requestId;
    }

    String userName;
    String domainName;
    String machineName;
    byte[] securityToken;
    byte[] integrityHash;

    PduMessage(UnmarshalReader in, AuthTrailer header) throws IOException
    {
        in.beginStruct(decode(""));
        in.readBytes(new byte[4], decode(""));
        in.beginStruct(decode(""));
        in.readByte(decode(""), decode(""));
        in.readByte(decode(""), decode(""));
        in.readByte(decode(""), decode(""));
        in.readByte(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.beginStruct(decode(""));
        in.readBytes(new byte[8], decode(""));
        long num = in.readUnsignedInt(decode(""), decode(""));
        if (num != 0x03)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(num)));
            return;
        }

        int lpdo;
        int lpoc;
        int la;
        int lor;
        int lp;
        long addr;

        lpdo = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        lor  = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        la   = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        addr = in.readUnsignedInt(decode(""), decode(""));

        lp   = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        lpoc = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        boolean ntlm25 = addr == 0x34L;
        if (ntlm25)
            Log.log(3, decode(""));
        boolean widePwd = true;
        int lnt = 0;
        long lmnt = 0;
        if (!ntlm25)
        {
            lnt  = in.readUnsignedShort(decode(""), decode(""));
            in.readUnsignedShort(decode(""), decode(""));
            in.readUnsignedInt(decode(""), decode(""));

            lmnt = in.readUnsignedInt(decode(""), decode(""));
            widePwd = (lmnt & 1) == 0;
        }

        // bytes of the trailer not taken by the fixed part and the announced buffers
        int remaining = header.getAuthLength() - 64 - lpdo - lor - la - lp - lpoc;

        // optional 8-byte field flagged by bit 0x2000000
        if ((lmnt & 0x2000000) != 0)
        {
            in.readString(8, decode(""));
            remaining -= 8;
        }

        if (remaining > 0)
            in.readBytes(new byte[16], decode(""));

        userName = widePwd ? in.readString(la, decode("")) :
                             in.readUnicodeString(decode(""), la / 2);
        domainName = widePwd ? in.readString(lp, decode("")) :
                               in.readUnicodeString(decode(""), lp / 2);
        machineName = widePwd ? in.readString(lpoc, decode("")) :
                                in.readUnicodeString(decode(""), lpoc / 2);

        securityToken = new byte[lpdo];
        in.readBytes(securityToken, decode(""));

        integrityHash = new byte[lor];
        in.readBytes(integrityHash, decode(""));

        if (!ntlm25)
            in.readBytes(new byte[lnt], decode(""));

        in.endStruct();
        in.endStruct();
        in.endStruct();
    }

    final void writeTo(MarshalWriter out) throws IOException
    {
        out.beginStruct(decode(""));

        AuthTrailer header = new AuthTrailer(((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(8), ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(26), 0L);
        header.write(out);

        out.writeBytes(new byte[8], 0, 8, decode(""));
        out.beginStruct(decode(""));
        out.writeByte(10, decode(""), decode(""));
        out.writeByte(2, decode(""), decode(""));

        out.writeByte(0, decode(""), decode(""));
        out.writeByte(0, decode(""), decode(""));
        out.writeUnsignedInt(requestId, decode(""), decode(""));

        int pdo = out.getPosition();
        message.write(out);

        this.size = out.getPosition() - pdo;

        out.endStruct();
        out.endStruct();
    }

    private static String decode(String s)
    {
        char[] r = s.toCharArray();
        for (int i = 0, c = r.length; i < c; i++)
            r[i] ^= "\u001c\u0020\u002c\u0018\u000f".charAt(i % 5);
        return new String(r);
    }
}
