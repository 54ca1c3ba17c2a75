/*
 * Interface for obtaining the native window handle of an AWT Canvas as a long.
 */
package com.lantelio.jintegra;

/**
 * Gives the native window handle of a Canvas (used by native mode to host ActiveX controls).
 */
interface WindowsHandleGettable
{
    long getHandleForCanvas(java.awt.Canvas canvas);
}
