package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Utility class intended to simplify handling of license codes. License codes embed a product
 * name, a serial number and an expiry date, this class allows for easy extraction of this data
 * as well as code validation and generation.
 */

public class LicenseCode {
    private String licenseKey = null;
    private String cryptKey = null;
    private String product = null;
    private Date expiry = null;
    private int serial = -1;

    private static final String EMPTY = "";

    /**
     * Create a new license code with the given key text and crypt key.
     *
     * @param key      The license key text as by LicenseCode.toString()
     * @param cryptKey The key used to encrypt/decrypt the key text
     */
    public LicenseCode(String key, String cryptKey) throws Exception {
        this.licenseKey = key;
        this.cryptKey = cryptKey;
        if (this.isValid())
            this.parse();
    }


    /**
     * Creates an empty LicenseCode.
     */
    public LicenseCode() {
    }


    /**
     * Create a new license code for the specified product name, expiring now.
     *
     * @param product  Name of the product being licensed.
     * @param cryptKey The key used to encrypt this license code.
     */
    public static LicenseCode create(String product, String cryptKey) throws Exception {
        return create(product, new Date(), cryptKey);
    }


    /**
     * Create a new license code for the product with specified name and the given expiry date.
     *
     * @param product  Name of the product being licensed.
     * @param expiry   Date the product expires
     * @param cryptKey The key used to encrypt this license code.
     */
    public static LicenseCode create(String product, Date expiry, String cryptKey) throws Exception {
        byte[] plain = new byte[13];
        int plainLen = 0;
        product = product.toUpperCase();
        byte[] b = product.getBytes();
        for (int i = 0; i < product.length(); i++) {
            int c = b[i];
            if (c < 'A' || c > 'Z')
                if (c != ' ')
                    b[i] = '_';
        }
        product = new String(b);
        if (product.length() < 7) {
            String padded = product;
            for (int i = 0; i < 7 - product.length(); i++)
                padded += " ";
            product = padded;
        }
        byte[] pp = new byte[5];
        LicenseCode.packChars(product, pp, 7);
        for (int i = 0; i < pp.length; i++)
            plain[plainLen++] = pp[i];

        int serial = ((int) (Math.random() * 100000)) % 8192;
        plain[plainLen - 1] |= (byte) (serial >> 8);
        plain[plainLen++] = (byte) (serial);

        Date base = new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime();
        int d = (int) ((expiry.getTime() - base.getTime()) / 1000 / 60); // minutes
        for (int i = 0; i < 3; i++) {
            plain[plainLen++] = (byte) (d >> (2 - i) * 8);
        }
        // Append a 4-byte digest of the first 9 bytes
        i md5 = new i();
        md5.d(plain, 0, plainLen);
        for (int i = 0; i < 4; i++) {
            plain[plainLen++] = md5.d()[i];
        }

        byte[] final_block = new byte[13];
        f crypt = new f(cryptKey);
        crypt.c(plain, 0, final_block, 0, plain.length);
        String license = LicenseCode.encodeBase32(final_block);
        return new LicenseCode(license, cryptKey);
    }

    /**
     * Decodes the license key into product name, serial and expiry date.
     */
    private void parse() throws Exception {
        if (!isValid())
            throw new IllegalArgumentException(xorText("") + licenseKey + xorText(""));

        byte[] plain = new byte[13];
        byte[] b = LicenseCode.decodeBase32(licenseKey);
        f crypt = new f(cryptKey);
        crypt.d(b, 0, plain, 0, plain.length);

        int plainLen = 0;
        byte[] pp = new byte[5];
        for (int i = 0; i < pp.length; i++)
            pp[i] = plain[plainLen++];
        pp[pp.length - 1] = (byte) (pp[pp.length - 1] & 0xe0);
        this.product = LicenseCode.unpackChars(pp, 7);
        // the serial shares byte 4 with the last product character
        this.serial = plain[plainLen - 1] << 8 & 0x1fff |
                0xff & plain[plainLen++];
        int d = 0;
        for (int i = 0; i < 3; i++) {
            d |= (0xff & plain[plainLen++]) << (2 - i) * 8;
        }
        Date base = new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime();
        this.expiry = new Date(base.getTime() + d * 60L * 1000);
    }

