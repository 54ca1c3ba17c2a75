package com.lantelio.jintegra;

/**
 * Stand-in for the native-mode proxy of a Java object, which needs the Windows COM
 * runtime: native mode is off here, so there is no native proxy of any object.
 */
final class NativeObjectProxy extends ObjectProxy
{
    private NativeObjectProxy()
    {
        super(null, null);
    }

    static ObjectProxy proxyFor(Object o)
    {
        return null;
    }

    static long thunkFor(Object o, String iid)
    {
        return 0;
    }

    static void registerClass(Class c)
    {
    }

    void release()
    {
    }
}
