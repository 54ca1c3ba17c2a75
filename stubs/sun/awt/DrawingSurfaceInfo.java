/*
 * Compile-time stand-in for sun.awt.DrawingSurfaceInfo, a JDK-internal type of old JDKs (gone since JDK 9):
 * the locked native surface of a component. Only CanvasHandleProvider names it.
 */
package sun.awt;

public interface DrawingSurfaceInfo
{
    int lock();

    void unlock();

    Object getSurface();
}
