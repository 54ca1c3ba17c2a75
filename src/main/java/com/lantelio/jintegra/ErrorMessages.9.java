package com.lantelio.jintegra;

class ErrorMessages {

    static Class resourceClass;
    public static String _0X80028019L = decodeString("");
    public static String _0X8002801CL = decodeString("");
    public static String _0X8002801DL = decodeString("");
    public static String _0X80028027L = decodeString("");
    public static String _0X80028028L = decodeString("");
    public static String _0X80028029L = decodeString("");
    public static String _0X8002802AL = decodeString("");
    public static String _0X8002802BL = decodeString("");
    public static String _0X8002802CL = decodeString("");
    public static String _0X8002802DL = decodeString("");
    public static String _0X8002802EL = decodeString("");
    public static String _0X8002802FL = decodeString("");
    public static String _0X800288BDL = decodeString("");
    public static String _0X800288C5L = decodeString("");
    public static String _0X800288C6L = decodeString("");
    public static String _0X800288CFL = decodeString("");
    public static String _0X80028CA0L = decodeString("");
    public static String _0X80028CA1L = decodeString("");
    public static String _0X80028CA2L = decodeString("");
    public static String _0X80028CA3L = decodeString("");
    public static String _0X80029C4AL = decodeString("");
    public static String _0X80029C83L = decodeString("");
    public static String _0X80029C84L = decodeString("");
    public static String _0X80010001L = decodeString("");
    public static String _0X80010002L = decodeString("");
    public static String _0X80010003L = decodeString("");
    public static String _0X80010004L = decodeString("");
    public static String _0X80010005L = decodeString("");
    public static String _0X80010006L = decodeString("");
    public static String _0X80010007L = decodeString("");
    public static String _0X80010008L = decodeString("");
    public static String _0X80010009L = decodeString("");
    public static String _0X8001000AL = decodeString("");
    public static String _0X8001000BL = decodeString("");
    public static String _0X8001000CL = decodeString("");
    public static String _0X8001000DL = decodeString("");
    public static String _0X8001000EL = decodeString("");
    public static String _0X8001000FL = decodeString("");
    public static String _0X80010010L = decodeString("");
    public static String _0X80010011L = decodeString("");
    public static String _0X80010012L = decodeString("");

    public static String _0X80010100L = decodeString("");
    public static String _0X80010101L = decodeString("");
    public static String _0X80010102L = decodeString("");
    public static String _0X80010103L = decodeString("");
    public static String _0X80010104L = decodeString("");
    public static String _0X80010105L = decodeString("");
    public static String _0X80010106L = decodeString("");
    public static String _0X80010107L = decodeString("");
    public static String _0X80010108L = decodeString("");
    public static String _0X80010109L = decodeString("");
    public static String _0X8001010AL = decodeString("");
    public static String _0X8001010BL = decodeString("");
    public static String _0X8001010CL = decodeString("");
    public static String _0X8001010DL = decodeString("");
    public static String _0X8001010EL = decodeString("");
    public static String _0X8001010FL = decodeString("");

    public static String _0X80010110L = decodeString("");
    public static String _0X80010111L = decodeString("");
    public static String _0X80010112L = decodeString("");
    public static String _0X80010113L = decodeString("");
    public static String _0X80010114L = decodeString("");
    public static String _0X80010115L = decodeString("");

}
