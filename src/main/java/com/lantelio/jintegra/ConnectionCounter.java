package com.lantelio.jintegra;

/**
 * Keeps track of number of open connections.
 * A connection is counted down when the cleaner reports an object as unreferenced.
 */
class ConnectionCounter implements Unreferenced {

    private static Integer activeCount = new Integer(0);
    private static Object lock = new Object();
    private static ConnectionCounter instance = null;
    
    static {
        instance = new ConnectionCounter();
        
        Cleaner.addUnreferencedListener(instance);
    }

    private ConnectionCounter() {
    	//No-op
    }

    public void objectUnreferenced(Object obj) {
        	if (!obj.getClass().getName().startsWith(decryptString(""))){
				removeConnection();
        	}
    }
    
        /**
	 * @return Info about number of currently open remote objects
	 */
	protected static int getCurrenyActiveObjects(){
		synchronized (lock){
			return activeCount.intValue();
		}
	}

    /**
     * Counts a new connection, also when it is refused.
     * @return whether or not to allow this connection to be created
     */
    
    protected static boolean canIAllowClient(int connectionLimit){
    	boolean result = false;
    		synchronized(ConnectionCounter.lock){
			try{
			int current = activeCount.intValue();
			
				if (current < connectionLimit){
					current++;
					activeCount = new Integer(current);
					result = true;
					if (Dispatch.controlFlag == 0){
						return result;
					}
				}
				current++;
				activeCount = new Integer(current);
				result = false;
			
			}catch (Exception e){
				
			}
			return result;
    	}
    }
    
    /**
     * Removes one connection from the count.
     */
    protected static void removeConnection(){
    	synchronized(ConnectionCounter.lock){
			try{
				int current = activeCount.intValue();
				if (--current >= 0){
			
					activeCount = new Integer(current);
				}
			
			}catch (Exception e){
				
			}
    	}
    }
    private static String decryptString(String label) {
        char[] result = label.toCharArray();
        int count = result.length;
        for (int i = 0; i < count; i++) {
            switch (i % 5) {
                case 0:
                    result[i] = (char)(result[i] ^ 78);
                    break;
                case 1:
                    result[i] = (char)(result[i] ^ 59);
                    break;
                case 2:
                    result[i] = (char)(result[i] ^ 79);
                    break;
                case 3:
                    result[i] = (char)(result[i] ^ 112);
                    break;
                default:
                    result[i] = (char)(result[i] ^ 116);
                    break;
            }
        }
        return new String(result);
    }
}
