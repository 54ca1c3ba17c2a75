/*
 * Writes and reads an RPC bind message. A client instance takes its call id, context id,
 * auth-context id and association group from a ComChannel. writeBind then emits the header,
 * fragment sizes and one context entry, followed by an auth verifier from writeBody when a real
 * authenticator is present. A receiving instance is built from an UnmarshalReader: readBindHeader
 * checks the packet type and parseBind fills the negotiated sizes, association group, context id,
 * UUIDs and, depending on flowFlag and the header's auth length, NTLM-style auth fields. Every
 * label handed to the reader and writer comes from decodeBindString.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RpcBind implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{
    /**
     * Auth-type byte written first in the auth verifier by writeBind.
     */
    static final int AUTH_TYPE_NTLM = 0xa;

    /**
     * Sizes advertised by writeBind; parseBind stores the peer's values in negotiatedMaxXmit/Recv
     * and never consults these constants.
     */
    private static final int MAX_XMIT_FRAG = 5840;
    private static final int MAX_RECV_FRAG = 5840;

    /**
     * UUID and version written as the second pair of each context entry; built once when the class
     * loads.
     */
    private static final Uuid NDR_SYNTAX_UUID =
        new Uuid( decodeBindString( "" ) );
    private static final int NDR_SYNTAX_VERSION = 0x2;

    private Uuid interfaceUuid;
    private int interfaceVersion;
    private long callId;
    private int contextId;
    private long authContextId;
    private long associationGroup;
    private AuthProvider authenticator;
    /**
     * Holds the header's auth length after parseBind, or the byte count writeBody actually
     * produced; zero on a fresh client instance.
     */
    int encodedLength = 0;

    /**
     * Set only by parseBind, so they stay zero or null on client instances.
     */
    int negotiatedMaxXmit, negotiatedMaxRecv;
    Uuid transferSyntaxUuid;
    long negotiateFlags;

    Uuid getTransferSyntaxUuid()
    {
        return transferSyntaxUuid;
    }

    long getNegotiateFlags()
    {
        return negotiateFlags;
    }

    long getAssociationGroup()
    { return associationGroup; }

    int getNegotiatedMaxXmit() { return negotiatedMaxXmit; }
    int getNegotiatedMaxRecv() { return negotiatedMaxRecv; }

    Uuid getInterfaceUuid()
    { return interfaceUuid; }

    int getInterfaceVersion()
    { return interfaceVersion; }

    long getAuthContextId()
    { return authContextId; }

    long getCallId()
    { return callId; }

    int getContextId()
    { return contextId; }

    // sub-class constructor
    RpcBind()
    { }

    // reads a bind
    RpcBind( UnmarshalReader in )
        throws IOException
    {
        // The label is closed by the in.end() after parseBind, so reading the header and body
        // happens inside it.
        in.setLabel( getEndpointName() );
        AuthTrailer header = readBindHeader( in );

        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)
            InternalInstanciator.getObj( this );
        if( header.getPacketType()!= rpcCommonHeader.getValue(3))
        {
            String msg = ErrorMessages.translate(
                ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT,
                Integer.toString( header.getPacketType() ) );
            Log.logError( msg );
            throw new RuntimeException(
                ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT,
                    Integer.toString( header.getPacketType() ) ) );
        }
        // Reuses the header that readBindHeader already validated, so the stream is consumed
        // exactly once.
        parseBind( in, header );
        in.end();
    }

    // constructor for client sending bind
    RpcBind( Uuid interfaceUuid, int interfaceVersion, ComChannel cc, AuthProvider authenticator )
    {
        this.interfaceUuid = interfaceUuid;
        this.interfaceVersion = interfaceVersion;
        // Values are copied into primitive fields here; later changes on the channel do not reach
        // this object.
        callId = cc.getCallId();
        authContextId = cc.getAuthContextId();
        contextId = cc.getContextId( interfaceUuid );
        associationGroup = cc.getAssociationGroup();
        this.authenticator = authenticator;
    }

    final int getEncodedLength()
    {
        return encodedLength;
    }

    AuthTrailer readBindHeader( UnmarshalReader in )
        throws IOException
    {
        // A packet type other than common-header slot 3 is logged and raised as a RuntimeException
        // rather than an IOException.
        AuthTrailer header = new AuthTrailer( in );
        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)
            InternalInstanciator.getObj( this );
        if( header.getPacketType() != rpcCommonHeader.getValue(3) )
        {
            String msg = ErrorMessages.translate(
                ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT,
                Integer.toString( header.getPacketType() ) );
            Log.logError( msg );
            throw new RuntimeException(
                ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT,
                    Integer.toString( header.getPacketType() ) ) );
        }
        return header;
    }

    void parseBind( UnmarshalReader in, AuthTrailer header )
        throws IOException
    {
        // Read once per parse; the loop below takes its path from this value, and with zero the
        // extra entries and the auth verifier are read.
        int flowFlag = Dispatch.bindFlowFlag;
        callId = header.getCallId();
        // Used later only as a test: zero means no auth verifier follows the context entries.
        encodedLength = header.getAuthLength();

        // Peer proposals read as unsigned 16-bit values, stored without comparing them to
        // MAX_XMIT_FRAG or MAX_RECV_FRAG.
        negotiatedMaxXmit = in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );
        negotiatedMaxRecv = in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );
        associationGroup = in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );
        in.setLabel( decodeBindString( "" ) );

        // Count of context entries: the first is parsed into fields below, the rest by the loop;
        // the two fields after it are read and discarded.
        int numResults = in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );
        in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );
        in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );
        in.setLabel( decodeBindString( "" ) );

        contextId = in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );

        // The byte after the context id must be 1, the same value writeBind emits; anything else
        // is logged and raised.
        if( in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) ) != 1 )
        {
            Log.logError( ErrorMessages.RPC_BIND_PROTOCOL_ERROR );
            throw new RuntimeException(
                ErrorMessages.RPC_BIND_ERROR );
        }

        in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );

        in.setLabel( decodeBindString( "" ) );
        // The first UUID/version pair of the entry lands in transferSyntaxUuid and the second in
        // interfaceUuid.
        transferSyntaxUuid = in.readUuid( decodeBindString( "" ), decodeBindString( "" ) );
        in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );

        in.setLabel( decodeBindString( "" ) );

        interfaceUuid = in.readUuid( decodeBindString( "" ), decodeBindString( "" ) );
        interfaceVersion = (int) in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );

        // Closes the four labels set earlier in this method, innermost first.
        in.end();
        in.end();
        in.end();
        in.end();

        // remaining results are read and discarded, then the auth verifier if present
        int index = 1;
        // With flowFlag zero the loop starts as if an entry had just finished. Each pass either
        // reads another entry or, once index reaches numResults, reads the auth verifier and
        // returns. For example, with numResults 3 it reads entries at index 1 and 2, then the
        // verifier; with 0 or 1 it goes straight to the verifier.
        boolean entryDone = flowFlag == 0;
        while( true )
        {
            int result;
            if( entryDone )
            {
                if( index < numResults )
                {
                    entryDone = false;
                    continue;
                }
                // After the last entry, result is reused to carry the auth length.
                result = encodedLength;
                if( flowFlag == 0 )
                {
                    if( result != 0 )
                    {
                        // The verifier begins with four single bytes, then the auth context id
                        // that getAuthContextId later returns.
                        in.setLabel( decodeBindString( "" ) );

                        in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );
                        in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );
                        in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );

                        in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );

                        authContextId = in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );

                        in.readFixedString( 7, decodeBindString( "" ) );

                        in.align( 4 );

                        // The int before the flags is discarded; only the flags are kept.
                        in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );

                        negotiateFlags = in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );
                        int hasPadding = 0;
                        // The 0x2000000 bit marks an extra 8-byte block before the strings and is
                        // cleared, so getNegotiateFlags never shows it; for example, 0x2000205 is
                        // stored as 0x205.
                        if( (negotiateFlags & 0x2000000) != 0 )
                        {
                            hasPadding = 1;
                            negotiateFlags &= ~0x2000000;
                        }
                        int domainLength = 0;
                        // Each supplied name contributes a length, then a second short and an int
                        // that are discarded.
                        if( (negotiateFlags & PureAuth.FLAG_DOMAIN_SUPPLIED) != 0 )
                        {
                            domainLength = in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );

                            in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );

                            in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );
                        }
                        int workstationLength = 0;
                        if( (negotiateFlags & PureAuth.FLAG_WORKSTATION_SUPPLIED) != 0 )
                        {
                            workstationLength = in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );

                            in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );

                            in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );
                        }
                        if( hasPadding != 0 )
                            in.readFixedString( 8, decodeBindString( "" ) );

                        // The workstation bytes are consumed before the domain bytes, though their
                        // lengths were read in the opposite order.
                        in.readFixedString( workstationLength, decodeBindString( "" ) );

                        in.readFixedString( domainLength, decodeBindString( "" ) );
                        in.end();
                    }
                    // The only normal exit from the loop.
                    return;
                }
            }
            else
            {
                // Each extra entry: a short that is discarded, then a result byte that must be 1.
                in.setLabel( decodeBindString( "" ) );
                in.readUnsignedShort( decodeBindString( "" ), decodeBindString( "" ) );

                result = in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );
            }

            // Any result other than 1 is logged and aborts the parse with a RuntimeException.
            if( result != 1 )
            {
                Log.logError( ErrorMessages.RPC_BIND_PROTOCOL_ERROR );
                throw new RuntimeException(
                        ErrorMessages.RPC_BIND_ERROR );
            }

            in.readUnsignedByte( decodeBindString( "" ), decodeBindString( "" ) );

            in.setLabel( decodeBindString( "" ) );

            // Both UUID/version pairs of extra entries are read and discarded.
            in.readUuid( decodeBindString( "" ), decodeBindString( "" ) );

            in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );

            in.setLabel( decodeBindString( "" ) );

            in.readUuid( decodeBindString( "" ), decodeBindString( "" ) );

            in.readUnsignedInt( decodeBindString( "" ), decodeBindString( "" ) );

            in.end();
            in.end();
            in.end();

            // Marks the entry finished so the next pass decides between another entry and the auth
            // verifier.
            index++;
            entryDone = true;
        }
    }

    /**
     * Packet type comes from common-header slot 3; subclasses override this method to change only
     * that value.
     */
    void writeHeader( MarshalWriter out, long len )
        throws IOException
    {
        IRpcCommonHeader rpcCommonHeader = (IRpcCommonHeader)
            InternalInstanciator.getObj( this );
        new AuthTrailer( rpcCommonHeader.getValue(3), rpcCommonHeader.getValue(26), len ).write( out );
    }

    String getEndpointName()
    {
        return decodeBindString( "" );
    }

    final void writeBind( MarshalWriter out )
        throws IOException
    {
        out.setLabel( getEndpointName() );

        // Dispatches through the overridable writeHeader, so a subclass can alter the header
        // without touching the body order.
        writeHeader( out, callId );

        out.writeShortLabeled( MAX_XMIT_FRAG,
            decodeBindString( "" ), decodeBindString( "" ) );
        out.writeShortLabeled( MAX_RECV_FRAG,
            decodeBindString( "" ), decodeBindString( "" ) );
        out.writeUnsignedInt( associationGroup, decodeBindString( "" ), decodeBindString( "" ) );

        out.setLabel( decodeBindString( "" ) );

        // Declares exactly one context entry, matching the single entry written below.
        out.writeByteLabeled( 1 ,
            decodeBindString( "" ), decodeBindString( "" ) );
        out.writeByteLabeled( 0 ,
            decodeBindString( "" ), decodeBindString( "" ) );
        out.writeShortLabeled( 0 ,
            decodeBindString( "" ), decodeBindString( "" ) );
        out.setLabel( decodeBindString( "" ) );

        out.writeShortLabeled( contextId,
            decodeBindString( "" ), decodeBindString( "" ) );
        // One transfer syntax per entry, the count that parseBind requires on reading.
        out.writeByteLabeled( 1,
            decodeBindString( "" ), decodeBindString( "" ) );
        out.writeByteLabeled( 0 ,
            decodeBindString( "" ), decodeBindString( "" ) );

        out.setLabel( decodeBindString( "" ) );
        out.writeUuid( interfaceUuid , decodeBindString( "" ) );

        out.writeUnsignedInt( interfaceVersion ,
            decodeBindString( "" ), decodeBindString( "" ) );

        out.setLabel( decodeBindString( "" ) );

        out.writeUuid( NDR_SYNTAX_UUID,
            decodeBindString( "" ) );
        out.writeUnsignedInt( NDR_SYNTAX_VERSION ,
            decodeBindString( "" ), decodeBindString( "" ) );
        // Closes the four labels opened since the header, innermost first.
        out.end();
        out.end();
        out.end();
        out.end();

        // Auth body
        if( authenticator != null
            && !(authenticator instanceof NullAuth) )
        {
            // Reached only when authenticator is non-null and not a NullAuth; otherwise no
            // verifier is written and encodedLength keeps its prior value.
            out.setLabel( decodeBindString( "" ) );

            out.writeByteLabeled( AUTH_TYPE_NTLM,
                decodeBindString( "" ), decodeBindString( "" ) );
            // Level 2 followed by two zero bytes, then the auth context id captured from the
            // channel.
            out.writeByteLabeled( 2 ,
                decodeBindString( "" ), decodeBindString( "" ) );
            out.writeByteLabeled( 0 ,
                decodeBindString( "" ), decodeBindString( "" ) );
            out.writeByteLabeled( 0 ,
                decodeBindString( "" ), decodeBindString( "" ) );
            out.writeUnsignedInt( authContextId, decodeBindString( "" ), decodeBindString( "" ) );

            writeBody( out );

            out.end();
        }
    }

    /**
     * authenticator must be non-null: writeBind checks this before calling, and a direct call with
     * null throws NullPointerException.
     */
    void writeBody( MarshalWriter out )
        throws IOException
    {
        int start = out.getPosition();
        authenticator.write( out );
        encodedLength = out.getPosition() - start;
    }

    /**
     * Same position-keyed XOR as in RpcAlterContext but with a different set of five keys;
     * applying it twice returns the input.
     */
    private static String decodeBindString( String s )
    {
        char[] c = s.toCharArray();
        int key;
        for( int i = 0, n = c.length; i < n; ++i )
        {
            switch( i % 0x5 )
            {
                case 0x0: key = 111; break;
                case 0x1: key = 124; break;
                case 0x2: key = 98; break;
                case 0x3: key = 65; break;
                default: key = 42; break;
            }
            c[i] ^= key;
        }
        return new String(c);
    }
}
