/*
 * Keeps the registry of Java objects exported to COM: two static Hashtables map Uuids and numeric
 * ids to ComObjectStub entries, and proxyTable maps each exported Java object to its stub.
 * toObjRef turns an object into an object reference, either reusing one the object already carries
 * or finding or creating a stub through createEntry, which first asks the optional export checker.
 * The three handleRem methods read a request from an UnmarshalReader, resolve each identifier with
 * getEntryByUuid, and write one result per entry to a MarshalWriter. updateEntryTimes and
 * releaseExpiredProxies walk proxyTable to refresh lifetimes and release proxies whose zero-count
 * time has passed. Nearly all state is static, so every instance shares the same tables.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of the Java objects exported to COM and of their stubs, and
 * serves the IRemUnknown requests made on them.
 */

class LicenseRegistry {

    // supplies the context of the calling thread

    private static Executor threadExecutor = Dispatch.getExecutor();

    

    // set once a licensed class has registered itself

    private static boolean exportRestricted = false;

    

    // identity of this instance and the time it was started

    private static Uuid instanceUuid = new Uuid();

    /**
     * Static but assigned by the constructor, so it stays null until an instance exists, and each
     * new instance replaces it for all callers of getBindings.
     */
    private static NameTable bindings;

    /**
     * Captured once, at class initialization, in milliseconds since the epoch; the constructor
     * logs it and getStartTime returns it.
     */
    private static long startTime = System.currentTimeMillis();

    

    private int pendingCount;

    

    private static volatile int flags;

    

    // stubs keyed by numeric id

    private static Hashtable entriesById = new Hashtable();

    

    // stubs keyed by Uuid

    private static Hashtable entriesByUuid = new Hashtable();

    

    // check whether an object is allowed to be exported external to the JVM

    private static ObjectExportChecker exportChecker = null;

    

    static String describeCounts()

    {

        // Builds a single line from the sizes of both stub tables joined by decoded separator
        // text.
        return ((decodeString("")  + entriesById.size()) + decodeString("")  + entriesByUuid.size());

    }

   

    protected static synchronized void checkLicensedClass(Class c)

    {

        // A class whose name lacks the required prefix is refused with a LicenseException before
        // any state changes, so exportRestricted is set only for accepted classes.
        if (!c.getName().startsWith(decodeString("")))

            throw new LicenseException(decodeString(""));

        

        exportRestricted = true;

    }

    

    static void printCounts(PrintStream pw)

    {

        // Same two sizes as describeCounts, but printed as two separate lines.
        pw.println((decodeString("")  + entriesById.size()));

        pw.println((decodeString("")  + entriesByUuid.size()));

    }

    

    static synchronized void setExportChecker(ObjectExportChecker c) throws SecurityException

    {

        // The checker can be installed once; a second non-null install throws. A null argument
        // leaves the slot empty, so a later call can still install one.
        if (exportChecker != null)

            throw new SecurityException(ErrorMessages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);

        

        exportChecker = c;

    }

    

    static void logTables()

    {

        // Both lines rely on Hashtable.toString, which lists every key and stub.
        Log.log(Log.LEVEL_DEBUG, (decodeString("")  + entriesById));

        Log.log(Log.LEVEL_DEBUG, (decodeString("")  + entriesByUuid));

    }



    static Object unwrapRef(StdObjRef p)

    {

        // A null reference gives null instead of a NullPointerException.
        if (p == null)

            return null;

        else

            return p.getLocalObject();

    }

    

    static long getStartTime()

    {

        return startTime;

    }

    

    static void putEntryByUuid(Uuid uuid, ComObjectStub o)

    {

        entriesByUuid.put(uuid, o);

    }

    

    static void putEntryById(long id, ComObjectStub o)

    {

        // The id is boxed as a Long key; Long equality compares values, so a later Long of the
        // same value finds the entry.
        entriesById.put(new Long(id), o);

    }

    

    static void removeEntryByUuid(Uuid uuid)

    {

        entriesByUuid.remove(uuid);

    }

    

    static void removeEntryById(long id)

    {

        entriesById.remove(new Long(id));

    }

    

    static Uuid getInstanceUuid()

    {

        return instanceUuid;

    }

    

    static ComObjectStub getEntryByUuid(Uuid uuid)

