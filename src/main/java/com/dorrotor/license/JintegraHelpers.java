package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

class JintegraHelpers
{
	protected static final String blankA = "";
	protected static final String blankB = "";
	protected static final String blankC = "";
	protected static String pathSeparators = "";
	protected static String fileSeparator = "";
	protected static byte [ ] serializedData = null;		
	private static boolean needsLoad = true;	
	private static boolean debugEnabled = false;
	private static final String blankI = "";	
	private static Hashtable cache = new Hashtable();
    static Class helperClass;
	static Class containerClass;
	
	static
	{		
		try	
		{
			String prop = System.getProperty (decode (""));			
			if (prop != null && prop.equals (decode ("")))
			{
				debugEnabled = true;
			}			
			
			pathSeparators = System.getProperty (decode (""));			
			fileSeparator = System.getProperty (decode (""));
		}
		catch (Throwable tltmp)	
		{		
		}
	}
	
    protected static void register(String s)
    {
        cache.put(decode(""), s);
		Container.put (decode (""), s);
    }

    protected static String lookup(String s)
    {
        return (String)cache.get(s);
    }

    protected static void doCheck(boolean flag)
    {
        if(!flag)
            throw new RuntimeException(decode(""));
        else
            return;
    }

	protected static int parseLeadingInt (String str)	
	{		
		int num = 0;
		int a = str.indexOf (" ");
		if (a > 0)
		{
			str = str.substring (0, str.indexOf (" "));
		}
		a = str.indexOf (decode (""));
		if (a > 0)
		{
			str = str.substring (0, str.indexOf (decode ("")));
		}
		String str2 = "";
		StringTokenizer stokenizer = new StringTokenizer (str, "");
		int count = 0;

		// joins at most the first two tokens
		while (stokenizer.hasMoreTokens() && count <= 1)
		{
			String str3 = stokenizer.nextToken();
			str2 = str2 + str3;
			count++;
		}

		try 
		{
			num = (new Integer (str2)).intValue();
		}
		catch (NumberFormatException x) {}

		return num;	
	}
	
    protected static void doCheck(boolean flag, String s)
    {
        if(!flag)
            throw new RuntimeException(decode("") + s);
        else
            return;
    }

	protected static String readPropertyPath()	
	{		
		try 
		{
			String prop = System.getProperty(decode(""));				
			if (null != prop	&& !prop.equals (""))
			{
				return findInstalledPath (prop);			
			}	
		
			return null;
		}
		catch (Exception ex) 
		{				
			return null;		
		}	
	}

	protected static String getResourceUrl()
	{	
		if (helperClass == null)
		{
			helperClass = loadClass (decode (""));		
		}				
		
		return helperClass.getResource (decode ("")).toString();
	}

