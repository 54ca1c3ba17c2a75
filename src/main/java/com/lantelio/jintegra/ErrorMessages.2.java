package com.lantelio.jintegra;

// Message constants, each decoded once when the class is loaded.
class ErrorMessages
{

    static Class cachedClass;

    public static String _1070L = decodeString("");

    public static String _1114L = decodeString("");

    public static String _1115L = decodeString("");

    public static String _1150L = decodeString("");

    public static String _1151L = decodeString("");

    public static String _1152L = decodeString("");

    public static String _1153L = decodeString("");

    public static String _1154L = decodeString("");

    public static String _2202L = decodeString("");

    public static String _2250L = decodeString("");

    public static String _2401L = decodeString("");

    public static String _2402L = decodeString("");

    public static String _2404L = decodeString("");

    public static String _1200L = decodeString("");

    public static String _1201L = decodeString("");

    public static String _1203L = decodeString("");

    public static String _1204L = decodeString("");

    public static String _1205L = decodeString("");

    public static String _1206L = decodeString("");

    public static String _1209L = decodeString("");

    public static String _1210L = decodeString("");

    public static String _1211L = decodeString("");

    public static String _1212L = decodeString("");

    public static String _1213L = decodeString("");

    public static String _1214L = decodeString("");

    public static String _1216L = decodeString("");

    public static String _1217L = decodeString("");

    public static String _1218L = decodeString("");

    public static String _1219L = decodeString("");

    public static String _1220L = decodeString("");

    public static String _1221L = decodeString("");

    public static String _1222L = decodeString("");

    public static String _1223L = decodeString("");

    public static String _1225L = decodeString("");

    public static String _1226L = decodeString("");

    public static String _1228L = decodeString("");

    public static String _1229L = decodeString("");

    public static String _1230L = decodeString("");

    public static String _1231L = decodeString("");

    public static String _1232L = decodeString("");

    public static String _1233L = decodeString("");

    public static String _1234L = decodeString("");

    public static String _1235L = decodeString("");

    public static String _1236L = decodeString("");

    public static String _1237L = decodeString("");

    public static String _1238L = decodeString("");

    public static String _1239L = decodeString("");

    public static String _1240L = decodeString("");

    public static String _1241L = decodeString("");

    public static String _1242L = decodeString("");

    public static String _1243L = decodeString("");

    public static String _1244L = decodeString("");

    public static String _1245L = decodeString("");

    public static String _1300L = decodeString("");

    public static String _1301L = decodeString("");

    public static String _1302L = decodeString("");

    public static String _1303L = decodeString("");

}
