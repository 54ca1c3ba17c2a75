/*
 * Serves one server-side DCE RPC connection. newPDU reads each incoming PDU, dispatches on its
 * packet type to bind, alter-context, auth or request handling, and writes any reply to the stream
 * given at construction. The bind acknowledgement kept in currentPdu and the credentials built
 * from an auth PDU are read by later auth and request handling, so a bind has to be handled before
 * those arrive. Request fragments are buffered per call id until the last one comes, then parsed
 * and handed to RemoteRequestHandler. Replies go out as one PDU through sendReply, or split by the
 * negotiated receive size through sendFragments.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.PDUFeedable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a serverside connection's state.
 *
 */
class ServerConnection implements PDUFeedable, D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{

    /**
     * Post-incremented for each bind acknowledgement, so successive binds on this connection get
     * group ids 1, 2, 3 and so on.
     */
    private int assocGroupId = 1;

    /** The stream to send the response back on. */
    private OutputStream outputStream;
    private String[] hostNames;
    /**
     * Sent as a decimal string in both bind and alter-context acknowledgements.
     */
    private int endpointId;
    private InetAddress remoteAddress;
    private int remotePort;
    /**
     * Set from the bind's negotiated maximum receive size; sendFragments derives its chunk size
     * from it, so it stays zero until a bind has been handled.
     */
    private int fragmentSize;
    private PrintStream traceStream;
    /**
     * Prefix for log and error messages; reassigned when the first request is handled.
     */
    private String productName = decryptString("");
    /**
     * Stays true until the first request without an object uuid triggers the "opened"
     * notification; it also decides whether a close is reported.
     */
    private boolean connectionPending = true;