    {

        return (ComObjectStub)entriesByUuid.get(uuid);

    }

    

    /**
     * Unlike putEntryById, this takes the key already boxed; passing an Integer of the same value
     * would not match a Long key.
     */
    static ComObjectStub getEntryById(Long id)

    {

        return (ComObjectStub) entriesById.get(id);

    }

    

    static NameTable getBindings()

    {

        return bindings;

    }

    

    LicenseRegistry(NameTable nt)

    {

        // Overwrites the shared bindings for every user of the class, not just this instance.
        bindings = nt;

        Log.log(Log.LEVEL_WARN, (decodeString("")  + nt + decodeString("")  + startTime));

    }



    /**
     * Each call gets a fresh verbose MarshalWriter that reports to the given stream; the request
     * task receives this registry together with the reader, writer and call details, and is handed
     * to OrpcRequestTask.submit rather than run here.
     */
    void scheduleCall(ServerConnection src, UnmarshalReader source, int opnum, long count,

            int calltype, Uuid oid, Uuid apt, int reftype, CallerCredentials creds,

            PrintStream errors) {

        MarshalWriter sink = new MarshalWriter(true, errors);

        sink.setVerbose(true);

        OrpcRequestTask.submit(new OrpcRequestTask( this, src, source, sink, opnum,

                count, calltype, oid, apt, reftype, creds));

    }



