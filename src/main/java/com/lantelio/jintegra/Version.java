package com.lantelio.jintegra;

/**
 * Version to return product version and build information.<br>
 * This class can be used to display the Jintegra version and build info.
 */

public final class Version {
    /**
     * @param args ignored.
     * @exception java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        System.out.println(BuildInfo.banner);
        System.out.println("");

        try {
            System.out.println(decodeXor("") + ErrorMessages.IS + " " + System.getProperty(decodeXor("")));
            System.out.println(decodeXor("") + ErrorMessages.IS + " " + System.getProperty(decodeXor("")));
            System.out.println(decodeXor("") + ErrorMessages.IS + " " + System.getProperty(decodeXor("")));
            System.out.println(decodeXor("") + System.getProperty(decodeXor("")));
            System.out.println(decodeXor("") + ErrorMessages.IS + " " + System.getProperty(decodeXor("")) + "" + System.getProperty(decodeXor("")) + "" + System.getProperty(decodeXor("")));
        } catch (Throwable justIgnore) {
            System.out.println(ErrorMessages.CANNOT_GET_JVM_VERSION_INFO);
        }
    }

    /**
     * Returns the Jintegra version string.<br>
     * @return Jintegra version string
     */
    public static String getVersion() {
        return BuildInfo.version;
    }

    /**
     * Returns the root version string.<br>
     * @return root version string
     */
    public static String getRootVersion() {
        return ErrorMessages.ROOT_VERSION;
    }

    private static String decodeXor(String s) {
        char[] temp = s.toCharArray();
        int length = temp.length;

        for(int i = 0; i < length; i++) {
            temp[i] = (char)(temp[i] ^ (i % 5 == 0 ? 32 : (i % 5 == 1 ? 103 : (i % 5 == 2 ? 72 : (i % 5 == 3 ? 91 : 70)))));
            // (32, 103, 72, 91, 70)
        }

        return new String(temp);
    }
}
