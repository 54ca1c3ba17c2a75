/*
 * A key-value node linked to the next node of its bucket.
 */
package com.lantelio.jintegra;

/**
 * One entry of a JHashtable bucket chain.
 */
final class HashEntry
{
    Object key;
    Object value;
    HashEntry next;
}
