/*
 * Keeps a Uuid per thread and, for each Uuid, a list of causality ids, in two static maps shared
 * by all callers. addCausalityId records an id under the calling thread's Uuid, or under a new
 * Uuid if none is bound. removeCausalityId drops the id and drops the list once it is empty.
 * setThreadUuid and clearThreadUuid alone change which Uuid a thread is bound to. hasCausalityId
 * reports whether an id is recorded under the calling thread's Uuid.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * tracks causality ids per uuid and the uuid bound to each thread
 */
final class CausalityTracker
{
    // thread -> uuid
    private static Hashtable threadUuids = new Hashtable();

    // uuid -> vector of causality ids
    private static Hashtable causalityIds = new Hashtable();
    
    /**
     * Not synchronized, so the two sizes may come from different moments.
     */
    static void printStats(PrintStream os)
    {
        os.println(decode("")+threadUuids.size());
        os.println(decode("")+causalityIds.size());
    }

    static synchronized Uuid addCausalityId(long id, String classIid)
    {
        // Id zero is never recorded: the caller gets a fresh Uuid found in neither map, and
        // removeCausalityId ignores zero as well.
        if (id == 0) return new Uuid();

        Thread thread = Thread.currentThread();
        Uuid cuid = (Uuid) threadUuids.get(thread);
        // The new Uuid gets a one-element list but is not bound to the thread, so another call on
        // this thread without setThreadUuid starts yet another Uuid.
        if (cuid == null)
        {
            cuid = new Uuid();
            Vector ci = new Vector();
            ci.addElement(new Long(id));
            causalityIds.put(cuid, ci);
            Log.log(Log.LEVEL_DEBUG,
                decode("") + cuid + decode("") + thread +
                decode("") + id + decode("") + classIid);
            return cuid;
        }

        Vector ci = (Vector) causalityIds.get(cuid);
        // The bound Uuid can lack a list once removeCausalityId has emptied it; for example add 5,
        // remove 5 (list dropped, binding kept), then add 7 gives a fresh list [7].
        if (ci == null)
        {
            ci = new Vector();
            causalityIds.put(cuid, ci);
        }
        ci.addElement(new Long(id));
        Log.log(Log.LEVEL_DEBUG,
            decode("") + cuid + decode("") + thread +
            decode("") + id + decode("") + ci.size() +
            decode("") + classIid);
        return cuid;
    }

    static synchronized void removeCausalityId(long id, String classIid, Uuid cuid)
    {
        if (id == 0) return;

        Vector v = (Vector) causalityIds.get(cuid);
        if (v == null)
        {
            // An unknown Uuid is only logged, and the debug line below still runs and reports size
            // 0.
            Log.logError( ErrorMessages.translate( ErrorMessages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO, Long.toString(id), classIid ) );
        }
        else
        {
            // removeElement drops only the first equal Long, so an id added twice needs two
            // removals before the list can empty.
            v.removeElement(new Long(id));
            if (v.size() == 0)
            {
                causalityIds.remove(cuid);
                // keep the thread cuid mapping
            }
        }
        Log.log(Log.LEVEL_DEBUG,
            decode("") + cuid + decode("") + Thread.currentThread() +
            decode("") + id + decode("") + (v == null ? 0 : v.size()) + decode("") + classIid);
    }

    /**
     * the uuid bound to the current thread, or null if none is bound
     */
    static Uuid currentUuid()
    {
        // Unsynchronized, but each Hashtable call is synchronized itself, so a single lookup is
        // consistent.
        return (Uuid) threadUuids.get(Thread.currentThread());
    }

    static synchronized boolean hasCausalityId(Long id)
    {
        Uuid cuid = (Uuid) threadUuids.get(Thread.currentThread());
        if (cuid == null) return false;

        Vector v = (Vector) causalityIds.get(cuid);

        return (v == null) ? false : v.contains(id);
    }

    // bind the uuid to the current thread
    static synchronized void setThreadUuid(Uuid cuid)
    {
        // Replaces any earlier binding for this thread; Hashtable rejects null values, so cuid
        // must not be null.
        threadUuids.put(Thread.currentThread(), cuid);
        Log.log(Log.LEVEL_DEBUG, decode("") + cuid + decode("") +
            Thread.currentThread());
    }

    static synchronized void clearThreadUuid()
    {
        threadUuids.remove(Thread.currentThread());
        Log.log(Log.LEVEL_DEBUG, decode("") + Thread.currentThread());
    }


    private static String decode(String s)
    {
        char r [] = s.toCharArray();
        for (int i = 0, c = r.length; i < c; i++)
            r[i] ^= "Do8/f".charAt(i % 5);
        return new String(r);
    }
}