    /**
     * Answers a request for more interfaces on one exported object: it reads the target Uuid and a
     * list of interface ids, then writes one entry per id followed by a summary result.
     */
    void handleRemUnknown(UnmarshalReader iraw, MarshalWriter oraw) throws IOException {
        int controlFlag;
        int iidCount;
        controlFlag = Dispatch.controlFlag;
        // The two unsigned longs read around the count are consumed only to keep the reader
        // aligned with the request layout; their values are not used.
        iraw.beginStruct((decodeString("")));
        Uuid uuid = iraw.readUuid((decodeString("")),
                (decodeString("")));
        iraw.readUnsignedLong((decodeString("")),
                (decodeString("")));
        iidCount = iraw.readUnsignedShort((decodeString("")),
                (decodeString("")));
        iraw.readUnsignedLong((decodeString("")), (decodeString("")));
        // The count is an unsigned short, so the array holds 0 to 65535 ids; a zero count
        // allocates an empty array and skips the read loop.
        Uuid[] iids = new Uuid[iidCount];
        int index = 0;
        int reading;

        // With Dispatch.controlFlag at zero the loop alternates between a check state (reading !=
        // 0) and a read state: each check with index below iidCount switches to reading one id,
        // after which index advances and the check runs again.
        if (controlFlag != 0) {
            reading = 0;
        } else {
            reading = 1;
        }
        while (true) {
            if (reading != 0) {
                if (index < iidCount) {
                    reading = 0;
                    continue;
                }
                iraw.endStruct();
                oraw.beginStruct((decodeString("")));
                oraw.beginStruct((decodeString("")));
                // The target is looked up only after the whole request is read, so an unknown
                // target still leaves the reader at the end of the request.
                ComObjectStub stub = getEntryByUuid(uuid);
                if (controlFlag == 0) {
                    if (stub != null) {
                        Log.log(Log.LEVEL_WARN, (decodeString("")  + stub));
                        oraw.writeUnsignedLong(oraw.nextReferentId(), (decodeString("")), (decodeString("")));
                        // The entry count written always equals the number of requested ids,
                        // because a failed id still produces an entry of its own.
                        oraw.writeUnsignedLong((long) iidCount, (decodeString("")), (decodeString("")));
                        // cleared once any interface is found
                        int allFailed = 1;
                        // cleared once any interface is missing
                        int allSucceeded = 1;
                        int iidIndex = 0;
                        int checking;

                        if (controlFlag != 0) {
                            checking = 0;
                        } else {
                            checking = 1;
                        }
                        while (true) {
                            if (checking != 0) {
                                if (iidIndex >= iidCount) {
                                    // With Dispatch.controlFlag at zero the summary is 0 when
                                    // every id succeeded, the fixed failure code when none did,
                                    // and 1 otherwise; for example three ids with two found give
                                    // 1. An empty request keeps allSucceeded set and gives 0.
                                    long result = 1L;
                                    resultChosen: {
                                        if (allSucceeded != 0) {
                                            result = 0L;
                                            if (controlFlag == 0) {
                                                break resultChosen;
                                            }
                                        }
                                        if (allFailed != 0) {
                                            result = 2147500034L;
                                        }
                                    }
                                    oraw.writeUnsignedLong(result, (decodeString("")), (decodeString("")));
                                    if (controlFlag != 0) {
                                        break;
                                    }
                                    oraw.endStruct();
                                    oraw.endStruct();
                                    return;
                                }
                                checking = 0;
                            } else {
                                // createRefForIid returns null when the stub cannot supply the
                                // requested interface; that case is treated as a failure entry,
                                // not an exception.
                                StdObjRef ref = stub.createRefForIid(iids[iidIndex]);
                                refWritten: {
                                    if (ref == null) {
                                        Object[] args = new Object[] { uuid, stub, iids[iidIndex] };

                                        Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_IID_NOT_SUPPORTED, args));

                                        // A failed id still writes a full entry, with zero fields
                                        // and NULL_UUID after the 8-byte alignment, so later
                                        // entries stay in step with the order of the request.
                                        oraw.writeUnsignedLong(2147500034L, (decodeString("")), (decodeString("")));
                                        oraw.align(8);
                                        oraw.writeUnsignedLong(0L, (decodeString("")), (decodeString("")));
                                        oraw.writeUnsignedLong(0L, (decodeString("")),
                                                (decodeString("")));
                                        oraw.writeHyper(0L, (decodeString("")),
                                                (decodeString("")));
                                        oraw.writeHyper(0L, (decodeString("")),
                                                (decodeString("")));
                                        oraw.writeUuid(ComClassInfo.NULL_UUID, (decodeString("")));
                                        allSucceeded = 0;
                                        if (controlFlag == 0) {
                                            break refWritten;
                                        }
                                    }
                                    Log.log(Log.LEVEL_DEBUG, (decodeString("")  + ref.getIpid()));

                                    // A found interface writes a zero status and a fresh referent
                                    // id before the marshalled reference, then clears allFailed.
                                    oraw.writeUnsignedLong(0L, (decodeString("")), (decodeString("")));
                                    oraw.writeUnsignedLong(oraw.nextReferentId(), (decodeString("")), (decodeString("")));
                                    ref.marshal(oraw);
                                    allFailed = 0;
                                }
                                iidIndex++;
                                checking = 1;
                            }
                        }
                    }

                    // Unknown target: the reply is a zero pointer followed by an error code, with
                    // no per-interface entries.
                    Log.log(Log.LEVEL_ERROR, (ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID,
                            (decodeString("")), uuid)));
                    oraw.writeUnsignedLong(0L, (decodeString("")), (decodeString("")));
                    oraw.writeUnsignedLong(2147549460L, (decodeString("")), (decodeString("")));
                    oraw.endStruct();
                    oraw.endStruct();
                    return;
                }
            } else {
                iids[index] = iraw.readUuid((decodeString("")),
                        decodeString("") + index + "");
            }
            index++;
            reading = 1;
        }
    }

    /**
     * Applies reference-count increments to a list of exported objects and replies with one status
     * per element: 0 when the Uuid is registered, 1 when it is not.
     */
    void handleRemAddRef(UnmarshalReader iraw, MarshalWriter oraw) throws IOException {
        int controlFlag;
        ComObjectStub stub;
        int refCount;
        controlFlag = Dispatch.controlFlag;
        iraw.beginStruct((decodeString("")));
        refCount = iraw.readUnsignedShort((decodeString("")),
                (decodeString("")));
        iraw.readUnsignedLong((decodeString("")), (decodeString("")));
        // results is filled in request order and written back in the same order after the whole
        // request has been read.
        long results[] = new long[refCount];
        Log.log(Log.LEVEL_WARN, (decodeString("") + refCount + decodeString("")));

        int index = 0;
        int reading;

        if (controlFlag != 0) {
            reading = 0;
        } else {
            reading = 1;
        }
        while (true) {
            if (reading != 0) {
                if (index < refCount) {
                    reading = 0;
                    continue;
                }
                iraw.endStruct();
                oraw.beginStruct((decodeString("")));
                // The number of results is written before them, so the reply states how many
                // statuses follow.
                oraw.writeUnsignedLong((long) results.length, (decodeString("")), (decodeString("")));
                int resultIndex = 0;

                if (controlFlag == 0) {
                    while (true) {
                        if (resultIndex >= results.length) {
                            oraw.writeUnsignedLong(0L, (decodeString("")), (decodeString("")));
                            oraw.endStruct();
                            if (controlFlag == 0) {
                                return;
                            }
                        } else {
                            oraw.writeUnsignedLong(results[resultIndex], (decodeString("")),
                                    decodeString("") + resultIndex + "");
                        }
                        resultIndex++;
                    }
                }
            } else {
                // Each element is its own struct; after it, the loop falls through to read the
                // Uuid and count, and closes the struct with endStruct below.
                iraw.beginStruct(decodeString("") + index + "");
            }

            Uuid ipid = iraw.readUuid((decodeString("")),
                    (decodeString("")));
            long publicRefs = iraw.readUnsignedLong((decodeString("")), (decodeString("")));
            iraw.readUnsignedLong((decodeString("")),
                    (decodeString("")));

            stub = getEntryByUuid(ipid);
            if (stub != null) {
                Log.log(Log.LEVEL_DEBUG, (decodeString("")  + publicRefs
                        + decodeString("")  + ipid
                        + decodeString("")  + stub + ""));
                results[index] = 0L;

                // The count is read as an unsigned long, and the int cast keeps only its low 32
                // bits.
                stub.addRefs((int) publicRefs);
                if (controlFlag != 0) {
                    Log.log(Log.LEVEL_ERROR, (ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
                            (decodeString("")), ipid)));

                    results[index] = 1L;
                }
            } else {
                Log.log(Log.LEVEL_ERROR, (ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
                        (decodeString("")), ipid)));

                results[index] = 1L;
            }

            iraw.endStruct();
            index++;
            reading = 1;
        }
    }

    

    /**
     * Mirror of handleRemAddRef that decrements counts; it writes the statuses and a trailing zero
     * but no leading count.
     */
    void handleRemRelease(UnmarshalReader iraw, MarshalWriter oraw) throws IOException {
        int controlFlag;
        ComObjectStub stub;
        int refCount;
        controlFlag = Dispatch.controlFlag;
        iraw.beginStruct((decodeString("")));
        refCount = iraw.readUnsignedShort((decodeString("")),
                (decodeString("")));
        iraw.readUnsignedLong((decodeString("")), (decodeString("")));
        long results[] = new long[refCount];
        Log.log(Log.LEVEL_WARN, (decodeString("")
                + refCount + decodeString("")));

        int index = 0;
        int reading;

        if (controlFlag != 0) {
            reading = 0;
        } else {
            reading = 1;
        }
        while (true) {
            if (reading != 0) {
                if (index < refCount) {
                    reading = 0;
                    continue;
                }
                iraw.endStruct();
                oraw.beginStruct((decodeString("")));
                int resultIndex = 0;

                if (controlFlag == 0) {
                    int writing;

                    if (controlFlag != 0) {
                        writing = 0;
                    } else {
                        writing = 1;
                    }
                    while (true) {
                        if (writing != 0) {
                            if (resultIndex < results.length) {
                                writing = 0;
                                continue;
                            }
                            oraw.writeUnsignedLong(0L, (decodeString("")), (decodeString("")));
                            oraw.endStruct();
                            if (controlFlag == 0) {
                                return;
                            }
                        } else {
                            oraw.writeUnsignedLong(results[resultIndex], (decodeString("")),
                                    decodeString("") + resultIndex + "");
                        }
                        resultIndex++;
                        writing = 1;
                    }
                }
            } else {
                iraw.beginStruct(decodeString("") + index + "");
            }

            Uuid ipid = iraw.readUuid((decodeString("")),
                    (decodeString("")));
            long publicRefs = iraw.readUnsignedLong((decodeString("")), (decodeString("")));
            iraw.readUnsignedLong((decodeString("")),
                    (decodeString("")));

            stub = getEntryByUuid(ipid);
            if (stub != null) {
                Log.log(Log.LEVEL_DEBUG, (decodeString("")
                        + publicRefs + decodeString("")
                        + ipid + decodeString("") + stub + ""));
                results[index] = 0L;

                // The release takes the same proxyTable lock that toObjRef holds while finding or
                // creating a stub and adding its reference.
                synchronized (proxyTable) {
                    stub.releaseRefs((int) publicRefs);
                }
            } else {
                Log.log(Log.LEVEL_ERROR, (ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
                        (decodeString("")), ipid)));

                results[index] = 1L;
            }

            iraw.endStruct();
            index++;
            reading = 1;
        }
    }

    

    // exported objects mapped to their stubs

    static JHashtable proxyTable = new JHashtable();

    

    static void removeProxy(Object o)

    {

        // Only affects the non-native table; in native mode getProxy never consults it.
        proxyTable.remove(o);

    }

    

    static ObjectProxy getProxy(Object o)

    {

        // In native mode the proxy comes from NativeObjectProxy and proxyTable is ignored;
        // otherwise the stored stub is returned cast to ObjectProxy, or null if none.
        if (Dispatch.isNativeMode())

            return NativeObjectProxy.proxyFor(o);

        else

            return (ObjectProxy) proxyTable.get(o);

    }

    

    static void putProxy(Object o, ComObjectStub p)

    {

        proxyTable.put(o, p);

    }

    

    /**
     * Reuses the reference held by a RemoteObjRef, Dispatch or StdObjRef; any other object is
     * exported through a native thunk or a ComObjectStub. A null requestedIid means the dispatch
     * interface.
     */
    static StdObjRef toObjRef(Object obj, Uuid requestedIid, AuthInfo ai) throws IOException

    {

        StdObjRef objref = null;

        if (obj instanceof RemoteObjRef) {

            objref = ((RemoteObjRef)obj).getJintegraDispatch().getObjRef();

        } else if (obj instanceof Dispatch) {

            objref = ((Dispatch)obj).getObjRef();

        } else if (obj instanceof StdObjRef) {

            objref = (StdObjRef)obj;

        }

        

        if (objref != null) {

            return objref.forIid(requestedIid, ai);

        } else {

            // we only have the real Java object, create a stub for it.

            if (Dispatch.isNativeMode()) {

                // Defaulting to IID_IDISPATCH makes a null request behave like the dispatch
                // reference in the stub path below.
                if (requestedIid == null) requestedIid = ComClassInfo.IID_IDISPATCH;

                long p = NativeObjectProxy.thunkFor(obj, requestedIid.toString());

                // A zero pointer from thunkFor means no thunk was produced, and the caller gets
                // null instead of a reference.
                if (p == 0) return null;

                

                return new NativeObjRef(requestedIid.toString(), 0, p);

            } else {

                ComObjectStub o = null;

                try {

                    // Lookup, creation and the added reference happen under one lock, so two
                    // threads exporting the same object end up sharing one stub.
                    synchronized (proxyTable) {

                        Log.log(Log.LEVEL_DEBUG, (decodeString("")  + obj));

                        o = (ComObjectStub) proxyTable.get(obj);

                        if (o == null) {

                            o = createEntry(obj);

                            // A stub that was just created gets the extra reference only when
                            // Dispatch.controlFlag is nonzero; an existing stub always gets one.
                            if (Dispatch.controlFlag != 0) {

                                o.addRefs(1);

                                Log.log(Log.LEVEL_DEBUG, (decodeString("")));

                            }

                        } else {

                            o.addRefs(1);

                            Log.log(Log.LEVEL_DEBUG, (decodeString("")));

                        }

                    }

                    if (requestedIid == null)

                        return o.createDispatchRef();

                    else

                        return o.createRefForIid(requestedIid);

                } finally {

                        // Runs even if creating the reference throws, releasing one reference on
                        // whatever stub was obtained.
                        if (o != null) o.releaseRefs(1L);

                }

            }

        }

    }



    /**
     * Called from toObjRef with proxyTable locked; an object the export checker rejects is refused
     * with an HResultException before any stub is made or stored.
     */
    private static ComObjectStub createEntry(Object o) throws HResultException{

        if (exportChecker != null && !exportChecker.exportAllowed(o))

        {

            Log.log(Log.LEVEL_DEBUG, (decodeString("")  + o + decodeString("")));

            

            throw new HResultException(2147549467L);

        }

        

        // use the context of the current thread, or a default one if it has none

        Object threadContext = Dispatch.getExecutor().getCurrentThreadContext();

        // The stub's owner is the caller's thread context when the executor reports one, else
        // DefaultContext.current().
        Object owner = threadContext == null ? DefaultContext.current() : threadContext;



        ComObjectStub stub = new ComObjectStub(o, owner);

        // Storing the stub here makes the next toObjRef call for the same object take the
        // existing-stub branch.
        proxyTable.put(o, stub);

        return stub;

    }

    

    /** Updates the remaining lifetime of every exported object that is not a Jvm.

     */

    static void updateEntryTimes()

    {

        // With Dispatch.controlFlag at zero, every stub whose target is not a Jvm receives
        // remainingLifetime with one timestamp, taken once before the walk so all entries see the
        // same time.
        int controlFlag = Dispatch.controlFlag;

        long time = System.currentTimeMillis();

        Log.log(Log.LEVEL_DEBUG, (decodeString("")));

        // Each element is cast to ComObjectStub, so proxyTable is expected to hold only stubs.
        Enumeration e = proxyTable.elements();

        int checkNext;

        if (controlFlag != 0) {

            checkNext = 0;

        } else {

            checkNext = 1;

        }

        entries:

        while (true) {

            if (checkNext != 0) {

                if (!e.hasMoreElements()) {

                    Log.log(Log.LEVEL_DEBUG, (decodeString("")));

                    if (controlFlag == 0) {

                        return;

                    }

                    checkNext = 1;

                    continue;

                }

                checkNext = 0;

                continue;

            }

            ComObjectStub o = (ComObjectStub) e.nextElement();

            Object target = o.getTarget();

            // A Jvm target skips the body and goes straight to the next element, so its lifetime
            // is never updated.
            while (!(target instanceof Jvm)) {

                target = o;

                if (controlFlag == 0) {

                    o.remainingLifetime(time);

                    checkNext = 1;

                    continue entries;

                }

            }

            checkNext = 1;

        }

    }

    

    /** Releases the proxies whose reference count has been zero past their expiry time.

     */

    static void releaseExpiredProxies()

    {

        // One timestamp serves the whole walk, so a proxy is judged against the time the pass
        // began.
        long time = System.currentTimeMillis();

        Log.log(Log.LEVEL_DEBUG, (decodeString("")));

        Enumeration e = proxyTable.elements();

        int checkNext;

        if (Dispatch.controlFlag != 0) {

            checkNext = 0;

        } else {

            checkNext = 1;

        }

        while (true)

        {

            if (checkNext != 0) {

                if (!e.hasMoreElements()) {

                    Log.log(Log.LEVEL_DEBUG, (decodeString("")));

                    return;

                }

                checkNext = 0;

                continue;

            }

            ObjectProxy p = (ObjectProxy) e.nextElement();

            

            synchronized (p)

            {

                // -1 and 0 are both treated as no expiry; only a positive time already in the past
                // qualifies. For example with time 1500, a proxy at 1000 is released while one at
                // 2000 is kept.
                if (p.countZeroTime != -1L &&

                    p.countZeroTime != 0L &&

                     p.countZeroTime < time)

                {

                    Log.log(Log.LEVEL_DEBUG, (decodeString("")) + p);

                    

                    // Resetting to -1 before release, under the proxy's lock, means a later pass
                    // or another thread skips a proxy already being released.
                    p.countZeroTime = -1L;

                    p.release();

                }

            }

            checkNext = 1;

        }

    }



    /**
     * Each character is XORed with a key picked by its position modulo 5, so the key repeats every
     * five characters; because XOR undoes itself, applying the method twice returns the input.
     */
    private static String decodeString(String s)

    {

        char[] chars = s.toCharArray();

        int length = chars.length;

        for (int i = 0; i < length; i++) {

            char c = chars[i];

            int key;

            switch (i % 5) {

                case 0:

                    key = 50;

                    break;

                case 1:

                    key = 68;

                    break;

                case 2:

                    key = 103;

                    break;

                case 3:

                    key = 97;

                    break;

                default:

                    key = 103;

                    break;

            }

            chars[i] = (char) (c ^ key);

        }

        return new String(chars);

    }

}
