/*
 * Implements IContainer by sending each call by name through the Dispatch base. Every method boxes
 * its arguments into an Object array and goes through invoke, which turns a member that cannot be
 * found into an AutomationException carrying the member-not-found code.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Dispatch;

import java.io.IOException;

/**
 * Client proxy of IContainer: each member is a late-bound call through IDispatch.
 */
public class IContainerProxy extends Dispatch implements IContainer
{
   public IContainerProxy(String clsid, String host, AuthInfo authInfo) throws IOException
   {
      super(clsid, host, authInfo);
   }

   public IContainerProxy(Object obj) throws IOException
   {
      super(obj);
   }

   public Object create(String name) throws IOException, AutomationException
   {
      return invoke("create", new Object[] { name });
   }

   public void setVisible(boolean visible) throws IOException, AutomationException
   {
      // The primitive is boxed because the argument array holds objects only.
      invoke("setVisible", new Object[] { new Boolean(visible) });
   }

   public void move(int x, int y, int width, int height) throws IOException, AutomationException
   {
      invoke("move", new Object[] { new Integer(x), new Integer(y), new Integer(width), new Integer(height) });
   }

   public IContainer newContainer() throws IOException, AutomationException
   {
      // The returned dispatch object is wrapped in a new proxy, so containers made this way are
      // also called late-bound.
      return new IContainerProxy(invoke("newContainer", new Object[0]));
   }

   private Object invoke(String name, Object[] args) throws IOException
   {
      try
      {
         // The member is looked up by its name at call time, so a misspelt name only fails when
         // the call is made.
         return invokeMethodByName(name, args);
      }
      catch (NoSuchMethodException e)
      {
         throw new AutomationException(0x80020003L, e.toString()); // DISP_E_MEMBERNOTFOUND
      }
   }
}
