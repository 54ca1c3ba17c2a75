/*
 * Wraps a remote object's connection-point-container interface and keeps one MemberComparator per
 * event interface IID. The constructor queries the given reference for that interface, and
 * getConnectionPoint either returns a cached entry or asks the container for the point and caches
 * the wrapped result. release gives back the container reference and then every cached entry,
 * leaving objRef and the table null, so no lookups may follow it.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class ConnectionPointContainer {
	/**
	 * Keyed by event interface Uuid; Hashtable matches keys through Uuid's equals and hashCode.
	 */
	private Hashtable connectionPoints = new Hashtable();
	private StdObjRef objRef; 

        protected void finalize() throws Throwable {
           Log.log(Log.LEVEL_DEBUG, xorDecode(""));
           super.finalize();
           	    	
	    objRef = null;
	    if(connectionPoints != null)
	    {
	      connectionPoints.clear();
	      connectionPoints = null;
	    }
	}
	
	/**
	 * The container reference is released first, then each cached entry with the same credentials;
	 * only once the enumeration is exhausted is the table cleared and dropped.
	 */
	public void release(AuthInfo authInfo)
	{
          objRef.release(authInfo);
          objRef = null;
           
	  boolean doneAll = false;
          
          Enumeration e = connectionPoints.elements();
          while( !doneAll ) {
            if( e.hasMoreElements() ) {
              MemberComparator mc = (MemberComparator)e.nextElement();
              mc.release(authInfo);
            } else {
               // clear hash table   
               connectionPoints.clear();
               connectionPoints = null;
               doneAll = true;
            }
          }
        }
	
	ConnectionPointContainer(StdObjRef objRef, AuthInfo authInfo) 
		throws IOException
	{
		// A null result is reported as a ClassCastException, so an object lacking the interface
		// surfaces as a type mismatch rather than an IOException.
		this.objRef = objRef.queryInterface(ComClassInfo.IID_ICONNECTION_POINT_CONTAINER, authInfo);
		if(this.objRef == null)
			throw new ClassCastException(ErrorMessages.REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER);
	}
	
	MemberComparator getConnectionPoint(Uuid iid, AuthInfo authInfo) throws IOException {
		MemberComparator cp = (MemberComparator) connectionPoints.get(iid);
		if(cp != null) {
			return cp;
		}
		else {
			FindConnectionPoint find = new FindConnectionPoint(iid);
			// Cache miss: one remote call finds the point for iid, and the wrapped reference is
			// stored so later requests with an equal iid skip the round trip.
			objRef.call(find, ComClassInfo.IID_ICONNECTION_POINT_CONTAINER, authInfo);
			StdObjRef ref = find.getConnectionPoint();
			cp = new MemberComparator(ref);
			connectionPoints.put(iid, cp);
			return cp;
		}		
	}	
	
  private static char xorKey1 = 9;
  private static char xorKey2 = 42;
  private static char xorKey3 = 115;
  private static char xorKey4 = 75;
  private static char xorKey5 = 7;
   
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
