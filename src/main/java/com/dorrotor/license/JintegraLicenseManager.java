/*
 * Loads license data and builds licenses for the checker. initialize finds a license resource and
 * passes its location and stream to the parser; createLicense instantiates the provider class
 * named by a cached container entry, serializes and digests it, and initialises a
 * ReflectiveLicense with that object and the entry's key.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

class JintegraLicenseManager implements LicenseManager
{
  protected JintegraLicenseManager()
  {
  }

  public void initialize()
  {
    Object o = null;

    String location = JintegraHelpers.getResourceUrl();
    // The stream is opened before the location is tested, and the exception below fires only when
    // the location is null.
    InputStream temp = JintegraHelpers.openResourceStream();
    if (null == location)
    {
      throw new LicenseException(decode(""));
    }

    JintegraLicParser parser = new JintegraLicParser();
    parser.loadLicense(location, temp);
    o = null;
  }

  public ReflectiveLicense createLicense()
  {
    ReflectiveLicense license = new ReflectiveLicense();

    CachedEntry entry = (CachedEntry)Container.getValue(decode(""));

    Object target = null;

    try
    {
      // The provider needs a public no-argument constructor and must be serializable; otherwise
      // the error is logged and rethrown as a LicenseException.
      Class c = Class.forName(entry.provider);

      target = c.newInstance();

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream e = new ObjectOutputStream(out);
      e.writeObject(target);

      byte digest[] = com.dorrotor.license.Acme.Crypto.a.c(out.toByteArray());
      JintegraHelpers.encodeHex(digest);
    }
    catch (Throwable t)
    {
      JintegraHelpers.logError(t);
      throw new LicenseException(decode(""));
    }

    license.init(target, entry.key);
    return license;
  }

  /**
   * Same positional XOR scheme as the checker's decode, with its own five keys.
   */
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    char c;
    for (int i = 0, length = chars.length; i < length; i++)
    {
      c = chars[i];
      switch (i % 5)
      {
        case 0:
          c ^= 69;
          break;
        case 1:
          c ^= 81;
          break;
        case 2:
          c ^= 60;
          break;
        case 3:
          c ^= 42;
          break;
        default:
          c ^= 60;
      }
      chars[i] = c;
    }
    return new String(chars);
  }
}
