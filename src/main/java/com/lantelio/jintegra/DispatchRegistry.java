/*
 * Wraps incoming object references in dispatch objects, passes each one to a target object through
 * a reflected create method, and stores it under a numeric key. unregister undoes this through a
 * reflected release method. collectRefs pages through the stored entries for a caller identified
 * by an enumerator ipid, and keeps a cursor per caller in enumerations until removeEnumeration
 * drops it.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Registers dispatch objects under numeric keys and hands them out in batches.
 */
final class DispatchRegistry {

    /**
     * This counter is shared by every registry instance, so keys are unique across registries: the
     * first register call anywhere returns 1, the next returns 2.
     */
    static long nextKey = 1;

    Hashtable dispatches = new Hashtable();
    /**
     * Holds the partly consumed key enumeration for each enumerator ipid, so the next collectRefs
     * call for that ipid resumes where the last one stopped.
     */
    Hashtable enumerations = new Hashtable();
    Constructor dispatchConstructor;
    Method createMethod;
    Method releaseMethod;
    Object target;
    Object ipid;
    Uuid iid;

    Object getIpid() {
        return this.ipid;
    }

    Uuid getIid() {
        return iid;
    }

    static Class proxyClass;

    DispatchRegistry(Object target, Method createMethod, Method releaseMethod, Class dispatchClass, Object ipid, Uuid iid) throws NoSuchMethodException {
        this.target = target;
        this.createMethod = createMethod;
        this.releaseMethod = releaseMethod;
        this.ipid = ipid;
        this.iid = iid;
        
        // The proxy class falls back to Object, and the dispatch class then needs a public
        // constructor taking a single Object; otherwise getConstructor throws
        // NoSuchMethodException.
        if (proxyClass == null) {
            proxyClass = Object.class;
        }
        dispatchConstructor = dispatchClass.getConstructor(new Class[] { proxyClass });
    }

    DispatchRegistry(Object target, Method createMethod, Method releaseMethod, String dispatchClassName, Object ipid, Uuid iid) throws ClassNotFoundException, NoSuchMethodException {
        this(target, createMethod, releaseMethod, Class.forName(dispatchClassName + decryptString("")), ipid, iid);
    }

    long register(StdObjRef objRef) throws java.lang.InstantiationException, java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException {
        Dispatch dispatch;
        Object args[] = new Object[] { objRef };
        dispatch = (Dispatch)dispatchConstructor.newInstance(args);

        // queryInterface may leave the dispatch holding a different reference than the one passed
        // in, and the original is then released through the Cleaner. An IOException from the query
        // is swallowed, and registration goes on with the dispatch as built.
        try {
            dispatch.queryInterface();
            if (dispatch.getObjRef() != objRef) {
                Cleaner.release(objRef);
            }
        }
        catch (IOException ioe) {
        }

        args[0] = dispatch;
        Log.log(Log.LEVEL_DEBUG, decryptString("") + createMethod);
        createMethod.invoke(target, args);

        // A key is taken only after the create method has returned, so an
        // InvocationTargetException leaves nothing stored and uses up no key.
        long key = nextKey++;
        dispatches.put(new Long(key), dispatch);
        Log.logDebug(decryptString("") + key + decryptString("") + dispatches);

        return key;
    }

    Dispatch unregister(long key) throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException {
        Dispatch dispatch;
        dispatch = (Dispatch)dispatches.remove(new Long(key));
        Log.logDebug(decryptString("") + key + decryptString("") + dispatches);

        // The entry leaves the map before the release method runs, and the Cleaner releases the
        // dispatch only after the target has seen it.
        Object args[] = new Object[] { dispatch};
        releaseMethod.invoke(target, args);

        Cleaner.release(dispatch);

        return dispatch;
    }

    /**
     * Fills ids and objRefs in parallel and returns how many slots it used, so objRefs must be at
     * least as long as ids. Example, with Dispatch.controlFlag at 0, five entries and arrays of
     * length 2: successive calls with the same ipid return 2, 2, 1 and then 0.
     */
    int collectRefs(Object enumeratorIpid, long[] ids, StdObjRef[] objRefs) throws java.io.IOException {
        int flag = Dispatch.controlFlag;
        Enumeration dispatchEnum;
        dispatchEnum = (Enumeration)enumerations.get(enumeratorIpid);
        Log.log(Log.LEVEL_DEBUG, decryptString("") + enumeratorIpid + decryptString("") + dispatchEnum);

        dispatches.size();
        if (dispatchEnum == null) { // enumeratorIpid not found
            dispatchEnum = dispatches.keys();
            enumerations.put(enumeratorIpid, dispatchEnum);
        }

        int index = 0;
        boolean checkBound = (flag == 0);
        while (true) {
            boolean more;
            // A full array ends the call without checking whether entries remain, and the caller
            // finds out on its next call. A zero-length array returns 0 and consumes nothing.
            if (checkBound && index >= ids.length) {
                // There could be more entries
                Log.log(Log.LEVEL_DEBUG, decryptString("") + enumeratorIpid + decryptString("") + ids.length + decryptString(""));
                if (flag == 0)
                    return ids.length;
                more = ids.length != 0;
            } else {
                more = dispatchEnum.hasMoreElements();
            }
            if (!more) { // We have enumerated past end of list
                Log.log(Log.LEVEL_DEBUG, decryptString("") + enumeratorIpid + decryptString("") + index + decryptString(""));
                return index;
            }
            // Continue enumeration of dispatches
            //
            Long key = (Long)dispatchEnum.nextElement();
            ids[index] = key.longValue();
            objRefs[index++] = ((Dispatch)dispatches.get(key)).getObjRef();
            checkBound = true;
        }
    }

    /**
     * The next collectRefs call for this ipid starts again from the first key.
     */
    void removeEnumeration(Object enumeratorIpid) {
        Log.log(Log.LEVEL_DEBUG, decryptString("") + enumeratorIpid + decryptString(""));
        enumerations.remove(enumeratorIpid);
    }

    /**
     * Loads a class by name; a missing class becomes a NoClassDefFoundError.
     */
    static Class loadClass(String theClass) {
        // The checked ClassNotFoundException is wrapped in NoClassDefFoundError, so callers need
        // no try block.
        try {
            return Class.forName(theClass);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * XORs each character with one of five values chosen by its position modulo 5; running it
     * twice on a string gives the string back.
     */
    private static String decryptString(String label) {
        char[] result = label.toCharArray();
        int count = result.length;
        for (int i = 0; i < count; i++) {
            switch (i % 5) {
                case 0:
                    result[i] = (char)(result[i] ^ 98);
                    break;
                case 1:
                    result[i] = (char)(result[i] ^ 93);
                    break;
                case 2:
                    result[i] = (char)(result[i] ^ 50);
                    break;
                case 3:
                    result[i] = (char)(result[i] ^ 76);
                    break;
                default:
                    result[i] = (char)(result[i] ^ 5);
                    break;
            }
        }
        return new String(result);
    }
}
