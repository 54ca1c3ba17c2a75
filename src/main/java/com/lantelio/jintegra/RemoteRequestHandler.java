/*
 * Answers remote calls by operation number for a server connection. It resolves an oxid into the
 * local binding table, and it keeps sets of entry ids whose entries are touched each time a set is
 * updated or queried. A static initializer builds the binding table and the registry once, before
 * any request arrives. The sets live in a static map shared by all connections. Each handler reads
 * its request struct and writes its reply struct, and handleRequest then sends the reply or turns
 * an HResultException into an error reply.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles incoming remote requests by operation number and keeps the sets
 * of entries that clients report.
 */

final class RemoteRequestHandler {

	private static final Uuid localUuid = new Uuid(decryptString(""));
    /**
     * handleResolveOxid accepts this value, like the registry start time, without logging an
     * unknown-oxid error.
     */
    final static long localOxid = 7021788454466775370L;
    int clientId = 117669;

    static boolean running = false;

    static boolean stopping = false;

    static RemoteRequestHandler instance = new RemoteRequestHandler();

    static LicenseRegistry exporter;
    private static NameTable table;
    /**
     * Maps a Long set id to a Vector of Long entry ids; handleSetUpdate fills it and
     * handleSetQuery reads it.
     */
    private static Hashtable setsById;
    static Uuid sessionUuid;
    private static Hashtable resolvedSets = null;

    static NameTable getTable() {
        return table;
    }

    static {
        int flag = Dispatch.controlFlag;
        ConnectionManager.init(-1);

        table = new NameTable();

        String stringBindings[] = ConnectionManager.getStringBindings();
        int i = 0;
        // With Dispatch.controlFlag at 0, the loop adds every string binding as a string entry and
        // then appends the two fixed bindings, so entries always come before bindings. With no
        // string bindings, only the two fixed bindings are added.
        boolean checkBound = (flag == 0);
        while (true) {
            if (checkBound && i >= stringBindings.length) {
                table.addBinding(RpcBind.AUTH_TYPE_NTLM, 0xffff, "");
                table.addBinding(0, 0, "");

                // The registry is built only after the table is complete.
                exporter = new LicenseRegistry(table);

                setsById = new Hashtable();
                sessionUuid = new Uuid();

                RemoteRequestHandler.resolvedSets = new Hashtable();
                if (flag == 0)
                    break;
            } else {
                table.addEntry(NameTable.TAG_STRING, stringBindings[i]);
            }
            i++;
            checkBound = true;
        }
    }

    void handleRequest(ServerConnection serverConnection, UnmarshalReader reader, int opnum, long callId, int flags, Uuid remotingId, Uuid uuid, int authLevel, PrintStream debugStream) {
        int flag = Dispatch.controlFlag;
        try {
            MarshalWriter writer = new MarshalWriter(true, debugStream);

            writer.setAbsoluteAlignment(true);
            // the cases fall through only while the control flag is set
            switch (opnum) {
                case 0:
                    handleResolveOxid(reader, writer, false);
                    if (flag == 0)
                        break;
                case 1:
                    handleSetQuery(reader, writer);
                    if (flag == 0)
                        break;
                case 2:
                    handleSetUpdate(reader, writer);
                    if (flag == 0)
                        break;
                // Opnum 3 takes an empty request struct, logs a warning and answers with a single
                // zero status.
                case 3:
                    Log.log(Log.LEVEL_WARN, decryptString(""));
                    reader.beginStruct(decryptString(""));
                    reader.endStruct();
                    writer.beginStruct(decryptString(""));
                    writer.writeUnsignedInt(0L, decryptString(""), decryptString(""));
                    writer.endStruct();
                    if (flag == 0)
                        break;
                case 4:
                    handleResolveOxid(reader, writer, true);
                    if (flag == 0)
                        break;
                // An unknown opnum is logged and answered with an HResultException carrying a
                // fixed code.
                default:
                    Log.log(Log.LEVEL_DEBUG, ErrorMessages.translate(ErrorMessages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
                    throw new HResultException(1745L);
            }
            serverConnection.sendFragments(writer, callId, flags, 0);
        } catch (HResultException e) {
            // An HResultException from any handler becomes an error reply carrying its code. Any
            // other IOException falls to the next catch, and nothing is sent back.
            serverConnection.sendReply(e, callId, flags);
        } catch (java.io.IOException e) {
            // ignored
        }
    }

    static void printStats(PrintStream debugStream) {
        debugStream.println(decryptString("") + setsById.size());
        debugStream.println(decryptString("") + RemoteRequestHandler.resolvedSets.size());
    }

    /**
     * Looks up a set by its id and touches its entries.
     */

    private void handleSetQuery(UnmarshalReader reader, MarshalWriter writer) throws java.io.IOException {
        // The request holds only the set id. An unknown id answers status 1 and touches nothing; a
        // known id touches every entry and answers status 0.
        reader.beginStruct(decryptString(""));
        long setId = reader.readAlignedLong(decryptString(""), decryptString(""));
        reader.endStruct();

        Log.log(Log.LEVEL_WARN, decryptString("") + setId);
        Vector set = (Vector)setsById.get(new Long(setId));
        writer.beginStruct(decryptString(""));
        if (set == null) {
            Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET, decryptString(""), Long.toString(setId)));
            writer.writeUnsignedInt(1L, decryptString(""), decryptString(""));
            writer.endStruct();
            return;
        }

        touchEntries(setId, set);

        writer.writeUnsignedInt(0L, decryptString(""), decryptString(""));
        writer.endStruct();
    }

