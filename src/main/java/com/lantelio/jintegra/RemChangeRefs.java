/*
 * Carries two lists of 64-bit identifiers, one to add and one to delete, under a set id and a
 * sequence number. A sender builds it with ready lists and calls writeBody. A receiver creates an
 * empty one, fills it with unmarshalRefLists and answers with marshalReply, whose layout readBody
 * parses into the set id, a backoff value and a result code. writeBody and unmarshalRefLists share
 * one layout: header counts first, then each list as a counted block.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class RemChangeRefs extends Rpc {
    /**
     * Elements must be Long, because writeBody casts each one and a different type fails with
     * ClassCastException.
     */
    Vector add;
    Vector del;
    long setId;
    int pingBackoffFactor;
    long hresult;
    int sequenceNum;

    public Vector getAdd() {
        return add;
    }

    public Vector getDel() {
        return del;
    }

    long getSetId() {
        return setId;
    }

    void setSetId(long inSetId) {
        setId = inSetId;
    }

    /**
     * Stores the caller's vectors, not copies, so later changes by the caller change what
     * writeBody sends.
     */
    RemChangeRefs(Vector inAdd, Vector inDel, long inSetId, int inSequenceNum) {
        add = inAdd;
        del = inDel;
        setId = inSetId;
        sequenceNum = inSequenceNum;
    }

    /**
     * Starts with empty lists, set id 0 and sequence 0; unmarshalRefLists replaces all four.
     */
    RemChangeRefs() {
        super();
        add = new Vector();
        del = new Vector();
    }

    String getName() {
        return decode("");
    }

    void unmarshalRefLists(UnmarshalReader in) throws IOException {
        // Switches the reader to little-endian before any field is read, so every multi-byte value
        // below is read that way.
        in.setLittleEndian(true);
        in.beginStruct(decode(""));
        add = new Vector();
        del = new Vector();
        setId = in.readAlignedLong(decode(""), decode(""));
        sequenceNum = in.readUnsignedShort(decode(""), decode(""));
        // The list counts are unsigned shorts, so each list read here holds at most 65535 entries.
        int addLen = in.readUnsignedShort(decode(""), decode(""));
        int delLen = in.readUnsignedShort(decode(""), decode(""));
        // The two unsigned values before each list are read and dropped; writeBody puts a call id
        // and the element count in these positions.
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.beginStruct(decode(""));
        {
            // The loop uses the count from the header, so a zero count leaves the vector empty.
            for(int i = 0;
                i < addLen;
                     ++i) {
                long addElem = in.readAlignedLong(decode(""), decode(""));
                add.addElement(new Long(addElem));
            }
        }
        in.endStruct();
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.beginStruct(decode(""));
        {
            for(int i = 0;
                i < delLen;
                     ++i) {
                long delElem = in.readAlignedLong(decode(""), decode(""));
                del.addElement(new Long(delElem));
            }
        }
        in.endStruct();
        in.endStruct();
    }

    void writeBody(MarshalWriter out) throws IOException {
        out.beginStruct(decode(""));
        out.writeAlignedLongLabeled(setId, decode(""), decode(""));
        out.writeShortLabeled(sequenceNum, decode(""), decode(""));
        out.writeShortLabeled(add.size(), decode(""), decode(""));
        out.writeShortLabeled(del.size(), decode(""), decode(""));
        // Each list block starts with a fresh call id from the writer, followed by the element
        // count again, which repeats the size already written in the header.
        out.writeInt(out.nextCallId(), decode(""), decode(""));
        out.writeUnsignedInt((long) add.size(), decode(""), decode(""));
        out.beginStruct(decode(""));
        for(Enumeration e = add.elements();
             e.hasMoreElements();
             ) {
            Long id = (Long)e.nextElement();
            out.writeAlignedLongLabeled(id.longValue(), decode(""), decode(""));
        }
        out.endStruct();
        out.writeInt(out.nextCallId(), decode(""), decode(""));
        out.writeUnsignedInt((long) del.size(), decode(""), decode(""));
        out.beginStruct(decode(""));
        for(Enumeration e = del.elements();
             e.hasMoreElements();
             ) {
            Long id = (Long)e.nextElement();
            out.writeAlignedLongLabeled(id.longValue(), decode(""), decode(""));
        }
        out.endStruct();
        out.endStruct();
    }

    /**
     * The reply holds the set id, a 16-bit backoff value and the result code; hresult is only
     * stored here and never checked, so callers must read the field themselves.
     */
    void readBody(UnmarshalReader in) throws IOException {
        in.beginStruct(decode(""));
        setId = in.readAlignedLong(decode(""), decode(""));
        pingBackoffFactor = in.readUnsignedShort(decode(""), decode(""));
        hresult = in.readUnsignedInt(decode(""), decode(""));
        in.endStruct();
    }

    /**
     * Writes the reply layout that readBody parses, reusing this object's setId and always a zero
     * backoff. The hresult parameter shadows the field, which stays unchanged.
     */
    void marshalReply(MarshalWriter out, long hresult) throws IOException {
        out.beginStruct(decode(""));
        out.writeAlignedLongLabeled(setId, decode(""), decode(""));
        out.writeShortLabeled(0, decode(""), decode(""));
        out.writeUnsignedInt(hresult, decode(""), decode(""));
        out.endStruct();
    }

    int getOpnum() {
        return 2;
    }

    /**
     * Uses the same position-keyed XOR as the other request classes, with its own five keys.
     */
    private static String decode(String s) {
        char c[] = s.toCharArray();
        int last = c.length;
        for(int i = 0;
             i < last;
             i++) {
            switch(i % 5) {
                case 0:
                    c[i] ^= 108;
                    break;
                case 1:
                    c[i] ^= 3;
                    break;
                case 2:
                    c[i] ^= 89;
                    break;
                case 3:
                    c[i] ^= 38;
                    break;
                default:
                    c[i] ^= 43;
                    break;
            }
        }
        return new String(c);
    }
}
