/*
 * Reads a license document from a stream once per JVM, decrypts its encrypted entries and
 * publishes the results to Container and JintegraHelpers. loadLicense is the entry point and hands
 * the stream to parseLicense. parseLicense sorts each element of the document into handlers that
 * set the licensee fields, add cached entries, store serialized data or build the product list. A
 * JintegraCrypto object keyed from resolved constants plus the licensee name does every
 * decryption. The element carrying the licensee name must therefore come before any encrypted
 * element.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

class JintegraLicParser implements LicenseCommand
{
	/**
	 * Stays null until initCrypto runs, so any decrypt call before the licensee-name element
	 * throws NullPointerException, which surfaces as LicenseException.
	 */
	private JintegraCrypto crypto = null;
	private String licenseeName = "";
	private String licenseeId = "";

	/**
	 * Static, so it is shared by all instances: after one successful parse, later loadLicense
	 * calls on any instance do nothing.
	 */
	private static boolean loadPending = true;

	protected JintegraLicParser()
	{}

	private void parseLicense(String filename, InputStream is)
	{
		try
		{
			net.n3.nanoxml.g parser = net.n3.nanoxml.q.a();
			parser.a((net.n3.nanoxml.m.a(filename, is)));
			Enumeration iter = ((net.n3.nanoxml.e)parser.e()).e();

			for (;iter.hasMoreElements();)
			{
				net.n3.nanoxml.e subNode = (net.n3.nanoxml.e)iter.nextElement();
				{
					// The tests are independent ifs, so a single element can match and run more
					// than one branch.
					if (subNode.c().equals(JintegraLicParser.decryptString("")))
					{
						licenseeName = subNode.o();
						// Creating crypto here makes the order of elements matter for everything
						// decrypted later.
						initCrypto(licenseeName);
					}
					if (subNode.c().equals(JintegraLicParser.decryptString("")))
					{
						licenseeId = subNode.o();
						JintegraHelpers.register(licenseeId);
					}

					if (subNode.c().equals(JintegraLicParser.decryptString(""))) 
					{
						Enumeration enum_entries = subNode.e();
					
						for (;enum_entries.hasMoreElements();)
						{
							net.n3.nanoxml.e entry = (net.n3.nanoxml.e)enum_entries.nextElement();
							{
								if (entry.c().equals(JintegraLicParser.decryptString("")))
									addEntry(entry.o(), entry.e(JintegraLicParser.decryptString(""), ""));

								if (entry.c().equals(JintegraLicParser.decryptString("")))
								{
									String theLicense = entry.o();
									// The decrypted license passes through two helper calls and
									// lands in a static field of JintegraHelpers.
									JintegraHelpers.serializedData = 
										com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(theLicense)));
								}
								if (entry.c().equals(JintegraLicParser.decryptString("")))
									loadProducts(entry);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			JintegraHelpers.logError(ex);
			// Every failure, including a null crypto, is logged and then rethrown as
			// LicenseException without the original cause.
			throw new LicenseException(JintegraLicParser.decryptString(""));
		}
	}

	protected void loadLicense(String filename, InputStream is)
	{
		try
		{
			if (loadPending)
			{
				parseLicense(filename, is);
				// Cleared only after the parse returns normally, so a failed load can be retried.
				loadPending = false;
			}
		}
		catch (Exception ex)
		{
			JintegraHelpers.logError(ex);
			throw new LicenseException(JintegraLicParser.decryptString(""));
		}
	}

	private void loadProducts(net.n3.nanoxml.e node)
	{
		try
		{
			SecureVector products = new SecureVector();
			Enumeration iter = node.e();

			for (;iter.hasMoreElements();)
			{
				net.n3.nanoxml.e subNode = (net.n3.nanoxml.e)iter.nextElement();
				{
					if (!subNode.c().equals(JintegraLicParser.decryptString("")))
						continue;

					JintegraProductSpecificLicenseImpl product = new JintegraProductSpecificLicenseImpl();
			
					// Copies the name and id as read so far, so an id element placed after this
					// one leaves the product's id empty.
					product.licenseeName = licenseeName;
					product.licenseId = licenseeId;

					readProductAttributes(subNode, product);
					readProductText(subNode, product);
					readProductExtras(subNode, product);

					products.addElement(this, product);
				}
			}

			Container.put(JintegraLicParser.decryptString(""), products);
		}
		catch (Exception ex)
		{
			JintegraHelpers.logError(ex);
			throw new LicenseException(JintegraLicParser.decryptString(""));
		}
	}

	private void addEntry(String keyS, String providerS)
	{
		// The provider is decrypted only when it is not empty, so a missing attribute, which
		// defaults to "", stays empty.
		keyS = crypto.decrypt(keyS);
		providerS = (providerS.equals("")) 
			? providerS : crypto.decrypt(providerS);

		CachedEntry entry = new CachedEntry();

		int c=1;	// token position: 1 = provider, 2 = key

		// Tokens after the second are ignored, and a single token leaves entry.key unset.
		for (StringTokenizer st = new StringTokenizer(keyS,""); st.hasMoreTokens(); ++c)
		{
			String n = st.nextToken();					
					
			if (c == 1)
				entry.provider = n;
		
			if (c == 2)
				entry.key = n;								
		}

		// The value field takes the decrypted second argument, while the provider field comes from
		// the first token of the key.
		entry.value = providerS;
		Container.put(JintegraLicParser.decryptString(""), entry);
	}

	private void initCrypto(String id)
	{
		JintegraConstants pool = new JintegraConstants();

		// The key material ends with the licensee name, so the same license decrypts differently
		// under a different name.
		String tmp = pool.resolve(JintegraLicParser.decryptString(""),this) + 
					pool.resolve(JintegraLicParser.decryptString(""),this) + 
					pool.resolve(JintegraLicParser.decryptString(""),this) + 
					pool.resolve(JintegraLicParser.decryptString(""),this) + 
					pool.resolve(JintegraLicParser.decryptString(""),this) + 
					pool.resolve(JintegraLicParser.decryptString(""),this) + 
					pool.resolve(JintegraLicParser.decryptString(""),this) + 
					JintegraLicParser.decryptString("") + id;

		crypto = new JintegraCrypto(tmp);
	}

	private void readProductAttributes(net.n3.nanoxml.e node, JintegraProductSpecificLicenseImpl to)
	{
		// Missing attributes default to "".
		String code = node.e(JintegraLicParser.decryptString(""), "");
		String expires = node.e(JintegraLicParser.decryptString(""), "");

		to.productCode = code;
		to.expiryDate = expires;
	}

	private void readProductText(net.n3.nanoxml.e node, JintegraProductSpecificLicenseImpl to)
	{
		Enumeration iter = node.e();

		for (;iter.hasMoreElements();)
		{
			net.n3.nanoxml.e subNode = (net.n3.nanoxml.e)iter.nextElement();
			{
				if (!subNode.c().equals(JintegraLicParser.decryptString("")))
					continue;
				// Each matching child is decrypted and passed to the product's parseLicense in
				// document order.
				String m = crypto.decrypt(subNode.o());
				to.parseLicense(m);
			}
		}
	}

	private void readProductExtras(net.n3.nanoxml.e node, JintegraProductSpecificLicenseImpl to)
	{
		Enumeration iter = node.e();

		for (;iter.hasMoreElements();)
		{
			net.n3.nanoxml.e subNode = (net.n3.nanoxml.e)iter.nextElement();
			{
				// A later matching element overwrites an earlier owner or company value.
				if (subNode.c().equals(JintegraLicParser.decryptString("")))
					to.owner = crypto.decrypt(subNode.o());
				if (subNode.c().equals(JintegraLicParser.decryptString("")))
					to.company = crypto.decrypt(subNode.o());
			}
		}
	}

	// XOR with a repeating 5-character key
	private static String decryptString(String evalNr)
	{
		// Each character is XORed with the key character at i%5; for example, index 7 uses key
		// position 2, and applying the method twice returns the input.
		char[] x = evalNr.toCharArray();
		int i=0, l=x.length;
		for (; i<l; ++i)
			x[i]^=(char)("\u0078\u004e\u007b\u0076\u001c".charAt(i%5));
		return new String(x);
	}
}
