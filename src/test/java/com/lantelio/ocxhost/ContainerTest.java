/*
 * Runs the adder and the container against the activation service started in this JVM. Class setup
 * registers Adder under a random class id and LocalContainer for the container's class id, then
 * starts listening; teardown closes the listener. The tests call the adder by name, drive one
 * container through create, move, show, a second container and release, and check that failed
 * activations throw AutomationException.
 */
package com.lantelio.ocxhost;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;
import com.lantelio.jintegra.ActivationService;
import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Dispatch;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContainerTest {

    public static class Adder {
        public int add(int a, int b) {
            return a + b;
        }
    }

    static ServerSocket scm;
    /**
     * Random on each run, so activation by this id can only reach the Adder registered below.
     */
    static final String ADDER = UUID.randomUUID().toString();

    @BeforeClass
    public static void startActivationService() throws Exception {
        LicensedState.enter();
        ActivationService.register(ADDER, Adder.class);
        ActivationService.register("", LocalContainer.class); // the class id Container activates
        scm = ActivationService.start();
    }

    @AfterClass
    public static void stopActivationService() throws Exception {
        // Closing the socket makes accept throw, which ends the listener loop.
        scm.close();
    }

    @Test(timeout = 60000)
    public void objectCreatedByClassIdAnswersLateBoundCalls() throws Exception {
        Dispatch adder = new Dispatch(ADDER, "localhost", null);
        assertEquals(new Integer(5), adder.invokeMethodByName("add", new Object[] { new Integer(2), new Integer(3) }));
    }

    @Test(timeout = 60000)
    public void containerCreatesMovesShowsAndMakesContainers() throws Exception {
        Container c = new Container("localhost");
        // The container makes the named class through Class.forName, so asking for
        // java.util.Vector yields a Vector.
        assertTrue(c.create("java.util.Vector") instanceof Vector);
        c.move(1, 2, 30, 40);
        c.setVisible(true);
        // Reads back what move and setVisible stored: width is the third move argument, 30, and
        // getHeight gives the fourth, 40.
        assertEquals(Boolean.TRUE, c.getPropertyByName("visible"));
        assertEquals(new Integer(30), c.getPropertyByName("width"));
        assertEquals(new Integer(40), c.invokeMethodByName("getHeight", new Object[0]));
        IContainer other = c.newContainer();
        other.move(5, 6, 7, 8);
        // Moving the second container to x 5 leaves this one at x 1, so each container keeps its
        // own bounds.
        assertEquals(new Integer(1), c.getPropertyByName("x"));
        c.release();
        try {
            c.setVisible(false);
            fail();
        } catch (IOException released) {
        }

        Container withAuth = new Container("localhost", new AuthInfo("", "user", "password"));
        withAuth.setVisible(true);
        assertEquals(Boolean.TRUE, withAuth.getPropertyByName("visible"));
        // A Container built on the first one's dispatch reaches the same object, so it sees the
        // visibility set above.
        assertEquals(Boolean.TRUE, new Container(withAuth.getJintegraDispatch()).getPropertyByName("visible"));
    }

    @Test(timeout = 60000)
    public void activationErrorsEndInTheirHresult() throws Exception {
        try {
            new Dispatch(UUID.randomUUID().toString(), "localhost", null);
            fail();
        } catch (AutomationException e) {
            assertEquals(0x80040154L, e.getCode()); // REGDB_E_CLASSNOTREG
        }
        try {
            Container.getActiveObject();
            fail();
        } catch (AutomationException expected) {
        }
        try {
            Container.bindUsingMoniker("");
            fail();
        } catch (AutomationException expected) {
        }
    }
}
