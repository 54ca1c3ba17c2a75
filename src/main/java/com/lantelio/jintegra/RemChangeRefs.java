package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class RemChangeRefs extends Rpc {
    Vector add;
    Vector del;
    long objectId;
    int flags;
    long oxid;
    int refs;

    public Vector getAdd() {
        return add;
    }

    public Vector getDel() {
        return del;
    }

    long getObjectId() {
        return objectId;
    }

    void setObjectId(long inObjectId) {
        objectId = inObjectId;
    }

    RemChangeRefs(Vector inAdd, Vector inDel, long inObjectId, int inRefs) {
        add = inAdd;
        del = inDel;
        objectId = inObjectId;
        refs = inRefs;
    }

    RemChangeRefs() {
        super();
        add = new Vector();
        del = new Vector();
    }

    String getName() {
        return decode("");
    }

    void unmarshalRefLists(UnmarshalReader in) throws IOException {
        in.setLittleEndian(true);
        in.beginStruct(decode(""));
        add = new Vector();
        del = new Vector();
        objectId = in.readAlignedLong(decode(""), decode(""));
        refs = in.readUnsignedShort(decode(""), decode(""));
        int addLen = in.readUnsignedShort(decode(""), decode(""));
        int delLen = in.readUnsignedShort(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        in.beginStruct(decode(""));
        {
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
        out.writeAlignedLongLabeled(objectId, decode(""), decode(""));
        out.writeShortLabeled(refs, decode(""), decode(""));
        out.writeShortLabeled(add.size(), decode(""), decode(""));
        out.writeShortLabeled(del.size(), decode(""), decode(""));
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

    void readBody(UnmarshalReader in) throws IOException {
        in.beginStruct(decode(""));
        objectId = in.readAlignedLong(decode(""), decode(""));
        flags = in.readUnsignedShort(decode(""), decode(""));
        oxid = in.readUnsignedInt(decode(""), decode(""));
        in.endStruct();
    }

    void marshalRelease(MarshalWriter out, long oxid) throws IOException {
        out.beginStruct(decode(""));
        out.writeAlignedLongLabeled(objectId, decode(""), decode(""));
        out.writeShortLabeled(0, decode(""), decode(""));
        out.writeUnsignedInt(oxid, decode(""), decode(""));
        out.endStruct();
    }

    int getOpnum() {
        return 2;
    }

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
