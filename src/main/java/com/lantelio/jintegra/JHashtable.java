/*
 * Maps objects to values by reference identity, over a fixed array of 101 bucket chains, with
 * every operation synchronized on the table.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A hashtable that compares its keys by identity, so that two exported
 * objects that are equal() keep their own stubs.
 */
final class JHashtable
{
    private HashEntry[] table = new HashEntry[101];

    private int indexFor(Object key)
    {
        // Clearing the sign bit keeps the remainder non-negative for any identity hash.
        return (System.identityHashCode(key) & 0x7FFFFFFF) % table.length;
    }

    synchronized Object get(Object key)
    {
        for (HashEntry e = table[indexFor(key)]; e != null; e = e.next)
        {
            if (e.key == key) return e.value;
        }
        return null;
    }

    /**
     * When the same object is already a key, replaces its value and returns the old one; otherwise
     * links a new entry at the head of its chain and returns null.
     */
    synchronized Object put(Object key, Object value)
    {
        int index = indexFor(key);
        for (HashEntry e = table[index]; e != null; e = e.next)
        {
            if (e.key == key)
            {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        HashEntry e = new HashEntry();
        e.key = key;
        e.value = value;
        e.next = table[index];
        table[index] = e;
        return null;
    }

    synchronized Object remove(Object key)
    {
        int index = indexFor(key);
        // prev tracks the entry before e, so a match can be unlinked from the middle of a chain or
        // from its head.
        for (HashEntry e = table[index], prev = null; e != null; prev = e, e = e.next)
        {
            if (e.key == key)
            {
                if (prev == null) table[index] = e.next;
                else prev.next = e.next;
                return e.value;
            }
        }
        return null;
    }

    /** Enumerates a snapshot of the values, so that entries may be removed meanwhile. */
    synchronized Enumeration elements()
    {
        // Copies every chain entry by entry, so later put or remove calls never change what the
        // returned enumeration walks; within a bucket the copy's order is reversed.
        HashEntry[] copy = new HashEntry[table.length];
        for (int i = 0; i < table.length; i++)
        {
            for (HashEntry e = table[i]; e != null; e = e.next)
            {
                HashEntry c = new HashEntry();
                c.key = e.key;
                c.value = e.value;
                c.next = copy[i];
                copy[i] = c;
            }
        }
        return new HashEnumerator(copy, false);
    }
}
