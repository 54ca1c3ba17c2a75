package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;

public class ReflectiveLicense implements License
{
	/**
	 * The target object of the reflection
	 */
	protected Object target = null;
	
	/**
	 * The method name to invoke with the reflection
	 */
	protected Object methodName = null;

	protected void init(Object target, Object methodName)
	{
		this.target = target;
		this.methodName = methodName;
	}

	/**
	 * Invokes the named method on the target with both buffers; any failure is
	 * reported as a LicenseException.
	 */
	public boolean check(boolean licenseCheck, StringBuffer publicReason, StringBuffer privateReason)
	{
		if (licenseCheck == false)
			throw new LicenseException(decode(""));
		
		try
		{
			Object o[] = { publicReason, privateReason };
			target.getClass().getMethod((String) methodName, new Class[] {StringBuffer.class,StringBuffer.class}).invoke(target, o);
		}
		catch (Throwable t)
		{
			JintegraHelpers.logError(t);
			if (t instanceof LicenseException)
				throw new LicenseException(t.getMessage());
			else if (t instanceof InvocationTargetException)
			{
				InvocationTargetException inv = (InvocationTargetException) t;
				JintegraHelpers.logError(inv.getTargetException());
			
				if (inv.getTargetException() instanceof LicenseException)
					throw new LicenseException(inv.getTargetException().getMessage());
			}
			
			throw new LicenseException(decode(""));
		}	
		return true;
	}

	static Class stringBufferClass = null;
	
	
	// Reverses the string obfuscation with a repeating 5-value XOR key
	private static String decode(String encodedStr)
	{
		char[] cipher = encodedStr.toCharArray();
		for (int i = 0, n = cipher.length; i < n; i++)
		{
			int xor_key = 11;
			switch (i % 5)
			{
			case 0:
				xor_key = 10;
				break;
			case 1:
				xor_key = 110;
				break;
			case 2:
				xor_key = 91;
				break;
			case 3:
				xor_key = 64;
				break;
			default:
				xor_key = 11;
			}
			cipher[i] = (char) (cipher[i] ^ xor_key);
		}
		return new String(cipher);
	}
}
