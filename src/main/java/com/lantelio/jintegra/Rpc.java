package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

abstract class Rpc implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{

    abstract int getOpnum();

    abstract void writeBody(MarshalWriter out)
        throws IOException;

    abstract void readBody(UnmarshalReader reader)
        throws IOException;

    abstract String getName();

    AutomationException getException()
    {
        return exception;
    }

    void setObjectUuid(Uuid uuid)
    {
        objectUuid = uuid;
    }

    void setVersion(int major, int minor)
    {
        majorVersion = major;
        minorVersion = minor;
    }

    private static int headerSize = 0;
    private static int alignment = 16;

    Uuid objectUuid = null;
    int majorVersion = 0;
    int minorVersion = 0;

    ComChannel connection;
    long cookie;
    AutomationException exception;

    static
    {
        // Computed once and shared by every request
        headerSize = ((IRpcCommonHeader) InternalInstanciator
                .getObj(new RpcHeaderFactory())).getValue(21)
                + 8;
    }

    final void writeRequestHeader(MarshalWriter out)
        throws IOException
    {
        if (majorVersion == 0)
        {
            // Interface version has not been set
            throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED_IN_RPC);
        }
        out.begin(decodeString(""));
        out.begin(decodeString(""));
        // COM version
        out.writeUnsignedShort(majorVersion, decodeString(""), decodeString(""));
        out.writeUnsignedShort(minorVersion, decodeString(""), decodeString(""));
        out.end();
        out.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        out.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        objectUuid = CausalityTracker.addCausalityId(cookie, getName());
        out.writeUuid(objectUuid, decodeString(""));
        // Closing u_long, always zero
        out.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        out.end();
    }

    private final void writeAuthTrailer(ComChannel channel,
            MarshalWriter out)
        throws IOException
    {
        // No trailer without authentication
        if (channel.getAuth() instanceof NullAuth) return;
        out.setAligning(true);
        // Write auth trailer, start with the header
        out.begin(decodeString(""));
        long authContext = channel.getAuthContextId();
        int startPointer = out.position();
        out.align(alignment);
        int padLength = out.position() - startPointer;
        out.writeUnsignedByte(RpcBind.AUTH_TYPE_NTLM, decodeString(""), decodeString(""));
        out.writeUnsignedByte(2, decodeString(""), decodeString(""));
        out.writeUnsignedByte(padLength, decodeString(""), decodeString(""));
        out.writeUnsignedByte(0, decodeString(""), decodeString(""));
        out.writeUnsignedInt(authContext, decodeString(""), decodeString(""));
        byte[] authBuffer = new byte[16];
        authBuffer[0] = 1;
        out.writeBytes(authBuffer, 0, authBuffer.length, decodeString(""));
        out.end();
    }

    void readResponse(UnmarshalReader reader)
        throws IOException
    {
        int controlFlag = Dispatch.controlFlag;
        reader.begin(decodeString(""));
        reader.readUnsignedInt(decodeString(""), decodeString(""));
        if (reader.readUnsignedInt(decodeString(""), decodeString("")) != 0L)
        {
            reader.begin(decodeString(""));
            long read_count = reader.readUnsignedInt(decodeString(""), decodeString(""));
            reader.readUnsignedInt(decodeString(""), decodeString(""));
            int readPointer = 0;
            boolean test = (controlFlag == 0);
            while (true)
            {
                if (test && !(readPointer < read_count))
                {
                    reader.align(8);
                    if (controlFlag == 0)
                    {
                        reader.end();
                        break;
                    }
                }
                else reader.begin(decodeString(""));
                reader.align(8);
                Uuid uuid = null;
                if (readPointer == 0)
                {
                    // Only the first entry carries a uuid
                    uuid = reader.readUuid(decodeString(""), decodeString(""));
                }
                else uuid = ComClassInfo.NULL_UUID;
                long bodyBytesRead = reader.readUnsignedInt(decodeString(""), decodeString(""));
                if (bodyBytesRead < 0L || bodyBytesRead > Integer.MAX_VALUE
                        || (responseBytes != null && bodyBytesRead > responseBytes.length))
                {
                    throw new IOException("Invalid body length " + bodyBytesRead);
                }
                Uuid errorUuid = reader.readUuid(decodeString(""), decodeString(""));
                Log.log(Log.LEVEL_DEBUG, decodeString("") + uuid + decodeString("") + errorUuid);
                if ((uuid.equals(ComClassInfo.ERR_UUID1)
                        || uuid.equals(ComClassInfo.ERR_UUID2) || uuid
                        .equals(ComClassInfo.NULL_UUID))
                        && errorUuid.equals(ComClassInfo.ERR_UUID3))
                {
                    // The body holds the error information
                    byte[] errorBytes = new byte[(int) bodyBytesRead];
                    reader.readFully(errorBytes, null);
                    readFault(reader, errorBytes);
                    if (controlFlag != 0)
                    {
                        reader.readUnsignedInt(decodeString(""), decodeString(""));
                        byte[] dummyBytes = new byte[(int) bodyBytesRead];
                        reader.readFully(dummyBytes, decodeString(""));
                    }
                }
                else
                {
                    // Skip over the bytes specified in bodyBytesRead
                    reader.readUnsignedInt(decodeString(""), decodeString(""));
                    byte[] dummyBytes = new byte[(int) bodyBytesRead];
                    reader.readFully(dummyBytes, decodeString(""));
                }
                reader.end();
                readPointer++;
                test = true;
            }
        }
        reader.end();
    }

    void readFault(UnmarshalReader reader, byte[] bytes)
        throws IOException
    {
        UnmarshalReader faultReader = reader.withBytes(bytes);
        faultReader.setAligning(true);
        // Get the StdObjectRef
        StdObjRef stdObjRef = new StdObjRef(false, false, faultReader);
        // Read the remaining bytes
        byte[] remainingBytes = new byte[bytes.length
                - faultReader.position()];
        faultReader.readFully(remainingBytes, decodeString(""));
        // Store the exception
        exception = stdObjRef.getAutomationException();
    }

    boolean isFragmentable()
    {
        return false;
    }

    private byte[] requestBytes;

    private byte[] responseBytes;

    byte[] getRequestBytes()
    {
        return requestBytes;
    }

    byte[] getResponseBytes()
    {
        return responseBytes;
    }

    void sendRequest(ComChannel channel, Uuid objUuid,
            long callCookie, Uuid interfaceId)
        throws IOException
    {
        int controlFlag = Dispatch.controlFlag;
        if (!channel.inUse)
        {
            // Connection is not in use in this thread
            throw new RuntimeException(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
        }

        try
        {
            // Store the fields in class variables
            connection = channel;
            cookie = callCookie;
            channel.bindInterface(interfaceId);
            // Start building the body of the request
            MarshalWriter out = channel.newOutputStream();
            out.setAligning(true);
            // Reserve room for the header, each fragment writes its own
            out.reserve((objUuid == null) ? 24 : 40);
            // Write the body of the request
            writeBody(out);
            // Store the request bytes for use later if needed
            requestBytes = out.toByteArray();
            int computedFragSize = channel.getMaxFragmentSize();
            // This must take account of any objectUuid which should be written
            // out
            int headerSize =
                    Rpc.headerSize
                            + ((objUuid == null) ? 0 : 16);
            // The remaining buffer will lower by the size of each fragment
            int remaining = computedFragSize - headerSize;
            // Then the security trailer must be accounted for
            int secAuthSize = (channel.getAuth() instanceof NullAuth) ? 0
                    : 24;
            remaining -= secAuthSize;
            // With a trailer the fragment must also keep 16 byte alignment
            if (secAuthSize != 0)
            {
                int alignedIn = headerSize + remaining;
                int pad = alignment - (alignedIn % alignment);
                if (pad == alignment) pad = 0;
                remaining -= pad;
            }
            // Get the call id here, before we enter the loop so all fragments can
            // get it
            long call = channel.nextCallId();
            Log.log(Log.LEVEL_WARN, decodeString("") + getName() + decodeString("")
                    + call + decodeString("") + objUuid);
            // Send the request depending on the fragment size
            int sentBytes = 0;
            boolean firstFragment = true;
            boolean checkDone = controlFlag == 0;
            // Bytes still to send; after the loop, non-zero when no response is awaited
            int wholeLen;
            while (true)
            {
                if (checkDone && !(sentBytes < requestBytes.length))
                {
                    wholeLen = isFragmentable() ? 1 : 0;
                    if (controlFlag == 0) break;
                }
                else wholeLen = requestBytes.length - sentBytes;
                // Now get how much to send, this may not be the same as
                // wholeLen if we are not sending the last one
                int partLen = wholeLen;
                if (partLen > remaining) partLen = remaining;
                // Add the header and trailer, then the pad
                int size = partLen + headerSize + secAuthSize;
                boolean hasAuthTrailer = secAuthSize != 0;
                if (hasAuthTrailer)
                {
                    int alignedIn = headerSize + partLen;
                    int pad = alignment - (alignedIn % alignment);
                    if (pad == alignment) pad = 0;
                    size += pad;
                }
                boolean isLastFrag = false;
                if (wholeLen <= remaining) isLastFrag = true;
                else isLastFrag = false;
                // Nothing is logged when the first fragment is also the last
                logFragment:
                if (!firstFragment || !isLastFrag)
                {
                    if (firstFragment)
                    {
                        // First fragment
                        Log.log(Log.LEVEL_DEBUG, decodeString("") + getName() + decodeString("")
                                + call);
                        if (controlFlag == 0) break logFragment;
                    }
                    if (isLastFrag)
                    {
                        // Last fragment
                        Log.log(Log.LEVEL_DEBUG, decodeString("") + getName() + decodeString("")
                                + call);
                        if (controlFlag == 0) break logFragment;
                    }
                    // Middle fragment
                    Log.log(Log.LEVEL_DEBUG, decodeString("") + getName()
                            + decodeString("") + call);
                }
                // Set the various flags
                int flag = 0;
                IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator
                        .getObj(this);
                if (firstFragment) flag |= constants.getValue(24);
                if (isLastFrag) flag |= constants.getValue(25);
                if (objUuid != null) flag |= constants.getValue(27);
                // No longer the first fragment
                firstFragment = false;
                // Now set up the header for this fragment
                AuthTrailer header = new AuthTrailer(constants.getValue(0),
                        flag, call, size,
                        (channel.getAuth() instanceof NullAuth) ? 0
                                : 16);
                // Then we begin to pack this fragment
                out = channel.newOutputStream();
                // Write the header
                header.write(out);
                // Write the length of the whole body
                out.writeUnsignedInt((long) requestBytes.length, decodeString(""), decodeString(""));
                // Write the context id of the interface
                out.writeUnsignedShort(channel.getContextId(interfaceId), decodeString(""), decodeString(""));
                // Write the operation number
                out.writeUnsignedShort(getOpnum(), decodeString(""), decodeString(""));
                // The object uuid is optional
                if (objUuid != null) out.writeUuid(objUuid, decodeString(""));
                // Write the bytes of the body in this fragment
                out.writeBytes(requestBytes, sentBytes, partLen, null);
                sentBytes += partLen;
                out.setAligning(true);
                // Write the security trailer
                writeAuthTrailer(channel, out);
                // Send the fragment
                channel.send(out.toByteArray());
                out.trace(out.toByteArray());
                checkDone = true;
            }
            if (wholeLen != 0)
            {
                // No response is awaited
                channel.discardResponse(new Long(call));
                return;
            }
            //  Get the raw bytes back as a vector, each vector element is a DCE/RPC fragment
            Vector fragments = channel.getResponses(new Long(call));
            //  Process the response - looking only at the first sub-response
            byte[] bytes = (byte[]) fragments.firstElement();
            //  Use the first response to build a UnmarshalReader
            UnmarshalReader responseReader = channel.newReader(bytes);
            boolean isLE = responseReader.isLittleEndian();
            AuthTrailer responseHeader = new AuthTrailer(responseReader);
            //  We expect a response
            IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator
                    .getObj(this);
            if (responseHeader.getPacketType() != constants.getValue(1))
            {
                //  The only other value we support here is a fault
                if (responseHeader.getPacketType() != constants.getValue(2))
                {
                    Object[] args = { getName(), Long.toString(call),
                                        Integer.toString(responseHeader.getPacketType()) };
                    Log.logError(ErrorMessages.translate(ErrorMessages.RPC_PROTOCOL_ERROR, args));
                    throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESPONSE_BUT_GOT,
                                    Integer.toString(responseHeader.getPacketType())));
                }
                //  Fault, read from the first fragment
                HResultException fault = new HResultException(responseReader);
                out.trace(bytes);
                Object[] args = { Long.toString(fault.getErrorCode()), getName(),
                                    Long.toString(call) };
                Log.logError(ErrorMessages.translate(ErrorMessages.RPC_FAULT_RECEIVED, args));
                throw new AutomationException(fault.getErrorCode(), ErrorMessages.INVOKE);
            }
            //  We are dealing with a result, so extract the number of bytes in the body
            Log.log(Log.LEVEL_WARN, decodeString("") + getName() + decodeString("")
                    + call);
            int respLen = (int) responseReader.readUnsignedInt(decodeString(""), decodeString(""));
            responseReader.readUnsignedShort(decodeString(""), decodeString(""));
            responseReader.readUnsignedByte(decodeString(""), decodeString(""));
            responseReader.readUnsignedByte(decodeString(""), decodeString(""));
            int padLen = responseHeader.getAuthLength();
            if (padLen != 0) padLen += 8;
            padLen += 24;
            //  Collect the bodies of all fragments into a single buffer
            int available = 0;
            for (Enumeration f = fragments.elements(); f.hasMoreElements();)
            {
                available += ((byte[]) f.nextElement()).length;
            }
            ByteArrayOutputStream baostream = new ByteArrayOutputStream(
                    (respLen < 0 || respLen > available) ? available : respLen);
            Enumeration e = fragments.elements();
            boolean checkEnd = controlFlag == 0;
            while (true)
            {
                if (checkEnd && !e.hasMoreElements())
                {
                    //  Get the final complete response into a buffer
                    responseBytes = baostream.toByteArray();
                    out.trace(responseBytes);
                    //  Re-create the reader over the complete response
                    responseReader = channel.newOrderedReader(responseBytes, isLE);
                    responseReader.setAligning(true);
                    //  Read the response
                    readBody(responseReader);
                    if (controlFlag == 0) break;
                }
                else bytes = (byte[]) e.nextElement();
                baostream.write(bytes, 24,
                        bytes.length - padLen - (padLen == 24 ? 0 : bytes[bytes.length - padLen + 26] & 0xff));
                checkEnd = true;
            }
        }
        finally
        {
            // Remove the causality id if we used one
            if (callCookie != 0 && objectUuid != null)
                CausalityTracker.removeCausalityId(callCookie, getName(), objectUuid);
            // Release the connection in use flag
            ComChannel.release(channel);
        }
    }

    private static String decodeString(String s)
    {
        char[] a = s.toCharArray();
        for (int i = 0, l = a.length; i < l; i++)
        {
            a[i] ^= ((i % 5 == 0) ? 8 : (i % 5 == 1) ? 28
                    : (i % 5 == 2) ? 24 : (i % 5 == 3) ? 125 : 105);
        }
        return new String(a);
    }

}
