/*
 * Looks up a thread's get and set context-class-loader methods once by reflection, using names
 * produced by unscramble. If lookup fails, the methods stay null: the setter then does nothing,
 * the getter returns null, and isContextLoaderAvailable reports false.
 */
package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ThreadContextLoader {
    
    /**
     * These cache the Class objects for Thread and ClassLoader, and each is filled on first use by
     * the ternaries in the static block.
     */
    static Class threadClass;
    static Class classLoaderClass;
    private static Method getContextClassLoaderMethod;
    private static Method setContextClassLoaderMethod;
        
    static {
        // Any lookup failure is swallowed. A failure after the getter is found leaves only the
        // setter null.
        try {
            getContextClassLoaderMethod = (threadClass != null ? threadClass : (threadClass = Thread.class)).getMethod(unscramble(""));
            Class[] params = {(classLoaderClass != null ? classLoaderClass : (classLoaderClass = ClassLoader.class))};
            setContextClassLoaderMethod = (threadClass != null ? threadClass : (threadClass = Thread.class)).getMethod(unscramble(""), params);
        } catch (Exception ex) {
        }
    }
   
    /**
     * Does nothing when the setter was not found. Invocation errors are swallowed, so a failed
     * call is indistinguishable from success.
     */
    public static void setContextClassLoader(ClassLoader cl) {
        if (setContextClassLoaderMethod == null) return;
        try {
            Thread th = Thread.currentThread();
            setContextClassLoaderMethod.invoke(th, cl);
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        }    
    }
    
    /**
     * A null return can mean that the method is unavailable, that invocation failed, or that the
     * thread's context loader is null.
     */
    public static ClassLoader getContextClassLoader() {
        if (getContextClassLoaderMethod == null) return null;
        try {
            Thread th = Thread.currentThread();
            return (ClassLoader)getContextClassLoaderMethod.invoke(th);
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        }
        return null;
    }
    
    /**
     * True only when both reflective lookups succeeded.
     */
    public static boolean isContextLoaderAvailable() {
        return getContextClassLoaderMethod != null && setContextClassLoaderMethod != null;
    }
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }    
    }

    /**
     * Same five-key XOR scheme as in LicenseDialog but with different keys; for example, index 3
     * uses key 118.
     */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
