package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 Enumerates the elements of an ActiveX collection object
 through a Java Enumeration.
 */

public class VariantEnumeration extends Dispatch implements Enumeration {

    private boolean hasMore = true;
    private Object nextValue = null;

    /**
     * When true, one element is read ahead, so that hasMoreElements
     * reports whether a further element exists.
     */
    static boolean legacyMode = false;

    static {
        try {
            Class.forName(decodeXor(""));
        }
        catch (Throwable justIgnore) {
        }

        legacyMode = !PropertyConfig.isReadAheadDisabled();
    }

    protected String getJintegraVersion() {
        return ErrorMessages.INTERNAL_VERSION;
    }

    /**
     * Creates an enumeration over the specified ActiveX object.
     * @param targetObject ActiveX object to enumerate
     * @exception java.io.IOException
     */

    public VariantEnumeration(Object targetObject) throws  IOException {
        super(targetObject, decodeXor(""));
        // the descriptor vtblInvoke looks up; registered here, as other descriptors share its IID
        InterfaceDesc.descriptorsByIid.put(EnumerationWrapper.interfaceDesc.iid, EnumerationWrapper.interfaceDesc);
        if (legacyMode) {
            nextValue = fetchNext();
            hasMore = (nextValue != null);
        }
    }

    /**
     * Returns true if the enumeration contains more elements,
     * otherwise false.
     * @returns true if the enumeration contains more elements
     */

    public boolean hasMoreElements() {
        return hasMore;
    }

    /**
     * Returns the next element in the enumeration.
     * @exception java.util.NoSuchElementException
     */

    public Object nextElement() throws NoSuchElementException {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        Object obj = fetchNext();
        if (legacyMode) {
            Object current;
            current = nextValue;
            nextValue = obj;
            if (obj==null) {
                hasMore = false;
            }
            return current;
        } else {
            if (obj ==null) {
                hasMore = false;
                throw new NoSuchElementException();
            } else {
                return obj;
            }
        }
    }

    /**
     * Gets the next element in the collection object.
     * @return the next element in the collection
     */
    private Object fetchNext() {
        Object[] args;
        Object[] var_result = {null};

        Object[] celt = {new Integer(1)};
        Object[] elements = {null};
        int[] pceltFetched = {0};

        args = new Object[] {celt[0], elements, pceltFetched, var_result};

        Object result = null;

        try {
            vtblInvoke(decodeXor(""), 3, args ); // 3 = VTBL id for IEnumVariant.Next
            if (pceltFetched[0] == 0) {
                result = null;
            } else {
                if (elements[0] instanceof Object[]) {
                    Object[] array = (Object[]) elements[0];
                    result = array[0];
                } else {
                    result = elements[0];
                }
            }
        } catch (IOException ex) {
            result = null;
        }
        return result;
    }

    private static String decodeXor(String s) {
        char[] temp = s.toCharArray();
        int length = temp.length;

        for(int i = 0; i < length; i++) {
            temp[i] = (char)(temp[i] ^ (i % 5 == 0 ? 51 : (i % 5 == 1 ? 107 : (i % 5 == 2 ? 57 : (i % 5 == 3 ? 56 : 82)))));
            // (51, 107, 57, 56, 82)
        }

        return new String(temp);
    }
}
