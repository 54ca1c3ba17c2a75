/*
 * Tests Dispatch against Bean instances that this runtime exports. Every call is marshalled, sent
 * over loopback to the exporter and run on the Bean. The tests check both that wire path and the
 * dispatch rules: case-insensitive names, overload choice with argument conversion, properties
 * through fields or get/set methods, and by-reference slots. The license state is entered once
 * before all tests, and each test releases the Dispatch objects it made.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Late-bound calls from a Dispatch to a Java object that this runtime exports, over loopback.
 */
public class DispatchTest {

    /**
     * The object called late-bound. Its public fields, getters and setters are what the property
     * tests read and write.
     */
    public static class Bean {
        public String name = "first";
        /**
         * Private, so the property size can only be reached through getSize and setSize.
         */
        private int size = 3;
        /**
         * Counts int additions, so a test can see that the call ran on this very instance.
         */
        public int calls;

        public int add(int a, int b) { calls++; return a + b; }
        public String add(String a, String b) { return a + b; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        public void fail(String why) { throw new IllegalStateException(why); }
        /**
         * These three write into the first slot of a one-element array, which is how a
         * by-reference argument reaches Java code.
         */
        public void twice(int[] value) { value[0] *= 2; }
        public void fill(String[] s) { s[0] = "filled"; }
        public void toText(Object[] o) { o[0] = "text"; }
        public String[] items = { "a", "b" };
        /**
         * Reached by the indexed property put named ITEM, with the index first and the value last.
         */
        public void setItem(int index, String value) { items[index] = value; }
    }

    @BeforeClass
    public static void licensed() {
        LicensedState.enter();
    }

    @Test(timeout = 60000)
    public void callsExportedObjectOverTheWire() throws Exception {
        Bean bean = new Bean();
        Dispatch d = new Dispatch(bean);
        assertNotNull(d.getObjRef().exporter); // no local shortcut: calls go through the exporter of the OXID
        assertEquals(new Integer(5), d.invokeMethodByName("add", new Object[] { new Integer(2), new Integer(3) }));
        // The count on the local bean shows that the remote call reached the same object.
        assertEquals(1, bean.calls);
        assertEquals(new Integer(3), d.getPropertyByName("size"));
        // Property names match in any case: Size goes to setSize, and NAME reads the public field
        // name.
        d.setPropertyByName("Size", new Integer(9));
        assertEquals(9, bean.getSize());
        d.setPropertyByName("name", "second");
        assertEquals("second", d.getPropertyByName("NAME"));
        d.release();
    }

    @Test(timeout = 60000)
    public void errorsReachTheCaller() throws Exception {
        Dispatch d = new Dispatch(new Bean());
        try {
            // Unknown names fail with the Java reflection exceptions, not with an
            // AutomationException.
            d.invokeMethodByName("missing", new Object[0]);
            fail();
        } catch (NoSuchMethodException expected) {
        }
        try {
            d.getPropertyByName("missing");
            fail();
        } catch (NoSuchFieldException expected) {
        }
        try {
            // An exception thrown by the callee comes back as an AutomationException whose
            // description carries the callee's message.
            d.invokeMethodByName("fail", new Object[] { "broken" });
            fail();
        } catch (AutomationException e) {
            assertEquals(0x80020009L, e.getCode());
            assertTrue(e.getDescription().indexOf("broken") != -1);
        }
        try {
            d.invokeMethodByName("add", new Object[] { new Integer(1) }); // no add with one argument
            fail();
        } catch (AutomationException e) {
            assertEquals(0x80020003L, e.getCode());
        }
        d.release();
    }

