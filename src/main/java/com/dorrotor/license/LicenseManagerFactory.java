package com.dorrotor.license;

/**
 * A LicenseManager Factory that returns an instance of a LicenseManager.
 * 
 */
public class LicenseManagerFactory {

  private LicenseManagerFactory() {
  }

  public static LicenseManager getManager(String typeName) {
    try {
      if (typeName.equals(xorDecode(""))) {
        return new JintegraLicenseManager();
      }

      return null;
    } catch (Exception ex) {
      throw new LicenseException(ex.getMessage());
    }
  }

  private static String xorDecode(String pwd) {
        char[] chrs = pwd.toCharArray();
        int chrsLength = chrs.length;
        for (int i=0; i<chrsLength; i++) {
            switch (i%5) {
                case 0: chrs[i] = (char)(chrs[i]^','); break;
                case 1: chrs[i] = (char)(chrs[i]^'$'); break;
                case 2: chrs[i] = (char)(chrs[i]^'\004'); break;
                case 3: chrs[i] = (char)(chrs[i]^'@'); break;
                default: chrs[i] = (char)(chrs[i]^'\027');
            }
        }
        return new String(chrs);
    }
}
