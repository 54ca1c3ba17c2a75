/*
 * Supplies one shared context object for stubs created on threads that have none.
 */
package com.lantelio.jintegra;

/**
 * The context that stubs created on a thread without a context of its own belong to.
 */
final class DefaultContext
{
    private static final Object context = new DefaultContext();

    static Object current()
    {
        return context;
    }
}
