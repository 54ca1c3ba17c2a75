/*
 * Holds two fixed-capacity tables read from and written to a marshalled stream: string entries,
 * each a type tag plus text, and bindings, each an id, a level and a name. The first string-tagged
 * entry becomes the key that alone decides equals and hashCode, and the key may carry an index
 * appended by setIndex or addEntry. The reader constructor parses both sections in order, and
 * writeTo emits them in the same order, with a zero short after each section. toString is
 * memoised, and each mutator clears the memo.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

final class NameTable implements Serializable {
    /**
     * Identity of the table; two tables with equal keys, or both null, are equal whatever their
     * entries.
     */
    private String key;

    static final int TAG_ARRAY = 12;
    static final int TAG_BYTES = 13;
    static final int TAG_LIMIT = 18;
    static final int TAG_LONG = 8;
    static final int TAG_SEQUENCE = 14;
    static final int TAG_SHORT = 4;
    static final int TAG_STRING = 7;

    /**
     * Must be reset by any method that changes entries or bindings, or toString would return stale
     * text.
     */
    private String cachedString = null;
    /**
     * Index of the entry last returned by nextString; -1 means scanning starts at index 0.
     */
    private int cursor = -1;
    /**
     * Capacity shared by all five arrays; the reader constructor throws when either count reaches
     * it.
     */
    private static final int MAX_ENTRIES = 255;
    static final int HASH_PRIME = 31;
    /**
     * types and values are parallel arrays, and only the first count slots are filled.
     */
    private int[] types;
    private String[] values;
    private int count = 0;

    /**
     * The three binding arrays are parallel, and only the first bindingCount slots are filled.
     */
    private int bindingCount = 0;
    private int[] bindingIds;
    private int[] bindingLevels;
    private String[] bindingNames;

    static final int MAX_UNSIGNED_SHORT = 0xFFFF;
    static final int LINE_FEED = 10;

    // Removes the XOR mask applied to the string literals of this class.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;

        for (int pos = 0; pos < length; ++pos) {
            char ch = chars[pos];
            byte mask;
            switch (pos % 5) {
                case 0 -> mask = 95;
                case 1 -> mask = 37;
                case 2 -> mask = 55;
                case 3 -> mask = 57;
                default -> mask = 70;
            }

            chars[pos] = (char) (ch ^ mask);
        }

        return new String(chars);
    }

    @Override
    public String toString() {
        if (cachedString != null) return cachedString;

        cachedString = decode("");
        for (int i = 0; i < count; ++i) {
            if (i != 0) cachedString += decode("");
            cachedString +=
                    decode("") +
                            Integer.toHexString(types[i]) + decode("") +
                            values[i] + "";
        }

        cachedString += decode("");
        for (int i = 0; i < bindingCount; ++i) {
            if (i != 0) cachedString += decode("");
            cachedString +=
                    decode("") +
                            Integer.toHexString(bindingIds[i]) + decode("") +
                            Integer.toHexString(bindingLevels[i]) + decode("") +
                            bindingNames[i] + "";
        }

        cachedString += "";
        return cachedString;
    }

    @Override
    public boolean equals(Object other) {
        NameTable that = other instanceof NameTable ? (NameTable) other : null;
        return that == null? false : key == null ? that.key == null : key.equals(that.key);

    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    void rewind() {
        cursor = -1;
    }

    /**
     * Scans forward from the slot after cursor to the next TAG_STRING entry and skips other tags;
     * e.g. with types {7, 4, 7}, the first call returns values[0], the second returns values[2],
     * and the third runs to values.length, where empty slots have type 0, and returns null.
     */
    String nextString() {
        ++cursor;
        while (cursor < values.length) {
            if (types[cursor] == TAG_STRING) {
                String value = values[cursor];
                int end = "".length() > 0 ? value.indexOf("") : -1;
                return end == -1? value : value.substring(0, end);
            }

            ++cursor;
        }

        return null;
    }

    String getKey() {
        return key;
    }

    /**
     * Returns null when no key has been set.
     */
    String getBaseName() {
        if (key == null) return null;

        int end = "".length() > 0 ? key.indexOf("") : -1;
        return end == -1? key : key.substring( 0, end);

    }

    /**
     * The index is appended to key only when a key exists, the marker test fails and the index is
     * not -1.
     */
    void setIndex(int newIndex) {
        index = newIndex;
        if (key == null) return;

        int marker = key.indexOf("");
        if (marker != -1 || index == -1) return;

        key = key + "" + index + "";
    }

    /**
     * Prefers the number embedded in key between the two marker positions; otherwise returns the
     * stored index and throws if none was ever set.
     */
    int getIndex() {
        int start = "".length() > 0 ? key.indexOf("") : -1;
        if (start == -1) {
            if (index == -1) throw new RuntimeException(decode("") + this);
            return index;

        } else {
            int end = key.indexOf("");
            return Integer.parseInt(key.substring(start + 1, end));
        }
    }

    private int index = -1;

    NameTable() {
        types = new int[MAX_ENTRIES];
        values = new String[MAX_ENTRIES];
        bindingIds = new int[MAX_ENTRIES];
        bindingLevels = new int[MAX_ENTRIES];
        bindingNames = new String[MAX_ENTRIES];
    }

    void addBinding(int id, int level, String name) {
        cachedString = null;
        bindingIds[bindingCount] = id;
        bindingLevels[bindingCount] = level;
        bindingNames[bindingCount++] = name;
    }

    /**
     * Unlike the reader constructor, each TAG_STRING entry replaces key, so the last one added
     * wins.
     */
    void addEntry(int type, String name) {
        cachedString = null;
        if (type == TAG_STRING) {
            key = name;
            int marker = key.indexOf("");
            if (marker == -1 && index != -1)
                key = key + "" + index + "";
        }

        types[count] = type;
        values[count++] = name;
    }

    /**
     * Both header shorts are sizes in two-byte units, measured from the position reached after
     * reading them; e.g. position 10 and stringsSize 5 give stringsEnd 10 + 10 - 3 = 17, so
     * entries are read while the position is below 15.
     */
    NameTable(UnmarshalReader reader) throws IOException {
        types = new int[MAX_ENTRIES];
        values = new String[MAX_ENTRIES];
        bindingIds = new int[MAX_ENTRIES];
        bindingLevels = new int[MAX_ENTRIES];
        bindingNames = new String[MAX_ENTRIES];
        reader.expectLabel(decode(""));
        int totalSize = reader.readUnsignedShort( decode(""), decode(""));
        int stringsSize = reader.readUnsignedShort(decode(""), decode(""));
        int stringsEnd = reader.position() + stringsSize * Short.BYTES - 3;
        int totalEnd = reader.position() + totalSize * Short.BYTES - Byte.BYTES - 1;

        while (reader.position() < stringsEnd - Short.BYTES) {
            reader.expectLabel(decode(""));
            types[count] = reader.readUnsignedShort(
                    decode(""), decode(""));
            values[count] =
                    reader.readWideString(decode(""));
            // Only the first string entry sets key, and cursor points at it, so a later nextString
            // call starts after the key.
            if (types[count] == TAG_STRING && key == null) {
                cursor = count;
                key = values[count];
                int marker = key.indexOf("");
                if (marker == -1 && index != -1) {
                    key = key + "" + index + "";
                }
            }

            // The check follows the increment, so reading a 255th entry throws rather than filling
            // the last slot.
            if (++count == MAX_ENTRIES) {
                throw new RuntimeException(ErrorMessages.TOO_MANY_STRING_BINDINGS);
            }

            reader.endEntry();
        }

        // Consumes the zero short that ends the string section; its value is not checked.
        reader.readUnsignedShort(
                decode(""), decode(""));

        while (reader.position() < totalEnd - Short.BYTES) {
            reader.expectLabel(decode(""));
            bindingIds[bindingCount] = reader.readUnsignedShort(
                    decode(""), decode(""));
            bindingLevels[bindingCount] = reader.readUnsignedShort(
                    decode(""), decode(""));
            bindingNames[bindingCount] =
                    reader.readWideString(decode(""));
            ++bindingCount;
            if (bindingCount == MAX_ENTRIES) {
                throw new RuntimeException(ErrorMessages.TOO_MANY_SECURITY_BINDINGS);
            }

            reader.endEntry();
        }

        // Consumes the closing short that matches the final zero written by writeTo.
        reader.readUnsignedShort(
                decode(""), decode(""));
        reader.endEntry();
    }

    /**
     * Counts both header shorts plus each entry's and binding's text length and overhead; e.g. one
     * entry "ab" and no bindings give 4 + (1 + 2 + 1) = 8.
     */
    int encodedSize() {
        int size = Short.BYTES + Short.BYTES;

        int i;
        for (i = 0; i < count; ++i) {
            size += Byte.BYTES + values[i].length() + Byte.BYTES;
        }

        for (i = 0; i < bindingCount; ++i) {
            size += Short.BYTES + bindingNames[i].length() + Byte.BYTES;
        }

        return size;
    }

    /**
     * The trailing Byte.BYTES covers the section's terminator; e.g. one entry "ab" gives 4 + 1 =
     * 5.
     */
    private int stringSectionSize() {
        int size = 0;

        for (int i = 0; i < count; ++i) {
            size += Byte.BYTES + values[i].length() + Byte.BYTES;
        }

        return size + Byte.BYTES;
    }

    void writeTo(MarshalWriter out) throws IOException {
        out.writeLabel(decode(""));
        // With no string entries, only a zero is written, so any bindings are not emitted.
        if (count == 0) {
            out.writeUnsignedInt(0L,  decode(""), decode(""));
            out.endEntry();
        } else {
            // Excludes one short from encodedSize, so the header does not count itself.
            out.writeShortLabeled(
                    encodedSize() - Short.BYTES,
                    decode(""), decode(""));
            out.writeShortLabeled(
                    stringSectionSize(), decode(""), decode(""));

            int i;
            for (i = 0; i < count; ++i) {
                out.writeLabel(decode(""));
                out.writeShortLabeled(
                        types[i],
                        decode(""), decode(""));
                out.writeUtf16Chars(
                        values[i] +  "" ,
                        decode(""));
                out.writeShortLabeled(0, decode(""), decode("")); // the NUL that ends each string (MS-DCOM 2.2.19)
                out.endEntry();
            }

            // This zero separates the sections and is the value read back right after the string
            // loop.
            out.writeShortLabeled(0,
                    decode(""), decode(""));

            for (i = 0; i < bindingCount; ++i) {
                out.writeLabel(decode(""));
                out.writeShortLabeled(
                        bindingIds[i],
                        decode(""), decode(""));
                out.writeShortLabeled(
                        bindingLevels[i],
                        decode(""), decode(""));
                out.writeUtf16Chars(
                        bindingNames[i] + "", decode(""));
                out.writeShortLabeled(0, decode(""), decode("")); // the NUL that ends each string (MS-DCOM 2.2.19)
                out.endEntry();
            }

            // This zero ends the binding section and matches the last header read in the reader
            // constructor.
            out.writeShortLabeled(0,
                    decode(""), decode(""));
            out.endEntry();
        }
    }
}
