/*
 * A PrivilegedAction whose run starts the runtime in a fixed order: Dispatch is initialized, an
 * Executor is obtained from the SPI Manager and installed, the configured idle-thread timeout is
 * applied, and Dispatch is started. It returns null, and any failure along the way ends in a
 * RuntimeException.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

class SpiSetupAction implements PrivilegedAction 
{
  
    public Object run() 
    {
      try { 
        Dispatch.initialize();
      }
      catch(RuntimeException e) {
        System.out.println(e);
        throw new RuntimeException(e.getMessage());
      }
      Dispatch.setExecutor( (Executor) Manager.get(SpiSetupAction.class, Executor.class) );
      // A null executor aborts here, before the timeout is set or start is called.
      if(Dispatch.getExecutor() == null) {
        throw new RuntimeException(ErrorMessages.NO_SPI_THREAD_MANAGER);
      }
      Dispatch.getExecutor().setIdleThreadTimeout(
        PropertyConfig.getIdleTimeout());
      // Called last, once the executor is installed and has its timeout.
      Dispatch.start();
      return null;
    }
  
	
  private static char xorKey1 = 51;
  private static char xorKey2 = 35;
  private static char xorKey3 = 108;
  private static char xorKey4 = 69;
  private static char xorKey5 = 61;
   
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
