/*
 * Runs activation across two JVMs. The test registers Adder under a random class id, starts
 * ActivationService, and launches a second JVM on this class's main with that id. main activates
 * the object on this machine, prints add(2, 3) and releases it. The parent reads the child's
 * merged output, expects 5, and checks that Adder was built in this JVM and that its export is
 * gone after the release.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Activation from another process: this JVM runs the activation service, a second JVM is the client.
 */
public class TwoProcessActivationTest {

    public static class Adder {
        /**
         * Holds the last instance constructed, so the test can reach the one created for the
         * client.
         */
        static Adder made;
        public Adder() { made = this; }
        public int add(int a, int b) { return a + b; }
    }

    /** The client (process B): creates the object on this machine, calls it, prints the result and releases it. */
    public static void main(String[] args) throws Exception {
        Dispatch adder = new Dispatch(args[0], "127.0.0.1", null);
        System.out.println(adder.invokeMethodByName("add", new Object[] { new Integer(2), new Integer(3) }));
        adder.release();
    }

    @Test(timeout = 60000)
    public void clientInAnotherJvmCallsAndReleasesTheObject() throws Exception {
        LicensedState.enter();
        String clsid = UUID.randomUUID().toString();
        ActivationService.register(clsid, Adder.class);
        ServerSocket scm = ActivationService.start();
        try {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), TwoProcessActivationTest.class.getName(), clsid)
                .redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                // The output is read to its end before waitFor, so the child cannot stall on a
                // full output pipe.
                in.transferTo(out);
            }
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(out.toString(), "5", out.toString().trim());
            assertNotNull(Adder.made);
            // A null proxy shows that the client's release reached this JVM and dropped the
            // export.
            assertNull(LicenseRegistry.getProxy(Adder.made));
        } finally {
            scm.close();
        }
    }
}
