package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

public class LicenseFactory {
    protected static Hashtable licenseCache = new Hashtable();
    protected static final String productPrefix = "";
    protected static final String vendorPrefix = "";

    public static License getLicense(Class c) {
        try {
            return findLicense(c);
        } catch (Throwable t) {
            JintegraHelpers.logError(t);
            if (t instanceof LicenseException) {
                throw new LicenseException(t.getMessage());
            }
            throw new LicenseException(xorDecode(""));
        }
    }

    private static License findLicense(Class c) {
        synchronized (licenseCache) {
            String className = c.getName();
            String prefix = className.substring(0, className.lastIndexOf(""));
            ReflectiveLicense lic = (ReflectiveLicense) licenseCache.get(prefix);
            if (null == lic) {
                try {
                    if (!prefix.equals(xorDecode("")) && !prefix.equals(xorDecode(""))) {
                        return null;
                    }
                    LicenseManager lm = LicenseManagerFactory.getManager(xorDecode(""));
                    lm.initialize();
                    lic = lm.createLicense();
                    licenseCache.put(prefix, lic);
                    return lic;
                } catch (Throwable t) {
                    JintegraHelpers.logError(t);
                    if (t instanceof LicenseException) {
                        throw new LicenseException(t.getMessage());
                    }
                    throw new LicenseException(xorDecode(""));
                }
            } else {
                return lic;
            }
        }
    }

    private static String xorDecode(String pwd) {
        char[] chrs = pwd.toCharArray();
        int chrsLength = chrs.length;
        for (int i=0; i<chrsLength; i++) {
            switch (i%5) {
                case 0: chrs[i] = (char)(chrs[i]^'X'); break;
                case 1: chrs[i] = (char)(chrs[i]^'Y'); break;
                case 2: chrs[i] = (char)(chrs[i]^'m'); break;
                case 3: chrs[i] = (char)(chrs[i]^'\f'); break;
                default: chrs[i] = (char)(chrs[i]^'\032');
            }
        }
        return new String(chrs);
    }
}
