/*
 * Enumerates every entry of a chained hash table, yielding either each entry's key or its value
 * depending on the flag given at construction. Buckets are scanned from the last index down to 0,
 * and each bucket's chain is followed through its next links. Both methods advance the shared
 * bucket and next fields, so hasMoreElements may be called any number of times before nextElement
 * without skipping entries.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class HashEnumerator implements Enumeration {
    HashEnumerator(HashEntry[] table, boolean keys) {
        buckets = table;
        useKeys = keys;
        // Starting at the array length lets the pre-decrement in both scan loops visit index
        // length-1 first and stop after index 0.
        bucket = buckets.length;
    }

    boolean useKeys;
    int bucket;
    HashEntry next;
    HashEntry[] buckets;

    public boolean hasMoreElements() {
        if (next != null) {
            return true;
        }
        // A bucket already passed is never revisited, because bucket only decreases.
        while (bucket-- > 0) {
            next = buckets[bucket];
            if (next != null) {
                return true;
            }
        }
        return false;
    }

    public Object nextElement() {
        if (next == null) {
            while (bucket-- > 0) {
                if ((next = buckets[bucket]) != null) {
                    break;
                }
            }
        }
        if (next != null) {
            HashEntry e = next;
            // Stepping to the chain's next link keeps the following call in the same bucket; when
            // the chain ends, next is null and the scan resumes at the next lower bucket.
            next = e.next;
            return useKeys? e.key : e.value;

        } else {
            throw new NoSuchElementException(decode(""));
        }
    }

    // Removes the XOR mask applied to the string literals of this class.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;

        for (int pos = 0; pos < length; ++pos) {
            char ch = chars[pos];
            byte mask;
            switch (pos % 5) {
                case 0 -> mask = 105;
                case 1 -> mask = 123;
                case 2 -> mask = 40;
                case 3 -> mask = 41;
                default -> mask = 52;
            }

            chars[pos] = (char) (ch ^ mask);
        }

        return new String(chars);
    }
}
