/*
 * Checks the reference counts on exported objects' stubs. Wrapping a Bean in a Dispatch exports
 * it, and LicenseRegistry.getProxy then finds its ComObjectStub. Each test drives release, ping
 * cycles, orphan expiry, unreferenced notices or batched flushing, then checks refCount and
 * whether the stub is still registered. The licensed state is entered once before any test. The
 * registry and Cleaner are shared by all tests, so each test releases the Dispatches it creates.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reference counts of exported objects: release, pinging, orphan expiry and the unreferenced notice.
 */
public class RefCountTest {

    public static class Bean {
        public int value() { return 1; }
    }

    @BeforeClass
    public static void licensed() {
        LicensedState.enter();
    }

    /**
     * Returns null once the object has no registered stub; the tests take that as the sign that an
     * object is fully released.
     */
    static ComObjectStub stubOf(Object o) {
        return (ComObjectStub) LicenseRegistry.getProxy(o);
    }

    /** Makes the client's next ping cycle run now, as its timer would. */
    static void pingCycle(Dispatch d) throws Exception {
        OxidResolverClient client = OxidResolverClient.forEndpoint(d.getObjRef().getResolverEndpoint(), null);
        client.lastComplexPing = 0;
        client.execute();
    }

    @Test(timeout = 60000)
    public void releaseBringsTheStubToZero() throws Exception {
        Bean a = new Bean(), b = new Bean(), c = new Bean();
        Dispatch da = new Dispatch(a);
        ComObjectStub stub = stubOf(a);
        // A fresh Dispatch leaves its stub at 5; one Cleaner.release removes all five and
        // unregisters the stub.
        assertEquals(5, stub.refCount);
        Cleaner.release(da);
        assertEquals(0, stub.refCount);
        assertNull(stubOf(a));
        // The Dispatches for b and c are not kept in variables, yet Cleaner.releaseAll still
        // releases both.
        new Dispatch(b);
        new Dispatch(c);
        Cleaner.releaseAll();
        assertNull(stubOf(b));
        assertNull(stubOf(c));
    }

    @Test(timeout = 60000)
    public void pingsKeepStubsAliveAndOrphansExpire() throws Exception {
        Bean held = new Bean(), orphan = new Bean();
        Dispatch d = new Dispatch(held);
        LicenseRegistry.toObjRef(orphan, null, null); // a reference whose client never pings
        ComObjectStub heldStub = stubOf(held), orphanStub = stubOf(orphan);
        // The sleep puts the ping's touch at least 20 ms after the orphan's creation, so the two
        // last-used times can differ at millisecond resolution.
        Thread.sleep(20);
        pingCycle(d);
        assertTrue(heldStub.getLastUsedTime() > orphanStub.getLastUsedTime());
        LicenseRegistry.updateEntryTimes(); // the periodic task: nothing is due yet
        LicenseRegistry.releaseExpiredProxies();
        assertNotNull(stubOf(orphan));
        // Rather than waiting out the timeout, the test passes a clock 1 ms past the orphan's
        // timeout. The held stub was last used at least 20 ms later, so that clock is at least 19
        // ms short of ORPHAN_TIMEOUT_MILLIS past the held stub's time.
        long afterTimeout = orphanStub.getLastUsedTime() + ComClassInfo.ORPHAN_TIMEOUT_MILLIS + 1;
        heldStub.remainingLifetime(afterTimeout);
        orphanStub.remainingLifetime(afterTimeout);
        assertEquals(5, heldStub.refCount);
        assertEquals(0, orphanStub.refCount);
        assertNull(stubOf(orphan));
        d.release();
    }

    @Test(timeout = 60000)
    public void unreferencedObjectsAreReported() throws Exception {
        final Vector told = new Vector();
        Cleaner.addUnreferencedListener(new Unreferenced() {
            public void objectUnreferenced(Object o) { told.addElement(o); }
        });
        // The listener list starts with a ConnectionCounter, so the listener added above comes
        // after it.
        assertTrue(Cleaner.listeners.elementAt(0) instanceof ConnectionCounter);
        Bean a = new Bean();
        new Dispatch(a).release();
        assertTrue(told.contains(a));
    }

    @Test(timeout = 60000)
    public void concurrentFlushesReleaseABatchOnce() throws Exception {
        Bean a = new Bean();
        final Dispatch first = new Dispatch(a);
        Dispatch second = new Dispatch(a);
        ComObjectStub stub = stubOf(a);
        long held = stub.refCount;
        StdObjRef ref = first.getObjRef();
        // The ReleaseTask queues first's public references in the exporter's batch, and forget
        // then drops first from the Cleaner.
        new ReleaseTask(ref.exporter, ref.getIpid(), ref.oid, ref.getCPublicRefs()).execute();
        Cleaner.forget(first);
        // The private batchedRefs object is the monitor that flushBatchedRefs synchronizes on, as
        // the block below relies on.
        java.lang.reflect.Field batch = RemoteObjectExporter.class.getDeclaredField("batchedRefs");
        batch.setAccessible(true);
        Thread[] flushers = new Thread[2];
        synchronized (batch.get(ref.exporter)) { // both flushers reach the batch before either takes it
            for (int i = 0; i < flushers.length; i++) {
                flushers[i] = new Thread() {
                    public void run() { first.getObjRef().exporter.flushBatchedRefs(); }
                };
                // Each started flusher is polled until it is BLOCKED on the monitor held here, or
                // until it ends. The two flushers then race for the batch once the block exits.
                flushers[i].start();
                while (flushers[i].getState() != Thread.State.BLOCKED && flushers[i].isAlive()) Thread.sleep(5);
            }
        }
        for (int i = 0; i < flushers.length; i++) flushers[i].join();
        // The batch is subtracted once. For example, with held at 10 and 5 public refs, one flush
        // leaves 5; applying the batch twice would leave 0 and unregister a stub that second still
        // counts.
        assertEquals(held - ref.getCPublicRefs(), stub.refCount);
        assertNotNull(stubOf(a));
        second.release();
    }

    @Test(timeout = 60000)
    public void countingRules() throws Exception {
        // a release through ReleaseTask waits in the exporter's batch until it is flushed
        Bean a = new Bean();
        Dispatch da = new Dispatch(a);
        StdObjRef ref = da.getObjRef();
        new ReleaseTask(ref.exporter, ref.getIpid(), ref.oid, ref.getCPublicRefs()).execute();
        // The count is unchanged after execute because the release only waits in the batch.
        assertEquals(5, stubOf(a).refCount);
        ref.exporter.flushBatchedRefs();
        assertNull(stubOf(a));
        Cleaner.forget(da);

        // the ping set follows the references held: an object added later joins it by a ComplexPing,
        // and an unchanged set is kept alive by SimplePing
        Bean b = new Bean(), c = new Bean();
        Dispatch db = new Dispatch(b);
        // This first cycle covers a ping set that holds only b.
        pingCycle(db);
        Dispatch dc = new Dispatch(c);
        long created = stubOf(c).getLastUsedTime();
        Thread.sleep(20);
        // c was exported after the previous cycle, so this cycle is the first to touch c's stub.
        pingCycle(db);
        assertTrue(stubOf(c).getLastUsedTime() > created);
        long touched = stubOf(b).getLastUsedTime();
        Thread.sleep(20);
        // Nothing was added since the last cycle, yet b's last-used time still advances.
        pingCycle(db);
        assertTrue(stubOf(b).getLastUsedTime() > touched);
        db.release();
        dc.release();
    }
}
