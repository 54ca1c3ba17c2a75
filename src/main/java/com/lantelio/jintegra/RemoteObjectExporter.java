package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>RemoteObjectExporter</code> keeps track of the references held on one
 * remote object and sends the reference counting and method call requests to it.
 */

final class RemoteObjectExporter
{

    // marks if the object has been released from the server.  set in releaseAll()
    // and afterwards no com objects of this exporter are valid
    volatile boolean released = false;
    private static boolean disposeWhenIdle = PropertyConfig.isDisposeWhenIdle();
    // the oxid of this object exporter
    private long oxid;

    // counts the references held per object interface
    private Hashtable refsByUuid = new Hashtable(); // key=Uuid, value=RefCount

    // counts the references held per oid
    private Hashtable refsByOid = new Hashtable(); //  key=Long (oid), value=RefCount

    // references batched here until flushBatchedRefs() releases them
    private Hashtable batchedRefs = new Hashtable(); // key=Uuid, value=RefCount

    private OxidResolverClient resolver;
    private NameTable endpoint;

    // boolean value that indicates if async releases are enabled
    static boolean asyncReleaseEnabled = Dispatch.isAsyncRelease();

    private Uuid objectUuid;
    AuthInfo authInfo;

    long getOxid()
    {
        return oxid;
    }

    int getMajorVersion()
    {
        return this.resolver.getMajorVersion();
    }

    int getMinorVersion()
    {
        return this.resolver.getMinorVersion();
    }

    /**
     * Adds references to the counts of the object interface and of its oid.
     *
     * @param uuidOfObjectsInterface uuid of object and interface to reference.
     * @param oid                oid of the object
     * @param weight             number of references to add
     */
    void addRef(Uuid uuidOfObjectsInterface, long oid,
                int weight)
    {
        Log.log(Log.LEVEL_WARN,
                decode("") + weight + decode("") + uuidOfObjectsInterface + decode("") + oid);
        int countRefTable;
        int countRefOidTable;

        // holders stored when the uuid or the oid is not yet in its table
        RefCount intTableValue;
        RefCount intTableOidValue;
        intTableValue = new RefCount(weight);
        intTableOidValue = new RefCount(weight);


        RefCount existingValue = null;
        RefCount existingOidValue = null;
        String oldLogMsg = "";
        // boxed oid used as table key
        Long lOid = new Long(oid);

        boolean objectNotExists = false;
        boolean oidNotExists = false;

        // synchronize on this so that all table operations complete together
        synchronized (this)
        {

            // check if UUID was used before
            existingValue = (RefCount)refsByUuid.get(uuidOfObjectsInterface);

            Log.log(Log.LEVEL_DEBUG, decode("") + existingValue);

            // check if the object existed in the table
            if (null == existingValue)
            {
                objectNotExists = true;
            }
            if (objectNotExists)
            { // table does not have the uuid
                refsByUuid.put(uuidOfObjectsInterface, intTableValue);
                if (Dispatch.debugFlag != 0)
                {
                    existingValue.add(weight);
                }
            }
            else
            {
                existingValue.add(weight);
            }
            countRefTable = objectNotExists ? weight : existingValue.count;

            // check if the OID object was referenced before
            existingOidValue = (RefCount)refsByOid.get(lOid);

            Log.log(Log.LEVEL_DEBUG, decode("") + existingOidValue);

            if (null == existingOidValue)
            {
                oidNotExists = true;
            }
            if (oidNotExists)
            { // table does not have the OID
                refsByOid.put(lOid, intTableOidValue);
                if (Dispatch.debugFlag != 0)
                {
                    existingOidValue.add(weight);
                }
            }
            else
            {
                existingOidValue.add(weight);
            }
            countRefOidTable = oidNotExists ? weight : existingOidValue.count;
        } // synchronized
        oldLogMsg = decode("") + uuidOfObjectsInterface + decode("") + countRefTable;
        Log.log(Log.LEVEL_DEBUG,
                oldLogMsg + decode("") + oid + decode("") + countRefOidTable);

    }

