/*
 * Maps COM interface IIDs to descriptions of the Java classes that implement them, so calls that
 * arrive can be dispatched by vtable slot and references that arrive can be wrapped in proxies.
 * descriptorsByIid is the shared registry that forIid reads. getMember turns a slot into a
 * MemberDesc, resolving it against the target class on first use.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Describes a COM interface that a Java class implements: its IID and its
 * members by vtable slot, so that calls on it can be made on the Java object.
 */
public class InterfaceDesc
{
    /**
     * Public and shared; forIid and createProxy see every descriptor put here.
     */
    public static Hashtable descriptorsByIid = new Hashtable(); // IID, InterfaceDesc
    private static Vector registeredIids = new Vector();

    Uuid iid;
    Class targetClass;
    Object typeInfo;
    int firstSlot; // the vtable slot of the first member
    Object vtable; // set for interfaces that are not dispatch interfaces
    MemberDesc[] members;

    public InterfaceDesc(Uuid iid, Class targetClass, Object typeInfo, int firstSlot, MemberDesc[] members)
    {
        this.iid = iid;
        this.targetClass = targetClass;
        this.typeInfo = typeInfo;
        this.firstSlot = firstSlot;
        this.members = members;
    }

    public static void registerIid(Uuid iid)
    {
        // Vector.contains compares with equals, so an IID already listed is not added twice.
        if (!registeredIids.contains(iid)) registeredIids.addElement(iid);
    }

    static InterfaceDesc forIid(Uuid iid)
    {
        // A null iid gives null without a lookup.
        return iid == null ? null : (InterfaceDesc) descriptorsByIid.get(iid);
    }

    /**
     * The member at a vtable slot, resolved against the target class.
     */
    MemberDesc getMember(int opnum)
    {
        // Example: with firstSlot 3, opnum 3 maps to members[0], while opnum 2, or any opnum past
        // the last member, throws.
        int index = opnum - firstSlot;
        if (index < 0 || index >= members.length)
        {
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_MAP_MEMID_TO_MEMBER, Integer.toString(opnum), iid));
        }
        MemberDesc md = members[index];
        // Resolution is lazy and stays in the MemberDesc. A failure is logged and the member is
        // returned unresolved, so the next call tries again.
        if (md.member == null && targetClass != null)
        {
            try
            {
                md.resolve(targetClass, false);
            }
            catch (Exception e)
            {
                Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_MAP_MEMID_TO_MEMBER, md, e));
            }
        }
        return md;
    }

    static MemberDesc getMemberDesc(Uuid iid, int opnum)
    {
        InterfaceDesc desc = forIid(iid);
        if (desc == null)
        {
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNKNOWN_COM_INTERFACE, iid));
        }
        return desc.getMember(opnum);
    }

    /**
     * The Java proxy for a reference the peer sent: the proxy class registered for the interface, or a Dispatch.
     */
    static Object createProxy(StdObjRef ref, Uuid iid) throws IOException
    {
        InterfaceDesc desc = forIid(iid);
        // Anything other than a registered Dispatch subclass falls back to a plain Dispatch.
        if (desc == null || desc.targetClass == null || !Dispatch.class.isAssignableFrom(desc.targetClass)) return new Dispatch(ref);
        try
        {
            // The registered class needs a public constructor taking one Object; any failure here
            // becomes an IOException.
            return desc.targetClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { ref });
        }
        catch (Exception e)
        {
            throw new IOException(ErrorMessages.translate(ErrorMessages.CANNOT_FIND_PROXY_EXCEPTION, desc.targetClass, e));
        }
    }
}