    /**
     * With Dispatch.controlFlag at 0, each id in the set is looked up through
     * LicenseRegistry.getEntryById and the stub found is touched; ids with no stub are skipped.
     * Every element must be a Long, since each one is cast.
     */
    private void touchEntries(long setId, Vector set) {
        int flag = Dispatch.controlFlag;
        Enumeration setEnum = set.elements();
        boolean checkNext = (flag == 0);
        nextEntry:
        while (true) {
            if (checkNext && !setEnum.hasMoreElements())
                return;
            Long entryKey = (Long)setEnum.nextElement();
            ComObjectStub entry = LicenseRegistry.getEntryById(entryKey);

            ComObjectStub current = entry;
            while (current != null) {
                Log.log(Log.LEVEL_DEBUG, decryptString("") + entryKey + decryptString("") + entry + "");
                current = entry;
                if (flag == 0) {
                    current.touch();
                    checkNext = true;
                    continue nextEntry;
                }
            }
            checkNext = true;
        }
    }

    /**
     * Creates or updates a set from the added and removed entries read from the request.
     */
    private void handleSetUpdate(UnmarshalReader reader, MarshalWriter writer) throws java.io.IOException {
        // A set id of 0 asks for a new set, and any other id names an existing one; an unknown
        // nonzero id is logged as an error and created under that id.
        int flag = Dispatch.controlFlag;
        RemChangeRefs changeRefs = new RemChangeRefs();
        changeRefs.unmarshalRefLists(reader);

        long setId = changeRefs.getSetId();
        Log.log(Log.LEVEL_WARN, decryptString("") + setId);

        Vector set = null;
        if (setId == 0) {
            // Create new set
            synchronized (setsById) { // requests of several connections come at once
                setId = System.currentTimeMillis(); // Time based id
                while (setsById.containsKey(new Long(setId))) setId++; // another set was made in the same millisecond
                set = new Vector();
                Log.log(Log.LEVEL_WARN, decryptString("") + setId);
                // Example: two creates in the same millisecond 1000 get ids 1000 and 1001, because
                // the check and the put happen under the same lock.
                setsById.put(new Long(setId), set);
            }
        } else {
            // Access existing set
            set = (Vector)setsById.get(new Long(setId));
            if (set == null) {
                Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT, decryptString(""), Long.toString(setId)));
                set = new Vector();
                Log.log(Log.LEVEL_WARN, decryptString("") + setId);
                setsById.put(new Long(setId), set);
            }
        }

        Vector add = changeRefs.getAdd();
        Vector del = changeRefs.getDel();

        // With Dispatch.controlFlag at 0, all added ids are appended, then the whole set is
        // touched, and only then are removed ids taken out, so an id removed in this call is still
        // touched once. A Vector keeps duplicates: an id added twice appears twice, and each
        // removal takes out only its first occurrence.
        Enumeration addEnum = add.elements();
        boolean checkNext = (flag == 0);
        while (true) {
            Object entry;
            if (checkNext && !addEnum.hasMoreElements()) {
                touchEntries(setId, set);

                Enumeration delEnum = del.elements();
                if (flag == 0) {
                    while (delEnum.hasMoreElements()) {
                        Object removed = delEnum.nextElement();
                        Log.log(Log.LEVEL_DEBUG, decryptString("") + removed + decryptString("") + setId);
                        set.removeElement(removed);
                    }

                    // Build response for setId
                    //
                    changeRefs.setSetId(setId);
                    // The reply carries the set id, so a client that sent 0 learns the id that was
                    // generated.
                    changeRefs.marshalReply(writer, 0);
                    return;
                }
                entry = delEnum;
            } else {
                entry = addEnum.nextElement();
                Log.log(Log.LEVEL_DEBUG, decryptString("") + entry + decryptString("") + setId);
            }
            set.addElement(entry);
            checkNext = true;
        }
    }

    /**
     * The extended form, used by opnum 4, differs only in the prefix for struct and log names and
     * in an extra struct of two shorts in the reply.
     */
    private void handleResolveOxid(UnmarshalReader reader, MarshalWriter writer, boolean extended) throws java.io.IOException {
        int flag = Dispatch.controlFlag;
        String prefix = decryptString("") + (extended ? "" : "") + decryptString("");
        reader.beginStruct(prefix + decryptString(""));

        long oxid = reader.readAlignedLong(decryptString(""), decryptString(""));
        int sequenceNum = reader.readUnsignedShort(decryptString(""), decryptString(""));
        reader.readUnsignedInt(decryptString(""), decryptString(""));

        // The following entries are read but not used
        //
        int index = 0;
        // sequenceNum sets how many more shorts follow. With a count of 3, the loop reads three
        // shorts before closing the request struct.
        boolean checkBound = (flag == 0);
        while (true) {
            if (checkBound && index >= sequenceNum) {
                reader.endStruct();

                writer.beginStruct(prefix + decryptString(""));

                long timeStamp = LicenseRegistry.getStartTime();
                boolean validOxid = (oxid == timeStamp);

                if (flag == 0) {
                    // An oxid that matches neither the start time nor localOxid is only logged;
                    // the reply with the local bindings is written the same way in either case.
                    if (!validOxid && oxid != localOxid){
                        Log.log(Log.LEVEL_ERROR, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, prefix, Long.toHexString(oxid)));
                    }
                    Log.log(Log.LEVEL_WARN, prefix + decryptString("") + oxid);

                    NameTable stringArray = LicenseRegistry.getBindings();
                    Log.log(Log.LEVEL_DEBUG, prefix + decryptString("") + stringArray);

                    // The reply holds, in order: a value from nextCallId, the table length written
                    // as encodedSize() minus 2, the table itself, the instance uuid, a constant 1,
                    // the extended struct when asked for, and a zero status.
                    writer.writeUnsignedInt(writer.nextCallId(), decryptString(""), decryptString(""));
                    writer.writeUnsignedInt((long)(stringArray.encodedSize() - 2), decryptString(""), decryptString(""));
                    stringArray.writeTo(writer);
                    writer.writeUuid(LicenseRegistry.getInstanceUuid(), decryptString(""));
                    writer.writeUnsignedInt(1L, decryptString(""), decryptString(""));
                    if (extended) {
                        writer.beginStruct(decryptString(""));
                        writer.writeUnsignedShort(5, decryptString(""), decryptString(""));
                        writer.writeUnsignedShort(2, decryptString(""), decryptString(""));
                        writer.endStruct();
                    }
                    writer.writeUnsignedInt(0L, decryptString(""), decryptString(""));
                    writer.endStruct();
                    return;
                }
            } else {
                reader.readUnsignedShort(decryptString(""), decryptString("") + index + "");
            }
            index++;
            checkBound = true;
        }
    }

    /**
     * XORs each character with one of five values chosen by its position modulo 5, so applying it
     * twice restores the input.
     */
    private static String decryptString(String label) {
        char[] result = label.toCharArray();
        int count = result.length;
        for (int i = 0; i < count; i++) {
            switch (i % 5) {
                case 0:
                    result[i] = (char)(result[i] ^ 57);
                    break;
                case 1:
                    result[i] = (char)(result[i] ^ 9);
                    break;
                case 2:
                    result[i] = (char)(result[i] ^ 94);
                    break;
                case 3:
                    result[i] = (char)(result[i] ^ 20);
                    break;
                default:
                    result[i] = (char)(result[i] ^ 122);
                    break;
            }
        }
        return new String(result);
    }
}
