package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;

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
        public BellProxy(StdObjRef ref) throws IOException {
            super(ref, BELL_EVENTS);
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

    static void registerBellEvents() {
        InterfaceDesc events = new InterfaceDesc(new Uuid(BELL_EVENTS), BellListener.class, null, 7, new MemberDesc[0]);
        events.proxyClass = BellProxy.class;
        InterfaceDesc.descriptorsByIid.put(events.iid, events);
    }

    static Enumeration connections(Dispatch source) throws IOException {
        return new ConnectionPointContainer(source.getObjRef(), null).getConnectionPoint(new Uuid(BELL_EVENTS), null)
            .enumConnections(null);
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

        source.unsubscribe(BELL_EVENTS, one, first);
        bell.ring(4, "d");
        assertEquals(0, first.heard.size());
        assertEquals("[4d]", second.heard.toString());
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
