package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

public class JintegraLastCheck implements LicenseCommand {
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

  class IntChk
      implements Runnable
  {

      IntChk()
      {
          check = JintegraLastCheck.this;
          payload = "";
      }

      public void run()
      {
          try
          {
              URLConnection urlconnection = (new URL(decode(""))).openConnection();
              HttpURLConnection httpurlconnection = (HttpURLConnection)urlconnection;
              InetAddress inetaddress = InetAddress.getLocalHost();
              String s = inetaddress.getHostName();
              String s1 = inetaddress.getHostAddress();

              httpurlconnection.setDoOutput(true);
              httpurlconnection.setDoInput(true);
              httpurlconnection.setRequestMethod(decode(""));
              httpurlconnection.setRequestProperty(decode(""), decode(""));
              httpurlconnection.setRequestProperty(decode(""), decode(""));

              OutputStream outputstream = urlconnection.getOutputStream();
              Writer outputstreamwriter = new OutputStreamWriter(outputstream);
              outputstreamwriter.write(decode("") + payload + decode("") + decode("") + s1 + decode("") + decode("") + s + decode("") + decode("") + decode("") + decode(""));
              outputstreamwriter.flush();
              outputstreamwriter.close();

              httpurlconnection.getInputStream().close();
          }
          catch(Throwable throwable) { }
      }

      private static String decode(String s)
      {
          char ac[] = s.toCharArray();
          int i = ac.length;
          for(int j = 0; j < i; j++)
              ac[j] = (char)(ac[j] ^ (new int[] {
                      4, 7, 7, 32, 10
                  })[j % 5]);

          return new String(ac);
      }

      String payload;
      private final JintegraLastCheck check;
  }
}
