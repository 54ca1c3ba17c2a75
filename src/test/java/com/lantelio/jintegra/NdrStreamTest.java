/*
 * Checks the low-level stream pair one rule at a time. A MarshalWriter writes values, its bytes go
 * to an UnmarshalReader over a ByteArrayInputStream, and the reader must return the same values.
 * The reader helper copies the writer's alignment flag, because padding is written and skipped
 * only when both sides align. Both sides must also count positions from the same origin.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigDecimal;
import java.util.Date;
import org.junit.Test;

public class NdrStreamTest
{
    static UnmarshalReader reader(MarshalWriter w, boolean le)
    {
        UnmarshalReader r = new UnmarshalReader(le, new ByteArrayInputStream(w.toByteArray()), null);
        r.setAligning(w.aligned);
        return r;
    }

    @Test
    public void alignmentCountsFromTheReservedOrigin() throws Exception
    {
        MarshalWriter w = new MarshalWriter(true, null);
        w.setAligning(true);
        // reserve(2) counts two bytes that are never written, so the byte sits at position 2 and
        // one zero pads to 4 for the int. The long at 8 needs no padding, giving 1 + 1 + 4 + 8 =
        // 14 bytes.
        w.reserve(2);
        w.writeByte(7, null, null);
        w.writeInt(5, null, null);
        w.writeAlignedLong(9L);
        assertArrayEquals(new byte[] {7, 0, 5, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0},
                w.toByteArray());
        UnmarshalReader r = reader(w, true);
        // Starting at position 2 makes the reader skip the same single padding byte.
        r.position = 2;
        assertEquals(7, r.readByte(null, null));
        assertEquals(5, r.readInt(null, null));
        assertEquals(9L, r.readAlignedLong(null, null));

        MarshalWriter plain = new MarshalWriter(true, null);
        plain.writeByte(1, null, null);
        plain.writeInt(2, null, null);
        // Without alignment there is no padding: one byte plus four.
        assertEquals(5, plain.toByteArray().length);
    }

    @Test
    public void byteOrderFollowsTheStreamAndCanBeSwitched() throws Exception
    {
        MarshalWriter w = new MarshalWriter(false, null);
        w.writeInt(0x01020304, null, null);
        w.setLittleEndian(true);
        // 0x01020304 big-endian gives 1, 2, 3, 4. After the switch, 0x0506 is written low byte
        // first as 6, 5, with no padding because alignment is off.
        w.writeShort(0x0506, null, null);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 6, 5}, w.toByteArray());
        UnmarshalReader r = reader(w, false);
        assertEquals(0x01020304, r.readInt(null, null));
        r.setLittleEndian(true);
        assertEquals(0x0506, r.readUnsignedShort(null, null));
    }

    @Test
    public void conformantStringsCarryMaxOffsetAndCount() throws Exception
    {
        MarshalWriter w = new MarshalWriter(true, null);
        w.setAligning(true);
        w.writeByte(1, null, null);
        // After the byte, three zeros align to 4. The words 2, 4 and 2 precede the characters, 4
        // being two characters times two bytes, and each character is written low byte first.
        w.writeBstr("h\u00e9", null);
        // A null string is written as 0, -1 and 0 with no characters, and it reads back as an
        // empty string, not null.
        w.writeBstr(null, null);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 'h', 0, (byte) 0xe9, 0,
                0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0}, w.toByteArray());
        UnmarshalReader r = reader(w, true);
        r.readByte(null, null);
        assertEquals("h\u00e9", r.readBstr(null));
        assertEquals("", r.readBstr(null));
    }

    @Test
    public void referentIdsAreFreshAndSharedWithChildren()
    {
        MarshalWriter w = new MarshalWriter(true, null);
        int a = w.nextPointerId();
        // A child writer shares its parent's id sequence, so its id differs from a and from the
        // next one the parent hands out.
        int b = w.createChild().nextPointerId();
        int c = w.nextReferentId();
        assertTrue(a != 0 && a != b && b != c && a != c);
        // newWriter starts a new sequence, whose first id equals a.
        assertEquals(a, w.newWriter(false).nextPointerId());
    }

    @Test
    public void decimalsAndDatesRoundTrip() throws Exception
    {
        // The magnitude 79228162514264337593543950335 is 2^96 − 1, here with six decimal places.
        // 2^96 itself, written at the end, is one too large and throws.
        BigDecimal big = new BigDecimal("-79228162514264337593543.950335");
        // A negative millisecond count, for a date before 1970.
        Date early = new Date(-2209250000000L);
        MarshalWriter w = new MarshalWriter(true, null);
        w.setAligning(true);
        w.writeDecimal(big, null);
        w.writeDate(early, null);
        w.writeDecimal(new BigDecimal("1E+2"), null); // a negative scale, as stripTrailingZeros gives
        UnmarshalReader r = reader(w, true);
        assertEquals(big, r.readDecimal(null));
        assertEquals(early, r.readDate(null));
        // 1E+2 comes back with scale 0 as 100. BigDecimal.equals compares scale too, so 1E+2
        // itself would not equal it.
        assertEquals(new BigDecimal("100"), r.readDecimal(null));
        try
        {
            w.writeDecimal(new BigDecimal("79228162514264337593543950336"), null);
            fail();
        }
        catch (NumberFormatException expected)
        {
        }
    }

    @Test
    public void asciiStringsAndSkippedBytesMoveTheAlignmentOrigin() throws Exception
    {
        MarshalWriter w = new MarshalWriter(true, null);
        w.setAligning(true);
        // The reader's position must count the string, its NUL and the three skipped bytes, so
        // that both ints are found at their aligned offsets 4 and 12.
        w.writeChars("ab\0", null);
        w.writeInt(5, null, null);
        w.writeChars("xyz", null);
        w.writeInt(6, null, null);
        UnmarshalReader r = reader(w, true);
        assertEquals("ab", r.readAsciiString(null));
        assertEquals(5, r.readInt(null, null));
        r.skipBytes(3);
        assertEquals(6, r.readInt(null, null));
    }

    @Test
    public void uuidFromADataStreamReadsSixteenBytes() throws Exception
    {
        byte[] b = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc, (byte) 0xde, (byte) 0xf0, (byte) 0x81, (byte) 0x92,
                1, 2, 3, 4, 5, (byte) 0xa6};
        // The sixteen bytes appear in the string in the order they were read, so the first three
        // groups are read high byte first.
        assertEquals("12345678-9abc-def0-8192-0102030405a6",
                new Uuid(new DataInputStream(new ByteArrayInputStream(b))).toString());
    }
}