    /**
     * Decrements the reference counts of the object interface and of its oid and
     * drops the entries whose count reaches zero.
     *
     * @param uuidOfObjectsInterface uuid of object and interface to release.
     * @param oid                oid of the object
     * @param weight             number of references to remove
     */
    void releaseRef(Uuid uuidOfObjectsInterface, long oid, int weight)
    {
        Log.log(Log.LEVEL_DEBUG,
                decode("") + weight + decode("") + uuidOfObjectsInterface + decode("") + oid);
        int countRefTable = 0;
        int countRefOidTable = 0;


        RefCount intTableValue = null;
        RefCount intTableOidValue = null;


        String oldLogMsg = "";
        // boxed oid used as table key
        Long lOid = new Long(oid);

        // synchronize on this so that only decrements and checks occur together
        synchronized (this)
        {

            intTableValue = (RefCount)refsByUuid.get(uuidOfObjectsInterface);
            if (null != intTableValue)
            {
                intTableValue.subtract(weight);
                countRefTable = intTableValue.count;


                if (0 == countRefTable)
                {
                    refsByUuid.remove(uuidOfObjectsInterface);
                }


            }

            // try also with the OID
            intTableOidValue = (RefCount)refsByOid.get(lOid);
            if (null != intTableOidValue)
            {
                intTableOidValue.subtract(weight);
                countRefOidTable = intTableOidValue.count;

                if (0 == countRefOidTable)
                {
                    refsByOid.remove(lOid);
                }
            }

            // no references left in either table: tell the resolver
            if (disposeWhenIdle && refsByUuid.size() == 0 &&
                    refsByOid.size() == 0)
            {
                resolver.removeEntry(this.oxid);
            }
        } // synchronized        

        if (null == intTableValue)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decode(""), uuidOfObjectsInterface));
            oldLogMsg = "";
        }
        else
        {
            oldLogMsg = decode("") + uuidOfObjectsInterface + decode("") + countRefTable;
        }

        if (countRefTable < 0)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decode(""), uuidOfObjectsInterface));
        }

        if (null == intTableOidValue)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decode(""), Long.toString(oid)));
        }
        else
        {
            oldLogMsg = oldLogMsg + decode("") + lOid + decode("") + countRefOidTable;
        }

        if (countRefOidTable < 0)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decode(""), Long.toString(oid)));
        }
        Log.log(Log.LEVEL_DEBUG, oldLogMsg);

    }

    /**
     * Sends releases for ALL of the com objects in the hashtable. Makes ONE RPC to release
     * all of the refs.
     */
    synchronized void releaseAll()
    {
        released = true; // async releases of this exporter are dropped from now on

        // Flush batched refs first.
        flushBatchedRefs();
        if ((0 == refsByUuid.size()))
        {
            return; // nothing to release
        }

        Log.log(Log.LEVEL_DEBUG,
                decode("") + refsByUuid.size() + decode(""));

        // build batch release and make ONE release remote reference to the server object
        Rpc releaseBatch = new ReleaseRpc(refsByUuid);
        releaseBatch.setVersion(getMajorVersion(), getMinorVersion());

        try
        {
            ensureConnected();
            ComChannel channel = ComChannel.forEndpoint(endpoint, ComClassInfo.IID_IREM_UNKNOWN,
                    null);
            releaseBatch.sendRequest(channel, objectUuid, oxid, ComClassInfo.IID_IREM_UNKNOWN);
        }
        catch (IOException ioe)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS, ioe));
        }
        //regardless of success, mark the Com object as released
        released = true;


    }


    // adds the oids referenced by this exporter to the vector, skipping ones already there
    void collectOids(Vector allOids)
    {
        Enumeration refCollection = ((Hashtable)this.refsByOid.clone()).keys();

        while (refCollection.hasMoreElements())
        {
            Object oldOid = refCollection.nextElement();
            if (!allOids.contains(oldOid))
            {
                allOids.addElement(oldOid);
            }
        }
    }

    /**
     * Creates an exporter bound to the given entry point and endpoint.
     */
    RemoteObjectExporter(long oxid, Uuid entryPoint,
                         NameTable endpoint)
    {
        super();
        Log.log(Log.LEVEL_WARN, decode("") + oxid + decode("") + entryPoint + decode("") + endpoint);

        this.oxid = oxid;
        this.objectUuid = entryPoint;
        this.endpoint = endpoint;
    }

    RemoteObjectExporter(long oxid, OxidResolverClient resolver)
    {
        super();
        Log.log(Log.LEVEL_WARN, decode("") + oxid + decode("") + resolver);
        this.oxid = oxid;
        this.resolver = resolver;
    }

    /**
     * Rebinds this object to a new entry point and endpoint.
     */
    void rebind(Uuid entryPoint, NameTable endpoint)
    {
        Log.log(Log.LEVEL_WARN, decode("") + oxid + decode("") + entryPoint + decode("") + endpoint);
        this.objectUuid = entryPoint;
        this.endpoint = endpoint;
    }

    /**
     * Connects to the server through the resolver if no endpoint is bound yet.
     */
    private void ensureConnected() throws IOException
    {
        if (endpoint == null)
        {
            Log.log(Log.LEVEL_DEBUG, decode("") + this);

            synchronized (this)
            {
                // recheck, may have been connected by now
                if (this.endpoint == null)
                {
                    // connect and bind to server
                    this.resolver.resolveOxid(this, this.authInfo);
                }
            }

        }
    }

    /**
     * Sends an add reference request to the server and then counts the
     * references locally through addRef.
     */
    void addRemoteRef(Uuid uuidOfObjectsInterface, long oid, int weight, AuthInfo authInfo) throws IOException
    {
        Log.log(Log.LEVEL_DEBUG, decode("") + uuidOfObjectsInterface);
        Rpc addRefReq = new RemAddRef(uuidOfObjectsInterface, weight);
        addRefReq.setVersion(getMajorVersion(), getMinorVersion());
        this.ensureConnected();
        ComChannel channel = ComChannel.forEndpoint(this.endpoint,
                ComClassInfo.IID_IREM_UNKNOWN, authInfo);
        addRefReq.sendRequest(channel, objectUuid, this.oxid, ComClassInfo.IID_IREM_UNKNOWN);
        this.addRef(uuidOfObjectsInterface, oid, weight);
    }

    /**
     * Batches references that flushBatchedRefs() releases later.
     */
    void addBatchedRef(Uuid uuidOfObjectsInterface, long oid, int weight)
    {

        RefCount intTableValue = new RefCount(weight);

        synchronized (this)
        {
            RefCount existingValue = (RefCount)
                    batchedRefs.get(uuidOfObjectsInterface);
            if (null == existingValue)
            {
                batchedRefs.put(uuidOfObjectsInterface, intTableValue);
                if (Dispatch.debugFlag != 0)
                {
                    existingValue.add(weight);
                }
            }
            else
            {
                existingValue.add(weight);
            }
        }
    }

    /**
     * Flush batched refs.
     */
    void flushBatchedRefs()
    {
        Log.log(Log.LEVEL_DEBUG, decode(""));
        Hashtable batchedRefsToFlush;

        Hashtable newBatch = new Hashtable();

        synchronized (this)
        {
            batchedRefsToFlush = this.batchedRefs;
            this.batchedRefs = newBatch;
        }

        if (0 == batchedRefsToFlush.size())
        {
            Log.log(Log.LEVEL_DEBUG, decode(""));
            return; // nothing batched
        }

        Log.log(Log.LEVEL_WARN, "" + this + decode("") + batchedRefsToFlush.size() + decode(""));

        // build batch release and make ONE release remote reference to the server object
        Rpc releaseBatch = new ReleaseRpc(batchedRefsToFlush);
        releaseBatch.setVersion(getMajorVersion(), getMinorVersion());

        try
        {
            Log.log(Log.LEVEL_DEBUG, this + decode(""));
            ensureConnected();
            Log.log(Log.LEVEL_DEBUG, this + decode(""));
            ComChannel channel = ComChannel.forEndpoint(endpoint, ComClassInfo.IID_IREM_UNKNOWN,
                    null);
            Log.log(Log.LEVEL_DEBUG, this + decode(""));
            releaseBatch.sendRequest(channel, objectUuid, oxid, ComClassInfo.IID_IREM_UNKNOWN);
            Log.log(Log.LEVEL_DEBUG, decode(""));
        }
        catch (IOException ioe)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_BATCHED_OBJ_REFS, batchedRefsToFlush, ioe));
        }       
        
    }

    void releaseRemote(Uuid uuidOfObjectsInterface, long oid, int weight, boolean fromFinalize, AuthInfo authInfo) throws IOException
    {
        // hand the release to a task unless called from a finalizer
        if (asyncReleaseEnabled && !fromFinalize)
        {
            Dispatch.getExecutor().executeOnce(new ReleaseTask(this,
                    uuidOfObjectsInterface, oid, weight), null, null);
            return;
        }

        // perform release decrement.
        this.releaseRef(uuidOfObjectsInterface, oid, weight);
        Rpc releaseReq = new ReleaseRpc(uuidOfObjectsInterface, weight);
        releaseReq.setVersion(getMajorVersion(), getMinorVersion());
        try
        {
            this.ensureConnected();
            ComChannel channel = ComChannel.forEndpoint(this.endpoint,
                    ComClassInfo.IID_IREM_UNKNOWN, authInfo);
            releaseReq.sendRequest(channel, this.objectUuid, this.oxid, ComClassInfo.IID_IREM_UNKNOWN);

        }
        catch (IOException ioe)
        {
            // failures of the remote release are ignored
        }
    }


    /**
     * Queries the remote object for an interface. Returns the reference to it, or
     * null if the server returned none.
     */
    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo authInfo) throws IOException
    {
        checkNotReleased();
        Log.log(Log.LEVEL_DEBUG, decode("") + iid + decode("") + ipid);

        if (iid == null)
        {
            throw new NullPointerException();
        }
        // create a new query interface rpc
        QueryInterfaceRpc rpcRequest = new QueryInterfaceRpc(ipid,
                iid);
        rpcRequest.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        ComChannel channel = ComChannel.forEndpoint(this.endpoint,
                ComClassInfo.IID_IREM_UNKNOWN, authInfo);
        rpcRequest.sendRequest(channel, objectUuid, this.oxid, ComClassInfo.IID_IREM_UNKNOWN);

        // get the response
        if (rpcRequest.getResult() == null)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, ipid));
            return null;
        }

        StdObjRef stdRef = rpcRequest.getResult();
        stdRef.attach(resolver.getEndpoint(),
                this, iid);
        return stdRef;
    }


    /**
     * Sends the rpc over a channel bound to the called interface.
     */
    void callRemote(Uuid ipid, Rpc rpcRequest, Uuid interfaceBeingCalled, AuthInfo authInfo) throws IOException
    {
        checkNotReleased();
        ensureConnected();
        ComChannel channel = ComChannel.forEndpoint(endpoint,
                interfaceBeingCalled, authInfo);
        channel.setInterfaceId(interfaceBeingCalled);
        // set expected version
        rpcRequest.setVersion(getMajorVersion(), getMinorVersion());
        rpcRequest.sendRequest(channel, ipid, oxid,
                interfaceBeingCalled);
    }

    /**
     * Throws if this object has already been released.
     */
    private void checkNotReleased()
    {
        if (released)
        {
            String exception = ErrorMessages.translate(ErrorMessages.CANNOT_USE_COM_OBJS, decode(""));

            Log.logError(exception);
            throw new RuntimeException(exception);
        }
    }

    public String toString()
    {
        return ErrorMessages.translate(ErrorMessages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(oxid), endpoint);
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        int length = cs.length;
        for (int i = 0; i < length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 108;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs);
    }

}
