/*
 * Looks up a protocol constant by its table index.
 */
package com.lantelio.jintegra;

/**
 * A table of the DCE RPC protocol constants, read by index.
 */
interface IRpcCommonHeader
{
    int getValue(int index);
}
