package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

class JintegraProductSpecificLicenseImpl {
  protected String productCode = "";
  protected String productVersion = "";
  protected String description = "";
  protected String expiryText = "";
  protected String expiryDate = "";
  protected String licenseeName = "";
  protected String licenseId = "";
  protected JintegraLicenseStruct licenseData = new JintegraLicenseStruct();
  protected String owner = "";
  protected String company = "";

  protected String rawLicense = "";
  protected int seats = 0;
  protected int daysLeft = 0;

  protected JintegraProductSpecificLicenseImpl() {
  }

  protected void parseLicense(String lic) {
    rawLicense = lic;
    StringTokenizer st = new StringTokenizer(rawLicense, "");
    String token;
    int i = 1;
    while (st.hasMoreTokens()) {
      token = st.nextToken();
      switch (i) {
        case 1:
          if (!token.equals(JintegraHelpers.encodeHex(productCode + "" + productVersion))) {
            throw new LicenseException(xorDecode(""));
          }
          break;
        case 2:
          if (token.charAt(0) == 'T') {
            StringTokenizer st2 = new StringTokenizer(token, "");
            int i2 = 1;
            while (st2.hasMoreTokens()) {
              String token2 = st2.nextToken();
              if (i2 == 1) {
                token = token2;
              }
              if (i2 == 2) {
                try {
                  seats = (new Integer(token2)).intValue();
                } catch (Exception e) {
                }
              }
              i2++;
            }
          }

          licenseData.licenseType = token;
          if (licenseData.licenseType.equalsIgnoreCase(xorDecode(""))) {
            Container.put(xorDecode(""), new Object());
          }
          break;
        case 3:
          licenseData.licenseDate = token;
          try {
            Long.parseLong(licenseData.licenseDate);
          } catch (NumberFormatException nfe) {
            try {
              DateFormat e1 = DateFormat.getDateInstance(1, Locale.US);
              Date date = e1.parse(token);
              licenseData.licenseDate = date.getTime() + "";
            } catch (Exception ignored) {
              ;
            }
          }
          break;
        case 4:
          licenseData.duration = token;
          daysLeft = JintegraHelpers.parseLeadingInt(licenseData.duration);
          break;
        case 5:
          if (licenseData.licenseType.equalsIgnoreCase(xorDecode("")) || licenseData.licenseType.equalsIgnoreCase(xorDecode(""))) {
            Container.put(xorDecode(""), new Object());
            Container.put(xorDecode(""), new Integer(Integer.MAX_VALUE));
            Container.put(xorDecode(""), new Object());
            licenseData.limit = Integer.MAX_VALUE;
          }
          else if (token.equalsIgnoreCase("")) {
            Container.put(xorDecode(""), new Object());
            Container.put(xorDecode(""), new Integer(Integer.MAX_VALUE));
          }
          else {
          try {
            int i2 = (new Integer(token)).intValue();
            if (i2 < 1000) {
              i2 = 1000;
            }

            licenseData.limit = i2;
            Container.put(xorDecode(""), new Integer(i2));
          } catch (Exception ignored) {
            ;
          }
          }
        default:
          ;
      }

      i++;
    }

  }

  public String toString() {
    Date expiry = new Date(Long.parseLong(licenseData.licenseDate));
    String res = "" + xorDecode("") + productCode;
    res = res + xorDecode("") + productVersion;
    res = res + xorDecode("") +
        DateFormat.getDateInstance(1).format(expiry);
    res = res + xorDecode("") + licenseData.licenseType;
    if (seats > 0) {
      res = res + xorDecode("") + seats;
    }

    res = res + xorDecode("") + licenseData.duration;
    if (licenseData.licenseType.equals(xorDecode(""))) {
      res = res + xorDecode("") + licenseData.limit +
          xorDecode("");
    }

    return res;
  }
  private static String xorDecode(String pwd) {
        char[] chrs = pwd.toCharArray();
        int chrsLength = chrs.length;
        for (int i=0; i<chrsLength; i++) {
            switch (i%5) {
                case 0: chrs[i] = (char)(chrs[i]^'%'); break;
                case 1: chrs[i] = (char)(chrs[i]^'M'); break;
                case 2: chrs[i] = (char)(chrs[i]^'S'); break;
                case 3: chrs[i] = (char)(chrs[i]^'W'); break;
                default: chrs[i] = (char)(chrs[i]^'h');
            }
        }
        return new String(chrs);
    }
}
