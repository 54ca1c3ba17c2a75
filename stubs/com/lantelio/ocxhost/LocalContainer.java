/*
 * Stand-in for the ActiveX container COM server (the Windows class that Container wraps), which
 * this machine lacks: a plain Java IContainer. create makes an object of the named Java class,
 * move and setVisible keep the bounds and the visibility (readable through the getters),
 * newContainer returns another container. ActivationService serves it for the container's class id.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AutomationException;

public class LocalContainer implements IContainer
{
   private boolean visible;
   private int x, y, width, height;

   public Object create(String name) throws AutomationException
   {
      try
      {
         return Class.forName(name).newInstance();
      }
      catch (Exception e)
      {
         throw new AutomationException(0x80040154L, e.toString()); // REGDB_E_CLASSNOTREG
      }
   }

   public void setVisible(boolean visible)
   {
      this.visible = visible;
   }

   public boolean isVisible()
   {
      return visible;
   }

   public void move(int x, int y, int width, int height)
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public int getX()
   {
      return x;
   }

   public int getY()
   {
      return y;
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   public IContainer newContainer()
   {
      return new LocalContainer();
   }
}