	protected static InputStream openResourceStream()
	{	
		try
		{
			if (helperClass == null)
			{
				helperClass = loadClass (decode (""));
			}
		
			return helperClass.getResource (decode ("")).openStream ();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	protected static String findInstalledPath (String rawPath)	
	{		
		StringTokenizer stokenizer = new StringTokenizer(rawPath, pathSeparators);

		while (stokenizer.hasMoreTokens())
		{
			String str1 = stokenizer.nextToken();
			str1 = stripSuffix (str1);
			str1 = str1 + fileSeparator + decode ("");

			try 
			{
				FileInputStream fis = new FileInputStream (str1);
				fis.close();
				String str = "" + str1;
				return new String (str);
			}
			catch (Exception ex) 
			{
			}
		}

		return null;
	}
	
	protected static String findBaseDirectory (String rootName)
	{
		String loggingPath = System.getProperty(decode(""));
		File loggingPathFile = new File(loggingPath+fileSeparator+rootName);				
		if (loggingPathFile.exists())
		{
			return loggingPath;
		}
		
		String basePath = System.getProperty(decode(""));
		StringTokenizer stringTokenizer = new StringTokenizer (basePath, pathSeparators);

		while (stringTokenizer.hasMoreTokens())
		{
			String tokenPath = stringTokenizer.nextToken();
			tokenPath = stripSuffix (tokenPath);
			String str2 = tokenPath + fileSeparator + rootName;

			try 
			{
				FileInputStream fis = new FileInputStream(str2);
				fis.close();
				return tokenPath;
			}
			catch (Exception ex) 
			{
			}
		}

		return null;
	}
	
	protected static String findFilePath (String rootName)
	{
		String loggingPath = System.getProperty(decode(""));
		String needFilePath = loggingPath+fileSeparator+rootName;		
		File loggingPathFile = new File(needFilePath);
		if (loggingPathFile.exists())
			return needFilePath;				
		
		String basePath = System.getProperty (decode (""));
		StringTokenizer stringTokenizer = new StringTokenizer (basePath, pathSeparators);

		while (stringTokenizer.hasMoreTokens())
		{
			String tokenPath = stringTokenizer.nextToken();
			tokenPath = stripSuffix (tokenPath);
			String cacheFml = tokenPath + fileSeparator + rootName;

			try 
			{
				FileInputStream fis = new FileInputStream (cacheFml);
				fis.close();
				return cacheFml;
			}
			catch (Exception ex) 
			{
			}
		}

		return null;
	}

	//
	// Function to run the specified string through the crypto helper
	// and return its string form
	//
	protected static String encodeHex (String data)
	{
		com.dorrotor.license.Acme.Crypto.g encoder = new com.dorrotor.license.Acme.Crypto.h ();
		encoder.d (data);		
		return encoder.toString ();
	}

	protected static String encodeHex (byte [ ] data)
	{
		return encodeHex (new String (data));
	}
	
	//
	// function to ensure that the passed data has the correct
	// type, and deserialize the stored data into the Container.
	// This is done once only.
	//
	protected static void verifyAndLoad (Object object)
	{
		if (!(object instanceof LicenseCommand))
		{
			throw new LicenseException (decode (""));
		}

		try 
		{			
			if (needsLoad)
			{			
				ByteArrayInputStream bais = new ByteArrayInputStream (serializedData);
				ObjectInputStream ostream = new ObjectInputStream (bais);
				Object licenseData = ostream.readObject ();				
				Container.put ((containerClass == null ? (containerClass = loadClass (decode (""))) : containerClass).getName(), licenseData);
				needsLoad = false;
				ostream.close();
			}			
		}		
		catch (Throwable th)
		{
			if (th instanceof NoClassDefFoundError)
			{
				throw new LicenseException();
			}			
		}
	}

	//
	// function to log any errors if debugging is enabled.
	//
	protected static void logError (Throwable th)
	{
		if (debugEnabled)
		{
			System.err.println (decode (""));
			System.err.println (th.getMessage ());
			th.printStackTrace ();
			System.err.println (decode (""));
		}
	}

	//
	// function in charge of stripping off the last path element
	// when the pathname ends with the matching four-character suffix.
	//
	
	private static String stripSuffix (String rawPath)	
	{			
		int a = 0;
		if (rawPath.length() > 4)
		{
			String token = rawPath.substring (rawPath.length() - 4, rawPath.length());

			if (token.equals (decode ("")))
			{					
				String strLocal = rawPath.substring(0, rawPath.length() - 4);					
				
				for (a = strLocal.length()-1; a > 1; a--)
				{
					String strTmp = "" + strLocal.charAt(a);						
					if (strTmp.equals(fileSeparator))
					{
						return strLocal.substring(0, a);
					}
				}
				return strLocal;
			}
		}

		return rawPath;
	}	

	static Class loadClass (String name)
	{
		Class objectClass = null;

		try 
		{
			objectClass = Class.forName (name);
		}
		catch (ClassNotFoundException ex) 
		{
			throw new NoClassDefFoundError (ex.getMessage ());
		}

		return objectClass;
	}

	private static String decode(String s)
	{
		char ac[] = s.toCharArray();
		int i = ac.length;
		for(int j = 0; j < i; j++)
			ac[j] = (char)(ac[j] ^ (new int[] {
                    88, 42, 22, 33, 117
                })[j % 5]);

		return new String(ac);
	}
}
