/*
 * Tests how Java enumerations and collections look to late-bound callers. A method returning an
 * Enumeration is called through Dispatch, and its result is walked with VariantEnumeration. A
 * Collectionable is driven by member name through _CollectionProxy, and EnumerationWrapper.Next is
 * checked directly. The tests that export objects call LicensedState.enter first; the last test
 * exports nothing and skips it.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import com.dorrotor.license.LicensedState;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.junit.Test;

public class CollectionTest {

    /**
     * Its one method returns an Enumeration, which reaches the test as the result of a late-bound
     * call.
     */
    public static class Names {
        public Enumeration names() {
            Vector v = new Vector();
            v.addElement("ann");
            v.addElement("bob");
            v.addElement("cy");
            return v.elements();
        }
    }

    /** A Java collection, exposed through Collectionable, with the members of a VB collection. */
    public static class Bag implements Collectionable {
        private Vector items = new Vector();

        /**
         * Claims only this very instance, compared by identity.
         */
        public boolean canHandle(Object target) {
            return target == this;
        }

        public Enumeration _NewEnum() {
            return items.elements();
        }

        public int Count() {
            return items.size();
        }

        /**
         * Indexes are one-based, as in VB. Item and Remove subtract one before touching the
         * Vector, so Item(1) is the first element.
         */
        public Object Item(int index) {
            return items.elementAt(index - 1);
        }

        public void Add(Object item) {
            items.addElement(item);
        }

        public void Remove(int index) {
            items.removeElementAt(index - 1);
        }
    }

    // hasMoreElements turns false after the last element, so the usual loop ends without a throw
    static Vector walk(VariantEnumeration e) {
        Vector seen = new Vector();
        while (e.hasMoreElements())
            seen.addElement(e.nextElement());
        return seen;
    }

    @Test(timeout = 60000)
    public void anEnumerationAMethodReturnsIsWalkedInOrderToItsEnd() throws Exception {
        LicensedState.enter();
        // VariantEnumeration turns the call's result back into an enumeration, and walking it must
        // end after cy.
        VariantEnumeration e = new VariantEnumeration(new Dispatch(new Names()).invokeMethodByName("names", new Object[0]));
        assertEquals("[ann, bob, cy]", walk(e).toString());
        try {
            // Once the end is reached, a further nextElement throws instead of returning null.
            e.nextElement();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test(timeout = 60000)
    public void collectionCountsItemsAddsRemovesAndEnumerates() throws Exception {
        LicensedState.enter();
        Bag bag = new Bag();
        bag.Add("x");
        bag.Add("y");
        _CollectionProxy c = new _CollectionProxy(bag);
        assertEquals(new Integer(2), c.getPropertyByName("Count"));
        // With x and y added, Item(2) is y. After z is added and item 1 (x) is removed, the count
        // is back to 2 and the enumeration gives y then z.
        assertEquals("y", c.invokeMethodByName("Item", new Object[] { new Integer(2) }));
        c.invokeMethodByName("Add", new Object[] { "z" });
        c.invokeMethodByName("Remove", new Object[] { new Integer(1) });
        assertEquals(new Integer(2), c.getPropertyByName("Count"));
        assertEquals("[y, z]", walk(new VariantEnumeration(c.invokeMethodByName("_NewEnum", new Object[0]))).toString());
    }

    @Test
    public void nextFetchesAtMostTheCountAskedThenNothing() {
        Vector v = new Vector();
        v.addElement("a");
        v.addElement("b");
        v.addElement("c");
        EnumerationWrapper w = new EnumerationWrapper(v.elements());
        Object[] rgVar = new Object[1];
        int[] fetched = new int[1];
        // Next copies at most the count asked into a new array stored in rgVar[0] and reports how
        // many it took in fetched[0]. With a, b and c, the calls take 2, then 1, then 0 with an
        // empty array.
        w.Next(2, rgVar, fetched);
        assertEquals(2, fetched[0]);
        assertArrayEquals(new Object[] { "a", "b" }, (Object[]) rgVar[0]);
        w.Next(2, rgVar, fetched);
        assertEquals(1, fetched[0]);
        w.Next(2, rgVar, fetched);
        assertEquals(0, fetched[0]);
        assertEquals(0, ((Object[]) rgVar[0]).length);
    }
}
