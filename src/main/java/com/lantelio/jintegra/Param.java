/*
 * Describes one parameter or structure field: its name, and a COM VARTYPE whose 0x2000 and 0x4000
 * bits mark an array and a by-ref value. It also holds the flag set that the is methods test, and
 * the interface or class it refers to. wrap turns a reference the peer sent into an instance of
 * that class.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;

/**
 * One parameter of a member, or one field of a structure: its COM type,
 * direction and, for interfaces and structures, the type it refers to.
 */
public class Param
{
    static final int IN = 2;
    static final int OUT = 4;
    static final int OPTIONAL = 8;
    static final int RETVAL = 16;
    // no descriptor in the tree sets it
    static final int HIDDEN = 1;

    String name;
    int vt;
    int flags;
    int assocKind;
    Class assocClass;
    Uuid assocUuid;
    int arraySizeParamIndex = -1;
    int[] fixedArrayDimensions;
    Field field;

    public Param(String name, int vt, int flags, int assocKind, Class assocClass, Uuid assocUuid)
    {
        this.name = name;
        this.vt = vt;
        this.flags = flags;
        this.assocKind = assocKind;
        this.assocClass = assocClass;
        this.assocUuid = assocUuid;
    }

    boolean isIn()
    {
        return (flags & IN) != 0;
    }

    boolean isOut()
    {
        return (flags & OUT) != 0;
    }

    boolean isRetval()
    {
        return (flags & RETVAL) != 0;
    }

    boolean isHidden()
    {
        return (flags & HIDDEN) != 0;
    }

    boolean isArray()
    {
        // A parameter with fixed dimensions counts as an array even when its VARTYPE lacks the
        // array bit.
        return (vt & 0x2000) != 0 || fixedArrayDimensions != null;
    }

    boolean isByRef()
    {
        return (vt & 0x4000) != 0;
    }

    // A proxy of the parameter's class around a reference the peer sent.
    Object wrap(StdObjRef ref) throws java.io.IOException
    {
        // An interface gets a proxy for the reference and assocUuid. A class must have a public
        // constructor taking one Object, and any failure to call it becomes a RuntimeException.
        if (assocClass.isInterface())
            return InterfaceDesc.createProxy(ref, assocUuid);
        try
        {
            return assocClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { ref });
        }
        catch (Exception e)
        {
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, assocClass));
        }
    }
}
