/*
 * A bare integer counter changed by add and subtract; it does no locking and accepts any value,
 * negative ones included.
 */
package com.lantelio.jintegra;

/**
 * A mutable reference count, kept per interface and per object.
 */
final class RefCount
{
    int count;

    RefCount(int count)
    {
        this.count = count;
    }

    void add(int n)
    {
        count += n;
    }

    void subtract(int n)
    {
        count -= n;
    }

    public String toString()
    {
        return Integer.toString(count);
    }
}
