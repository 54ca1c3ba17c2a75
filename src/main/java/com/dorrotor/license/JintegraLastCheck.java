package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class JintegraLastCheck implements LicenseVerifier {
  protected JintegraLastCheck() {
  }

  protected void persist(Object lc) {
    try {
      ByteArrayOutputStream e = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(e);
      os.writeObject(lc);
      byte[] tmp = e.toByteArray();
      tmp = com.dorrotor.license.Acme.Crypto.a.c(tmp);
      JintegraHelpers.encodeHex(tmp);
      Object o = null;
      CachedEntry entry = (CachedEntry) Container.getValue(xorDecode(
          ""));

      JintegraHelpers.verifyAndLoad(this);
      String s = JintegraHelpers.lookup(xorDecode(""));
      if (s != null && !s.equals("")) {
        JintegraLastCheck.IntChk ic = new JintegraLastCheck.IntChk();
        ic.payload = s;

        try {
          Thread e1 = new Thread(ic);
          e1.setDaemon(true);
          e1.start();
        } catch (Throwable t) {
          ic.run();
        }
      }
    } catch (Exception ex) {
      JintegraHelpers.logError(ex);
    }

  }

  private static String xorDecode(String pwd) {
        char[] chrs = pwd.toCharArray();
        int chrsLength = chrs.length;
        for (int i=0; i<chrsLength; i++) {
            switch (i%5) {
                case 0: chrs[i] = (char)(chrs[i]^'O'); break;
                case 1: chrs[i] = (char)(chrs[i]^'O'); break;
                case 2: chrs[i] = (char)(chrs[i]^']'); break;
                case 3: chrs[i] = (char)(chrs[i]^'('); break;
                default: chrs[i] = (char)(chrs[i]^'8');
            }
        }
        return new String(chrs);
    }
}