    /**
     * Verify that this license code is valid.
     *
     * @return true if this license is valid, false otherwise.
     */
    public boolean isValid() throws Exception {
        byte[] plain = new byte[13];
        byte[] b = LicenseCode.decodeBase32(licenseKey);
        f crypt = new f(cryptKey);
        crypt.d(b, 0, plain, 0, plain.length);

        // compare the stored digest with one computed over the first 9 bytes
        i md5 = new i();
        md5.d(plain, 0, plain.length - 4);
        int ck = 0;
        for (int i = 0; i < 4; i++)
            ck |= (0xff & plain[plain.length - 4 + i]) << (3 - i) * 8;
        int ck1 = 0;
        for (int i = 0; i < 4; i++) {
            ck1 |= (0xff & md5.d()[i]) << (3 - i) * 8;
        }
        return ck == ck1;
    }

    private static int packChars(String s, byte[] o, int chars) {
        int bitPos = 0;
        byte[] b = s.getBytes();
        for (int i = 0; i < chars; i++) {
            byte v = 0;
            if (b[i] == ' ')
                v = 26;
            else
                v = (byte) (b[i] - 'A');

            if (bitPos % 8 <= 3) {
                o[bitPos / 8] |= (v << (3 - (bitPos % 8)));
            } else {
                o[bitPos / 8] |= (v >> (bitPos % 8 - 3));
                o[bitPos / 8 + 1] = (byte) (v << (11 - bitPos % 8));
            }
            bitPos += 5;
        }
        return bitPos % 8;
    }

    private static String unpackChars(byte[] b, int len) {
        byte[] t = new byte[len];
        int bitPos = 0;
        for (int i = 0; i < t.length; i++) {
            int v1 = 0;
            if (bitPos % 8 <= 3) {
                v1 = (0x1f & (b[bitPos / 8]) >>> 3 - (bitPos % 8));
            } else {
                // the character spans two bytes; a missing second byte counts as 0
                int next = bitPos / 8 + 1 >= b.length ? 0 : 0xff & b[bitPos / 8 + 1];
                v1 = (b[bitPos / 8] & 0xff >>> bitPos % 8) << (bitPos % 8 - 3);
                v1 |= (next >>> (11 - bitPos % 8));
            }
            t[i] = (byte) (v1 + 'A');
            if (t[i] == '[')
                t[i] = ' ';
            bitPos += 5;
        }
        return new String(t);
    }


    /**
     * Return the textual license key for this code.
     *
     * @return The license key.
     */
    public String toString() {
        return licenseKey;
    }


    /**
     * Returns the name of the product being licensed.
     *
     * @return product name
     */
    public String getProduct() {
        return product;
    }


    /**
     * Returns the serial id of the license code for the product.
     *
     * @return serial id of this license code.
     */
    public int getSerial() {
        return serial;
    }


    /**
     * Returns the time this license expires.
     *
     * @return date and time the license expires
     */
    public Date getExpiry() {
        return expiry;
    }


    /**
     * Base32-encode a byte array.
     */
    private static String encodeBase32(byte[] bytes) {
        // Set up the return buffer.
        StringBuffer buf = new StringBuffer((bytes.length * 8 + 4) / 5);

        // Encode each group of five octets into eight characters.
        int i = 0;
        int b = 0;
        int w = 0;
        do {
            if (i >= bytes.length) break;
            b = (bytes[i++]) & 0xff;
            buf.append(xorText("").charAt(b >> 3));
            w = (b & 0x7) << 2;
            if (i >= bytes.length) {
                buf.append(xorText("").charAt(w));
                break;
            }
            b = (bytes[i++]) & 0xff;
            buf.append(xorText("").charAt(w | b >> 6));
            buf.append(xorText("").charAt((b >> 1) & 0x1f));
            w = (b & 0x1) << 4;
            if (i >= bytes.length) {
                buf.append(xorText("").charAt(w));
                break;
            }
            b = (bytes[i++]) & 0xff;
            buf.append(xorText("").charAt(w | b >> 4));
            w = (b & 0xf) << 1;
            if (i >= bytes.length) {
                buf.append(xorText("").charAt(w));
                break;
            }
            b = (bytes[i++]) & 0xff;
            buf.append(xorText("").charAt(w | b >> 7));
            buf.append(xorText("").charAt((b >> 2) & 0x1f));
            w = (b & 0x3) << 3;
            if (i >= bytes.length) {
                buf.append(xorText("").charAt(w));
                break;
            }
            b = (bytes[i++]) & 0xff;
            buf.append(xorText("").charAt(w | b >> 5));
            buf.append(xorText("").charAt(b & 0x1f));
        } while (i < bytes.length);

        return buf.toString();
    }

