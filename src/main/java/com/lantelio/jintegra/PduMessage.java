package com.lantelio.jintegra;

import java.io.IOException;

final class PduMessage implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{
    int size;
    AuthProvider auth;
    long authContextId;

    int getSize()
    {
        return size;
    }

    PduMessage(AuthProvider auth, long authContextId)
    {
        this.auth = auth;
        this.authContextId = authContextId;
    }

    String domain;
    String user;
    String workstation;
    byte[] lmResponse;
    byte[] ntResponse;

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
        long messageType = in.readUnsignedInt(decode(""), decode(""));
        if (messageType != 0x03)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(messageType)));
            return;
        }

        int lmLength;
        int workstationLength;
        int domainLength;
        int ntLength;
        int userLength;
        long domainOffset;

        lmLength = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        ntLength = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        domainLength = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        domainOffset = in.readUnsignedInt(decode(""), decode(""));

        userLength = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        workstationLength = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));

        boolean withoutFlags = domainOffset == 0x34L;
        if (withoutFlags)
            Log.log(Log.LEVEL_DEBUG, decode(""));
        boolean oemEncoding = true;
        int sessionKeyLength = 0;
        long flags = 0;
        if (!withoutFlags)
        {
            sessionKeyLength = in.readUnsignedShort(decode(""), decode(""));
            in.readUnsignedShort(decode(""), decode(""));
            in.readUnsignedInt(decode(""), decode(""));

            flags = in.readUnsignedInt(decode(""), decode(""));
            oemEncoding = (flags & PureAuth.UNICODE_CHARSET) == 0;
        }

        // bytes of the trailer not taken by the fixed part and the announced buffers
        int remaining = header.getAuthLength() - 64 - lmLength - ntLength - domainLength - userLength - workstationLength;

        // optional 8-byte field flagged by bit 0x2000000
        if ((flags & 0x2000000) != 0)
        {
            in.readString(8, decode(""));
            remaining -= 8;
        }

        if (remaining > 0)
            in.readBytes(new byte[16], decode(""));

        domain = oemEncoding ? in.readString(domainLength, decode("")) :
                               in.readUnicodeString(decode(""), domainLength / 2);
        user = oemEncoding ? in.readString(userLength, decode("")) :
                             in.readUnicodeString(decode(""), userLength / 2);
        workstation = oemEncoding ? in.readString(workstationLength, decode("")) :
                                    in.readUnicodeString(decode(""), workstationLength / 2);

        lmResponse = new byte[lmLength];
        in.readBytes(lmResponse, decode(""));

        ntResponse = new byte[ntLength];
        in.readBytes(ntResponse, decode(""));

        if (!withoutFlags)
            in.readBytes(new byte[sessionKeyLength], decode(""));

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
        out.writeByte(RpcBind.AUTH_TYPE_NTLM, decode(""), decode(""));
        out.writeByte(2, decode(""), decode(""));

        out.writeByte(0, decode(""), decode(""));
        out.writeByte(0, decode(""), decode(""));
        out.writeUnsignedInt(authContextId, decode(""), decode(""));

        int start = out.getPosition();
        auth.write(out);

        this.size = out.getPosition() - start;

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