    /*package*/ ServerConnection(OutputStream outputStream, String[] hostNames, int endpointId, InetAddress remoteAddress, int remotePort)
    {
        this.hostNames = hostNames;
        this.endpointId = endpointId;
        this.outputStream = outputStream;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    /**
     * The negotiated receive size is recorded before the acknowledgement is sent, and activityUuid
     * is taken from the bind only afterwards.
     */
    private final void handleBindPdu(UnmarshalReader reader) throws IOException
    {
        RpcBind rpcBind = new RpcBind(reader);
        this.fragmentSize = rpcBind.getNegotiatedMaxRecv();
        sendBindAck(rpcBind);
        activityUuid = rpcBind.getTransferSyntaxUuid();
    }

    /**
     * Sends the reply to the bind message.
     **/
    private final BindPdu sendBindAck(RpcBind rpcBind) throws IOException
    {
        MarshalWriter writer = new MarshalWriter(true, traceStream);
        // The acknowledgement is kept in currentPdu so that a later auth PDU can reach its
        // ntlmAuth and the first request can release it.
        this.currentPdu = new BindPdu(rpcBind, assocGroupId++, endpointId + "");
        currentPdu.write(writer);
        // The total size is known only once the whole PDU has been marshalled, so the fragment and
        // auth lengths are patched into the finished bytes.
        byte[] body = writer.toByteArray();
        // finally write out the lengths correctly
        AuthTrailer.writeLengths(body, body.length, currentPdu.getAuthLength(), true);
        writer.traceBytes(body);
        outputStream.write(body);
        return currentPdu;
    }

    /**
     * Last bind acknowledgement sent; handleAuthPdu and the request path in newPDU dereference it.
     */
    private BindPdu currentPdu;

    /**
     * If the bind acknowledgement holds NTLM state and the message carries an NT response,
     * sendAuthenticate decides the authenticated flag; otherwise the caller is recorded as
     * unauthenticated. Either way callerCredentials is replaced, and listeners and scheduled calls
     * see the new value.
     */
    private final void handleAuthPdu(UnmarshalReader reader) throws IOException
    {
        AuthTrailer header = new AuthTrailer(reader);
        PduMessage auth = new PduMessage(reader, header);
        if (currentPdu.ntlmAuth != null && auth.ntResponse != null)
        {
            boolean success = currentPdu.ntlmAuth.sendAuthenticate(auth.domain, auth.user, auth.ntResponse, auth.lmResponse);
            Log.log(Log.LEVEL_DEBUG, decryptString("") + auth.domain + "" + auth.user +
                               decryptString(""));
            callerCredentials = new CallerCredentialsImpl(auth.domain, auth.user, success);
        }
        else
        {
            Log.log(Log.LEVEL_DEBUG, decryptString("") + auth.domain + "" + auth.user +
                               decryptString(""));
            callerCredentials = new CallerCredentialsImpl(auth.domain, auth.user, false);
        }
    }

    /**
     * Works like the bind path but answers with the alter message's own context id, leaves
     * assocGroupId, fragmentSize and currentPdu unchanged, and always writes an auth length of 0.
     */
    private final void handleAlterPdu(UnmarshalReader reader) throws IOException
    {
        //read_message
        AuthTrailer header = new AuthTrailer(reader);
        RpcAlterContext alter = new RpcAlterContext(reader, header);
        activityUuid = alter.getTransferSyntaxUuid();
        BindPdu ack = new BindAckPdu(alter, alter.getContextId(), endpointId + "");
        MarshalWriter out = new MarshalWriter(true, traceStream);
        ack.write(out);
        byte[] buffer = out.toByteArray();
        // finally write out the lengths correctly
        AuthTrailer.writeLengths(buffer, buffer.length, 0, true);
        out.traceBytes(buffer);
        outputStream.write(buffer);
    }

    /**
     * Prints the number of connection listeners to the printstream.
     *
     * @param ps The print stream.
     */
    static void printListenerCount(PrintStream ps)
    {
        ps.println(decryptString("") + connectionListeners.size());
    }

    /**
     * Static, so every ServerConnection notifies the same listeners; Vector synchronizes each add,
     * remove and element access.
     */
    private static Vector connectionListeners =
            new Vector();

    /**
    * Registers a ConnectionListener with the system so that it is
    * notified every time a connection is opened or closed.
    *
    * @param listener The listener to register.
    */
    static void addConnectionListener(ConnectionListener listener)
    {
        connectionListeners.addElement(listener);
    }

    /**
     * Deregisters a ConnectionListener from the system so that it is
     * no longer notified whenever a connection is opened or closed.
     * If the listener was not registered,
     * it does nothing and no exception is thrown.
     *
     * @param listener The object to deregister.
     */
    static void removeConnectionListener(ConnectionListener listener)
    {
        connectionListeners.removeElement(listener);
    }

    /**
     * A connection with no auth PDU reports a null domain and user and false for authenticated.
     * The first listener that refuses an opened connection ends the loop with an IOException, so
     * listeners after it are not asked.
     */
    private final void notifyConnectionListeners(boolean opened)
            throws IOException
    {

        Enumeration en = connectionListeners.elements();
        while (en.hasMoreElements())
        {
            ConnectionListener listener = (ConnectionListener) en.nextElement();
            if (opened)
            {
                String domain = (callerCredentials == null  ? null :
                                         callerCredentials.getCallerDomain());
                String user = (callerCredentials == null  ? null : callerCredentials.getCallerUser());
                boolean authenticated = (callerCredentials == null  ? false :
                                         callerCredentials.isCallerAuthenticated());
                if (!listener.newConnection(remoteAddress, domain, user, authenticated))
                {
                    throw new java.io.IOException(ErrorMessages.CONNECTION_LISTENER_REJECTED_CONNECTION);
                }
            }
            else
            {
                listener.connectionClosed(remoteAddress);
            }
        }
    }

    /**
     * Reads the request fields after the common header: an unsigned int that is read and
     * discarded, the context id and the opnum. Only when the header flags an object uuid are that
     * uuid and the causality id from readOrpcThis read.
     */
    private final void handleRequestPdu(UnmarshalReader reader) throws IOException
    {
        AuthTrailer header = new AuthTrailer(reader);
        reader.readUnsignedInt(decryptString(""), decryptString(""));
        int contextId = reader.readUnsignedShort(decryptString(""), decryptString(""));
        int opnum = reader.readUnsignedShort(decryptString(""), decryptString(""));
        Uuid objUuid = null;
        Uuid causalityId = null;
        if (header.hasObjectUuid())
        {
            objUuid = reader.readUuid(decryptString(""), decryptString(""));
            reader.align(true);
            causalityId = readOrpcThis(reader);
        }
        reader.align(true);
        // Requests with an object uuid go to the exporter's scheduler together with the caller
        // credentials; all others go to the instance handler without them.
        if (objUuid != null) // new object
        {
            productName = ErrorMessages.PRODUCT_NAME + decryptString("");
            RemoteRequestHandler.exporter.scheduleCall(this, reader, opnum,
                    header.getCallId(), contextId, objUuid, causalityId,
                    header.getAuthLength(), callerCredentials, traceStream);
        }
        else
        {
            // Listeners are told about the connection only once, on the first request of this
            // kind. A rejection throws before handleRequest runs.
            if (connectionPending)
            {
                productName = ErrorMessages.PRODUCT_NAME + decryptString("");
                connectionPending = false;
                notifyConnectionListeners(true);
            }
            RemoteRequestHandler.instance.handleRequest(this, reader, opnum,
                    header.getCallId(), contextId, objUuid, causalityId,
                    header.getAuthLength(), traceStream);
        }
    }

    /**
     * Reads the nested structure that follows the object uuid: two shorts in an inner section, two
     * ints, the uuid returned to the caller, then a count that says whether an array of entries
     * follows.
     */
    private final Uuid readOrpcThis(UnmarshalReader reader) throws IOException
    {
        //some read_ncacn_orpc_ac stuff
        reader.beginSection(decryptString(""));
        reader.beginSection(decryptString(""));
        reader.readUnsignedShort(decryptString(""), decryptString(""));
        reader.readUnsignedShort(decryptString(""), decryptString(""));
        reader.endSection();
        reader.readUnsignedInt(decryptString(""), decryptString(""));
        reader.readUnsignedInt(decryptString(""), decryptString(""));
        Uuid uuid = reader.readUuid(decryptString(""), decryptString(""));
        long respCnt = reader.readUnsignedInt(decryptString(""), decryptString(""));
        // A nonzero value means the entry array is present; each entry's payload is skipped by its
        // declared size, and the data is not kept.
        if (respCnt != 0)
        {
            reader.beginSection(decryptString(""));
            long count = reader.readUnsignedInt(decryptString(""), decryptString(""));
            reader.readUnsignedInt(decryptString(""), decryptString(""));
            for (int i = 0; i < count; ++i)
            {
                reader.beginSection(decryptString(""));
                reader.readUuid(decryptString(""), decryptString(""));
                //a size
                long size = reader.readUnsignedInt(decryptString(""), decryptString(""));
                reader.readUuid(decryptString(""), decryptString(""));
                reader.readUnsignedInt(decryptString(""), decryptString(""));
                skipBytes(reader, size);
            }
            // struct ctable
            reader.alignTo(8);
            reader.endSection();
        }
        reader.endSection();
        return uuid;
    }

    /**
     * Reads in chunks of at most 8192 bytes so a large declared size never needs one big array;
     * for example 20000 is read as 8192, 8192 and 3616. The do-while runs once even when size is
     * 0, reading an empty chunk.
     */
    private final void skipBytes(UnmarshalReader reader, long size) throws IOException
    {
        long remaining = size;
        do
        {
            byte[] chunk = new byte[(int) Math.min(remaining, 8192)];
            reader.readFully(chunk, decryptString(""));
            remaining -= chunk.length;
        }
        while (remaining > 0);
    }

    public void connectionClosed()
    {
        // A close is reported only after an open was reported, so listeners see matched pairs; an
        // IOException from a listener is dropped.
        if (!connectionPending)
        {
            try
            {
                notifyConnectionListeners(false);
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Maps each Long call id to the request bytes gathered so far; the entry is removed when the
     * last fragment arrives.
     */
    private Hashtable pendingFragments = new Hashtable();

    private CallerCredentials callerCredentials;
    private Uuid activityUuid;

    /**
     * Counts every PDU received on this connection, including dropped ones; used only in log
     * messages.
     */
    private int pduCount;

    public void newPDU(InputStream is) throws IOException
    {

        // Supplies the numeric constants for header size, packet types and flag bits through
        // getValue; the indices are fixed by this code.
        IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        pduCount++;

        UnmarshalReader reader = new UnmarshalReader(true, is, traceStream);
        // A fixed-size prefix is read first to get the fragment length, then the rest, so contents
        // holds exactly one PDU.
        byte[] buffer = new byte[header.getValue(21)];

        reader.readBytes(buffer, 0, buffer.length, null);
        int size = AuthTrailer.readFragLength(buffer, true);

        byte[] contents = new byte[size];
        // A declared length shorter than the prefix is logged and the PDU is dropped with no
        // reply.
        if (size < buffer.length)
        {
            Object[] parms = new Object[]{productName, Integer.toString(pduCount),
                                                  Integer.toString(buffer.length), Integer.toString(size)};
            String message = ErrorMessages.translate(ErrorMessages.PDU_HEADER_LARGER_THAN_BODY, parms);
            Log.logError(message);
            reader.traceBytes(buffer);
            return;
        }
        System.arraycopy(buffer, 0, contents, 0, buffer.length);
        reader.readBytes(contents, buffer.length, size - buffer.length, null);

        // Bind, alter-context and auth PDUs are each parsed from a fresh reader over contents and
        // never touch the fragment table.
        byte pduType = AuthTrailer.getPacketType(contents);
        if (pduType == header.getValue(3))
        {
            reader.traceBytes(contents);
            UnmarshalReader r = new UnmarshalReader(true,
                                                    new ByteArrayInputStream(contents), traceStream);
            handleBindPdu(r);
            return;
        }
        if (pduType == header.getValue(6))
        {
            UnmarshalReader r = new UnmarshalReader(true,
                                                    new ByteArrayInputStream(contents), traceStream);
            handleAlterPdu(r);
            return;
        }
        if (pduType == header.getValue(8))
        {
            UnmarshalReader r = new UnmarshalReader(true,
                                                    new ByteArrayInputStream(contents), traceStream);
            handleAuthPdu(r);
            return;
        }
        // Any other type that is not a request is logged and ends the call with a
        // RuntimeException.
        if (pduType != header.getValue(0))
        {
            reader.traceBytes(contents);
            Object[] parms = new Object[]{productName, Integer.toString(pduCount),
                                                  Integer.toString(pduType)};
            String message = ErrorMessages.translate(ErrorMessages.NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER, parms);
            Log.logError(message);
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_REQUEST_BUT_GOT, Integer.toString(pduType)));
        }
        // The first request releases the NTLM state from the bind acknowledgement; because the
        // field is then null, later requests skip this step.
        if (currentPdu.ntlmAuth != null)
        {
            currentPdu.ntlmAuth.disconnect();
            currentPdu.ntlmAuth = null;
        }

        Long callId = new Long(AuthTrailer.readCallId(contents, true));
        ByteArrayOutputStream baos =
                (ByteArrayOutputStream) pendingFragments.get(callId);
        boolean firstFragment = false;

        if (baos == null) //no fragments yet
        {
            // A PDU that is both first and last is parsed directly with no buffering.
            if (AuthTrailer.isLastFragment(contents)) //no fragments; all in one packet
            {
                Log.log(Log.LEVEL_DEBUG, productName + pduCount +
                                   decryptString("") + callId);
                reader.traceBytes(contents);
                UnmarshalReader reqreader = new UnmarshalReader(true, new ByteArrayInputStream(contents), traceStream);
                handleRequestPdu(reqreader);
                return;
            }
            firstFragment = true;
        }
        UnmarshalReader fragmentReader = reader.createReader(contents);
        AuthTrailer fragmentHeader = new AuthTrailer(fragmentReader);
        int authSize = fragmentHeader.getAuthLength();
        // The trimmed size is the auth value plus the 8-byte trailer plus the pad count read 6
        // bytes before the auth value. For example, auth length 16 with pad count 4 gives 28 bytes
        // cut from the end.
        if (authSize != 0)
        {
            authSize += 8 + (contents[contents.length - authSize - 6] & 0xff);
        }
        // Offset of the body in a fragment after the first: 24, or 40 when an object uuid is
        // present.
        int pos = 24 + (fragmentHeader.hasObjectUuid() ? 16 : 0);
        // The first fragment keeps its header, so the assembled bytes parse like a single PDU. Its
        // allocation hint sets the initial capacity, capped at this fragment's length, and only
        // the auth trailer is left out.
        if (firstFragment)
        {
            Log.log(Log.LEVEL_DEBUG, productName + pduCount +
                               decryptString("") + callId);
            long sizeToAlloc = fragmentReader.readUnsignedInt(decryptString(""), decryptString(""));
            ByteArrayOutputStream bs = new ByteArrayOutputStream(
                    (int) Math.min(sizeToAlloc + pos, (long) contents.length));
            pendingFragments.put(callId, bs);
            bs.write(contents, 0, contents.length - authSize);
            return;
        }
        // Middle fragments add only their body, without the header or auth trailer.
        if (!AuthTrailer.isLastFragment(contents))
        {
            Log.log(Log.LEVEL_DEBUG, productName + pduCount +
                               decryptString("") + callId);
            baos.write(contents, pos, contents.length - authSize - pos);
            return;
        }
        Log.log(Log.LEVEL_DEBUG, productName + pduCount +
                           decryptString("") + callId);
        // The last fragment's body is appended from pos to the end, and the call id is dropped
        // from the table before the assembled bytes are parsed.
        baos.write(contents, pos, contents.length - pos);

        pendingFragments.remove(callId);
        byte[] all = baos.toByteArray();
        fragmentReader.traceBytes(all);
        reader = new UnmarshalReader(true, new ByteArrayInputStream(all), traceStream);
        handleRequestPdu(reader);
    }

    /**
     * Writes the result as a single response PDU to the output stream.
     *
     * @param hResultException The result to be written out.
     * @param callId The call id.
     * @param contextId Not used.
     */
    final synchronized void sendReply(HResultException hResultException, long callId,
                                      int contextId)
    {
        // Both reply methods synchronize on this connection, so replies written from different
        // threads cannot interleave their bytes.
        IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        try
        {
            MarshalWriter out = new MarshalWriter(true, traceStream);
            // The result is marshalled first so that its bytes can follow the header written into
            // a second writer.
            hResultException.writeTo(out);
            byte[] bytesOfResult = out.toByteArray();

            out = new MarshalWriter(true, traceStream);
            AuthTrailer pduHeader = new AuthTrailer(header.getValue(2),
                                             header.getValue(26),
                                             callId);
            pduHeader.write(out);
            out.writeBytes(bytesOfResult, 0, bytesOfResult.length, null);
            byte[] buffer = out.toByteArray();
            // finally write out the lengths correctly
            AuthTrailer.writeLengths(buffer, buffer.length, 0, true);
            out.traceBytes(buffer);
            // Any IOException is caught and dropped, so the caller learns nothing of a failed
            // write.
            outputStream.write(buffer);
            outputStream.flush();
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Writes the details of the exception to a fault body.
     *
     * @param body The writer to write the fault body to.
     * @param e The exception that caused the problem; may be null.
     * @throws IOException if an error occurs.
     */
    final static void writeFaultBody(MarshalWriter body, AutomationException e) throws IOException
    {
        body.beginSection(decryptString(""));
        body.writeUnsignedInt(0/*count*/, decryptString(""), decryptString(""));
        // A null exception writes just two zero counts and closes the section.
        if (e == null)
        {
            body.writeUnsignedInt(0/*count*/, decryptString(""), decryptString(""));
            body.endSection();
            return;
        }
        int start = body.nextReferentId();
        body.writeUnsignedInt(start, decryptString(""), decryptString(""));
        body.beginSection(decryptString(""));
        body.writeUnsignedInt(1/*code*/, decryptString(""), decryptString(""));
        body.writeUnsignedInt(0/*flags*/, decryptString(""), decryptString(""));
        body.beginSection(decryptString(""));
        Uuid classID = new Uuid(decryptString(""));
        body.writeUuid(classID, decryptString(""));
        MarshalWriter out = new MarshalWriter(true, null);
        StdObjRef.writeErrorCustomObjRef(out, e);
        // The object is marshalled once into a throwaway writer only to learn its size, less the
        // 4-byte size field. The padding rounds that size up to a multiple of 8: 44 bytes gives 4
        // bytes of padding, while 48 gives 8, which is turned into 0.
        int objectSize = out.toByteArray().length - 4; //4=space for the size
        int padding = 8 - objectSize % 8;
        if (padding == 8) {
          padding = 0;
        }
        body.writeUnsignedInt((long) (objectSize + padding), decryptString(""), decryptString(""));
        classID = new Uuid(decryptString(""));
        body.writeUuid(classID, decryptString(""));
        // The object is marshalled again with a writer made from body and appended, followed by
        // padding zero bytes, so the size written above matches.
        out = body.newWriter(true);
        StdObjRef.writeErrorCustomObjRef(out, e);
        byte[] objData = out.toByteArray();
        body.writeBytes(objData, 0, objData.length, null);
        body.writeBytes(new byte[padding], 0, padding, null);
    }

    /**
     * Writes the writer's contents to the output stream, using appropriate
     * buffering (fragmentation) to conform to DCE's requirements.
     *
     * @param writer The result to be written out.
     */
    final synchronized void sendFragments(MarshalWriter writer, long callId,
                                          int contextId, long authContextId)
    {
        IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        // Payload per fragment is fragmentSize less 24, and less another 39 when an auth context
        // is in use. For example, 5840 with no auth gives 5816.
        int sendFragmentSize = fragmentSize - 24 - (authContextId == 0 ? 0 : 24 + 15);
        try
        {
            byte[] body = writer.toByteArray();
            // An empty body sends nothing. A 12000-byte body with 5816-byte chunks goes out as
            // 5816, 5816 and 368 bytes; the first-fragment flag is set on the first and the
            // last-fragment flag on the third.
            for (int offset = 0; offset < body.length; offset += sendFragmentSize)
            {
                int chunkSize = body.length - offset;
                int pfc = 0;
                if (offset == 0)
                {
                    pfc |= header.getValue(24);
                }
                if (chunkSize > sendFragmentSize)
                {
                    chunkSize = sendFragmentSize;
                }
                else
                {
                    pfc |= header.getValue(25);
                }
                MarshalWriter out = new MarshalWriter(true, traceStream);
                AuthTrailer pduHeader = new AuthTrailer(header.getValue(1),
                                                 pfc, callId);
                pduHeader.write(out);
                // Each fragment carries the total body length, not the length of its own chunk.
                out.writeUnsignedInt(body.length, decryptString(""), decryptString(""));
                out.writeUnsignedShort(contextId, decryptString(""), decryptString(""));
                out.writeUnsignedByte(0, decryptString(""), decryptString(""));
                out.writeUnsignedByte(0, decryptString(""), decryptString(""));
                out.writeBytes(body, offset, chunkSize, null);
                if (authContextId != 0)
                {
                    // The auth trailer pads to a 16-octet boundary and records that pad count,
                    // then writes the NTLM type, level 2, the context id and a 16-byte value whose
                    // first byte is 1.
                    out.beginSection(decryptString(""));
                    int cur_pos = out.getPosition();
                    out.align(true);
                    out.alignTo(16 /*octets*/);
                    int padLength = (out.getPosition() - cur_pos);
                    out.writeUnsignedByte(RpcBind.AUTH_TYPE_NTLM, decryptString(""), decryptString(""));
                    out.writeUnsignedByte(2, decryptString(""), decryptString(""));
                    out.writeUnsignedByte(padLength, decryptString(""), decryptString(""));
                    out.writeUnsignedByte(0, decryptString(""), decryptString(""));
                    out.writeUnsignedInt(authContextId, decryptString(""), decryptString(""));
                    byte[] auth = new byte[16 /*octets*/];
                    auth[0] = 1;
                    out.writeBytes(auth, 0, 16, decryptString(""));
                    out.endSection();
                }
                byte[] buffer = out.toByteArray();
                // finally write out the lengths correctly
                AuthTrailer.writeLengths(buffer, buffer.length, authContextId == 0 ? 0 : 16, true);
                out.traceBytes(buffer);
                outputStream.write(buffer);
                outputStream.flush();
            }
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * XORs each character with a repeating five-value key chosen by index mod 5; XOR makes the
     * same call reverse itself.
     */
    private static String decryptString(String text)
    {
        char[] cs = text.toCharArray();
        for (int ii=0,len=cs.length; ii < len; ii++)
        {
            cs[ii] ^= (ii % 5 == 0 ? 109 :
                         (ii % 5 == 1 ? 79  :
                          (ii % 5 == 2 ? 40  :
                           (ii % 5 == 3 ? 84  :
                            37))));
        }
        return new String(cs);
    }
}
