package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

/** 
 * This holds the ORPC request task info.
 *
 * <P> Services one ORPC request on a worker thread: the call is dispatched
 * to the target IPID and the reply is sent back through the responder.
 */
final class OrpcRequestTask implements Executable
{
    private LicenseRegistry exporter;
    private UnmarshalReader packet;
    private MarshalWriter replyStream;
    private int methodNumber;
    private long requestId;
    private int channelId;
    private Uuid ipid;
    private int authLevel;
    private Uuid threadKey;
    private ServerConnection responder;
    CallerCredentials callerCredentials;

    private static boolean useThreadContext =
        PropertyConfig.useObjectThreadContext();

    OrpcRequestTask(
        LicenseRegistry exporter,
        ServerConnection responder,
        UnmarshalReader packet,
        MarshalWriter replyStream,
        int methodNumber,
        long requestId,
        int channelId,
        Uuid ipid,
        Uuid threadKey,
        int authLevel,
        CallerCredentials callerCredentials)
    {
        this.responder = responder;
        this.exporter = exporter;
        this.packet = packet;
        this.replyStream = replyStream;
        this.methodNumber = methodNumber;
        this.requestId = requestId;
        this.channelId = channelId;
        this.ipid = ipid;
        this.threadKey = threadKey;
        this.authLevel = authLevel;
        this.callerCredentials = callerCredentials;
    }

    private OrpcRequestTask()
    {
    }

    public void execute()
    {
        process();
    }

    /**
     * Processes the request on the worker thread and sends the reply.
     */
    private void process()
    {
        AutomationException error = null;
        try
        {
            // Let the reply stream grow as needed; its contents are copied
            // into a fresh stream once the call is done.
            replyStream.setGrowable(true);

            if (ipid == null)
            {
                Log.log(Log.LEVEL_ERROR, ErrorMessages.RECEIVED_A_REQUEST_WITH_NO_IPID);
                throw new HResultException(2147549459L);
            }

            // construct apartment id from the thread uuid instance
            CausalityTracker.setThreadUuid(threadKey);

            Log.log(Log.LEVEL_DEBUG, decode("") + ipid
                + decode("") + methodNumber);

            if (ipid.equals(LicenseRegistry.getInstanceUuid()))
            {
                // method invocation is directed at IRemUnknown ipid
                switch (methodNumber)
                {
                    case 3: // RemQueryInterface
                        exporter.handleRemUnknown(packet, replyStream);
                        break;
                    case 4:
                        exporter.handleRemAddRef(packet, replyStream);
                        break;
                    case 5:
                        exporter.handleRemRelease(packet, replyStream);
                        break;
                    default:
                        Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(
                            ErrorMessages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD,
                                Integer.toString(methodNumber)));
                        throw new HResultException(1745L);
                }
            }
            else
            {
                // method invocation is directed at application ipid
                ComObjectStub entry = LicenseRegistry
                    .getEntryByUuid(ipid);
                if (entry == null)
                {
                    Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(
                        ErrorMessages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID,
                            ipid, Integer.toString(methodNumber)));
                    Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(
                        ErrorMessages.OBJECT_EXPORTER_IPID_IS,
                            LicenseRegistry.getInstanceUuid()));
                    throw new HResultException(2147549459L);
                }

