/*
 * Proxies one COM object for a Java caller and holds the runtime's process-wide settings. A
 * Dispatch wraps a StdObjRef, which it gets directly, by exporting a local Java object or by
 * remote activation on a host, and sends every call through it. Late-bound calls resolve a member
 * name to a dispid once, cache it and go out as IDispatch::Invoke, while vtblInvoke marshals a
 * call by vtable slot. Event subscriptions go through a connection-point container created on
 * first use. release gives back both the container and the reference, and must be the last call on
 * the instance.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.security.AccessController;
import java.util.Hashtable;

/**
 * The runtime's client class, and the home of its global state.
 */
public class Dispatch
{
    static int controlFlag;
    static int flowFlag;
    static int flowCounter;
    static int debugFlag;
    static int bindFlowFlag;
    static int mode;
    static String bannerInfo = BuildInfo.banner;

    /**
     * Runs the periodic expiry task; it must be set through setExecutor before start is called, or
     * start throws NullPointerException.
     */
    private static Executor executor;

    static
    {
        // Runs when the class is first initialized, with the privileges of this code rather than
        // those of its callers.
        AccessController.doPrivileged(new SpiSetupAction());
    }

    static void initialize()
    {
    }

    /**
     * Starts what runs for the whole life of the runtime: the task that expires
     * exported objects whose clients stopped pinging, and the release at exit.
     */
    static void start()
    {
        // The task repeats every PONG_SLEEP_INTERVAL_MILLIS: it refreshes the registry's entry
        // times and then releases the proxies that have expired.
        executor.executeRepeatedly(new Executable()
        {
            public void execute()
            {
                LicenseRegistry.updateEntryTimes();
                LicenseRegistry.releaseExpiredProxies();
            }

            public String toString()
            {
                return ErrorMessages.PONG_THREAD_DESC;
            }
        }, ComClassInfo.PONG_SLEEP_INTERVAL_MILLIS);
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    static void setExecutor(Executor e)
    {
        executor = e;
    }

    static Executor getExecutor()
    {
        return executor;
    }

    static boolean isNativeMode()
    {
        // Any nonzero mode counts as native.
        return mode != 0;
    }

    static boolean isNativeEnabled(boolean report)
    {
        // Always false; report has no effect.
        return false;
    }

    /** Whether releases go through ReleaseTask, to be sent in batches: no, they are sent at once. */
    static boolean isAsyncRelease()
    {
        return false;
    }

    static boolean isPingingEnabled()
    {
        return true;
    }

    /** Needs the Windows running object table (native mode). */
    public static Object getActiveObject(String progId) throws AutomationException, IOException
    {
        throw new AutomationException(0x80004001L, ErrorMessages.translate(ErrorMessages.METHOD_CANNOT_USE_IN_DCOM_MODE, progId));
    }

    /** Needs Windows monikers (native mode). */
    public static Object bindUsingMoniker(String moniker) throws AutomationException, IOException
    {
        throw new AutomationException(0x80004001L, ErrorMessages.translate(ErrorMessages.METHOD_CANNOT_USE_IN_DCOM_MODE, moniker));
    }

    /**
     * Replaced by queryInterface and released by release.
     */
    private StdObjRef objRef;
    AuthInfo authInfo;
    Uuid iid = ComClassInfo.IID_IDISPATCH;
    /**
     * Caches only names that resolved, so a missing name is asked for again on every lookup.
     */
    private Hashtable dispids = new Hashtable(); // name, Integer
    /**
     * Created lazily by connectionPoint and released together with the proxy.
     */
    private ConnectionPointContainer connectionPoints;

    /**
     * A proxy for a COM object: a reference (StdObjRef), another proxy, or a local
     * Java object, which is exported and then called over the wire like any other.
     */
    public Dispatch(Object obj) throws IOException
    {
        this(obj, ComClassInfo.IID_IDISPATCH, null);
    }

    public Dispatch(Object obj, String iid) throws IOException
    {
        this(obj, new Uuid(iid), null);
    }

    Dispatch(Object obj, Uuid iid, AuthInfo authInfo) throws IOException
    {
        this.iid = iid;
        this.authInfo = authInfo;
        // A StdObjRef is used as it is; anything else is turned into a reference for the interface
        // iid, and null means the object does not support that interface.
        objRef = obj instanceof StdObjRef ? (StdObjRef) obj : LicenseRegistry.toObjRef(obj, iid, authInfo);
        if (objRef == null) throw new AutomationException(0x80004002L, ErrorMessages.translate(ErrorMessages.INTERFACE_NOT_SUPPORTED, iid)); // E_NOINTERFACE
        // A reference without an exporter is bound with this proxy's credentials before use.
        if (objRef.exporter == null) objRef.bind(authInfo);
        // Registered with Cleaner only once the reference is ready; release undoes this with
        // Cleaner.forget.
        Cleaner.hold(this);
    }

    /**
     * Creates an object of a class on a host: asks its service control manager
     * (IRemoteActivation::RemoteActivation); no host is this machine.
     */
    public Dispatch(String clsid, String host, AuthInfo authInfo) throws IOException
    {
        // A null or empty host means this machine, reached through the loopback address.
        this(OxidResolverClient.forHost(host == null || host.length() == 0 ? InetAddress.getLoopbackAddress().getHostAddress() : host)
            .remoteActivation(new Uuid(clsid), ComClassInfo.IID_IDISPATCH, authInfo), ComClassInfo.IID_IDISPATCH, authInfo);
    }

    StdObjRef getObjRef()
    {
        return objRef;
    }

    /**
     * Replaces the held reference by one to this proxy's interface.
     */
    void queryInterface() throws IOException
    {
        // The new reference is obtained before the old one is released, so on failure the proxy
        // keeps its old reference, still held.
        StdObjRef ref = objRef.queryInterface(iid, authInfo);
        if (ref == null) throw new AutomationException(0x80004002L, ErrorMessages.translate(ErrorMessages.INTERFACE_NOT_SUPPORTED, iid));
        objRef.release(authInfo);
        objRef = ref;
    }

    /**
     * Subscribes a listener to the object's events of an event interface (IConnectionPoint::Advise);
     * the cookie returned ends the subscription.
     */
    public Long subscribe(String iid, Object listener) throws IOException
    {
        return connectionPoint(iid).subscribe(listener, listener, authInfo);
    }

    public void unsubscribe(String iid, Long cookie, Object listener) throws IOException
    {
        connectionPoint(iid).unsubscribe(cookie, listener, authInfo);
    }

    private MemberComparator connectionPoint(String iid) throws IOException
    {
        if (connectionPoints == null) connectionPoints = new ConnectionPointContainer(objRef, authInfo);
        return connectionPoints.getConnectionPoint(new Uuid(iid), authInfo);
    }

    protected String getJintegraVersion()
    {
        return ErrorMessages.INTERNAL_VERSION;
    }

    /**
     * The dispid of a member name (IDispatch::GetIDsOfNames), or -1 if the object has no such member.
     */
    int getIdOfName(String name) throws IOException
    {
        Integer id = (Integer) dispids.get(name);
        if (id == null)
        {
            GetIdsOfNames rpc = new GetIdsOfNames(name);
            objRef.call(rpc, ComClassInfo.IID_IDISPATCH, authInfo);
            // A failed lookup returns -1 and is not cached.
            if (rpc.isFailed()) return -1;
            id = new Integer(rpc.getId());
            dispids.put(name, id);
        }
        return id.intValue();
    }

    /**
     * IDispatch::Invoke; the result is null when the member returns nothing. An argument
     * that is a one-element array goes by reference: the array gets the callee's value back.
     * An empty slot goes with the type of the array, and a slot of an Object array as a VARIANT.
     */
    Object invoke(int dispid, long flags, Object[] args, int[] namedArgs) throws IOException
    {
        // A null args array is sent as no arguments.
        Variant[] vars = new Variant[args == null ? 0 : args.length];
        for (int i = 0; i < vars.length; i++)
        {
            // Any array of exactly one element counts as by reference, whatever its element type;
            // arrays of other lengths go by value.
            if (isByRef(args[i]))
            {
                Object value = Array.get(args[i], 0);
                Class slot = args[i].getClass().getComponentType();
                // Type choice, for example: new Integer[] { 5 } takes its type from the value 5,
                // while new Object[] { "x" } and new String[] { null } take it from the component
                // types Object and String; 0x4000 is ORed into either.
                vars[i] = new Variant("", 0x4000 | (value == null || slot == Object.class ? Variant.vtOf(slot) : Variant.vtOfValue(value)), value);
            }
            else vars[i] = args[i] instanceof Variant ? (Variant) args[i] : new Variant("", 12, args[i]);
        }
        Invoke rpc = new Invoke(dispid, flags, vars, namedArgs);
        objRef.call(rpc, ComClassInfo.IID_IDISPATCH, authInfo);
        for (int i = 0; i < vars.length; i++)
        {
            // Copies the callee's value back into element 0 of each by-reference array.
            if (isByRef(args[i])) Array.set(args[i], 0, vars[i].getVARIANT());
        }
        // A result variant whose type is 0 is returned as null.
        return rpc.result.getVT() == 0 ? null : rpc.result.getVARIANT();
    }

    private static boolean isByRef(Object arg)
    {
        return arg != null && arg.getClass().isArray() && Array.getLength(arg) == 1;
    }

    public Object invokeMethodByName(String name, Object[] args) throws NoSuchMethodException, IOException, AutomationException
    {
        int dispid = getIdOfName(name);
        // An unknown name becomes NoSuchMethodException without making a remote call.
        if (dispid == -1) throw new NoSuchMethodException(ErrorMessages.translate(ErrorMessages.NO_SUCH_METHOD, name));
        return invoke(dispid, 1, args, new int[0]); // DISPATCH_METHOD
    }

    public Object getPropertyByName(String name) throws NoSuchFieldException, IOException, AutomationException
    {
        return getProperty(name, new Object[0]);
    }

    public Object getPropertyByName(String name, Object arg) throws NoSuchFieldException, IOException, AutomationException
    {
        return getProperty(name, new Object[] { arg });
    }

    private Object getProperty(String name, Object[] args) throws NoSuchFieldException, IOException
    {
        int dispid = getIdOfName(name);
        if (dispid == -1) throw new NoSuchFieldException(ErrorMessages.translate(ErrorMessages.NO_SUCH_PROPERTY, name));
        return invoke(dispid, 2, args, new int[0]); // DISPATCH_PROPERTYGET
    }

    public void setPropertyByName(String name, Object value) throws NoSuchFieldException, IOException, AutomationException
    {
        int dispid = getIdOfName(name);
        if (dispid == -1) throw new NoSuchFieldException(ErrorMessages.translate(ErrorMessages.NO_SUCH_PROPERTY, name));
        invoke(dispid, 4, new Object[] { value }, new int[] { -3 }); // DISPATCH_PROPERTYPUT, DISPID_PROPERTYPUT
    }

    /**
     * A call through a vtable slot of this proxy's interface, described by its InterfaceDesc;
     * out values come back in the argument arrays.
     */
    protected Object vtblInvoke(String memberName, int vtblSlot, Object[] args) throws IOException
    {
        // The marshaller encodes args by the slot's description, and later writes the out values
        // back into the same arrays.
        Marshaller marshaller = new Marshaller(iid, vtblSlot, args);
        marshaller.setVersion(objRef.exporter.getMajorVersion(), objRef.exporter.getMinorVersion());
        // Each call carries a causality id of its own.
        marshaller.setCausalityId(new Uuid()); // a new causality id
        Request request = new Request(vtblSlot, marshaller.buildRequest().toByteArray(), memberName, objRef.getIpid());
        objRef.call(request, iid, authInfo);
        marshaller.readResults(request.getReader());
        // Always null; results reach the caller only through args.
        return null;
    }

    /**
     * Gives back the references this proxy holds; it cannot be used afterwards.
     */
    public void release()
    {
        // Deregisters from Cleaner first, then releases the container's references and finally the
        // object's own reference.
        Cleaner.forget(this);
        if (connectionPoints != null) connectionPoints.release(authInfo);
        objRef.release(authInfo);
    }

    public String toString()
    {
        return String.valueOf(objRef);
    }
}
