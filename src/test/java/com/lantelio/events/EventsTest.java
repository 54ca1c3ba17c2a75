package com.lantelio.events;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;
import com.lantelio.jintegra.Connections;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.InterfaceDesc;
import com.lantelio.jintegra.MemberDesc;
import com.lantelio.jintegra.Param;
import com.lantelio.jintegra.Uuid;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

public class EventsTest {

    static final String BELL_EVENTS = new Uuid().toString(); // IID of the event interface

    public interface BellListener {
        void rang(int count, String text) throws IOException;
    }

    /** The event source. */
    public static class Bell {
        private Vector listeners = new Vector();

        public void addBellListener(BellListener l) {
            listeners.addElement(l);
        }

        public void removeBellListener(BellListener l) {
            listeners.removeElement(l);
        }

        public void ring(int count, String text) throws IOException {
            for (Enumeration e = ((Vector) listeners.clone()).elements(); e.hasMoreElements();)
                ((BellListener) e.nextElement()).rang(count, text);
        }
    }

    /** The event proxy that the source calls: it sends the event to the remote sink. */
    public static class BellProxy extends Dispatch implements BellListener {
        static Uuid iid = new Uuid(BELL_EVENTS);

        static {
            InterfaceDesc.descriptorsByIid.put(iid, new InterfaceDesc(iid, BellProxy.class, null, 7, new MemberDesc[] {
                new MemberDesc("rang", new Class[] { Integer.TYPE, String.class }, new Param[] {
                    new Param("count", 3, 2, 8, null, null), new Param("text", 8, 2, 8, null, null) }) }));
            InterfaceDesc.registerIid(iid);
        }

        public BellProxy(Object obj) throws IOException {
            super(obj, BELL_EVENTS);
        }

        public void rang(int count, String text) throws IOException {
            try {
                invokeMethodByName("rang", new Object[] { new Integer(count), text });
            } catch (NoSuchMethodException e) {
                throw new IOException(e);
            }
        }
    }

    public static class Recorder implements BellListener {
        Vector heard = new Vector();

        public void rang(int count, String text) {
            heard.addElement(count + text);
        }
    }

    static void registerBellEvents() throws ClassNotFoundException {
        Class.forName(BellProxy.class.getName()); // runs its static block
    }

    static Enumeration connections(Dispatch source) throws IOException {
        return Connections.of(source, BELL_EVENTS);
    }

    @Test(timeout = 60000)
    public void listenerHearsEventsUntilItUnsubscribes() throws Exception {
        LicensedState.enter();
        registerBellEvents();
        Bell bell = new Bell();
        Dispatch source = new Dispatch(bell);
        Recorder recorder = new Recorder();

        Long cookie = source.subscribe(BELL_EVENTS, recorder);
        bell.ring(1, "a");
        bell.ring(2, "b");
        assertEquals("[1a, 2b]", recorder.heard.toString());

        Enumeration live = connections(source);
        assertEquals(cookie, live.nextElement());
        assertFalse(live.hasMoreElements());

        source.unsubscribe(BELL_EVENTS, cookie, recorder);
        bell.ring(3, "c");
        assertEquals(2, recorder.heard.size());
        assertFalse(connections(source).hasMoreElements());
    }

    @Test(timeout = 60000)
    public void cookiesAreDistinctAndEachUnsubscribesItsOwnSink() throws Exception {
        LicensedState.enter();
        registerBellEvents();
        Bell bell = new Bell();
        Dispatch source = new Dispatch(bell);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Long one = source.subscribe(BELL_EVENTS, first);
        Long two = source.subscribe(BELL_EVENTS, second);
        assertFalse(one.equals(two));
        bell.ring(3, "c");
        assertEquals("[3c]", first.heard.toString());

        source.unsubscribe(BELL_EVENTS, one, first);
        bell.ring(4, "d");
        assertEquals(1, first.heard.size());
        assertEquals("[3c, 4d]", second.heard.toString());
    }

    @Test(timeout = 60000)
    public void anEventInterfaceTheSourceHasNoListenerForIsRefused() throws Exception {
        LicensedState.enter();
        Dispatch source = new Dispatch(new Bell());
        try {
            source.subscribe(new Uuid().toString(), new Recorder());
            fail();
        } catch (RuntimeException expected) {
            // FindConnectionPoint answers CONNECT_E_NOCONNECTION
        }
    }
}
