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
        assertEquals(36, u.toString().length());
        assertEquals(u, back);
        assertArrayEquals(u.serialize(), back.serialize());
    }

    @Test
    public void logWritesEnabledLevelsOnly() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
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

    @Test(timeout = 10000)
    public void executorRunsTasksOnceAndRepeatedly() throws Exception {
        Executor executor = Dispatch.getExecutor();
        final CountDownLatch once = new CountDownLatch(1);
        assertTrue(executor.executeOnce(new Executable() {
            public void execute() {
                once.countDown();
            }
        }, null, null));
        assertTrue(once.await(5, TimeUnit.SECONDS));

        final CountDownLatch repeated = new CountDownLatch(3);
        executor.executeRepeatedly(new Executable() {
            public void execute() {
                repeated.countDown();
            }
        }, 50);
        assertTrue(repeated.await(5, TimeUnit.SECONDS));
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
        assertEquals(BuildInfo.banner, buffer.toString().split("\\R", -1)[0]);
    }
}
