/*
 * Compile-time stand-in for sun.awt.DrawingSurface, a JDK-internal type of old JDKs (gone since JDK 9):
 * a component peer that gives the native drawing surface of a component. Only CanvasHandleProvider names it.
 */
package sun.awt;

public interface DrawingSurface
{
    DrawingSurfaceInfo getDrawingSurfaceInfo();
}
