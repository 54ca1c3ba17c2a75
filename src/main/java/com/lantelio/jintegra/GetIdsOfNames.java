/*
 * Asks the remote server for the numeric id of one member name: writeBody marshals the name after
 * the request header, and readBody parses the reply into id and the failed flag. Callers should
 * check isFailed before trusting getId, because id may hold a value read from a reply whose status
 * was not zero.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * GetIdsOfNames asks the server for the ID of the
 * name provided.
 */
class GetIdsOfNames extends Rpc {
    public String name;
    public int id;
    /**
     * Set only by readBody, when the reply holds a count other than one or a nonzero status;
     * nothing resets it to false.
     */
    public boolean failed=false;

    //////////////////////////////////////////////////////////////////////////
    /**
     * @return true if the RPC failed, false if it succeeded
     */
    boolean isFailed() {
        return failed;
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * @return the id of the requested name, only valid if rpc succeeded
     */
    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    //////////////////////////////////////////////////////////////////////////
    String getMemberName() {
        return name;
    }

    //////////////////////////////////////////////////////////////////////////

    GetIdsOfNames(String name) {
        this.name = name;
    }

    //////////////////////////////////////////////////////////////////////////

    String getName() {
        return xorChars("");
    }

    //////////////////////////////////////////////////////////////////////////

    void writeBody(MarshalWriter context) throws IOException {
        context.writeLabel(xorChars(""));

        writeRequestHeader(context);

        context.writeUuid(ComClassInfo.NULL_UUID, xorChars(""));
        // One name is sent per request, matching the single id that readBody insists on.
        context.writeUnsignedInt(1, xorChars(""), xorChars(""));
        context.writeUnsignedInt(context.nextCallId(), xorChars(""), xorChars(""));
        // The name is sent null-terminated
        String actual= name;
        // Appends a null terminator unless one is already there, so "abc" becomes four chars while
        // an empty name becomes just the terminator; the length check keeps charAt from being
        // called with index -1.
        if(name.length() == 0 || name.charAt(name.length()-1)!='\0')
        {
            actual= name+'\0';
        }
        // Both counts include the terminator and surround a zero, so "abc" is sent as 4, 0, 4
        // followed by four UTF-16 chars.
        context.writeUnsignedInt(actual.length(), xorChars(""), xorChars(""));
        context.writeUnsignedInt(0, xorChars(""), xorChars(""));
        context.writeUnsignedInt(actual.length(), xorChars(""), xorChars(""));
        context.writeUtf16Chars(actual, xorChars(""));

        context.writeUnsignedInt(1, xorChars(""), xorChars(""));
        context.writeUnsignedInt(1033, xorChars(""), xorChars(""));

        // Finish writing the message
        context.finish();
    }

    //////////////////////////////////////////////////////////////////////////

    void readBody(UnmarshalReader context) throws IOException {
        context.readLabel(xorChars(""));

        readResponse(context);

        long sizeofIntArray = context.readUnsignedInt(xorChars(""), xorChars(""));
        // Returns before reading the id and status, leaving id at its previous value.
        if (sizeofIntArray != 1)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.RESPONSE_LENGTH_WAS_NOT_ONE, name, Long.toString(sizeofIntArray)));
            failed=true;
            return;
        }

        // Read before the status, so id is already overwritten when the status check below fails.
        id=context.readInt(xorChars(""), xorChars(""));

        long status=context.readUnsignedInt(xorChars(""), xorChars(""));
        if (status!=0)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.RESPONSE_STATUS_NOT_OK, name, Long.toString(status)));
            failed=true;
            return;
        }
        Log.log(Log.LEVEL_DEBUG, xorChars("")+name+ xorChars("")+id);
    }

    //////////////////////////////////////////////////////////////////////////

    int getOpnum() {
        return 5;
    }
    private static String xorChars(String s) {
        char[] ca = s.toCharArray();
        for (int j, k=ca.length, i=0; i<k; i++) {j=i%5; ca[i] ^= j==0?103:j==1?82:j==2?40:j==3?51:68;}
        return new String(ca);
    }
}