    @Test(timeout = 60000)
    public void queryInterfaceAndResolver() throws Exception {
        Dispatch d = new Dispatch(new Bean());
        // This IUnknown reference is released on its own at the end, before the two Dispatch
        // objects.
        StdObjRef unknown = d.getObjRef().queryInterface(ComClassInfo.IID_IUNKNOWN, null);
        assertNotNull(unknown);
        Dispatch viaQi = new Dispatch(d); // a QueryInterface for IDispatch
        assertEquals(new Integer(7), viaQi.invokeMethodByName("ADD", new Object[] { new Integer(3), new Integer(4) }));
        // the OXID resolver gives the server's bindings and its IRemUnknown
        PingRequest ping = new PingRequest(LicenseRegistry.getStartTime());
        ping.setVersion(5, 4);
        ping.sendRequest(ComChannel.forEndpoint(RemoteRequestHandler.getTable(), ComClassInfo.IID_IOXID_RESOLVER, null),
                null, 0, ComClassInfo.IID_IOXID_RESOLVER);
        // The reply must name the runtime's own instance uuid and the same endpoint table the
        // server listens on.
        assertEquals(LicenseRegistry.getInstanceUuid(), ping.getIpid());
        assertEquals(RemoteRequestHandler.getTable(), ping.getBindings());
        unknown.release(null);
        viaQi.release();
        d.release();
    }

    @Test(timeout = 20000)
    public void exportingWithoutLicenceIsRefused() throws Exception {
        URL classes = Dispatch.class.getProtectionDomain().getCodeSource().getLocation();
        // A new loader whose parent is the platform loader loads Dispatch and the license classes
        // again, so this class's LicensedState.enter does not apply to them.
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
        try {
            fresh.loadClass(Dispatch.class.getName()).getConstructor(Object.class).newInstance(new Object());
            fail();
        } catch (InvocationTargetException e) {
            // The reflective call wraps the constructor's exception, which may wrap others, so the
            // loop takes the innermost cause. The cause is compared by class name because it comes
            // from the other loader.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("com.dorrotor.license.LicenseException", cause.getClass().getName());
        }
    }

    @Test(timeout = 60000)
    public void dispatchRules() throws Exception {
        Dispatch d = new Dispatch(new Bean());
        // one dispid per name, whatever its case; an unknown name has none
        assertEquals(d.getIdOfName("ADD"), new Dispatch(new Bean()).getIdOfName("add"));
        assertEquals(-1, d.getIdOfName("nothing"));
        // overloads are told apart by the arguments, which are converted where the types differ
        assertEquals("ab", d.invokeMethodByName("add", new Object[] { "a", "b" }));
        // Short 2 and Double 3 are converted to ints, so add(int, int) runs and returns 5.
        assertEquals(new Integer(5), d.invokeMethodByName("add", new Object[] { new Short((short) 2), new Double(3) }));
        // a one-element array goes by reference and gets the callee's value back
        int[] value = { 4 };
        // The callee doubles 4, and the new 8 is copied back into the caller's array.
        d.invokeMethodByName("twice", new Object[] { value });
        assertEquals(8, value[0]);
        d.release();
    }

    @Test(timeout = 60000)
    public void propertyPutsByReferenceAndWithAnIndex() throws Exception {
        Bean bean = new Bean();
        Dispatch d = new Dispatch(bean);
        // DISPATCH_PROPERTYPUTREF with the named argument DISPID_PROPERTYPUT
        d.invoke(d.getIdOfName("SIZE"), 8, new Object[] { new Integer(7) }, new int[] { -3 });
        assertEquals(7, bean.getSize());
        // an indexed put: the index stays first, the new value comes last
        d.invoke(d.getIdOfName("ITEM"), 4, new Object[] { new Integer(1), "z" }, new int[] { -3 });
        assertEquals("z", bean.items[1]);
        d.release();
    }

    @Test(timeout = 60000)
    public void byReferenceSlotsThatStartEmptyOrChangeType() throws Exception {
        Dispatch d = new Dispatch(new Bean());
        // an empty slot reaches the callee as a one-element array, and gets what it stored
        String[] text = new String[1];
        // The slot starts as null, fill stores a string into it, and the value comes back in the
        // same array.
        d.invokeMethodByName("fill", new Object[] { text });
        assertEquals("filled", text[0]);
        Object[] any = new Object[1];
        d.invokeMethodByName("fill", new Object[] { any });
        assertEquals("filled", any[0]);
        // a slot of an Object array is a VARIANT: it comes back as the callee stored it
        Object[] number = { new Integer(5) };
        d.invokeMethodByName("toText", new Object[] { number });
        assertEquals("text", number[0]);
        d.release();
    }
}
