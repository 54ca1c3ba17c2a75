/*
 * Reads license entries from a shared container, appends each one's text to the caller's buffer,
 * and then decides whether the product may run. doCheck first looks for a primary license by owner
 * and checks its version and probe classes. For one license type it then checks expiry, prints a
 * banner, records the check and starts a daemon thread that ends the process after two hours.
 * Without a primary license it falls back to an entry matched by company token. The static
 * bannerShown flag makes the two banner methods print at most once between them, and the
 * LicenseException.checksOff flag cuts each search short and makes doCheck return early.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Banner;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

class JintegraLicenseChecker extends LicenseChecker implements LicenseVerifier, Serializable, Runnable
{
  private static boolean bannerShown = true;

  protected JintegraLicenseChecker()
  {
  }

  public boolean doCheck(StringBuffer reason, StringBuffer license)
  {
    // Read once, so every branch below sees the same value for the whole call.
    boolean f = LicenseException.checksOff;
    // always collect the license information
    {
      try
      {
        new JintegraLicenseManager();

        SecureVector vector = (SecureVector)Container.getValue(decode(""));

        // with checks off, the first entry is read before the bound is tested
        for(int traverse = 0; (f && traverse == 0) || traverse < vector.size(this) ; traverse++)
        {
          // An entry of another type throws ClassCastException; any exception here, including a
          // null lookup result failing on size, reaches the catch, which prints three lines and
          // ends the process with status 0.
          JintegraProductSpecificLicenseImpl impl = (JintegraProductSpecificLicenseImpl)vector.elementAt(this, traverse);
          license.append(impl.toString());
        }
      }
      catch(Exception e)
      {
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.exit(0);
      }
    }

    // trialLicenseCheck starts as the primary license and is replaced by the company-matched
    // search only when no primary exists.
    JintegraProductSpecificLicenseImpl topLic = findPrimaryLicense();
    JintegraProductSpecificLicenseImpl trialLicenseCheck = topLic;

    // With checks off this block is skipped, so control reaches the owner comparison below with
    // trialLicenseCheck equal to the first entry.
    if (!f)
    {
      if (null == topLic)
      {
        if (!f)
        {
          // no primary license, look for another one
          trialLicenseCheck = findValidLicense();
        }
      }
      else
      {
        if (!f)
        {
          // check the version
          checkVersion(topLic);

          // reject the license when probe classes are present
          checkProbeClasses(topLic);

          if (topLic.licenseData.licenseType.equals(decode("")))
          {
            boolean expired = isExpired(topLic.licenseData.licenseDate, topLic.seats);

            if (f)
            {
              return expired;
            }

            // The licence is accepted now, but the timer thread started here still ends the
            // process after two hours.
            if (!expired)
            {
              showExpiryBanner(topLic);

              recordCheck();

              startExitTimer();

              return true;
            }
            else
            {
              // search for a valid license
              JintegraProductSpecificLicenseImpl otherSlices = findValidLicense();

              if (null == otherSlices)
              {
                // no reason to continue
                throw new LicenseException(decode(""));
              }

              // If the fallback entry is not of the expected type, control leaves this block and
              // the accept path below runs on topLic, not on otherSlices.
              if (otherSlices.owner.equals(decode("")))
              {
                throw new LicenseException(decode(""));
              }

              if (otherSlices.licenseData.licenseType.equals(decode("")))
              {
                if (isExpired(otherSlices.licenseData.licenseDate, otherSlices.seats))
                {
                  throw new LicenseException(decode(""));
                }
                else
                {
                  showExpiryBanner(otherSlices);

                  startExitTimer();

                  return true;
                }
              }
            }
          }
        }

        // Every primary license that reaches this point is accepted; the type match only decides
        // whether the plain banner is printed.
        boolean keyMatches = topLic.licenseData.licenseType.equals(decode(""));

        if (f)
        {
          return keyMatches;
        }

        if (keyMatches)
        {
          showBanner(topLic);
        }

        recordCheck();

        return true;
      }
    }

    // Reached only when there is no primary license, or when checks are off.
    if (!f)
    {
      // one last chance
      if (null == trialLicenseCheck)
      {
        throw new LicenseException(decode(""));
      }
      // On this path only the version is checked; the probe class check is applied to primary
      // licenses alone.
      checkVersion(trialLicenseCheck);
    }

    boolean ownerMatches = trialLicenseCheck.owner.equals(decode(""));

    if (f)
    {
      return ownerMatches;
    }

    if (ownerMatches)
    {
      throw new LicenseException(decode(""));
    }

    // Unlike the primary path, an unexpired license here shows the expiry banner but starts no
    // exit timer.
    if (trialLicenseCheck.licenseData.licenseType.equals(decode("")))
    {
      if (isExpired(trialLicenseCheck.licenseData.licenseDate, trialLicenseCheck.seats))
      {
        throw new LicenseException(decode(""));
      }
      showExpiryBanner(trialLicenseCheck);
    }

    recordCheck();

    return true;
  }

  /**
   * Returns the first entry whose owner equals the decoded constant, or null when none does; with
   * checks off it returns the entry at index 0 without comparing.
   */
  private JintegraProductSpecificLicenseImpl findPrimaryLicense()
  {
    boolean f = LicenseException.checksOff;

    SecureVector vector = (SecureVector)Container.getValue(decode(""));

    for(int traverse = 0; (f && traverse == 0) || traverse < vector.size(this) ; traverse++)
    {
      JintegraProductSpecificLicenseImpl impl = (JintegraProductSpecificLicenseImpl)vector.elementAt(this, traverse);

      if (f)
      {
        return impl;
      }

      if (impl.owner.equals(decode("")))
      {
        return impl;
      }
    }
    return null;
  }

  private void checkVersion(JintegraProductSpecificLicenseImpl imp)
  {
    // The integer taken from the product version string is the lower bound; for example daysLeft 2
    // against a bound of 3 throws, while 3 passes.
    int topVersion = JintegraHelpers.parseLeadingInt(Version.getVersion());

    if (imp.daysLeft < topVersion)
    {
      // invalid version
      String versionError = decode("") +
          imp.licenseData.duration +
          decode("") +
          Version.getVersion() +
          decode("") +
          decode("");
      throw new LicenseException(versionError);
    }
  }

  /**
   * Applies only to one license type, compared case-insensitively; each loadable probe class
   * raises its own exception.
   */
  private void checkProbeClasses(JintegraProductSpecificLicenseImpl imp)
  {
    if (imp.licenseData.licenseType.equalsIgnoreCase(decode("")))
    {
      if (isFirstProbeClassPresent())
      {
        throw new LicenseException(decode(""));
      }

      if (isSecondProbeClassPresent())
      {
        throw new LicenseException(decode(""));
      }
      if (isThirdProbeClassPresent())
      {
        throw new LicenseException(decode(""));
      }
    }
  }

  private boolean isFirstProbeClassPresent()
  {
    Class clazz = null;

    try
    {
      // Passing false for initialize looks the class up through the system loader without running
      // its static initializers.
      clazz = Class.forName(decode(""),
          false,
          java.lang.ClassLoader.getSystemClassLoader());
      return true;
    }
    catch (ClassNotFoundException e)
    {
      // allow
      return false;
    }
  }

  private boolean isSecondProbeClassPresent()
  {
    Class clazz = null;

    try
    {
      clazz = Class.forName(decode(""),
          false,
          java.lang.ClassLoader.getSystemClassLoader());
      return true;
    }
    catch (ClassNotFoundException e)
    {
      // allow
      return false;
    }
  }

  private boolean isThirdProbeClassPresent()
  {
    Class clazz = null;

    try
    {
      clazz = Class.forName(decode(""),
          false,
          java.lang.ClassLoader.getSystemClassLoader());
      return true;
    }
    catch (ClassNotFoundException e)
    {
      // allow
      return false;
    }
  }

  /**
   * Same scan as findPrimaryLicense, but matching on licenseType instead of owner.
   */
  private JintegraProductSpecificLicenseImpl findTrialLicense()
  {
    boolean f = LicenseException.checksOff;

    SecureVector vector = (SecureVector)Container.getValue(decode(""));

    for(int traverse = 0; (f && traverse == 0) || traverse < vector.size(this) ; traverse++)
    {
      JintegraProductSpecificLicenseImpl impl = (JintegraProductSpecificLicenseImpl)vector.elementAt(this, traverse);
      if (f)
      {
        return impl;
      }

      if (impl.licenseData.licenseType.equals(decode("")))
      {
        return impl;
      }
    }
    return null;
  }

  private JintegraProductSpecificLicenseImpl findValidLicense()
  {
    boolean f = LicenseException.checksOff;

    captureStackTrace();

    SecureVector vector = (SecureVector)Container.getValue(decode(""));

    for(int traverse = 0; (f && traverse == 0) || traverse < vector.size(this) ; traverse++)
    {
      JintegraProductSpecificLicenseImpl impl = (JintegraProductSpecificLicenseImpl)vector.elementAt(this, traverse);

      // for two owner values the company is matched; other licenses are skipped
      String revalue = null;
      if (!f)
      {
        // Both accepted owner values take the company as the token to test; with checks off the
        // first entry's owner is tested instead.
        if (impl.owner.equals(decode("")))
        {
          revalue = impl.company;
        }
        else
        {
          if (impl.owner.equals(decode("")))
          {
            revalue = impl.company;
          }
          else
          {
            continue;
          }
        }
      }
      if (f)
      {
        revalue = impl.owner;
      }

      if (containsToken(revalue))
      {
        return impl;
      }
    }
    return null;
  }

  private void showBanner(JintegraProductSpecificLicenseImpl imp)
  {
    // bannerShown is true until a banner has printed; clearing it here also silences
    // showExpiryBanner.
    if (bannerShown)
    {
      System.err.println("\n");
      Banner.printBanner();
      System.err.println("" + decode(""));
      System.err.println("" + decode(""));
      System.err.println("" + decode(""));
      System.err.println("" + decode(""));
      System.err.println("" + decode(""));

      bannerShown = false;
    }
  }

  private void showExpiryBanner(JintegraProductSpecificLicenseImpl otherSlices)
  {
    if (bannerShown)
    {
      // Days elapsed since the license date are printed inside the third message line.
      int daysSince = daysSince(otherSlices.licenseData.licenseDate);

      System.err.println("\n");
      Banner.printBanner();
      System.err.println("" + decode(""));
      System.err.println("" + decode(""));
      System.err.println("" + decode("") + daysSince + decode(""));
      System.err.println("" + decode(""));
      System.err.println("" + decode(""));
      System.err.println("" + decode(""));

      bannerShown = false;
    }
  }

  private void startExitTimer()
  {
    try
    {
      Thread t = new Thread(this);
      // As a daemon the thread does not keep the JVM alive on its own; a failure to start is
      // ignored and the check still succeeds.
      t.setDaemon(true);
      t.start();
    }
    catch (Throwable t)
    {
    }
  }

  private void recordCheck()
  {
    JintegraLastCheck p = new JintegraLastCheck();
    // Hands this checker to the persisted record of the last successful check.
    p.persist(this);
  }

  public void run()
  {
    try
    {
      // 7,200,000 ms is two hours; an interrupt lands in the catch and the process is not ended.
      Thread.sleep(7200000);
      System.err.println(decode(""));
      System.err.println(decode(""));
      System.err.println(decode(""));
      System.err.println(decode(""));
      System.exit(0);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Each character is XORed with one of five keys picked by its index modulo 5, so index 7 uses
   * key 37; running the result through again restores the input.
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
          c ^= 88;
          break;
        case 1:
          c ^= 18;
          break;
        case 2:
          c ^= 37;
          break;
        case 3:
          c ^= 118;
          break;
        default:
          c ^= 12;
      }
      chars[i] = c;
    }
    return new String(chars);
  }
}
