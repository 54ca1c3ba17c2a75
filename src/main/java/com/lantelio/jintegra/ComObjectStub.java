/*
 * Exposes one local Java object to remote COM clients and turns each incoming call, named by an
 * IPID and a method slot number, into work on that object. The constructors register a set of
 * fixed IPIDs and an object id in LicenseRegistry so that requests find this stub. invokeOnIpid
 * routes each request to handlers for IDispatch, IConnectionPointContainer, ISupportErrorInfo,
 * bound connection points and connection enumerations, or else to interfaces described in
 * interfaceDescs. Handlers read from an UnmarshalReader and write a reply, ending in a result
 * code, to a MarshalWriter. A reference count decides when releaseAll removes every registry entry
 * and detaches the target.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Server-side stub that exposes a local object to remote clients.<p>
 * Besides the interfaces of the object itself it answers IDispatch,
 * IConnectionPointContainer, ISupportErrorInfo, connection points and
 * connection enumerations.
 */
final class ComObjectStub extends ObjectProxy {
    /**
     * Maps each IPID handed out by createRefForIid or registerInterface to the InterfaceDesc that
     * invokeMethod uses to find and call the member for a slot number.
     */
    private Hashtable interfaceDescs = new Hashtable(); // IPID, InterfaceDesc
    /**
     * Connection point IPIDs created by findConnectionPoint, each mapped to the DispatchRegistry
     * that holds the sinks advised on it; a hit here sends the call to handleConnectionMethod.
     */
    private Hashtable registriesByIpid = new Hashtable(); // IPID, DispatchRegistry
    /**
     * Shared source of object ids, seeded with the current time in milliseconds when the class
     * loads and advanced by one per stub, always under idLock.
     */
    private static long idCounter = System.currentTimeMillis();
    private static Object idLock = new Object();
    /**
     * Id written into every StdObjRef this stub creates and registered with
     * LicenseRegistry.putEntryById; it is either drawn from idCounter or supplied by the caller.
     */
    private long id;
    /**
     * The fixed IPIDs below are created with the stub, one per built-in interface, and are reused
     * for every reference to that interface rather than made per request.
     */
    private Uuid dispatchIpid = new Uuid();
    private Uuid containerIpid = new Uuid();
    private Uuid errorInfoIpid = new Uuid();
    private Uuid secondaryIpid = new Uuid();
    private Uuid unknownIpid = new Uuid();
    private Uuid enumConnectionsIpid = new Uuid();
    long refCount = 0; // number of cPublicRefs we think we still own
    /**
     * Only touch updates this after construction; remainingLifetime compares it against the
     * configured idle limit.
     */
    private long lastUsedTime = System.currentTimeMillis(); // last time we were accessed
    /**
     * Sequence number taken from the static instanceCount when the stub is built.
     */
    int instanceNumber;
    /**
     * Shared count of stubs created, advanced by both constructors.
     */
    static volatile int instanceCount = 0;
    Throwable lastError = null;

    /**
     * We reference count all createRefs until they are explicitly released or a timeout occurs.
     * @param number the number of references added
     */
    synchronized void addRefs(int number)
    {
        // Each call adds the public reference count carried by one new StdObjRef, or 1 from a
        // constructor; for example, if refCount is 2 and a new ref carries 5, refCount becomes 7.
        refCount+=number;
        // reset the pending release time unless it has been disabled (-1)
        if (countZeroTime != -1L) countZeroTime = 0;
        Log.log(Log.LEVEL_DEBUG, decodeString("") + refCount + decodeString("") + this);
    }

    /**
     * Release a number of references created by previous createRefs
     * We remove this object from the registry once all the refs have been released
     */
    synchronized  void releaseRefs(long number)
    {
        // The count falls by the number of public references returned. releaseAll is triggered
        // only when the count reaches exactly zero, so the amounts released must match those added
        // through addRefs.
        refCount-=number;
        Log.log(Log.LEVEL_DEBUG, decodeString("") + refCount + decodeString("") + this);
        if (refCount == 0)
        {
            Log.log(Log.LEVEL_DEBUG, this + decodeString(""));
            // Removes all of this stub's registry entries and clears target and mutex, so later
            // calls can no longer reach the wrapped object.
            releaseAll();
            if (Dispatch.controlFlag == 0) return;
        }
        // Example: a stub built with pinging on starts at 2, one reference from addRefs(1) and one
        // for pinging; when a release brings refCount down to 1, the release time becomes now plus
        // pingTimeout.
        if (countZeroTime != -1L && refCount == 1 && ObjectProxy.pingTimeout != 0) // if pinging is on and the only reference is from the auto-releaser, then set the time to release
        {
            countZeroTime = System.currentTimeMillis() + ObjectProxy.pingTimeout;
        }
    }

    /**
     * Returns how long to wait before checking this object again.
     * If released, return 120000 (2mins).
     * If the object has been idle longer than the configured number of minutes all its references are released.
     * @param currentTime the current time in millis
     */
    synchronized  long remainingLifetime(long currentTime)
    {
        // A released stub has nothing left to expire, so the caller is asked only to check again
        // after two minutes.
        if (refCount == 0) return 120000L; // check again in a little while
        Log.log(Log.LEVEL_DEBUG, this + decodeString("") + (currentTime - lastUsedTime)/1000 + decodeString(""));
        // A maximum of zero minutes turns idle expiry off, and the method then returns 0.
        if (PropertyConfig.getMaxIdleMinutes() != 0)
        {
            // Example: with a limit of 10 minutes the cutoff is currentTime minus 600000 ms. A
            // stub last used 11 minutes ago is older than that cutoff, so all its references are
            // released at once.
            if (lastUsedTime < currentTime - (PropertyConfig.getMaxIdleMinutes() * 60 * 1000))
            {
                Log.log(Log.LEVEL_WARN, this + decodeString("") + PropertyConfig.getMaxIdleMinutes() + decodeString(""));
                // Releasing the whole count makes refCount reach zero, so releaseRefs runs
                // releaseAll while this monitor is already held; Java synchronized methods are
                // reentrant, so the nested call does not block.
                releaseRefs(refCount);
                return 120000L;
            }
            else return (lastUsedTime + (PropertyConfig.getMaxIdleMinutes() * 60 * 1000)) - currentTime; // check again when max time is up
        }
        return 0;
    }

