package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A primitive SecureVector implementation to wrap up vector access
 */
class SecureVector {
  private Vector items = null;

  protected SecureVector() {
    this.items = new Vector();
  }

  protected SecureVector(int initialCapacity) {
    this.items = new Vector(initialCapacity);
  }

  protected SecureVector(int initialCapacity, int capacityIncrement) {
    this.items = new Vector(initialCapacity, capacityIncrement);
  }

  protected int size(Object marker) {
    this.checkType(marker);
    return this.items.size();
  }

  protected boolean isEmpty(Object marker) {
    this.checkType(marker);
    return this.items.isEmpty();
  }

  protected Enumeration elements(Object marker) {
    this.checkType(marker);
    return this.items.elements();
  }

  protected Object elementAt(Object marker, int index) {
    this.checkType(marker);
    return this.items.elementAt(index);
  }

  protected void addElement(Object marker, Object obj) {
    this.checkType(marker);
    this.items.addElement(obj);
  }

  private void checkType(Object marker) {
    if (!(marker instanceof LicenseVerifier)) {
      throw new RuntimeException(xorDecode(""));
    }
  }

  private static String xorDecode(String pwd) {
        char[] chrs = pwd.toCharArray();
        int chrsLength = chrs.length;
        for (int i=0; i<chrsLength; i++) {
            switch (i%5) {
                case 0: chrs[i] = (char)(chrs[i]^'O'); break;
                case 1: chrs[i] = (char)(chrs[i]^'\022'); break;
                case 2: chrs[i] = (char)(chrs[i]^'\004'); break;
                case 3: chrs[i] = (char)(chrs[i]^'{'); break;
                default: chrs[i] = (char)(chrs[i]^'p');
            }
        }
        return new String(chrs);
    }
}