    // 0x32 is '2'.
    // 0x5A is 'Z'.
    // '2' => (0x32 - 0x32) => 0
    // 'A' => (0x41 - 0x32) => 15
    // Lower-case letters decode like upper-case ones, -1 marks invalid characters.
    private static final byte[] DECODE_TABLE = {
            26, 27, 28, 29, 30, 31, -1, -1,         // '2' .. '9'
            -1, -1, -1, -1, -1, -1, -1, 0,          // ':' .. 'A'
            1, 2, 3, 4, 5, 6, 7, 8,                 // 'B' .. 'I'
            9, 10, 11, 12, 13, 14, 15, 16,          // 'J' .. 'Q'
            17, 18, 19, 20, 21, 22, 23, 24,         // 'R' .. 'Y'
            25, -1, -1, -1, -1, -1, -1, 0,          // 'Z' .. 'a'
            1, 2, 3, 4, 5, 6, 7, 8,                 // 'b' .. 'i'
            9, 10, 11, 12, 13, 14, 15, 16,          // 'j' .. 'q'
            17, 18, 19, 20, 21, 22, 23, 24,         // 'r' .. 'y'
            25};                                    // 'z'

    private static byte[] decodeBase32(String s) throws IllegalArgumentException {
        // Reject invalid string lengths and figure out how many bytes the result should have.
        byte[] result;
        switch (s.length() % 8) {
            case 1:
            case 3:
            case 6:
                throw new IllegalArgumentException(xorText(""));
            default:
                result = new byte[s.length() * 5 / 8];
                break;
        }

        int byteCount = 0;
        int charCount = 0;
        int idx;
        int v;
        byte b;
        do {
            if (charCount >= s.length())
                break;

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            b = (byte) (v << 3);

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            result[byteCount++] = (byte) (b | v >> 2);
            b = (byte) ((v & 0x3) << 6);
            if (charCount >= s.length()) {
                if (b != 0) {
                    throw new IllegalArgumentException(xorText(""));
                }
                break;
            }

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            b |= (byte) (v << 1);

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            result[byteCount++] = (byte) (b | v >> 4);
            b = (byte) ((v & 0xf) << 4);
            if (charCount >= s.length()) {
                if (b != 0) {
                    throw new IllegalArgumentException(xorText(""));
                }
                break;
            }

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            result[byteCount++] = (byte) (b | v >> 1);
            b = (byte) ((v & 0x1) << 7);
            if (charCount >= s.length()) {
                if (b != 0) {
                    throw new IllegalArgumentException(xorText(""));
                }
                break;
            }

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            b |= (byte) (v << 2);

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            result[byteCount++] = (byte) (b | v >> 3);
            b = (byte) ((v & 0x7) << 5);
            if (charCount >= s.length()) {
                if (b != 0) {
                    throw new IllegalArgumentException(xorText(""));
                }
                break;
            }

            idx = s.charAt(charCount++) - '2';
            if (idx < 0 || idx >= DECODE_TABLE.length)
                throw new IllegalArgumentException(xorText(""));
            v = DECODE_TABLE[idx];
            if (v == -1)
                throw new IllegalArgumentException(xorText(""));
            result[byteCount++] = (byte) (b | v);
        } while (charCount < s.length());

        return result;
    }

    private static String xorText(String txt) {
        final char[] t = txt.toCharArray();
        final int tl = t.length;
        for (int i = 0; i < tl; i++) {
            final int m = i % 5;
            switch (m) {
                case 0:
                    t[i] ^= 115;
                    break;
                case 1:
                    t[i] ^= 12;
                    break;
                case 2:
                    t[i] ^= 48;
                    break;
                case 3:
                    t[i] ^= 77;
                    break;
                default:
                    t[i] ^= 100;
                    break;
            }
        }
        return new String(t);
    }
}