    /**
     * release all references to this object
     */
    private void releaseAll()
    {
        // Each fixed IPID is unregistered so incoming requests for it no longer resolve to this
        // stub.
        if (dispatchIpid != null) LicenseRegistry.removeEntryByUuid(dispatchIpid);
        if (containerIpid != null) LicenseRegistry.removeEntryByUuid(containerIpid);
        if (errorInfoIpid != null) LicenseRegistry.removeEntryByUuid(errorInfoIpid);
        if (secondaryIpid != null) LicenseRegistry.removeEntryByUuid(secondaryIpid);
        if (unknownIpid != null) LicenseRegistry.removeEntryByUuid(unknownIpid);
        if (enumConnectionsIpid != null)
        {
            LicenseRegistry.removeEntryByUuid(enumConnectionsIpid);
            if (target instanceof ConnectionEnum) ((ConnectionEnum) target).release(enumConnectionsIpid); // release the enclosed enum
        }
        if (interfaceDescs != null)
        {
            // IPIDs created on demand by createRefForIid and registerInterface are unregistered as
            // well.
            Enumeration e = interfaceDescs.keys();
            while (e.hasMoreElements())
            {
                LicenseRegistry.removeEntryByUuid((Uuid)e.nextElement());
            }
        }
        if (registriesByIpid != null)
        {
            Enumeration e = registriesByIpid.keys();
            while (e.hasMoreElements())
            {
                Uuid ipid = ((Uuid)e.nextElement());
                // The entry is removed from the Hashtable while its key Enumeration is still being
                // walked; Hashtable enumerations, unlike its iterators, do not fail fast on such
                // changes.
                registriesByIpid.remove(ipid);
                LicenseRegistry.removeEntryByUuid(ipid);
            }
        }
        // registriesByIid is inherited. findConnectionPoint uses it as a cache of registries keyed
        // by event interface IID, and it is emptied here in the same way.
        if (registriesByIid != null)
        {
            Enumeration e = registriesByIid.keys();
            while (e.hasMoreElements())
            {
                Uuid iid = ((Uuid)e.nextElement());
                registriesByIid.remove(iid);
                LicenseRegistry.removeEntryByUuid(iid);
            }
        }
        // The id entry and the proxy mapping for the target are removed, and the target is handed
        // to Cleaner. The field is cleared only afterwards, because those calls still need the
        // target reference.
        LicenseRegistry.removeEntryById(id);
        LicenseRegistry.removeProxy(target);
        Cleaner.objectUnreferenced(target);
        target = null; // help the garbage collector along - application may still hold a reference to us
        mutex = null;
    }

    long getLastUsedTime(){ return lastUsedTime; }
    /**
     * Refreshes the idle clock that remainingLifetime compares against the configured maximum.
     */
    void touch(){ lastUsedTime = System.currentTimeMillis(); }

    /**
     * create a local object wrapper
     */
    ComObjectStub(Object _target, Object _mutex)
    {
        // Registers the fixed IPIDs and a newly drawn id so that incoming requests and id lookups
        // resolve to this stub.
        super(_target, _mutex);
        instanceNumber = instanceCount++;
        // The count starts at one; with pinging enabled another reference is added at the end,
        // giving 2.
        addRefs(1);
        // idLock guards the shared idCounter, which is touched only here, so two stubs built at
        // the same time never receive the same id.
        synchronized(idLock){id = idCounter++;}
        LicenseRegistry.putEntryByUuid(dispatchIpid, this);
        LicenseRegistry.putEntryByUuid(containerIpid, this);
        LicenseRegistry.putEntryByUuid(errorInfoIpid, this);
        LicenseRegistry.putEntryByUuid(secondaryIpid, this);
        LicenseRegistry.putEntryByUuid(enumConnectionsIpid, this);
        LicenseRegistry.putEntryById(id, this);
        if (ObjectProxy.pingTimeout != 0) addRefs(1); // hold an extra reference while pinging is enabled
    }

    /**
     * create a local object wrapper with known id
     */
    ComObjectStub(Object _target, long _id, Object _mutex)
    {
        // Unlike the other constructor, this one adds no initial reference, so refCount starts at
        // 0, or at 1 with pinging. The caller supplies the id, and idCounter is left unchanged.
        super(_target, _mutex);
        instanceNumber = instanceCount++;
        id = _id;
        LicenseRegistry.putEntryByUuid(dispatchIpid, this);
        LicenseRegistry.putEntryByUuid(containerIpid, this);
        LicenseRegistry.putEntryByUuid(errorInfoIpid, this);
        LicenseRegistry.putEntryByUuid(secondaryIpid, this);
        LicenseRegistry.putEntryByUuid(enumConnectionsIpid, this);
        LicenseRegistry.putEntryById(_id, this);
        if (ObjectProxy.pingTimeout != 0) addRefs(1); // hold an extra reference while pinging is enabled
    }

    /**
     * Generates a public ref from which dispatch interface access can be made.
     */
    StdObjRef createDispatchRef()
    {
        // The ref carries this stub's id, the registry start time, the request handler table and
        // the dispatch IPID. Its public reference count is added to refCount, so a later
        // releaseRefs balances it.
        StdObjRef ret = new StdObjRef(id, LicenseRegistry.getStartTime(), RemoteRequestHandler.getTable(), dispatchIpid);
        addRefs(ret.getCPublicRefs());
        return ret;
    }

    /**
     * Generates a public ref from which access to another interface can be made.
     */
     StdObjRef createRef(Uuid ipid)
    {
        // Works like createDispatchRef but for any IPID; the IPID must already be registered with
        // LicenseRegistry so that calls through the ref reach this stub.
        StdObjRef ret = new StdObjRef(id, LicenseRegistry.getStartTime(), RemoteRequestHandler.getTable(), ipid);
        addRefs(ret.getCPublicRefs());
        return ret;
    }

