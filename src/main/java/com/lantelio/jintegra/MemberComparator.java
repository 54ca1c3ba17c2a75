/*
 * Wraps one remote connection-point reference and carries out event subscription through it.
 * subscribe sends an Advise call, finds the local proxy for the returned object reference,
 * attaches the listener to it and returns the advise cookie. unsubscribe finds the listener's
 * proxy, sends UnAdvise with that cookie and then detaches the listener. Every construction first
 * runs init4, which registers a protocol class with PDUManagerImpl until one attempt succeeds.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class MemberComparator {
	private StdObjRef stdObjRef;
		
	// Protocol package class that is registered with the PDUManager on first use.
	static Class pduManagerClass;
	
	/**
	 * True means registration is still pending; init4 sets it false only after registerClass
	 * returns, so a failed attempt is retried on the next construction.
	 */
	private static boolean initialized = true;
	/**
	 * Synchronized so that concurrent constructions cannot register at the same time; any
	 * Throwable, including the NoClassDefFoundError from loadClass, is swallowed and leaves the
	 * flag set.
	 */
	protected static synchronized void init4()
	{
	  if (initialized) {
	    try {
	      if (pduManagerClass == null) {
	         // Loaded only when no class has been assigned already, so a class set beforehand is
	         // the one registered.
	         pduManagerClass = loadClass(xorDecode(""));
	      }
	      PDUManagerImpl.registerClass(pduManagerClass);
	      initialized = false;
	    }
	    catch (Throwable ex) {
	      // Do nothing
	    }
	  }
	}
	
	MemberComparator(StdObjRef stdObjRef)
		throws IOException
	{
		init4();
		this.stdObjRef = stdObjRef;
	}
	
	void release(AuthInfo authInfo) {
		stdObjRef.release(authInfo);		
	}
	
	Long subscribe(Object caller, Object listener, AuthInfo authInfo) throws IOException {
		Advise advise = new Advise(caller);
		stdObjRef.call(advise, ComClassInfo.IID_ICONNECTION_POINT, authInfo);
		Log.log(Log.LEVEL_DEBUG, xorDecode("") + advise.getCookie() + xorDecode("") + advise.hresult);
		ObjectProxy proxy = null;
		// The proxy is found differently by mode: in native mode through the returned
		// NativeObjRef, otherwise by looking up the reference's local object in LicenseRegistry.
		if( Dispatch.isNativeMode() ) {
                    proxy = ((NativeObjRef)advise.getObjRef()).getObjectProxy();
                }
                else {
                    proxy =  LicenseRegistry.getProxy( advise.getObjRef().getLocalObject() );
                }
		// A missing proxy is only logged; the cookie is still returned, even though no listener
		// was attached.
		if ( proxy == null ) Log.logError( ErrorMessages.translate(ErrorMessages.CANNOT_FIND_OBJECT_PROXY
                                    , advise.getObjRef() ));
		else proxy.setListener(listener);
		return new Long(advise.getCookie());
	}	
	
	void unsubscribe(Long eventCookie, Object listener, AuthInfo authInfo) 
		throws IOException
	{
		ObjectProxy proxy=null;
		if(Dispatch.isNativeMode()) 
                {
                    proxy = NativeObjectProxy.proxyFor(listener);
                }
                else {
                    proxy = LicenseRegistry.getProxy(listener);
                }
		// For an unknown listener the error is logged and the method returns without any remote
		// call, so the subscription for eventCookie stays in place.
		if(proxy == null) 
		{
                        Log.logError(ErrorMessages.translate(ErrorMessages.
                                                        ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER, listener));
                        return;
		}
		UnAdvise unAdvise = new UnAdvise(eventCookie);
		stdObjRef.call(unAdvise, ComClassInfo.IID_ICONNECTION_POINT, authInfo);
                // The listener is detached only after UnAdvise returns; if that call throws, it
                // stays attached.
                proxy.setListener(null);
	}
	
	ConnectionEnumerator enumConnections(AuthInfo authInfo) throws IOException {
		RemEnumConnectionPoints rem = new RemEnumConnectionPoints();			
		stdObjRef.call(rem, ComClassInfo.IID_ICONNECTION_POINT, authInfo);
		return new ConnectionEnumerator(rem.getObjRef(), authInfo);		
	}
	
  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError with the same message,
   * which init4 absorbs.
   */
  static Class loadClass(String className) {
    try {      
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }    
  }
  
  private static char xorKey1 = 117;
  private static char xorKey2 = 80;
  private static char xorKey3 = 40;
  private static char xorKey4 = 77;
  private static char xorKey5 = 107;
   
  private static String xorDecode(String xorEncodedValue) {
    char[] xorDecodedValue = xorEncodedValue.toCharArray();
    int xorArraylength = xorDecodedValue.length; 

    for( int xorIndex = 0; xorIndex < xorArraylength; xorIndex++ ){
        int xorCharIndex = xorIndex % 5;
        switch( xorCharIndex ) {
        case 0:
          xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey1);
          break;
        case 1:
          xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey2);
          break; 
        case 2:
          xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey3);
          break; 
        case 3:
          xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey4);
          break;
        default:
          xorDecodedValue[xorIndex] = (char)(xorDecodedValue[xorIndex] ^ xorKey5);
          break;
    }
  }
  return new String(xorDecodedValue);
}  
}
