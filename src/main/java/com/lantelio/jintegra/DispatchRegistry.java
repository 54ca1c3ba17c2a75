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

    static long nextKey = 1;

    Hashtable dispatches = new Hashtable();
    Hashtable enumerations = new Hashtable();
    Constructor dispatchConstructor;
    Method createMethod;
    Method releaseMethod;
    Object target;
    Object object;
    Uuid uuid;

    Object getObject() {
        return this.object;
    }

    Uuid getUuid() {
        return uuid;
    }

    static Class proxyClass;

    DispatchRegistry(Object target, Method createMethod, Method releaseMethod, Class dispatchClass, Object obj, Uuid uuid) throws NoSuchMethodException {
        this.target = target;
        this.createMethod = createMethod;
        this.releaseMethod = releaseMethod;
        this.object = obj;
        this.uuid = uuid;
        
        if (proxyClass == null) {
            proxyClass = Object.class;
        }
        dispatchConstructor = dispatchClass.getConstructor(new Class[] { proxyClass });
    }

    DispatchRegistry(Object target, Method createMethod, Method releaseMethod, String dispatchClassName, Object obj, Uuid uuid) throws ClassNotFoundException, NoSuchMethodException {
        this(target, createMethod, releaseMethod, Class.forName(dispatchClassName + decryptString("")), obj, uuid);
    }

    long register(StdObjRef objRef) throws java.lang.InstantiationException, java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException {
        Dispatch dispatch;
        Object args[] = new Object[] { objRef };
        dispatch = (Dispatch)dispatchConstructor.newInstance(args);

        try {
            dispatch.queryInterface();
            if (dispatch.getObjRef() != objRef) {
                Cleaner.release(objRef);
            }
        }
        catch (IOException ioe) {
        }

        args[0] = dispatch;
        Log.log(3, decryptString("") + createMethod);
        createMethod.invoke(target, args);

        long key = nextKey++;
        dispatches.put(new Long(key), dispatch);
        Log.logDebug(decryptString("") + key + decryptString("") + dispatches);

        return key;
    }

    Dispatch unregister(long key) throws java.lang.IllegalAccessException, java.lang.reflect.InvocationTargetException {
        Dispatch dispatch;
        dispatch = (Dispatch)dispatches.remove(new Long(key));
        Log.logDebug(decryptString("") + key + decryptString("") + dispatches);

        Object args[] = new Object[] { dispatch};
        releaseMethod.invoke(target, args);

        Cleaner.release(dispatch);

        return dispatch;
    }

    int collectRefs(Object oxidContent, long[] ids, StdObjRef[] objRefs) throws java.io.IOException {
        int flag = Dispatch.controlFlag;
        Enumeration dispatchEnum;
        dispatchEnum = (Enumeration)enumerations.get(oxidContent);
        Log.log(3, decryptString("") + oxidContent + decryptString("") + dispatchEnum);

        dispatches.size();
        if (dispatchEnum == null) { // oxidContent not found
            dispatchEnum = dispatches.keys();
            enumerations.put(oxidContent, dispatchEnum);
        }

        int index = 0;
        boolean checkBound = (flag == 0);
        while (true) {
            boolean more;
            if (checkBound && index >= ids.length) {
                // There could be more entries
                Log.log(3, decryptString("") + oxidContent + decryptString("") + ids.length + decryptString(""));
                if (flag == 0)
                    return ids.length;
                more = ids.length != 0;
            } else {
                more = dispatchEnum.hasMoreElements();
            }
            if (!more) { // We have enumerated past end of list
                Log.log(3, decryptString("") + oxidContent + decryptString("") + index + decryptString(""));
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

    void removeEnumeration(Object oxidContent) {
        Log.log(3, decryptString("") + oxidContent + decryptString(""));
        enumerations.remove(oxidContent);
    }

    /**
     * Loads a class by name; a missing class becomes a NoClassDefFoundError.
     */
    static Class loadClass(String theClass) {
        try {
            return Class.forName(theClass);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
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