    /**
    * receives a request from the client and dispatches it to the handler of the interface
    * the ipid belongs to. Also deals with connection points
    */
    AutomationException invokeOnIpid(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter, Uuid ipid, int methodNum)
     throws IOException
   {
        // the IIDs are hidden and so all alike: a QueryInterface for IDispatch gets the container ipid too,
        // which therefore takes the IDispatch calls, all but FindConnectionPoint
        if (ipid.equals(containerIpid) && methodNum == 4)
        {
            // Only slot 4 on the container IPID is FindConnectionPoint; other slots on that IPID
            // skip this branch and are served by handleDispatchMethod below.
            handleConnectionPointContainerMethod ( unmarshalReader, marshalWriter, methodNum);
            // Dispatch.controlFlag decides whether the request ends here or continues to the later
            // checks; the same test follows every handler call in this class.
            if (Dispatch.controlFlag == 0) return null;
        }
        // if we have created a binding for this interface, then invoke the bound method on the entity we registered it with
        if (registriesByIpid.containsKey(ipid))
        {
            // Connection point IPIDs exist only in registriesByIpid and never in interfaceDescs,
            // so this check must come before the fallback to invokeMethod, which would find no
            // descriptor for them.
            handleConnectionMethod (unmarshalReader, marshalWriter, methodNum, ipid);
            if (Dispatch.controlFlag == 0) return null;
        }
        // Both the dispatch IPID and the container IPID accept the IDispatch slots, in line with
        // the comment above.
        if (ipid.equals(dispatchIpid) || ipid.equals(containerIpid))
        {
            handleDispatchMethod ( unmarshalReader, marshalWriter, methodNum );
            if (Dispatch.controlFlag == 0) return null;
        }
        if (ipid.equals(errorInfoIpid))
        {
            handleErrorInfoMethod ( unmarshalReader, marshalWriter, methodNum);
            if (Dispatch.controlFlag == 0) return null;
        }
        // The secondary IPID answers only slots 3 and 5, with constant values.
        if (ipid.equals(secondaryIpid) )
        {
            handleStandardMethod ( unmarshalReader, marshalWriter, methodNum );
            if (Dispatch.controlFlag == 0) return null;
        }
        // createRefForIid hands out a reference to this IPID only when the target is a
        // ConnectionEnum, which the Next handler relies on when it casts target.
        if (ipid.equals(enumConnectionsIpid) )
        {
            handleConnectionPointsMethod ( unmarshalReader, marshalWriter, methodNum, ipid );
            if (Dispatch.controlFlag == 0) return null;
        }
        //then it is a normal interface
        return invokeMethod(unmarshalReader, marshalWriter, ipid, methodNum);
    }