                error = entry.invokeOnIpid(packet, replyStream, ipid,
                    methodNumber);
            }

            // now process any auth trailer. We use the trailer to update
            // some information about our pings.
            long oid = 0;
            if (authLevel != 0)
            {
                oid = readAuthTrailer(packet);
            }

            // copy the marshalled result into a fresh stream behind the
            // fault body, then send the completed message
            byte[] cloneBuffer = replyStream.toByteArray2();
            replyStream = replyStream.cloneStream();
            replyStream.setGrowable(true);
            ServerConnection.writeFaultBody(replyStream, error);
            replyStream.writeBytes(cloneBuffer, 0, cloneBuffer.length,
                null);
            responder.sendFragments(replyStream, requestId, channelId,
                oid);
            return;
        }
        catch (HResultException e)
        {
            // clear return buffer and serialize the DCOM exception info block
            responder.sendReply(e, requestId, channelId);
            return;
        }
        catch (IOException e)
        {
            Log.log(Log.LEVEL_ERROR,
                ErrorMessages.translate(
                    ErrorMessages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, e));
            return;
        }
        finally
        {
            CausalityTracker.clearThreadUuid();
        }
    }

    /**
     * Reads the trailer from the stream and returns the oid
     *
     * @param in the stream to read from
     * @return the oid
     */
    long readAuthTrailer(UnmarshalReader in) throws IOException
    {
        in.align(4); // the sec_trailer is 4-byte aligned (MS-RPCE 2.2.2.11)

        // calculate how much left is our security info
        int len = in.available() - 24;
        long oid = 0;
        if (len >= 0)
        {
            in.readFully(new byte[len],
                decode(""));
            int i = in.readUnsignedByte(
                decode(""),
                    decode(""));
            if (i != RpcBind.AUTH_TYPE_NTLM)
            {
                // here's the trick, try to make sure that we understand what
                // we're dealing with vis-a-vis our auth fields. Theoretically,
                // if this value is different from 0xA, then our length
                // calculation is incorrect.
                Log.logError(ErrorMessages.translate(
                    ErrorMessages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, i));
            }

            in.readUnsignedByte(
                decode(""),
                    decode(""));
            in.readUnsignedByte(
                decode(""),
                    decode(""));
            in.readUnsignedByte(
                decode(""),
                    decode(""));
            oid = in.readUnsignedInt(
                decode(""),
                    decode(""));
            in.readFully(new byte[16],
                decode(""));
            in.endStruct();
        }

        // return what we're able to find as the object id
        return oid;
    }

    /**
     * Submits an OrpcRequestTask to the executor. If the submission is
     * rejected, a rejection reply is sent back to the caller.
     * <p>
     * Any submission errors that may occur are logged and not allowed to
     * bubble up the stack.
     *
     * @param task the task to submit.
     */
    static void submit(OrpcRequestTask task)
    {
        // compute the context of the worker: either the target object's
        // thread context or the caller's thread key
        ObjectProxy entry = null;
        Object context = null;
        if (useThreadContext)
        {
            entry = LicenseRegistry.getEntryByUuid(task.ipid);
            if (entry == null)
            {
                context = task.threadKey;
            }
            else
            {
                context = entry.getThreadContext();
            }
        }
        else
        {
            context = task.threadKey;
        }

        Log.logDebug(decode("") + context);

        // at this point, we have the context that we're going to submit. If you
        // add new methods that need to have their own thread queues, revisit the
        // code above to tweak the context that is used for processing
        if (!Dispatch.getExecutor().executeOnce(task,
            context, task.callerCredentials))
        {
            // the call was not accepted, so send an error reply in order
            // to reject it
            try
            {
                task.responder.sendReply(
                    new HResultException(2147549185L), task.requestId,
                        task.channelId);
            }
            catch (Throwable th)
            {
                // we don't particularly care if we can't handle an exception
                // at this point in time, but at least put in a log message
                Log.logError(ErrorMessages.translate(
                    ErrorMessages.EXCEPTION_REJECTING_CALL, th));
            }
        }
    }

    // Gets the value of xored string.

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i=0; i<chars.length; i++)
        {
            switch(i % 5)
            {
                case 0: chars[i] = (char)(chars[i]^0x7F); break;
                case 1: chars[i] = (char)(chars[i]^'[');  break;
                case 2: chars[i] = (char)(chars[i]^0x11); break;
                case 3: chars[i] = (char)(chars[i]^'3');  break;
                default: chars[i] = (char)(chars[i]^'w'); break;
            }
        }
        return new String(chars);
    }
}
