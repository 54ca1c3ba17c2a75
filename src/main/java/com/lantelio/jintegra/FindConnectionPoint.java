package com.lantelio.jintegra;

import java.io.IOException;

/**
 * This class constructs a request to the server to find an interface reference.
 */
class FindConnectionPoint extends Rpc {

    /**
     * Search key for the operation
     */
    Uuid interfaceId;

    /**
     * Response from remote machine, the objref for the requested interface
     */
    StdObjRef connectionPoint;

    //////////////////////////////////////////////////////////////////////////

    public String getRIIDString() {
        return interfaceId +"";
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * @return The interface reference.
     */
    StdObjRef getConnectionPoint() {
        return connectionPoint;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Set the objref of our connection point.
     */
    public void setConnectionPoint(StdObjRef objRef) {
        this.connectionPoint=objRef;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Create the rpc with the connection key to use for lookup.
     *
     * @param interfaceId The interface id to find.
     */
    FindConnectionPoint(Uuid interfaceId) {
        this.interfaceId = interfaceId;
    }

    //////////////////////////////////////////////////////////////////////////

    String getName() {
        return xorChars("");
    }

    //////////////////////////////////////////////////////////////////////////

    void writeBody(MarshalWriter context) throws IOException {
        context.writeLabel(xorChars(""));

        writeRequestHeader(context);

        Log.log(Log.LEVEL_DEBUG, xorChars("")+interfaceId);
        context.writeUuid(interfaceId, xorChars(""));

        // Finish writing the request
        context.finish();
    }

    //////////////////////////////////////////////////////////////////////////

    void readBody(UnmarshalReader context) throws IOException {
        context.readLabel(xorChars(""));

        readResponse(context);

        context.readLabel(xorChars(""));
        long ppcp = context.readUnsignedInt(xorChars(""), xorChars(""));
        if (ppcp == 0) {
            long failure=0;
            try {
                failure = context.readUnsignedInt(xorChars(""), xorChars(""));
            }
            catch (IOException ignore) {
            }
            Log.logError(ErrorMessages.translate(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT, Long.toString(failure)));
            throw new RuntimeException(ErrorMessages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
        }

        this.connectionPoint = new StdObjRef(false, context);
        context.endSection();

        context.endSection();
    }

    //////////////////////////////////////////////////////////////////////////

    int getOpnum() {
        return 4;
    }
    private static String xorChars(String s) {
        char[] ca = s.toCharArray();
        for (int j, k=ca.length, i=0; i<k; i++) {j=i%5; ca[i] ^= j==0?18:j==1?86:j==2?92:j==3?86:71;}
        return new String(ca);
    }
}