    /**
    * Answers methods 3 and 5 of the secondary interface with fixed values.
    */
    private void handleStandardMethod(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter,
                                           int methodNum)
        throws IOException
    {
        // In a COM vtable, slots 0 to 2 hold the IUnknown methods, so the slot numbers handled
        // here start at 3.
        switch (methodNum)
        {
            case 3:
                Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString(""));
                // Slot 3 replies with three fixed unsigned ints; nothing is read from the request.
                marshalWriter.writeUnsignedInt(1L, decodeString(""), decodeString(""));
                marshalWriter.writeUnsignedInt(1L, decodeString(""), decodeString(""));
                marshalWriter.writeUnsignedInt(1L, decodeString(""), decodeString(""));
                if (Dispatch.controlFlag == 0) return;
                // falls through
            case 5:
                Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString(""));
                // Slot 5 writes 1, 1 and then 0 in the final position, where other replies in this
                // class place the result code.
                marshalWriter.writeUnsignedInt(1L, decodeString(""), decodeString(""));
                marshalWriter.writeUnsignedInt(1L, decodeString(""), decodeString(""));
                marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
                if (Dispatch.controlFlag == 0) return;
                // falls through
            default:
                // Unknown slots are logged and rejected by throwing HResultException with a fixed
                // code; every handler in this class uses the same code for an unsupported slot.
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
                throw new HResultException(1745L);
        }
    }

    /**
    * Handles ISupportErrorInfo calls.
    */
    private void handleErrorInfoMethod(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter,
                                           int methodNum)
        throws IOException
    {
        switch (methodNum)
        {
            case 3:           // InterfaceSupportsErrorInfo
                unmarshalReader.begin(decodeString(""));
                // The IID is read so that the request is fully consumed and can be logged; the
                // answer does not depend on it.
                Uuid riid = unmarshalReader.readUuid(decodeString(""), decodeString(""));
                unmarshalReader.end();
                Log.log(Log.LEVEL_WARN, decodeString("") + this);
                Log.log(Log.LEVEL_DEBUG, decodeString("") + this + decodeString("") + riid);
                marshalWriter.begin(decodeString(""));
                // The same zero result is returned whatever IID was asked about.
                marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
                marshalWriter.end();
                if (Dispatch.controlFlag == 0) return;
                // falls through
            default:
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
                 throw new HResultException(1745L);
         }
     }

    /**
    * Handles IConnectionPoint calls on a bound connection point.
    */
    private void handleConnectionMethod(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter,
                                           int methodNum, Uuid connectionIpid)
        throws IOException
    {
        // Slots 3 and 4 of IConnectionPoint are not handled here, so they reach the default error.
        switch (methodNum)
        {
            case 5: // Advise
                advise(unmarshalReader, marshalWriter, connectionIpid);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            case 6: // Unadvise
                unadvise(unmarshalReader, marshalWriter, connectionIpid);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            case 7: // EnumConnections
                enumConnections(unmarshalReader, marshalWriter, connectionIpid);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            default:
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
                throw new HResultException(1745L);
        }
    }

    /**
     * IConnectionPoint::Advise - registers the client's sink and returns its cookie.
     */
    private void advise(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter, Uuid ipid)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString(""));
        unmarshalReader.begin(decodeString(""));
        // A leading unsigned int is read and discarded before the sink's object reference.
        unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
        StdObjRef sinkRef = new StdObjRef(false, unmarshalReader);
        unmarshalReader.end();
        long cookie = 0;
        try
        {
            // The cast registry exists because invokeOnIpid calls here only after
            // registriesByIpid.containsKey succeeded. register returns the cookie that the client
            // must later pass to Unadvise.
            cookie = ((DispatchRegistry)registriesByIpid.get(ipid)).register(sinkRef);
            marshalWriter.begin(decodeString(""));
            // The reply is the cookie followed by a zero result.
            marshalWriter.writeUnsignedInt(cookie, decodeString(""), decodeString(""));
            marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
            marshalWriter.end();
            return;
        }
        catch (InvocationTargetException e)
        {
            // Any failure to register becomes a RuntimeException, and no reply is written, so the
            // caller of invokeOnIpid receives the exception instead of a marshalled result.
            Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
            e.getTargetException().printStackTrace();
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
        }
        catch (Exception e)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
            e.printStackTrace();
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
       }
    }

    /**
     * IConnectionPoint::Unadvise - unregisters the sink with the given cookie.
     */
    private void unadvise(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter, Uuid connectionIpid)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString(""));
        unmarshalReader.begin(decodeString(""));
        long cookie = unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
        unmarshalReader.end();
        // The result starts as a fixed error code and becomes 0 only when unregister returns
        // normally. The finally block writes whichever value is set, even while a RuntimeException
        // from the catch clauses is propagating.
        long hr = 2147614729L;
        try
        {
            ((DispatchRegistry) registriesByIpid.get(connectionIpid)).unregister(cookie);
            hr = 0L;
        }
        catch (IllegalAccessException e)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
        }
        catch (InvocationTargetException e)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
        }
        finally
        {
            marshalWriter.begin(decodeString(""));
            marshalWriter.writeUnsignedInt(hr, decodeString(""), decodeString(""));
            marshalWriter.end();
        }
    }

    /**
     * IConnectionPoint::EnumConnections - returns an enumeration over the registered sinks.
     */
    private void enumConnections(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter, Uuid connIpid)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString(""));
        // EnumConnections takes no arguments, but begin and end still bracket the empty read.
        unmarshalReader.begin(decodeString(""));
        unmarshalReader.end();
        marshalWriter.begin(decodeString(""));
        // A fresh call id is written ahead of the marshalled reference, the same layout
        // findConnectionPoint uses for the interface it returns.
        marshalWriter.writeUnsignedInt(marshalWriter.nextCallId(), decodeString(""), decodeString(""));
        DispatchRegistry registry = (DispatchRegistry) registriesByIpid.get(connIpid);
        // A new ConnectionEnum object is built over the registry on every call, and toObjRef turns
        // it into the reference the client will call Next on.
        LicenseRegistry.toObjRef(new ConnectionEnum(registry), ComClassInfo.IID_IENUM_CONNECTIONS, null).
            marshal(marshalWriter, ComClassInfo.IID_IENUM_CONNECTIONS, false);
        Log.logDebug(decodeString("") + enumConnectionsIpid);
        marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        marshalWriter.end();
    }

    /**
     * Handles the methods of the connection enumeration.
     */
    private void handleConnectionPointsMethod(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter,
                                           int methodNum, Uuid ipid)
        throws IOException
    {
        // Only Next, slot 3, is served; Skip, Reset and Clone reach the default error.
        switch (methodNum)
        {
            case 3: // Next
                nextConnections(unmarshalReader, marshalWriter, ipid);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            default:
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
                throw new HResultException(1745L);
        }
    }

    /**
     * Next - returns the next cookies and sinks of the enumeration
     */
    private void nextConnections(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter, Uuid ipid)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decodeString(""));
        unmarshalReader.begin(decodeString(""));
        // count is how many connections the client asks for in this call.
        long count = unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
        // The cast relies on createRefForIid handing out this IPID only when target is a
        // ConnectionEnum.
        ConnectionEnum cEnum = (ConnectionEnum) target;
        unmarshalReader.end();
        // The arrays are capped at the number of registered sinks, so a large count from the
        // client cannot size them; for example, a request for 10 with 3 sinks allocates 3 slots.
        int size = (int) Math.min(count, cEnum.registry.dispatches.size()); // no more connections can be returned
        long [] cookies = new long[size];
        StdObjRef [] objRefs = new StdObjRef[size];
        // next fills the arrays, and its return value rather than size bounds the loops below.
        int cFetched = cEnum.next(ipid, cookies, objRefs);
        marshalWriter.begin(decodeString(""));
        // The reply echoes the requested count, then writes 0 and the number fetched, before the
        // cookies.
        marshalWriter.writeUnsignedInt(count, decodeString(""), decodeString(""));
        marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        marshalWriter.writeUnsignedInt(cFetched, decodeString(""), decodeString(""));
        for (int i = 0; i<cFetched;i++)
        {
            // Each fetched cookie is written as two consecutive unsigned ints.
            marshalWriter.writeUnsignedInt(cookies[i], decodeString(""), decodeString(""));
            marshalWriter.writeUnsignedInt(cookies[i], decodeString(""), decodeString(""));
        }
        // the objRef can be null
        for (int i = 0; i<cFetched;i++)
        {
            // Each present sink reference is narrowed to IUnknown before it is marshalled.
            if (objRefs[i] != null) objRefs[i].forIid(ComClassInfo.IID_IUNKNOWN, null).marshal(marshalWriter, ComClassInfo.IID_IUNKNOWN, false);
        }
        marshalWriter.writeUnsignedInt(cFetched, decodeString(""), decodeString(""));
        // The final result is 0 when exactly the requested number was fetched and 1 otherwise; for
        // example, asking for 5 with only 3 sinks gives cFetched 3 and a result of 1.
        marshalWriter.writeUnsignedInt(cFetched == count ? (long) 0 : (long) 1, decodeString(""), decodeString(""));
        marshalWriter.end();
    }

    /**
     * handleConnectionPointContainerMethod
    */
   private void handleConnectionPointContainerMethod(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter,
                                           int methodNum)
        throws IOException
    {
        switch (methodNum)
        {
            case 4: // FindConnectionPoint
                findConnectionPoint(unmarshalReader, marshalWriter);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            default:
                // The exception built and caught just below only prints a stack trace showing
                // where the unsupported call came from; the HResultException after it is what the
                // caller receives.
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString(methodNum)));
                try
                {
                    throw new Exception();
                }
                catch (Exception e){e.printStackTrace();}
                throw new HResultException(1745L);
        }
    }

    /**
     * IConnectionPointContainer::FindConnectionPoint - looks up the cached registry for the requested iid
     * or creates one bound to the sink's Java method.
     */
    private void findConnectionPoint(UnmarshalReader ur, MarshalWriter mw)
     throws IOException
    {
        ur.begin(decodeString(""));
        // The IID names the outgoing event interface the client wants to connect to.
        Uuid iid = ur.readUuid(decodeString(""), decodeString(""));
        ur.end();
        Log.log(Log.LEVEL_DEBUG, decodeString("") + iid + decodeString("") + this);
        // Registries are cached per IID, so every FindConnectionPoint for the same IID returns a
        // reference to the same connection point IPID.
        DispatchRegistry registry = (DispatchRegistry) registriesByIid.get(iid); // check for cached registry
        if (registry == null)
        {
            // These inherited helpers together produce the sink interface, when one is present
            // locally, and the two Method objects that a DispatchRegistry needs.
            String eventClass = ObjectProxy.getEventClassName(iid);
            Class sinkInterface = findSinkClass(eventClass); // attempt to find local class of sink
            Method sinkMethod = findSinkMethod(eventClass, resolveSinkType(sinkInterface));
            Method sinkInvoke = findRemoveMethod(sinkMethod);
            // Without both methods no registry is made, and the failure reply at the end is
            // written.
            if (sinkMethod != null && sinkInvoke != null)
            {
                Uuid ipid = new Uuid();
                // The new IPID is registered before the registry is built so that requests on it
                // reach this stub; if construction fails, the catch clauses remove it again.
                LicenseRegistry.putEntryByUuid(ipid, this);
                Log.log(Log.LEVEL_DEBUG, decodeString(""));
                try
                {
                     // When no local sink class was found, the type name is taken from the first
                     // parameter of sinkMethod.
                     if (sinkInterface != null)
                        registry = new DispatchRegistry(target, sinkMethod, sinkInvoke, sinkInterface, ipid, iid);
                    else
                    {
                        // we don't have the class available locally
                        Class[] params = sinkMethod.getParameterTypes();
                        // sinkMethod must declare at least one parameter; the name of its first
                        // parameter type is passed in place of the class.
                        registry = new DispatchRegistry(target, sinkMethod, sinkInvoke, params[0].getName(), ipid, iid);
                    }
                    // The registry is stored under both keys: by IPID to route later Advise,
                    // Unadvise and EnumConnections calls, and by IID for the cache lookup above.
                    registriesByIpid.put(ipid, registry);
                    registriesByIid.put(iid, registry);
                }
                catch (ClassNotFoundException ex){ LicenseRegistry.removeEntryByUuid(ipid); Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex)); }
                catch (NoSuchMethodException ex){ LicenseRegistry.removeEntryByUuid(ipid); Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex)); }
            }
        }

        if (registry != null)
        {
            // getIpid returns an Object, which is cast back to the Uuid stored when the registry
            // was made.
            Uuid ipid = (Uuid) registry.getIpid();
            mw.begin(decodeString(""));
            // The call id comes first, then the connection point reference from createRef. Every
            // successful lookup, including a cached one, therefore adds the ref's public
            // references to refCount.
            mw.writeUnsignedInt(mw.nextCallId(), decodeString(""), decodeString(""));
            createRef(ipid).marshal(mw, ComClassInfo.IID_ICONNECTION_POINT, false);
            mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
            mw.end();
            if (Dispatch.controlFlag == 0) return;
        }
        // Failure reply: a zero where the interface pointer would be, followed by a fixed negative
        // error code as the result.
        Log.logError(ErrorMessages.translate(ErrorMessages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this));
        mw.begin(decodeString(""));
        mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        mw.writeUnsignedInt(-2147220992L, decodeString(""), decodeString(""));
        mw.end();
    }

    /**
     * Creates an object reference for the given interface, or returns null if it is not supported.
    */
     StdObjRef createRefForIid(Uuid iid)
    {
        // handle special case for IEnumConnections
        if (iid.equals(ComClassInfo.IID_IENUM_CONNECTIONS)
                && (target instanceof ConnectionEnum))
        {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
            // The enumeration IPID is already registered by the constructor, so no new entry is
            // needed.
            return createRef(enumConnectionsIpid);
        }
        // IEnumVariant is only exported for enumeration wrappers
        if (iid.equals(ComClassInfo.IID_IENUM_VARIANT)
                && (target instanceof EnumerationWrapper))
        {
            // Each request creates a fresh IPID, so asking twice for the same interface yields two
            // IPIDs that share one descriptor; each stays registered until releaseAll.
            Uuid ipid = new Uuid();
            LicenseRegistry.putEntryByUuid(ipid, this);
            interfaceDescs.put(ipid, EnumerationWrapper.interfaceDesc);
            Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
            return createRef(ipid);
        }
        if (iid.equals(ComClassInfo.IID_ICONNECTION_POINT_CONTAINER))
        {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
            // The container, dispatch and error-info interfaces reuse the fixed IPIDs created with
            // the stub.
            return createRef(containerIpid);
        }
        if (iid.equals(ComClassInfo.IID_IDISPATCH))
        {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
            return createRef(dispatchIpid);
        }
        if (iid.equals(ComClassInfo.IID_IUNKNOWN))
        {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
            // IUnknown is served on the dispatch IPID, so identity queries and IDispatch calls
            // share one IPID.
            return createRef(dispatchIpid);
        }
        if (iid.equals(ComClassInfo.IID_ISUPPORT_ERROR_INFO))
        {
            Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
            return createRef(errorInfoIpid);
        }

        // handle collections
        if (iid.equals(ComClassInfo.IID_VB_COLLECTION))
        {
            // Collection support depends on finding a Collectionable for the target; without one
            // the method returns null and no IPID is created.
            Collectionable c = _CollectionProxy.findCollectionable(target);
            if (c != null)
            {
                Uuid ipid = new Uuid();
                LicenseRegistry.putEntryByUuid(ipid, this);
                interfaceDescs.put(ipid, _CollectionProxy.interfaceDesc);
                // The inherited addIntermediary receives the collection IID and the Collectionable
                // that was found.
                addIntermediary(iid, c);
                Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
                return createRef(ipid);
            }
            else
            {
                Log.log(Log.LEVEL_DEBUG, decodeString("") + this);
                return null;
            }
        }

        StdObjRef ret;
        checkInterface(iid);
        // Any other IID needs a known InterfaceDesc whose targetClass the target is an instance
        // of; otherwise the failure is logged and null is returned.
        InterfaceDesc desc = InterfaceDesc.forIid(iid);

        if (desc != null)
        {
            // For example, a descriptor whose targetClass is a Java interface the target does not
            // implement fails this test, and the method returns null.
            if (desc.targetClass.isInstance(target))
            {
                Uuid ipid = new Uuid();
                LicenseRegistry.putEntryByUuid(ipid, this);
                interfaceDescs.put(ipid, desc);
                ret = createRef(ipid);
                Log.log(Log.LEVEL_DEBUG, decodeString("") + ComClassInfo.nameOf(iid) + decodeString("") + this + decodeString("") + ret);
                return ret;
            }
            else
            {
                Log.logError(ErrorMessages.translate(ErrorMessages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, target, desc.targetClass));
                if (Dispatch.controlFlag != 0) Log.logError(ErrorMessages.translate(ErrorMessages.INTERFACE_IS_NULL, iid));
                ret = null;
            }
        }
        else
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.INTERFACE_IS_NULL, iid));
            ret = null;
        }
        // Only the two failure paths reach this point, and both leave ret null.
        Log.log(Log.LEVEL_DEBUG, decodeString("") + ComClassInfo.nameOf(iid) + decodeString("") + this);
        return ret;
    }

    /**
     * Binds an IPID chosen by the caller to the descriptor for iid; if InterfaceDesc.forIid yields
     * null, Hashtable.put throws NullPointerException because Hashtable rejects null values.
     */
    void registerInterface(Uuid ipid, Uuid iid)
    {
        LicenseRegistry.putEntryByUuid(ipid, this);
        interfaceDescs.put(ipid, InterfaceDesc.forIid(iid));
    }

    /**
    * invoke the method on the target and return a marshalled result
    */
    private AutomationException invokeMethod(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter, Uuid ipid, int methodNum)
       throws IOException
    {

        InterfaceDesc desc = null;
        MemberDesc md = null;
        try
        {
            desc = (InterfaceDesc)interfaceDescs.get(ipid);
            if (desc == null) // then this call has arrived after the object has been deregistered
            {
                // The method number, IPID and stub are logged, then the call fails with the same
                // fixed code used for an unsupported slot.
                Object[] arguments = new Object[3];
                arguments[0] = Integer.toString(methodNum);
                arguments[1] = ipid;
                arguments[2] = this;
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.CALL_METHOD_ON_NONEXISTANT_IPID, arguments));
                throw new HResultException(1745L);
            }
            // Because && binds tighter than ||, a slot is invoked through its descriptor when
            // there is a vtable, when the slot is above 6, or when firstSlot is not 7 and type
            // info exists. Example: slot 5 with no vtable, firstSlot 7 and type info goes to
            // handleDispatchMethod.
            if(desc.vtable != null || methodNum > 6 || desc.firstSlot != 7 && desc.typeInfo != null)
            {
                md = desc.getMember(methodNum);
                // The Marshaller for this member reads the in arguments now and later writes the
                // outputs and the return value.
                Marshaller marshaller = new Marshaller(md);
                Object[] args = marshaller.readArgs(unmarshalReader);
                Object ret = null;
                AutomationException e = null;
                try
                {
                    // An AutomationException from the target is held rather than thrown, so the
                    // output arguments are still written before the error code.
                    ret = invoke(desc, methodNum, args);
                }
                catch (AutomationException rE)
                {
                    e = rE;
                }
                // writeArgs runs on success and failure alike; on failure ret is still null.
                marshaller.writeArgs(marshalWriter, ret);
                if (e == null)
                {
                    // A zero result marks success, and null tells the caller that no exception
                    // occurred.
                    marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
                    return null;
                }
                else
                {
                    if (e instanceof AutomationException)
                    {
                        // The exception's own code is written as the result, and a wrapped
                        // exception is returned to invokeOnIpid's caller.
                        marshalWriter.writeUnsignedInt(e.getCode(), decodeString(""), decodeString(""));
                        return AutomationException.wrap(e);
                    }
                    else
                    {
                        marshalWriter.writeUnsignedInt(2147549445L, decodeString(""), decodeString(""));
                        return AutomationException.wrap(e);
                    }
                }
            }
            else
            {
                // IDispatch slots on a described interface use the same IDispatch handling as the
                // dispatch IPID.
                handleDispatchMethod(unmarshalReader, marshalWriter, methodNum);
                return null;
            }
        }
        catch (HResultException e)
        {
            throw e; // don't convert the specific HResultExceptions we've made to general Throwables again
        }
        catch (java.lang.Throwable e)
        {
            // Any other Throwable, including one raised while reading arguments, is logged and
            // replaced by an HResultException with a fixed code.
            Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_INVOKING, e, md));
            Log.printStackTrace(e);
            e.printStackTrace();
            throw new HResultException(2147614719L);
        }
    }

    private void handleDispatchMethod(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter, int methodNum)
       throws IOException
   {
        // Slots 3 to 6 are the four IDispatch methods in order; any other slot is rejected with
        // the common unsupported-slot code.
        switch (methodNum)
        {
            case 3:           // GetTypeInfoCount
                handleGetTypeInfoCount(unmarshalReader, marshalWriter);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            case 4:           // GetTypeInfo
                handleGetTypeInfo(unmarshalReader, marshalWriter);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            case 5:           // GetIDsOfNames
                handleGetIdsOfNames(unmarshalReader, marshalWriter);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            case 6:           // Invoke
                handleInvoke(unmarshalReader, marshalWriter);
                if (Dispatch.controlFlag == 0) return;
                // falls through
            default:
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer.toString(methodNum), this));
                throw new HResultException(1745L);
         }
     }

    /**
    * IDispatch::GetTypeInfoCount - type information is not available.
    */
    private void handleGetTypeInfoCount(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString(""));
        unmarshalReader.begin(decodeString(""));
        unmarshalReader.end();
        marshalWriter.begin(decodeString(""));
        // The reply is a zero count followed by a fixed error code.
        marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        marshalWriter.writeUnsignedInt(2147500033L, decodeString(""), decodeString(""));
        marshalWriter.end();
    }

    /**
    * IDispatch::GetTypeInfo - type information is not available.
    */
    private void handleGetTypeInfo(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter)
        throws IOException
    {
        Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString(""));
        unmarshalReader.begin(decodeString(""));
        // The type info index and locale are read only to consume them; every request gets the
        // same refusal.
        unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
        unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
        unmarshalReader.end();
        marshalWriter.begin(decodeString(""));
        // A zero where the type info pointer would be, followed by a fixed error code.
        marshalWriter.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        marshalWriter.writeUnsignedInt(2147614731L, decodeString(""), decodeString(""));
        marshalWriter.end();
    }

    /**
     * IDispatch::GetIDsOfNames - only a single name is looked up; named parameters are not supported.
     */
    private void handleGetIdsOfNames(UnmarshalReader unmarshalReader, MarshalWriter marshalWriter)
        throws IOException
    {
        // The starting values are dispid -1 and a fixed error code; both are replaced only when
        // exactly one name is asked for.
        int dispid  = -1;
        long retHR = 2147614726L;
        unmarshalReader.begin(decodeString(""));
        // The IID argument is read and ignored.
        unmarshalReader.readUuid(decodeString(""), decodeString(""));
        long cNames = unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
        // A request for any number of names other than one is refused with dispid 0 and a
        // different fixed error code, and the names themselves are not read.
        if (cNames != 1)
        {
            dispid = 0;
            retHR = 2147614727L;
            Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this));
        }
        else
        {
            // Four unsigned ints come before the name in the request layout and are skipped.
            unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
            unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
            unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
            unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
            // The name is upper-cased with the JVM's default locale before getIdOfName looks it
            // up, so spellings such as getValue and GETVALUE reach the lookup as the same string.
            String name = unmarshalReader.readWideString(decodeString("")).toUpperCase();
            unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
            unmarshalReader.readUnsignedInt(decodeString(""), decodeString(""));
            unmarshalReader.end();
            // The inherited getIdOfName signals an unknown name with -1.
            dispid = getIdOfName(name);
            if (dispid != -1)
            {
                retHR = 0L;
                Log.log(Log.LEVEL_WARN, decodeString("") + this + decodeString("") + name + decodeString("") + dispid);
                if (Dispatch.controlFlag != 0) Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
            }
            else
            {
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
            }
       }
        marshalWriter.begin(decodeString(""));
        // The reply is a count of one, the dispid (so -1 for an unknown name, written as an
        // unsigned int), and then the result code.
        marshalWriter.writeUnsignedInt(1L, decodeString(""), decodeString(""));
        marshalWriter.writeUnsignedInt((long) dispid, decodeString(""), decodeString(""));
        marshalWriter.writeUnsignedInt(retHR, decodeString(""), decodeString(""));
        marshalWriter.end();
    }

    /**
    * IDispatch::Invoke - reads the arguments, invokes the member and writes back the result and by-ref arguments.
    */
    private void handleInvoke(UnmarshalReader ur, MarshalWriter mw)
     throws IOException
    {
        Variant[] aPostCallVars = null;
        try
        {
            ur.begin(decodeString(""));
            // The request opens with the dispid, then the IID and locale, which are read and
            // ignored, then the call flags.
            int dispid = ur.readInt(decodeString(""), decodeString(""));
            ur.readUuid(decodeString(""), decodeString(""));
            ur.readUnsignedInt(decodeString(""), decodeString(""));
            long flags = ur.readUnsignedInt(decodeString(""), decodeString(""));
            int[] nVariantsHolder = new int[1];
            // nVariantsHolder carries the named-argument count back from readVariantArgs as a
            // second result.
            Variant[] aPreCallVars = readVariantArgs(ur, flags, nVariantsHolder);
            int nVariants = aPreCallVars.length;
            // Both counts come from the client, so they are checked before they size any array;
            // the named count must lie between 0 and the number of arguments.
            if (nVariantsHolder[0] < 0 || nVariantsHolder[0] > nVariants)
            {
                throw new IllegalArgumentException(Integer.toString(nVariantsHolder[0]));
            }
            // argMap is null when there are no named arguments, and copyOutArgs then has nothing
            // to reorder.
            int[] argMap = readArgIndices(ur, nVariantsHolder[0]);
            // nMapSize is the number of by-reference arguments to return; like the named count, it
            // must not exceed the number of arguments.
            int nMapSize = (int) ur.readUnsignedInt(decodeString(""), decodeString(""));
            if (nMapSize < 0 || nMapSize > nVariants)
            {
                throw new IllegalArgumentException(Integer.toString(nMapSize));
            }
            int[] outArgIndices = new int[nMapSize];
            // readOutArgs fills outArgIndices and replaces the matching entries of aPreCallVars
            // with the by-reference variants it reads; the same variants are returned for the
            // reply.
            aPostCallVars = readOutArgs(ur, aPreCallVars, outArgIndices);
            // Named arguments are moved to their positions only after the by-reference variants
            // are in place.
            copyOutArgs(aPreCallVars, argMap, flags);
            Variant result;
            result = performIDispatchInvoke(dispid, flags, aPreCallVars);
            // by-ref arguments that were cleared by the call are not written back
            for(int i=0;i<nMapSize;i++)
            {
                // Arguments are stored last first, so by-reference index k lives at position
                // nVariants - k - 1; for example, with 4 arguments index 0 is at position 3.
                if (aPreCallVars[nVariants - outArgIndices[i] - 1] == null)
                {
                    aPostCallVars[i] = null;
                }
            }
            // A null exception means success, and the by-reference variants follow the return
            // value in the reply.
            writeInvokeResult(mw, null, result, aPostCallVars);
        }
        catch (AutomationException e)
        {
            writeInvokeResult(mw, e, null, aPostCallVars); // marshal the error, no return result
        }
        catch (Throwable e)
        {
            // Other failures, including the IllegalArgumentException thrown for out-of-range
            // counts, become a fixed HResultException, and no Invoke reply is written.
            Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_AT_STAGE, Integer.toString(-1), e));
            e.printStackTrace();
            throw new HResultException(2147614719L);
        }
    }

    // reads the argument variants, last one first
      private Variant[] readVariantArgs(UnmarshalReader ur, long flags, int[] nVariantsHolder)
       throws IOException
      {
         ur.begin(decodeString(""));
         // Two leading ints are discarded, then the argument count and the named count are read,
         // then one more int is discarded.
         ur.readUnsignedInt(decodeString(""), decodeString(""));
         ur.readUnsignedInt(decodeString(""), decodeString(""));
         int nVariants = (int) ur.readUnsignedInt(decodeString(""), decodeString(""));
         nVariantsHolder[0] = (int) ur.readUnsignedInt(decodeString(""), decodeString(""));
         ur.readUnsignedInt(decodeString(""), decodeString(""));
         // One 4-byte slot per argument is skipped before the variant bodies start.
         for(int i=0; i<nVariants; i++)
         {
             ur.skip(4, decodeString(""));
         }
         Variant[] aMethodVariants = new Variant[nVariants];
         // The first variant in the stream goes into the highest index; for example, with 3
         // arguments the reads fill indices 2, 1 and then 0.
         for(int i=nVariants-1; i>=0; i--)
         {
             // Each variant body starts on an 8-byte boundary.
             ur.align(8);
             aMethodVariants[i] = new Variant(decodeString("") + i);
             aMethodVariants[i].read(ur);
         }
         // Trailing alignment depends on the position: 4 or more bytes past an 8-byte boundary
         // pads to a 4-byte boundary, otherwise to an 8-byte one.
         if (ur.alignmentRemainder(8) >= 4)
         {
             ur.align(4);
             if (Dispatch.controlFlag != 0) ur.align(8);
         }
         else ur.align(8);
         ur.end();
         return aMethodVariants;
     }

    /**
     * Reads the named-argument indices. A count of zero returns null without touching the stream,
     * so the leading int is consumed only when there are entries.
     */
    int[] readArgIndices(UnmarshalReader ur, int nMapSize)
     throws IOException
    {
        if(nMapSize == 0)
        {
            return null;
        }
        int[] argMap = new int[nMapSize];
        // A leading int precedes the entries and is discarded.
        ur.readUnsignedInt(decodeString(""), decodeString(""));
        for(int i=0; i<nMapSize; i++)
        {
            argMap[i] = (int) ur.readUnsignedInt(decodeString(""), decodeString(""));
        }
        return argMap;
    }

    /**
     * insert the outValues back into their right place
     */
     void copyOutArgs(Variant[] aPreCallVars, int[] aOutArgs, long flags)
     {
        if (aOutArgs == null) return;
        Variant[] tempVariants = new Variant[aPreCallVars.length]; // retain a copy of the values
        for(int i=0;i<aPreCallVars.length; i++)
        {
            tempVariants[i] = aPreCallVars[i];
            // The last aOutArgs.length slots are cleared; for example, with 5 arguments and 2
            // named ones, slots 3 and 4 become null before the named values are placed.
            if (i >= aPreCallVars.length - aOutArgs.length) aPreCallVars[i] = null; // the named ones, placed below
        }
        // For a property put, with bit 4 or 8 of the flags set and a single named argument, the
        // target index is forced to the last slot whatever index the client sent.
        if ((flags & 12L) != 0L && aOutArgs.length == 1)
        {
            aOutArgs[0] = aPreCallVars.length - 1; // DISPID_PROPERTYPUT: the new value, the last argument
        }
        for(int i=0;i<aOutArgs.length; i++)
        {
            // The i-th named value comes from the saved copy at length - i - 1, so with 5
            // arguments the first comes from slot 4. Each index must lie within the array, or
            // ArrayIndexOutOfBoundsException results, which handleInvoke turns into a fixed
            // HResultException.
            aPreCallVars[aOutArgs[i]] = tempVariants[aPreCallVars.length - i - 1];
        }
     }

     private Variant[] readOutArgs(UnmarshalReader ur, Variant[] aPreCallVars, int[] aOutArgs)
     throws IOException
     {
         // A leading int before the index list is discarded.
         ur.readUnsignedInt(decodeString(""), decodeString(""));
         int nMapSize = aOutArgs.length;
         // read in map of args
         for(int i=0; i<nMapSize; i++)
         {
             aOutArgs[i] = (int) ur.readUnsignedInt(decodeString(""), decodeString("") + i + "");
             // Each index is range-checked against the argument count, because it is later used to
             // place variants in aPreCallVars.
             if (aOutArgs[i] < 0 || aOutArgs[i] >= aPreCallVars.length)
             {
                 throw new IllegalArgumentException(Integer.toString(aOutArgs[i]));
             }
         }
         ur.readUnsignedInt(decodeString(""), decodeString(""));
         if(nMapSize > 0)
         {
            if(!(ur.skip(4, decodeString(""))).equals(decodeString("")))
                ur.skip(4, decodeString(""));
            // After the first entry, one 4-byte slot is skipped per remaining by-reference entry.
            for(int i=1; i<nMapSize; i++)
            {
                ur.skip(4, decodeString(""));
            }
         }

         Variant[] tempArgs = new Variant[nMapSize];
         for(int i=0; i<nMapSize; i++)
         {
             ur.align(8);
             // read the entries back onto the variants that will be used by the user, but remembering their indices
             Variant var = new Variant(decodeString("") + (aPreCallVars.length - aOutArgs[i] -1));
             tempArgs[i] = var;
             // The same Variant object goes into both arrays, so changes made to it through
             // aPreCallVars are seen when aPostCallVars is written back.
             aPreCallVars[aPreCallVars.length - aOutArgs[i] -1] = var;
             var.read(ur);
         }
         return tempArgs;
     }

    /**
     * Writes the Invoke reply: the return value, the exception info and the by-ref arguments.
     */
    void writeInvokeResult(MarshalWriter mw, AutomationException exception, Variant returnVariant, Variant[] aPostCallVars)
     throws IOException
    {
        mw.begin(decodeString(""));
        mw.writeLabeledString(decodeString(""), decodeString(""));
        mw.writeUnsignedInt(1L, decodeString(""), decodeString(""));
        // write return item
        if (returnVariant == null)
        {
            // With no return value, an empty variant is written in its place, as happens on the
            // error path.
            Variant.writeEmpty(mw);
            if (Dispatch.controlFlag != 0) returnVariant.write(mw);
        }
        else
        {
            returnVariant.write(mw);
        }
        mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        mw.writeLabeledString(decodeString(""), decodeString(""));
        // ExcepInfo
        long code = 0;
        String source = null;
        String description = null;
        String helpfile = null;

        // On success the ExcepInfo fields stay at code 0 with null strings.
        if (exception != null)
        {
            code = exception.getCode();
            description = exception.getDescription();
            source = exception.getSource();
            helpfile = decodeString("");
        }
        mw.begin(decodeString(""));
        mw.writeShort(0, decodeString(""), decodeString(""));
        mw.writeShort(0, decodeString(""), decodeString(""));
        mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        // The exception code appears both inside the ExcepInfo block and as the final result at
        // the end of the reply.
        mw.writeUnsignedInt(code, decodeString(""), decodeString(""));
        mw.writeBstr(source, decodeString(""));
        mw.writeBstr(description, decodeString(""));
        mw.writeBstr(helpfile, decodeString(""));
        mw.end();
        mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));

        // The by-reference section is a count, then one marker per variant, then padding to 8
        // bytes, then the bodies of the non-empty variants.
        if(aPostCallVars != null && aPostCallVars.length > 0)
        {
            mw.writeUnsignedInt((long) aPostCallVars.length, decodeString(""), decodeString(""));
            for(int i=0; i<aPostCallVars.length; i++)
            {
                // A variant that was cleared, or that has type 9 or 13 with a null VARIANT, is
                // written as a single 0 and gets no body later.
                if (aPostCallVars[i] == null || (aPostCallVars[i].getVT() == 9 && aPostCallVars[i].getVARIANT() == null) || (aPostCallVars[i].getVT() == 13 && aPostCallVars[i].getVARIANT() == null))
                {
                    mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
                    continue;
                }

                mw.writeLabeledString(decodeString(""), decodeString(""));
                if (Dispatch.controlFlag != 0) mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
            }
            mw.writePadding(8);
            // This loop must skip exactly the same entries as the marker loop above, so that each
            // body lines up with its marker.
            for(int i=0; i<aPostCallVars.length; i++)
            {
                if (aPostCallVars[i] == null || (aPostCallVars[i].getVT() == 9 && aPostCallVars[i].getVARIANT() == null) || (aPostCallVars[i].getVT() == 13 && aPostCallVars[i].getVARIANT() == null))
                {
                    continue;
                }
                aPostCallVars[i].write(mw);
            }
        }
        else
        {
            // With no by-reference variants, only a zero count is written.
            mw.writeUnsignedInt(0L, decodeString(""), decodeString(""));
        }
        mw.writeUnsignedInt(code, decodeString(""), decodeString(""));
        mw.end();
    }

    /**
    * Releases one reference.
    */
    void release()
    {
        // Drops a single reference; when the count reaches zero, releaseRefs runs releaseAll.
        releaseRefs(1L);
    }

    private byte[] buildPacket(long callId)
     throws IOException
    {
        // Writes the call id as one aligned long and returns the resulting bytes.
        MarshalWriter mw = new MarshalWriter(true, null);
        mw.writeAlignedLongLabeled(callId, null, null);
        return mw.toByteArray2();
    }


  protected void finalize() {
    target = null;
  }

    private static String decodeString(String encodedstring) {
    char[] achar = encodedstring.toCharArray();
    int index = 0;
    // Each character is XORed with one of five fixed keys chosen by its index modulo 5, so index 7
    // uses the third key; the output has the same length as the input, and applying the method
    // twice restores the input.
    for (int length = achar.length; index < length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 42;
          break;
        case 1:
          key = 60;
          break;
        case 2:
          key = 75;
          break;
        case 3:
          key = 77;
          break;
        default:
          key = 66;
          break;
      }
      achar[index] = (char) (achar[index] ^ key);
    }
    return new String(achar);
  }
}
