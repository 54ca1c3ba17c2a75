package com.dorrotor.license;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

class JintegraLastCheck$IntChk
    implements Runnable
{

    JintegraLastCheck$IntChk(JintegraLastCheck jintegrachk)
    {
        check = jintegrachk;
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
