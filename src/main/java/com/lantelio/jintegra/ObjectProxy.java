/*
 * Runs calls that arrive from COM on a local Java object. Calls through a described interface go
 * by opnum to a reflected Method, invoked on the IID's intermediary if one is registered and
 * otherwise on the target. IDispatch calls resolve a dispid to a member name through a registry
 * shared by every proxy. They then look for a method, a get, is or set accessor, or a public field
 * of that name on the listener if one is set, else on the target. Arguments are coerced to the
 * parameter types and by-ref results are copied back into the caller's Variants. Java exceptions
 * become AutomationExceptions. The sink helpers pair a listener interface with the target's add
 * and remove methods.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server side of an exported Java object: calls arriving through IDispatch
 * or through a described interface are made on the target by reflection.
 */
abstract class ObjectProxy
{
    Object target;
    Object mutex;
    long countZeroTime = 0; // when the last reference may be dropped; -1 = never, 0 = not pending
    Hashtable registriesByIid = new Hashtable();
    static long pingTimeout = 0; // ms that an unreferenced object is kept; 0 = off

    private Object listener;
    /**
     * Keyed by IID; invoke calls the handler stored here in place of the target for that
     * interface.
     */
    private Hashtable intermediaries = new Hashtable(); // IID, handler

    // dispids are shared by all classes: one per member name, so a name has one dispid everywhere
    private static Hashtable idsByName = new Hashtable();
    /**
     * namesById holds the name of dispid index + 1 and idsByName maps back, so the first name
     * registered gets dispid 1; both change only under the idsByName lock.
     */
    private static Vector namesById = new Vector();

    ObjectProxy(Object target, Object mutex)
    {
        this.target = target;
        this.mutex = mutex;
    }

    Object getTarget()
    {
        return target;
    }

    Object getThreadContext()
    {
        return mutex;
    }

    abstract void release();

    /**
     * Events arriving on this (sink) object go to the listener.
     */
    void setListener(Object listener)
    {
        this.listener = listener;
    }

    static String getEventClassName(Uuid iid)
    {
        InterfaceDesc desc = InterfaceDesc.forIid(iid);
        // Null when no description exists for the IID or the description has no target class.
        return desc == null || desc.targetClass == null ? null : desc.targetClass.getName();
    }

