/*
 * Wraps an automation object behind the IContainer interface, forwarding its operations to one
 * IContainerProxy held in a single field. The proxy is built by the constructors, either from a
 * host and optional credentials or by wrapping an existing object; the static factories look up an
 * active object or bind a moniker and hand the result to the wrapping constructor. Most forwarding
 * methods catch the proxy's checked exceptions, refresh their stack trace and rethrow them. A
 * private XOR routine produces the identifier strings passed to the proxy and the factories.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Cleaner;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.RemoteObjRef;

import java.io.IOException;
import java.net.UnknownHostException;

public class Container
   implements RemoteObjRef, IContainer
{
   /**
    * Set by every constructor; methods that dereference it assume it is non-null, while equals and
    * release tolerate null.
    */
   private IContainerProxy proxy = null;

   private static final String EMPTY = "";

   protected String getJintegraVersion() { return decode(""); }

   public IContainer getAsIContainer() { return this.proxy; }

   /**
    * Delegates to the proxy, so equality is decided by the proxy's own equals, not by comparing
    * Container instances.
    */
   public boolean equals(Object other) { return this.proxy == null ? false : this.proxy.equals(other); }

   public static Container getActiveObject() throws AutomationException, IOException {
      return new Container(Dispatch.getActiveObject(decode("")));
   }

   public static Container bindUsingMoniker(String moniker) throws AutomationException, IOException {
      return new Container(Dispatch.bindUsingMoniker(moniker));
   }

   public Dispatch getJintegraDispatch() { return this.proxy; }

   /**
    * The no-argument and AuthInfo-only constructors both chain to the (host, authInfo) constructor
    * with a decoded host string.
    */
   public Container() throws IOException, UnknownHostException { this(decode(""), null); }

   public Container(String host) throws IOException, UnknownHostException { this(host, null); }

   public Container(AuthInfo authInfo) throws IOException, UnknownHostException { this(decode(""), authInfo); }

   public Container(String host, AuthInfo authInfo) throws IOException, UnknownHostException {
      this.proxy = new IContainerProxy(decode(""), host, authInfo);
   }

   /**
    * Used by the static factories to wrap the object they obtain rather than creating a new one.
    */
   public Container(Object obj) throws IOException { this.proxy = new IContainerProxy(obj); }

   /**
    * Releases the proxy through the library's Cleaner; further calls after this go to a released
    * proxy.
    */
   public void release() { Cleaner.release(this.proxy); }

   public Object getPropertyByName(String name) throws NoSuchFieldException, IOException, AutomationException {
      try {
         return this.proxy.getPropertyByName(name);
      } catch (AutomationException e) {
         // fillInStackTrace overwrites the recorded trace with the current call stack, so the
         // rethrown exception points at this wrapper rather than inside the proxy.
         e.fillInStackTrace();
         throw e;
      } catch (NoSuchFieldException e) {
         e.fillInStackTrace();
         throw e;
      }
   }

   public Object getPropertyByName(String name, Object argument) throws NoSuchFieldException, IOException, AutomationException {
      try {
         return this.proxy.getPropertyByName(name, argument);
      } catch (AutomationException e) {
         e.fillInStackTrace();
         throw e;
      } catch (NoSuchFieldException e) {
         e.fillInStackTrace();
         throw e;
      }
   }

   /**
    * Unlike the other forwarders, exceptions here propagate with the trace the proxy recorded.
    */
   public Object invokeMethodByName(String name, Object[] args) throws NoSuchMethodException, IOException, AutomationException { return this.proxy.invokeMethodByName(name, args); }

   public Object create(String name) throws IOException, AutomationException {
      try {
         return this.proxy.create(name);
      } catch (AutomationException e) {
         e.fillInStackTrace();
         throw e;
      }
   }

   public void setVisible(boolean visible) throws IOException, AutomationException {
      try {
         this.proxy.setVisible(visible);
      } catch (AutomationException e) {
         e.fillInStackTrace();
         throw e;
      }
   }

   public void move(int x, int y, int width, int height) throws IOException, AutomationException {
      try {
         this.proxy.move(x, y, width, height);
      } catch (AutomationException e) {
         e.fillInStackTrace();
         throw e;
      }
   }

   public IContainer newContainer() throws IOException, AutomationException {
      try {
         return this.proxy.newContainer();
      } catch (AutomationException e) {
         e.fillInStackTrace();
         throw e;
      }
   }

   /**
    * XORs each character with a position-dependent key, so the output always has the same length
    * as the input.
    */
   private static String decode(String encoded)
   {
      char[] acpar = encoded.toCharArray();
      int ic = acpar.length;
      for(int i = 0; i < ic; i++) {
        acpar[i] ^= getDecodeOffset(i);
      }
      return new String(acpar);
   }

   /**
    * Key cycles every five positions; for example, i = 7 gives 7 % 5 = 2 and so key 0x5A.
    */
   private static final int getDecodeOffset(int i)
   {
      // Remainder 4 matches no case and keeps this default key.
      int off = 0x43; // C
      switch(i % 5) {
        case 0:
           off = 0x4F; // O
           break;
        case 1:
           off = 0x74; // t
           break;
        case 2:
           off = 0x5A; // Z
           break;
        case 3:
           off = 0x04; // \004
           break;
      }
      return off;
   }
}
