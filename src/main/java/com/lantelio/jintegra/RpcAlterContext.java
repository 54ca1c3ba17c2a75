/*
 * Marshals and parses a variant of the bind message handled by RpcBind. It keeps the parent's
 * field capture and parseBind, stamps a different packet-type value from the common header, and
 * replaces the authentication body with a fixed block whose size it stores in encodedLength.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcAlterContext extends RpcBind
{
    /**
     * The null authenticator makes the parent's writeBind skip its auth section, so writeBind
     * never reaches writeBody for an instance built here.
     */
    RpcAlterContext( Uuid interfaceUuid, int interfaceVersion, ComChannel cc )
    {
        super( interfaceUuid, interfaceVersion, cc, null );
    }

    /**
     * Same trailer as the parent except that the packet type comes from common-header slot 6
     * instead of slot 3; len is forwarded unchanged.
     */
    @Override
    void writeHeader( MarshalWriter out, long len )
        throws IOException
    {
        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)
            InternalInstanciator.getObj( this );
        new AuthTrailer( rpcCommonHeader.getValue(6), rpcCommonHeader.getValue(26), len ).write( out );
    }

    /**
     * The caller has already read and supplies the header, so no packet-type check happens here;
     * fields start from the implicit no-argument parent constructor.
     */
    RpcAlterContext( UnmarshalReader in, AuthTrailer header )
        throws IOException
    {
        in.setLabel( getEndpointName() );
        parseBind( in, header );
        in.end();
    }

    String getEndpointName()
    {
        return decodeAltString( "" );
    }

    void writeBody( MarshalWriter out )
        throws IOException
    {
        out.setLabel( decodeAltString( "" ) );

        int start = out.getPosition();

        out.writeLabeledString( decodeAltString( "" ),
            decodeAltString( "" ) );
        out.writeByteLabeled( 0,
            decodeAltString( "" ), decodeAltString( "" ) );
        out.writeUnsignedInt( 3,
            decodeAltString( "" ), decodeAltString( "" ) );

        // 52 zero bytes with only offset 40 set, written after the string, byte and int fields.
        byte[] b = new byte[52];
        b[40] = 23;
        out.writeBytes( b, 0, b.length, decodeAltString( "" ) );
        out.end();

        // Byte count of everything written since start, later reported through getEncodedLength.
        encodedLength = out.getPosition() - start;
    }

    /**
     * XORs each character with one of five keys picked by index mod 5, so indexes 0 and 5 share a
     * key and 4 and 9 use the default; XOR is its own inverse, so the same call encodes and
     * decodes.
     */
    private static String decodeAltString( String s )
    {
        char[] c = s.toCharArray();
        int key;
        for( int i = 0, n = c.length; i < n; ++i )
        {
            switch( i % 0x5 )
            {
                case 0x0: key = 25; break;
                case 0x1: key = 43; break;
                case 0x2: key = 118; break;
                case 0x3: key = 46; break;
                default: key = 28; break;
            }
            c[i] ^= key;
        }
        return new String(c);
    }
}
