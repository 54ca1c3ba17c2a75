/*
 * Generates, parses and serializes 16-byte identifiers made of a 32-bit time field, two 16-bit
 * fields, two clock-sequence bytes and a six-byte node. The no-argument constructor builds one
 * from the current millisecond clock, a shared wrapping counter and a node taken once from the
 * local IP address. The other constructors read the fields from a stream, or keep only the
 * lowercased, interned text and leave the fields to be parsed later by writeFields. Every instance
 * caches its text form, and the hash comes from it, so equality is a reference check on the
 * interned strings.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

public final class Uuid {
    /**
     * Field widths: timeLow holds 32 bits in a long so it stays unsigned, timeMid and timeHigh
     * hold 16 bits each, and the clock-sequence fields hold one byte each.
     */
    private long timeLow;
    private int timeMid;
    private int timeHigh;
    private int clockSeqHigh;
    private int clockSeqLow;
    /**
     * Six values, each 0 to 255; it is null after the String constructor until writeFields parses
     * the text, and in generated instances it is the shared localNode array itself.
     */
    private int[] node;

    // Run time local identification information
    private static int[] localNode;
    /**
     * Two lowercase hex digits per localNode byte, 12 characters in all, computed once so
     * formatting a locally generated instance needs no per-byte work.
     */
    private static String localNodeHex;

    // AutoIncrement clockSeqLow parts
    private static Object counterLock = new Object();
    /**
     * Shared by every generating thread and guarded by counterLock; its values run 0 to 0x3FFF on
     * the first pass and 1 to 0x3FFF after each wrap.
     */
    private static int clockSeqCounter = 0;

    /**
     * Cached result of serialize; it is built on the first call and returned unchanged afterwards.
     */
    byte[] bytes;

    // initialization of static members needed for run-time local ID information
    static {
        localNode = new int[6];

        // set the IP node
        byte ipAddress[];
        try {
            // An IPv4 address yields four bytes, so localNode[4] and localNode[5] stay 0.
            ipAddress = InetAddress.getLocalHost().getAddress();
        } catch (Throwable e) {
            Log.logError(ErrorMessages.translate(ErrorMessages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, e));
            // If the address lookup fails, six random bytes fill the node instead, so generation
            // can still go on.
            ipAddress = new byte[6];
            new Random().nextBytes(ipAddress);
        }

        for (int i=0; i<ipAddress.length && i<6; i++) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 (hex "ff").
            localNode[i] = ipAddress[i] & 0x000000FF;
        }

        // Once per run-time "preCompute localNodeHex and localNode"
        StringBuffer stringBuffer = new StringBuffer();
        for (int i=0; i<localNode.length; i++) {
            stringBuffer.append(  ((localNode[i]<0x10) ? "0" : "") + Integer.toHexString(localNode[i] & 0x000000FF)  );
        }
        localNodeHex = stringBuffer.toString();

        // Read once at class load; it decides whether toString delegates to oldToString for every
        // instance not yet formatted.
        legacyFormat = PropertyConfig.isLegacyUuidFormat();
    }
    /**
     * Parses s.substring(from, to) as base 16 and throws NumberFormatException if those characters
     * are not hex.
     */
    private static int parseHex(String s, int from, int to) {
        return Integer.parseInt(s.substring(from, to), 16);
    }

    public Uuid(String uuidString) {
        if (uuidString.length() == 0) { node = new int[6]; uuidString = toString(); } // an empty text is the nil UUID
        // Lowercasing and interning make two texts that differ only in case map to one shared
        // String, which equals relies on; the numeric fields stay unset here.
        cachedString = uuidString.toLowerCase().intern();
        hash = cachedString.hashCode();
    }

    Uuid(UnmarshalReader r) throws IOException {
        timeLow = r.readUnsignedInt(null, null);
        timeMid = r.readUnsignedShort(null, null);
        timeHigh = r.readUnsignedShort(null, null);
        clockSeqHigh = r.readUnsignedByte(null, null);
        clockSeqLow = r.readUnsignedByte(null, null);
        byte[] data = new byte[6];
        r.readFully(data, null);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        node = new int[6];
        for (int j=0; j<6; j++) {
            // The bytes come from a ByteArrayInputStream, so each value is 0 to 255.
            node[j] = bais.read();
        }

        // toString also fills cachedString, which equals and hashCode then use.
        hash = toString().hashCode();
    }

    Uuid(DataInputStream dis) throws IOException {
        // readInt is signed, and the mask keeps the low 32 bits unsigned, so -1 becomes
        // 0xFFFFFFFF.
        timeLow = dis.readInt() & 0xFFFFFFFFL;
        timeMid = dis.readUnsignedShort();
        timeHigh = dis.readUnsignedShort();
        clockSeqHigh = dis.readUnsignedByte();
        clockSeqLow = dis.readUnsignedByte();

        node = new int[6];
        for (int j=0; j<6; j++) {
            node[j] = dis.read();
        }

        hash = toString().hashCode();
    }

    /**
     * Parses the text through the String constructor, then writeFields fills the fields from it
     * during serialize.
     */
    static byte[] bytesOf(String uuidString) throws  IOException{
        return new Uuid(uuidString).serialize();
    }

    byte[] serialize() throws IOException{
        if (bytes == null) {
            //If there is no cached binary representation, we need to build one
            MarshalWriter mw = new MarshalWriter(true, null);
            writeFields(mw);
            bytes = mw.toByteArray2();
        }
        return bytes;
    }

    public Uuid() {
        long currentTimeMillis;
        int clockSeq;

        // get current system time in milliseconds
        currentTimeMillis = System.currentTimeMillis();

        // The lock gives concurrent callers distinct sequence values, so ids made in the same
        // millisecond still differ until the counter wraps.
        synchronized (counterLock){
            if (clockSeqCounter >= 0x4000) {clockSeqCounter=1;};
            clockSeq=clockSeqCounter++;
        };

        // The millisecond value is split by bits: for example, 0x018F12345678 gives timeLow
        // 0x12345678, timeMid 0x018F, and timeHigh 0x0000 before the version bit, which makes it
        // 0x1000.
        timeLow = currentTimeMillis & 0xFFFFFFFFL;
        timeMid = (int)((currentTimeMillis >>> 32) & 0xFFFFL);
        timeHigh = (int) ((currentTimeMillis >>> 48) & 0x0FFFL);
        timeHigh |= (1<<12);   // version 1
        clockSeqLow = (clockSeq & 0xFF);
        // Bits 8 to 13 of the sequence go here: for example, clockSeq 0x1234 gives clockSeqLow
        // 0x34 and clockSeqHigh 0x12 | 0x80 = 0x92.
        clockSeqHigh = (clockSeq >>> 8) & 0x3F;
        clockSeqHigh |= 0x80;   // variant 10xx
        // The array is shared, not copied, so the identity checks in toString and oldToString can
        // use localNodeHex.
        node = localNode;

        hash = toString().hashCode();
    }

    private String cachedString = null;

    /**
     * Builds the text one field at a time, with a prefix chosen by the hex length of each field,
     * and caches the interned result that toString and equals then share.
     */
    public String oldToString() {
        if (cachedString != null) {
            return cachedString;
        }

        StringBuffer stringBuffer = new StringBuffer(36);

        StringBuffer segment;

        segment = new StringBuffer(Long.toHexString(timeLow));

        switch (segment.length()) {
            case 1:
                segment.insert(0, decodeXor(""));
                break;
            case 2:
                segment.insert(0, decodeXor(""));
                break;
            case 3:
                segment.insert(0, decodeXor(""));
                break;
            case 4:
                segment.insert(0, decodeXor(""));
                break;
            case 5:
                segment.insert(0, decodeXor(""));
                break;
            case 6:
                segment.insert(0, decodeXor(""));
                break;
            case 7:
                segment.insert(0, "");
                break;
        }

        stringBuffer.append(segment + "");

        segment = new StringBuffer(Integer.toHexString(timeMid));

        switch (segment.length()) {

            case 1:
                segment.insert(0, decodeXor(""));
                break;
            case 2:
                segment.insert(0, decodeXor(""));
                break;
            case 3:
                segment.insert(0, "");
                break;

        }

        stringBuffer.append(segment + "");

        segment = new StringBuffer(Integer.toHexString(timeHigh));

        switch (segment.length()) {
            case 1:
                segment.insert(0, decodeXor(""));
                break;
            case 2:
                segment.insert(0, decodeXor(""));
                break;
            case 3:
                segment.insert(0, "");
                break;

        }

        stringBuffer.append(segment + "");

        segment = new StringBuffer(Integer.toHexString(clockSeqHigh));

        if (segment.length()==1) {
            segment.insert(0, "");
        }

        stringBuffer.append(segment);

        segment = new StringBuffer(Integer.toHexString(clockSeqLow));

        if (segment.length()==1) {
            segment.insert(0, "");
        }

        stringBuffer.append(segment + "");


        if (node == localNode) {
            stringBuffer.append(localNodeHex);
        } else {
            for (int i=0; i<node.length; i++) {
                stringBuffer.append(  ((node[i]<0x10) ? "0" : "") + Integer.toHexString(node[i] & 0x000000FF)  );
            }
        }

        cachedString = stringBuffer.toString().intern();
        return cachedString;
    }

    static boolean legacyFormat;

    /**
     * Once cachedString is set, the legacyFormat flag no longer matters for this instance.
     */
    public String toString() {
        if (cachedString != null) {
            return cachedString;
        }

        if (legacyFormat) {
            return oldToString();
        }

        // Each field's hex is copied so it ends just before its slot's end index (8, 13, 18, 21,
        // 23), which leaves leading template zeros in place: timeMid 0x1a lands at index 11 and
        // gives "001a" in characters 9 to 12.
        char[] chars = "00000000-0000-0000-0000-000000000000".toCharArray();
        char[] hex = Long.toHexString(timeLow).toCharArray();
        System.arraycopy(hex, 0, chars, 8-hex.length, hex.length);
        hex = Integer.toHexString(timeMid).toCharArray();
        System.arraycopy(hex, 0, chars, 13-hex.length, hex.length);
        hex = Integer.toHexString(timeHigh).toCharArray();
        System.arraycopy(hex, 0, chars, 18-hex.length, hex.length);
        hex = Integer.toHexString(clockSeqHigh).toCharArray();
        System.arraycopy(hex, 0, chars, 21-hex.length, hex.length);
        hex = Integer.toHexString(clockSeqLow).toCharArray();
        System.arraycopy(hex, 0, chars, 23-hex.length, hex.length);
        if (node == localNode) {
            hex = localNodeHex.toCharArray();
            // The twelve node digits overwrite characters 24 to 35, the last group.
            System.arraycopy(hex, 0, chars, 24, hex.length);
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i=0; i<node.length; i++) {
                stringBuffer.append(  ((node[i]<0x10) ? "0" : "") + Integer.toHexString(node[i] & 0x000000FF)  );
            }
            hex = stringBuffer.toString().toCharArray();
            System.arraycopy(hex, 0, chars, 24, hex.length);
        }

        cachedString = new String(chars).intern();
        return cachedString;
    }

    /**
     * Writes timeLow, timeMid, timeHigh, clockSeqHigh, clockSeqLow and then the six node values,
     * the same order in which the two stream constructors read them.
     */
    final void writeFields(MarshalWriter writer) throws IOException {
        // marshalling work
        if (node == null) {
            // Long.valueOf is used because eight hex digits such as "ffffffff" overflow an int;
            // the substring offsets assume the hyphenated 36-character layout that toString
            // produces.
            timeLow = Long.valueOf(cachedString.substring(0,8),16).longValue();
            timeMid = parseHex(cachedString, 9, 13);
            timeHigh = parseHex(cachedString, 14, 18);
            clockSeqHigh = parseHex(cachedString, 19, 21);
            clockSeqLow = parseHex(cachedString, 21, 23);
            node = new int[6];
            for (int i=0; i<node.length; i++) {
                node[i] = parseHex(cachedString, 24+i*2, 24+i*2+2);
            }
        }

        writer.writeUnsignedInt(timeLow, null, null);
        writer.writeShortLabeled(timeMid, null, null);
        writer.writeShortLabeled(timeHigh, null, null);
        writer.writeByteLabeled(clockSeqHigh, null, null);
        writer.writeByteLabeled(clockSeqLow, null, null);
        for (int i = 0; i < node.length; i++) {
            writer.writeByteLabeled(node[i], null, null);
        }
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object o) {
        Uuid other = (Uuid) o;  //THIS WILL CREATE AN EXCEPTION IF "o" is not of type Uuid
        return other.cachedString == cachedString;
    }
    /**
     * Set by every constructor from the cached text, so it matches for instances whose interned
     * strings are the same.
     */
    private int hash;
    /**
     * XORs each character with a key that repeats every five positions, so applying it twice gives
     * back the input.
     */
    private static String decodeXor(String s) {
        char[] temp = s.toCharArray();
        int length = temp.length;

        for(int i = 0; i < length; i++) {
            temp[i] = (char)(temp[i] ^ (i % 5 == 0 ? 10 : (i % 5 == 1 ? 41 : (i % 5 == 2 ? 3 : (i % 5 == 3 ? 88 : 73)))));
            // (10, 41, 3, 88, 73)
        }

        return new String(temp);
    }
}
