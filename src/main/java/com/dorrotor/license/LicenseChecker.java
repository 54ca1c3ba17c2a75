package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class LicenseChecker {
  protected Vector entries = new Vector();
  protected String lineSeparator = "";

  protected LicenseChecker() {

    try {
      String e = System.getProperty(xorDecode(""));
    } catch (Exception ex) {
      lineSeparator = "\n";
    }

  }

  public abstract boolean doCheck(StringBuffer message, StringBuffer details);

  protected void captureStackTrace() {
    this.entries.removeAllElements();
    Exception e = new Exception();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(os);
    e.fillInStackTrace();
    e.printStackTrace(pw);
    pw.flush();
    String stackTrace = os.toString();
    this.splitLines(stackTrace);
  }

  private void splitLines(String theValue) {
    StringTokenizer st = new StringTokenizer(theValue, lineSeparator);

    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      this.entries.addElement(token);
    }

  }

  protected boolean containsToken(String theString) {
    for (int i = 0; i < this.entries.size(); i++) {
      String currString = (String) this.entries.elementAt(i);
      String trimmedString = currString;
      if (currString.equals(theString)) {
        return true;
      }

      if (theString.length() < trimmedString.length()) {
        for (int j = 0; j < trimmedString.length() - theString.length() - 1; j++) {
          String tmpString = trimmedString.substring(j, j + theString.length());
          if (tmpString.equals(theString)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  protected boolean isExpired(String date, int days) {
    try {
      Date e = new Date(Long.parseLong(date));
      Date curDate = new Date();
      int secondsInADay = 24 * 60 * 60;
      long secondsDiff = (curDate.getTime() - e.getTime()) / 1000L;
      return secondsDiff > days * secondsInADay;
    } catch (Exception ex) {
      JintegraHelpers.logError(ex);
      return true;
    }
  }

  protected int daysSince(String date) {
    try {
      Date e = new Date(Long.parseLong(date));
      Date curDate = new Date();
      return (int) ((curDate.getTime() - e.getTime()) / 1000L / 60L /
          60L / 24L);
    } catch (NumberFormatException nfe) {
      JintegraHelpers.logError(nfe);
      return 0;
    }
  }

  private static String xorDecode(String pwd) {
        char[] chrs = pwd.toCharArray();
        int chrsLength = chrs.length;
        for (int i=0; i<chrsLength; i++) {
            switch (i%5) {
                case 0: chrs[i] = (char)(chrs[i]^'+'); break;
                case 1: chrs[i] = (char)(chrs[i]^'\006'); break;
                case 2: chrs[i] = (char)(chrs[i]^'i'); break;
                case 3: chrs[i] = (char)(chrs[i]^'Z'); break;
                default: chrs[i] = (char)(chrs[i]^'S');
            }
        }
        return new String(chrs);
    }
}