    Class findSinkClass(String name)
    {
        try
        {
            // Any failure to load, including errors thrown by static initialization, yields null.
            return name == null ? null : Class.forName(name);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * The listener interface, of those that the sink's proxy class implements, that the target's
     * add method takes.
     */
    Class resolveSinkType(Class sinkClass)
    {
        Class[] interfaces = sinkClass == null ? new Class[0] : sinkClass.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
        {
            // Interfaces are tried in the order getInterfaces returns them; the first one that an
            // add method of the target accepts wins.
            if (findSinkMethod(null, interfaces[i]) != null) return interfaces[i];
        }
        return null;
    }

    /**
     * The target's add method that takes a listener of the given type, or, when the type is
     * not known here, of the given name.
     */
    Method findSinkMethod(String eventClass, Class sinkType)
    {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] params = methods[i].getParameterTypes();
            // The first public method that matches wins: by exact parameter type when sinkType is
            // known, else by the parameter's class name.
            if (methods[i].getName().startsWith("add") && params.length == 1
                && (sinkType != null ? params[0] == sinkType : params[0].getName().equals(eventClass)))
            {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * The remove method that matches an add method.
     */
    Method findRemoveMethod(Method add)
    {
        try
        {
            // Swaps the add prefix for remove and keeps the parameter types, so
            // addFooListener(FooListener) looks up removeFooListener(FooListener); a missing
            // method gives null.
            return add == null ? null : target.getClass().getMethod("remove" + add.getName().substring(3), add.getParameterTypes());
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    void addIntermediary(Uuid iid, Object handler)
    {
        intermediaries.put(iid, handler);
    }

    void checkInterface(Uuid iid)
    {
        // Only logs at debug level when ComClassInfo marks the IID unsupported; nothing is thrown.
        if (ComClassInfo.isUnsupported(iid)) Log.log(Log.LEVEL_DEBUG, ErrorMessages.translate(ErrorMessages.INTERFACE_NOT_SUPPORTED, iid));
    }

    /**
     * Calls a member of a described interface.
     */
    Object invoke(InterfaceDesc desc, int opnum, Object[] args) throws AutomationException
    {
        MemberDesc md = desc.getMember(opnum);
        Object handler = intermediaries.get(desc.iid);
        try
        {
            // A registered intermediary for the IID receives the call instead of the target, and
            // args go unchanged to the reflected method.
            return ((Method) md.member).invoke(handler != null ? handler : target, args);
        }
        catch (InvocationTargetException e)
        {
            // The exception thrown inside the method is unwrapped, so an AutomationException it
            // throws reaches the caller as it is.
            throw toAutomationException(e.getTargetException());
        }
        catch (Exception e)
        {
            throw toAutomationException(e);
        }
    }

    static AutomationException toAutomationException(Throwable t)
    {
        if (t instanceof AutomationException) return (AutomationException) t;
        // Any other throwable is wrapped, with its toString text as the description.
        return new AutomationException(0x80020009L, t.toString()); // DISP_E_EXCEPTION
    }

    private Object callee()
    {
        // A sink routes incoming calls to its listener once one is set; otherwise the exported
        // target is called.
        return listener != null ? listener : target;
    }

    /**
     * The dispid of a public method, bean property or field of the target, or -1.
     */
    int getIdOfName(String upperCaseName)
    {
        Object o = callee();
        // A name that matches none of the callee's public methods or fields gets -1 and is never
        // registered.
        if (o == null || !hasMember(o.getClass(), upperCaseName)) return -1;
        synchronized (idsByName)
        {
            Integer id = (Integer) idsByName.get(upperCaseName);
            // A name seen before, from any class, keeps its dispid: if NAME was first registered
            // as 1 for one class, getName on another class also answers 1.
            if (id == null)
            {
                namesById.addElement(upperCaseName);
                id = new Integer(namesById.size());
                idsByName.put(upperCaseName, id);
            }
            return id.intValue();
        }
    }

    private static boolean hasMember(Class c, String name)
    {
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            String m = methods[i].getName().toUpperCase();
            // The caller's name must already be upper case, since only the method names are
            // upper-cased here; a bare name also matches its get, is and set accessors.
            if (m.equals(name) || m.equals("GET" + name) || m.equals("IS" + name) || m.equals("SET" + name)) return true;
        }
        Field[] fields = c.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].getName().toUpperCase().equals(name)) return true;
        }
        return false;
    }

    /**
     * IDispatch::Invoke on the target (or on the listener of a sink): a method call
     * (DISPATCH_METHOD 1), a property get (2) or a property put (4, 8).
     */
    Variant performIDispatchInvoke(int dispid, long wFlags, Variant[] args) throws AutomationException
    {
        if (dispid == -4) // DISPID_NEWENUM
        {
            try
            {
                // A target that wrapEnumeration cannot enumerate yields null and falls through to
                // the name lookup, which then fails because dispid -4 has no name.
                Variant v = _CollectionProxy.wrapEnumeration(target);
                if (v != null) return v;
            }
            catch (java.io.IOException e)
            {
                throw toAutomationException(e);
            }
        }
        // Dispid n names entry n - 1; ids that are zero, negative or not yet issued give no name.
        String name = dispid > 0 && dispid <= namesById.size() ? (String) namesById.elementAt(dispid - 1) : null;
        Object o = callee();
        if (name == null || o == null)
        {
            throw new AutomationException(0x80020003L, ErrorMessages.translate(ErrorMessages.IDISPATCH_INVOKE_NO_MEMBER_WITH_ID, Integer.toString(dispid))); // DISP_E_MEMBERNOTFOUND
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            // Each argument is unwrapped to its Java value; a null Variant stays null.
            values[i] = args[i] == null ? null : args[i].getVARIANT();
        }
        try
        {
            Method m = null;
            // Lookup order matters: a method call or property get first tries the bare name, a get
            // then tries the GET and IS prefixes, and a put or putref (4 or 8) tries SET. The
            // first match is used.
            if ((wFlags & 3) != 0) m = findMethod(o.getClass(), name, values);
            if (m == null && (wFlags & 2) != 0) m = findMethod(o.getClass(), "GET" + name, values);
            if (m == null && (wFlags & 2) != 0) m = findMethod(o.getClass(), "IS" + name, values);
            if (m == null && (wFlags & 12) != 0) m = findMethod(o.getClass(), "SET" + name, values);
            if (m != null)
            {
                Object[] callArgs = coerceArgs(m.getParameterTypes(), values, args);
                Object ret = m.invoke(o, callArgs);
                // Runs after the call, so values the method stored into one-element arrays flow
                // back into the by-ref Variants.
                copyBack(args, values, callArgs);
                // A void method answers null; any other result, null included, is wrapped by
                // toVariant.
                return m.getReturnType() == Void.TYPE ? null : toVariant(ret);
            }
            Field[] fields = o.getClass().getFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (!fields[i].getName().toUpperCase().equals(name)) continue;
                // A field is read only for a get with no arguments and written only for a put with
                // exactly one; any other combination keeps scanning and ends in member-not-found.
                if ((wFlags & 2) != 0 && values.length == 0) return toVariant(fields[i].get(o));
                if ((wFlags & 12) != 0 && values.length == 1)
                {
                    fields[i].set(o, coerce(values[0], fields[i].getType()));
                    return null;
                }
            }
        }
        catch (InvocationTargetException e)
        {
            throw toAutomationException(e.getTargetException());
        }
        catch (IllegalArgumentException e)
        {
            // Method.invoke and Field.set raise this when an argument still does not fit its
            // parameter type after coercion.
            throw new AutomationException(0x80020005L, e.toString()); // DISP_E_TYPEMISMATCH
        }
        catch (IllegalAccessException e)
        {
            throw toAutomationException(e);
        }
        throw new AutomationException(0x80020003L, ErrorMessages.translate(ErrorMessages.IDISPATCH_INVOKE_MEMBER_NOT_FOUND, name));
    }

