/*
 * Obtains a native window handle for an AWT canvas, only when the canvas itself implements the
 * drawing surface interface, and throws otherwise. When Dispatch.isNativeEnabled(true) holds, the
 * surface is locked, a no-argument method found by reflection on the surface's class is invoked,
 * and its Integer result is widened to long. Two system property comparisons choose which method
 * name is used, and in one branch a non-zero Dispatch.mode replaces the first result with a second
 * lookup. The result is kept in an instance field, so each call returns whatever the field last
 * held.
 */
package com.lantelio.jintegra;

import java.awt.Canvas;
import java.lang.reflect.Method;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

class CanvasHandleProvider implements WindowsHandleGettable {
   /**
    * Starts at 0 on a new instance and is overwritten only by a successful reflective call, so a
    * failure on the very first call returns 0.
    */
   private long handle;

   /**
    * Gets a handle for a canvas.
    * 
    * @param canvas
    *            The canvas for which a handle is needed.
    * @return The handle.
    */
   public long getHandleForCanvas(Canvas canvas) {
      // Component.getPeer() is gone from the JDK: only a canvas that is itself a drawing surface gives one
      DrawingSurfaceInfo dsi = (Object) canvas instanceof DrawingSurface ? ((DrawingSurface) (Object) canvas).getDrawingSurfaceInfo() : null;
      if (dsi == null)
         throw new RuntimeException(ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO);

      // When this check is false, no lookup happens and the stored handle is returned unchanged.
      if (Dispatch.isNativeEnabled(true))
         try {
            // The surface is locked before reading it, and the finally block below releases the
            // lock on both the success and the failure path.
            dsi.lock();

            if (System.getProperty(decryptString(""))
                  .equals(decryptString("")) || System.getProperty(decryptString(""))
                  .equals(decryptString(""))
            ) {
               // The reflective method takes no arguments, and its result is cast to Integer, so
               // any other return type fails here and falls into the catch.
               Method meth = dsi.getSurface().getClass().getMethod(decryptString(""), new Class[0]);
               handle = ((Integer) meth.invoke(dsi.getSurface(), null)).longValue();
               if (Dispatch.mode != 0) {
                  // The second lookup replaces the handle from the first, so the first value
                  // survives only while Dispatch.mode is 0.
                  meth = dsi.getSurface().getClass().getMethod(decryptString(""), new Class[0]);
                  handle = ((Integer) meth.invoke(dsi.getSurface(), null)).longValue();
               }
            } else {
               Method meth = dsi.getSurface().getClass().getMethod(decryptString(""), new Class[0]);
               handle = ((Integer) meth.invoke(dsi.getSurface(), null)).longValue();
            }
         } catch (Throwable e) {
            // on failure the previously obtained handle is returned
         } finally {
            dsi.unlock();
         }

      return handle;
   }

   /**
    * XORs each character with one of five key values chosen by its index mod 5; for example,
    * indexes 0 and 5 both use 25, and index 1 uses 28. The output always has the same length as
    * the input.
    */
   private static String decryptString(String hexString) {
      char[] c = hexString.toCharArray();
      int s = c.length;
      for (int t = 0; t < s; t++) {
         switch (t % 5) {
         case 0:
            c[t] ^= 25;
            break;
         case 1:
            c[t] ^= 28;
            break;
         case 2:
            c[t] ^= 33;
            break;
         case 3:
            c[t] ^= 89;
            break;
         case 4:
            c[t] ^= 49;
            break;
         }
      }
      return new String(c);
   }
}
