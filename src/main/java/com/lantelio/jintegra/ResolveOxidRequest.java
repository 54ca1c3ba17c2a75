/*
 * Sends a class id and an interface id and parses the reply into an oxid, a binding table, a
 * remote-unknown ipid, the server version and a StdObjRef. The request layout depends on a static
 * flag read from PropertyConfig. That flag chooses between writeFull and the shorter inline layout
 * in writeBody. Both layouts take the authentication level from AuthProvider.getCurrent. readBody
 * fills the getter fields in wire order. A non-zero error code stops it with an
 * AutomationException, and objRef stays null in that case.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ResolveOxidRequest extends Rpc {
    private long oxid;
    private Uuid remUnknownIpid;
    private NameTable bindings;
    private StdObjRef objRef;

    private Uuid clsid;
    private Uuid iid;

    long getOxid() {
        return oxid;
    }

    Uuid getRemUnknownIpid() {
        return this.remUnknownIpid;
    }

    StdObjRef getObjRef() {
        return objRef;
    }

    NameTable getBindings() {
        return bindings;
    }

    /**
     * Read once when the class is initialized, so later changes to the property do not affect
     * requests.
     */
    private static boolean asyncMode = PropertyConfig.isAsyncMode();

    ResolveOxidRequest(Uuid clsid, Uuid iid) {
        this.clsid = clsid;
        this.iid = iid;
    }

    String getName() {
        return decode("");
    }

    /**
     * Writes two nested structs of two zero ints each, then the auth level, a -1 value, the iid
     * and fixed trailing counts.
     */
    void writeFull(MarshalWriter mw) throws IOException {
        mw.writeString(decode(""));

        writeRequestHeader(mw);
        mw.writeUuid(clsid, decode(""));
        mw.writeString(decode(""));
        mw.writeUnsignedInt(0, decode(""), decode(""));
        mw.writeUnsignedInt(0, decode(""), decode(""));
        mw.endStruct();

        mw.writeString(decode(""));
        mw.writeUnsignedInt(0, decode(""), decode(""));
        mw.writeUnsignedInt(0, decode(""), decode(""));
        mw.endStruct();

        // level 1 is used when no auth provider is set
        AuthProvider ap = AuthProvider.getCurrent();
        // A null provider yields level 1; otherwise the provider's own level is sent.
        mw.writeUnsignedInt((ap == null) ? 1 : ap.getLevel(), decode(""),
                decode(""));
        mw.writeUnsignedInt(-1, decode(""), decode(""));
        mw.writeUnsignedInt(1, 
        		decode(""), 
        		decode(""));
        mw.writeUuid(iid,decode(""));
        mw.writeShortLabeled(1,decode(""),decode(""));
        mw.writeString(decode(""));
        mw.writeUnsignedInt(1, decode(""), decode(""));
        mw.writeShortLabeled(7,decode(""),decode(""));
        mw.endStruct();

    }

    void writeBody(MarshalWriter mw) throws IOException {
        if(asyncMode) {
            // async mode sends the full request layout instead
            Log.log(Log.LEVEL_DEBUG,decode(""));

            writeFull(mw);
            return;
        }
        mw.writeString(decode(""));

        writeRequestHeader(mw);
        mw.writeUuid(clsid, decode(""));
        mw.writeUnsignedInt(0, decode(""), decode(""));
        mw.writeUnsignedInt(0, decode(""), decode(""));

        AuthProvider ap = AuthProvider.getCurrent();
        // In this layout, level 1 is chosen when the provider is a NullAuth instance.
        mw.writeUnsignedInt(
        (ap instanceof NullAuth) ? 1 : ap.getLevel(), decode(""), decode(""));
        mw.writeUnsignedInt(0, decode(""), decode(""));
        mw.writeUnsignedInt(1, decode(""),
        		decode(""));
        // The value is taken from the writer when the body is written, not stored in the request.
        mw.writeUnsignedInt(mw.nextCallId(), decode(""),decode(""));
        mw.writeUnsignedInt(1, decode(""), decode(""));

        mw.writeUuid(iid, decode(""));
        mw.writeShortLabeled(1, decode(""), decode(""));
        mw.writeUnsignedInt(1, decode(""), decode(""));
        mw.writeShortLabeled(7, decode(""),decode(""));

        mw.endStruct();
    }

    void readBody(UnmarshalReader mr) throws IOException, AutomationException {

        mr.readString(decode(""));
        readResponse(mr);

        oxid = mr.readAlignedLong(decode(""), decode(""));
        long ptr = mr.readUnsignedInt(decode(""), decode(""));
        // bindings is set only when this pointer is non-zero; otherwise it stays null.
        if (ptr != 0) {
            mr.readUnsignedInt(decode(""), decode(""));
            bindings = new NameTable(mr);
        }
        remUnknownIpid = mr.readUuid(decode(""), decode(""));
        mr.readUnsignedInt(decode(""), decode(""));

        mr.readString(decode(""));

        serverMajorVersion = mr.readUnsignedShort(decode(""), decode(""));
        serverMinorVersion = mr.readUnsignedShort(decode(""), decode(""));
        Log.log(Log.LEVEL_DEBUG, decode("") + serverMajorVersion + "" + serverMinorVersion);

        mr.endStruct();

        long errorCode = mr.readUnsignedInt(decode(""), decode(""));
        // At this point oxid, bindings, remUnknownIpid and the version fields are already set,
        // while objRef is still null.
        if (errorCode != 0) {
            throw new AutomationException(errorCode);
        }

        mr.readUnsignedInt(decode(""), decode(""));
        mr.readUnsignedInt(decode(""), decode(""));

        objRef = new StdObjRef(false, mr);
        mr.readUnsignedInt(decode(""), decode(""));
        mr.readUnsignedInt(decode(""), decode(""));
        mr.endStruct();
    }

    int getOpnum() {
        return 0;
    }

    /**
     * Set by readBody from the reply; both are 0 until then.
     */
    int serverMajorVersion;
    int serverMinorVersion;

    /**
     * Positional XOR with five constants cycling by index mod 5; applying it twice returns the
     * input.
     */
    private static String decode(String s) {
        char[] others = s.toCharArray();
        int len = others.length;
        for (int i = 0; i < len; i++) {
            int n = i;
            switch (i % 5) {
            case 0:
                others[n] ^= 74;
                break;
            case 1:
                others[n] ^= 98;
                break;
            case 2:
                others[n] ^= 114;
                break;
            case 3:
                others[n] ^= 74;
                break;
            default:
                others[n] ^= 49;
                break;
            }
        }
        return new String(others);
    }
}
