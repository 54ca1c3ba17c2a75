package com.lantelio.jintegra;

/**
 * Stand-in for a native-mode reference (a pointer into the Windows COM runtime):
 * native mode is not available here.
 */
final class NativeObjRef extends StdObjRef
{
    NativeObjRef(String iid, int flags, long pointer)
    {
        super(0, 0, null, null);
        throw new UnsupportedOperationException(ErrorMessages.CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED);
    }

    ObjectProxy getObjectProxy()
    {
        return null;
    }
}