    /**
     * The public method of that name (any case) and argument count whose parameters take
     * the values: as they are if one does, else after a conversion, to text last.
     */
    private static Method findMethod(Class c, String upperCaseName, Object[] values)
    {
        Method[] methods = c.getMethods();
        // Pass 0 takes the values as they are, pass 1 coerces every parameter except String ones,
        // and pass 2 also converts to String. So for an Integer argument foo(long) is preferred
        // over foo(String), and foo(String) is reached only in pass 2, with "5".
        for (int pass = 0; pass < 3; pass++)
        {
            for (int i = 0; i < methods.length; i++)
            {
                Class[] types = methods[i].getParameterTypes();
                if (!methods[i].getName().toUpperCase().equals(upperCaseName) || types.length != values.length) continue;
                boolean fits = true;
                for (int j = 0; j < types.length && fits; j++)
                {
                    Object v = pass == 0 || pass == 1 && types[j] == String.class ? values[j] : coerce(values[j], types[j]);
                    // null fits only a reference parameter; a primitive parameter is checked
                    // through its wrapper class.
                    fits = v == null ? !types[j].isPrimitive() : wrapperOf(types[j]).isInstance(v);
                }
                if (fits) return methods[i];
            }
        }
        return null;
    }

    /**
     * The values as the method's parameter types; an empty by-ref slot becomes an empty one-element array.
     */
    private static Object[] coerceArgs(Class[] types, Object[] values, Variant[] args)
    {
        Object[] ret = new Object[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // An empty by-ref argument bound to an array parameter gets a fresh one-element array
            // holding the default element, for the method to fill.
            boolean emptySlot = values[i] == null && args[i] != null && (args[i].vt & 0x4000) != 0 && types[i].isArray();
            ret[i] = emptySlot ? java.lang.reflect.Array.newInstance(types[i].getComponentType(), 1) : coerce(values[i], types[i]);
        }
        return ret;
    }

    /**
     * By-ref arguments reach a Java method as one-element arrays: what it stored there goes back.
     */
    private static void copyBack(Variant[] args, Object[] values, Object[] callArgs)
    {
        for (int i = 0; i < args.length; i++)
        {
            // Copies only when coercion made a new one-element array; a value passed through
            // unchanged is not written back.
            if (args[i] != null && callArgs[i] != values[i] && callArgs[i] != null && callArgs[i].getClass().isArray()
                && java.lang.reflect.Array.getLength(callArgs[i]) == 1)
            {
                args[i].value = java.lang.reflect.Array.get(callArgs[i], 0);
            }
        }
    }

    static Class wrapperOf(Class c)
    {
        if (!c.isPrimitive()) return c;
        if (c == Integer.TYPE) return Integer.class;
        if (c == Boolean.TYPE) return Boolean.class;
        if (c == Double.TYPE) return Double.class;
        if (c == Long.TYPE) return Long.class;
        if (c == Short.TYPE) return Short.class;
        if (c == Float.TYPE) return Float.class;
        if (c == Byte.TYPE) return Byte.class;
        // Any other primitive, char included, maps to Character.
        return Character.class;
    }

    /**
     * Converts a value read from a VARIANT to the Java type of a parameter, where a conversion exists.
     */
    static Object coerce(Object v, Class type)
    {
        Class w = wrapperOf(type);
        // null, and values already of the parameter's type, come back unchanged.
        if (v == null || w.isInstance(v)) return v;
        // A scalar for an array parameter becomes a one-element array; the element is stored only
        // if it converts to the component type, otherwise it keeps the default.
        if (type.isArray() && !v.getClass().isArray())
        {
            Object a = java.lang.reflect.Array.newInstance(type.getComponentType(), 1);
            Object e = coerce(v, type.getComponentType());
            if (wrapperOf(type.getComponentType()).isInstance(e)) java.lang.reflect.Array.set(a, 0, e);
            return a;
        }
        if (v instanceof Number)
        {
            Number n = (Number) v;
            if (w == Integer.class) return new Integer(n.intValue());
            if (w == Long.class) return new Long(n.longValue());
            if (w == Double.class) return new Double(n.doubleValue());
            if (w == Float.class) return new Float(n.floatValue());
            if (w == Short.class) return new Short(n.shortValue());
            if (w == Byte.class) return new Byte(n.byteValue());
            // Uses intValue, so 2 gives true while 0.5 gives false.
            if (w == Boolean.class) return Boolean.valueOf(n.intValue() != 0);
        }
        if (w == String.class) return v.toString();
        // With no conversion the value is returned unchanged, and the wrapper check in findMethod
        // then rejects it.
        return v;
    }

    /**
     * The VARIANT that carries a Java value back (its type follows the value).
     */
    static Variant toVariant(Object o)
    {
        // a Java Enumeration goes out as an IEnumVARIANT
        return new Variant("", 12, o instanceof java.util.Enumeration ? new EnumerationWrapper((java.util.Enumeration) o) : o);
    }
}
