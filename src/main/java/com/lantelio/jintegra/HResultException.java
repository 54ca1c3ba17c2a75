/*
 * Carries a numeric error code as an IOException, so it can travel along the normal I/O error
 * paths and be sent back as an error reply. writeTo marshals the code inside a fixed struct, and
 * the reader constructor rebuilds the exception from such a struct.
 */
package com.lantelio.jintegra;

/**
 * Exception that carries an error code and can be written to and read from
 * a marshalled stream.
 */
final class HResultException extends java.io.IOException {

    /**
     * The code is held as a long so that the full unsigned 32-bit range from readUnsignedInt fits
     * without going negative.
     */
    private long errorCode;

    long getErrorCode() {
        return errorCode;
    }

    HResultException(long errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The code is the fifth field. Before it come an unsigned int, an unsigned short and two
     * unsigned bytes, all written as zero, and a zero unsigned int follows it.
     */
    void writeTo(MarshalWriter writer) throws java.io.IOException {
        writer.beginStruct(decryptString(""));
        writer.writeUnsignedInt(0L, decryptString(""), decryptString(""));
        writer.writeUnsignedShort(0, decryptString(""), decryptString(""));
        writer.writeUnsignedByte(0, decryptString(""), decryptString(""));
        writer.writeUnsignedByte(0, decryptString(""), decryptString(""));
        writer.writeUnsignedInt(errorCode, decryptString(""), decryptString(""));
        writer.writeUnsignedInt(0L, decryptString(""), decryptString(""));
        writer.endStruct();
    }

    
    /**
     * Reads and discards the four leading fields, then takes the code from the fifth.
     */
    HResultException(UnmarshalReader reader) throws java.io.IOException {
        reader.beginStruct(decryptString(""));
        
        reader.readUnsignedInt(decryptString(""), decryptString(""));
        reader.readUnsignedShort(decryptString(""), decryptString(""));
        reader.readUnsignedByte(decryptString(""), decryptString(""));
        reader.readUnsignedByte(decryptString(""), decryptString(""));
        this.errorCode = reader.readUnsignedInt(decryptString(""), decryptString(""));
        reader.endStruct();
    }
    private static String decryptString(String label) {
        char[] result = label.toCharArray();
        int count = result.length;
        for (int i = 0; i < count; i++) {
            switch (i % 5) {
                case 0:
                    result[i] = (char)(result[i] ^ 91);
                    break;
                case 1:
                    result[i] = (char)(result[i] ^ 48);
                    break;
                case 2:
                    result[i] = (char)(result[i] ^ 45);
                    break;
                case 3:
                    result[i] = (char)(result[i] ^ 105);
                    break;
                default:
                    result[i] = (char)(result[i] ^ 84);
                    break;
            }
        }
        return new String(result);
    }
}
