package com.lantelio.jintegra;

/**
 * Class describing an Empty Variant
 */
public class EmptyVariant {

    /**  Variant type descriptor */
    public static final Object TYPE;
    static Class cachedClass;
    static {
        TYPE =  null==cachedClass? (cachedClass = EmptyVariant.class) : cachedClass;
    }

    /**
     * behaves exactly like Class.forName with the exception that it
     * throws NoClassDefFoundError instead of ClassNotFoundException when
     * the class cannot be found
     * @param className the name of the class
     * @return the Class object
     */                
    static Class loadClass (String className){
        try
        {
           return Class.forName(className);
        }
        catch (ClassNotFoundException e1) {
            throw new NoClassDefFoundError(e1.getMessage());
        }
    }
    private static String xorChars(String s) {
        char[] ca = s.toCharArray();
        for (int j, k=ca.length, i=0; i<k; i++) {j=i%5; ca[i] ^= j==0?63:j==1?5:j==2?43:j==3?8:124;}
        return new String(ca);
    }

    private EmptyVariant() {
    }
}
