/*
 * Checks utilities that need no network: the Uuid text round trip, Log level filtering and
 * rotation on a plain stream, the shared executor and a private ExecutorImpl, and the Version
 * banner. Log is configured through static methods and fields, so each test that changes it sets
 * the level back to NONE on a throwaway stream in a finally block. The rotation test also resets
 * the interval in its finally block.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartupTest {

    @Test
    public void newUuidReadsBackFromItsText() throws Exception {
        Uuid u = new Uuid();
        Uuid back = new Uuid(u.toString());
        // 36 characters is the length of the standard hyphenated UUID text form. The round trip
        // must agree both by equals and by the serialized bytes.
        assertEquals(36, u.toString().length());
        assertEquals(u, back);
        assertArrayEquals(u.serialize(), back.serialize());
    }

    @Test
    public void logWritesEnabledLevelsOnly() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Sets WARN as the threshold and the buffer as the target. The autoflushing PrintStream
        // puts each line into the buffer as soon as it is written.
        Log.logImmediately(Log.LEVEL_WARN, new PrintStream(buffer, true));
        try {
            Log.log(Log.LEVEL_ERROR, "error line");
            Log.log(Log.LEVEL_DEBUG, "debug line");
        } finally {
            Log.logImmediately(Log.LEVEL_NONE, new PrintStream(new ByteArrayOutputStream()));
        }
        String text = buffer.toString();
        assertTrue(text.contains("error line"));
        assertFalse(text.contains("debug line"));
    }

    // A rotation interval while logging goes to a stream, with no log file to reopen.
    @Test
    public void rotationWithoutLogFileKeepsLogging() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Log.logImmediately(Log.LEVEL_WARN, new PrintStream(buffer, true));
        // With an interval of 2 set, the second line must still reach the same buffer. The finally
        // block resets the interval before the level.
        Log.rotationInterval = 2;
        try {
            Log.log(Log.LEVEL_ERROR, "first line");
            Log.log(Log.LEVEL_ERROR, "second line");
        } finally {
            Log.rotationInterval = 0;
            Log.logImmediately(Log.LEVEL_NONE, new PrintStream(new ByteArrayOutputStream()));
        }
        assertTrue(buffer.toString().contains("second line"));
    }

    @Test(timeout = 10000)
    public void executorRunsTasksOnceAndRepeatedly() throws Exception {
        Executor executor = Dispatch.getExecutor();
        final CountDownLatch once = new CountDownLatch(1);
        // executeOnce returns true when it accepts the task; the latch then shows the task
        // actually ran.
        assertTrue(executor.executeOnce(new Executable() {
            public void execute() {
                once.countDown();
            }
        }, null, null));
        assertTrue(once.await(5, TimeUnit.SECONDS));

        final CountDownLatch repeated = new CountDownLatch(3);
        // With a 50 interval, the task must run three times within five seconds.
        executor.executeRepeatedly(new Executable() {
            public void execute() {
                repeated.countDown();
            }
        }, 50);
        assertTrue(repeated.await(5, TimeUnit.SECONDS));
    }

    // A task handed to a pooled thread whose idle timeout has just passed still runs.
    @Test(timeout = 20000)
    public void taskForAThreadTimingOutRuns() throws Exception {
        final CountDownLatch leaving = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        // removeThread is overridden to signal leaving and then wait on gate. A thread whose idle
        // timeout has passed stays in the middle of leaving until the test opens the gate.
        ExecutorImpl executor = new ExecutorImpl() {
            void removeThread(ExecutorThread thread) {
                leaving.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
                super.removeThread(thread);
            }
        };
        // A 100 idle timeout makes the first task's thread reach removeThread soon after the task
        // runs.
        executor.setIdleThreadTimeout(100);
        final CountDownLatch ran = new CountDownLatch(2);
        Executable task = new Executable() {
            public void execute() {
                ran.countDown();
            }
        };
        executor.executeOnce(task, null, null);
        assertTrue(leaving.await(5, TimeUnit.SECONDS));
        // The second task is handed over while that thread is held inside removeThread. Opening
        // the gate lets removal finish, and ran reaching zero shows that both tasks ran.
        executor.executeOnce(task, null, null);
        gate.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void versionPrintsTheVersion() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(buffer, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Only the first printed line is compared; \R matches any line break, so the platform
        // separator does not matter.
        assertEquals(BuildInfo.banner, buffer.toString().split("\\R", -1)[0]);
    }
}
