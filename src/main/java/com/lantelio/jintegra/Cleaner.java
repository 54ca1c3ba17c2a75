/*
 * Tracks live Dispatch proxies in a weak, synchronized set, so releaseAll can release whatever is
 * still reachable, while proxies the program drops leave the set on garbage collection. release
 * accepts a wrapper, a Dispatch or a StdObjRef and calls that object's own release. Unreferenced
 * listeners sit in a Vector and are told about an exported object one by one. Loading this class
 * also loads ConnectionCounter.
 */
package com.lantelio.jintegra;

import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Releases proxies of COM objects, and tells the Unreferenced listeners when an
 * exported Java object has no COM client left.
 */
public class Cleaner
{
    /**
     * WeakHashMap holds its keys weakly, so being listed here does not keep a proxy alive, and the
     * synchronized wrapper guards put and remove across threads.
     */
    private static Map held = Collections.synchronizedMap(new WeakHashMap()); // the proxies not released yet
    static Vector listeners = new Vector();

    static
    {
        ConnectionCounter.getCurrenyActiveObjects(); // loads the counter, which listens from then on
    }

    static void hold(Dispatch d)
    {
        held.put(d, Boolean.TRUE);
    }

    static void forget(Dispatch d)
    {
        held.remove(d);
    }

    /**
     * Releases a proxy (a Dispatch, a generated wrapper or a reference); its remote references are given back.
     */
    public static void release(Object o)
    {
        // A wrapper is first reduced to its Dispatch, so wrappers and plain proxies are released
        // the same way.
        if (o instanceof RemoteObjRef) o = ((RemoteObjRef) o).getJintegraDispatch();
        if (o instanceof Dispatch) ((Dispatch) o).release();
        else if (o instanceof StdObjRef) ((StdObjRef) o).release(null);
        else throw new IllegalArgumentException(ErrorMessages.translate(ErrorMessages.OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT, o));
    }

    /**
     * Releases every proxy still held.
     */
    public static void releaseAll()
    {
        // Copies the keys into an array first, so changes to the map while proxies are released
        // don't disturb the loop.
        Object[] all = held.keySet().toArray();
        for (int i = 0; i < all.length; i++)
        {
            release(all[i]);
        }
    }

    public static void addUnreferencedListener(Unreferenced listener)
    {
        listeners.addElement(listener);
    }

    /**
     * Tells the listeners that an exported object has no COM client left.
     */
    static void objectUnreferenced(Object target)
    {
        // A listener that throws is logged, and the remaining listeners are still told.
        for (int i = 0; i < listeners.size(); i++)
        {
            try
            {
                ((Unreferenced) listeners.elementAt(i)).objectUnreferenced(target);
            }
            catch (Throwable t)
            {
                Log.logError(ErrorMessages.translate(ErrorMessages.UNREFERENCED_NOTIFIER_GOT_EXCEPTION, t));
            }
        }
    }
}
