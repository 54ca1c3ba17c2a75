/*
 * Decodes NDR values from a wrapped InputStream in the configured byte order, inserting padding
 * reads to natural boundaries whenever the inherited aligned flag is set. Every read adds the
 * bytes it consumes to the inherited position counter, and align computes its padding from that
 * counter, so bytes must be consumed through these methods rather than from the stream directly.
 * Composite readers such as the decimal, counted, wide and date readers are built on the primitive
 * readers, and short alias methods near the end forward to them. Labels and values go to the trace
 * helpers, with fixed labels first passed through unmask. readUtf is the exception: it reads from
 * a caller-supplied DataInput and leaves position unchanged.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Reads NDR-encoded values from an input stream, honouring the stream's byte
 * order and alignment settings and reporting each value to the trace.
 */
final class UnmarshalReader extends NDRStream
{
	/**
	 * Source of every byte. The position field counts what has been read through this reader, not
	 * the stream's own offset.
	 */
	private InputStream stream;
	String label;

	String getLabel()
	{
		return label;
	}

    /**
     * Builds a second reader over a byte array with the same byte order and the same sharedContext
     * object. Its trace goes to NDRStream.defaultOut rather than this reader's trace, and label is
     * not carried over.
     */
    UnmarshalReader withBytes(byte[] bytes) {
        UnmarshalReader r = new UnmarshalReader(littleEndian, new ByteArrayInputStream(bytes), NDRStream.defaultOut);
        r.sharedContext = sharedContext;
        return r;
    }

    UnmarshalReader(boolean littleEndian, InputStream input, PrintStream trace)
	{
		super(littleEndian, trace);
		stream = input;
		this.littleEndian = littleEndian;
	}

    UnmarshalReader(boolean littleEndian, InputStream input, PrintStream trace, String label) {

        super(littleEndian, trace);
        stream = input;
        this.littleEndian = littleEndian;
        this.label = label;
    }

	final int available() throws IOException
	{
		return stream.available();
	}

	/**
	 * Reads and discards bytes until position is a multiple of boundary. For example, with
	 * position 6 and boundary 4, the remainder is 2, so two bytes are read and position becomes 8.
	 * A boundary of zero throws ArithmeticException from the modulo.
	 */
	final void align(int boundary)
		throws IOException
	{
		int remainder = position % boundary;
		if (remainder != 0)
		{
			int padding = boundary - remainder;
			if (padding != 0)
				readFully(new byte[padding], unmask(""));
		}
	}

	Uuid readUuid(String s, String attrName)
		throws IOException
	{
		if (aligned)
			align(4);
		// The Uuid constructor receives this reader and consumes its bytes from it, so the 4-byte
		// alignment must happen before the call.
		Uuid uuid = new Uuid(this);
        if (tracing)
            traceValue(s, attrName, uuid.toString());
		return uuid;
	}

	BigDecimal readDecimal(String s)
		throws IOException
	{
		traceBegin(unmask("") + s);
		if (aligned)
			align(8);
		// The field order is fixed: after 8-byte alignment come a 16-bit reserved value, a scale
		// byte, a sign byte, a 32-bit high part and an 8-aligned 64-bit low part. The values are
		// logged and then combined by toBigDecimal.
		short reserved = readShort(unmask(""), unmask(""));
		int scale = readByte(unmask(""), unmask(""));
		int sign = readByte(unmask(""), unmask(""));
		long high = readUnsignedInt(unmask(""), unmask(""));
		long low = readAlignedLong(unmask(""), unmask(""));
		Log.log(Log.LEVEL_DEBUG, unmask("") + reserved);
		Log.log(Log.LEVEL_DEBUG, unmask("") + scale);
		Log.log(Log.LEVEL_DEBUG, unmask("") + sign);
		Log.log(Log.LEVEL_DEBUG, unmask("") + high);
		Log.log(Log.LEVEL_DEBUG, unmask("") + low);
		traceEnd();
		return toBigDecimal(scale, sign, high, low);
	}

	String readFixedString(int length, String s)
		throws IOException
	{
		// Decodes the bytes with the platform default charset. readFully gets a null label, so
		// only the decoded string is traced, not the raw bytes.
		byte[] bytes = new byte[length];
		readFully(bytes, null);
		String str = new String(bytes);
        if (tracing)
            traceValue(unmask(""), s, str);
		return str;
	}

    final void readFully(byte[] b, String s) throws IOException {
        readFullyRange(b, 0, b.length, s);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. position advances only
     * after all len bytes have arrived, and an early end of stream throws EOFException. The traced
     * copy holds just the requested slice of b.
     */
    final void readFullyRange(byte[] b, int off, int len, String s) throws IOException {
        InputStream in = stream;
        int n = 0;
        while (n < len) {
            int count = in.read(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }

        position = position + len;
        if (tracing) {
            if (s != null) {
                byte[] copy = new byte[len];
                System.arraycopy(b, off, copy, 0, len);
                traceValue(unmask(""), s, copy);
            }
        }
    }

    final boolean readBoolean() throws IOException {
        int value = stream.read();
        if (value < 0) {
            throw new EOFException();
        }
        position += 1;
        return (value != 0);
    }

    final int readInt(String s, String attrName) throws IOException {
        if (aligned) {
            align(4);
        }
        InputStream in = stream;
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        // Each read returns -1 at end of stream, so OR-ing the four results is negative if any
        // byte was missing.
        if (((ch1 | ch2 | ch3 | ch4) < 0)) {
            throw new EOFException();
        }
        // With bytes 00 00 01 02, big-endian order gives 258 and little-endian order gives
        // 0x02010000. A high top byte yields a negative int.
        int i = littleEndian ? ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0)) : ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
        position += 4;
        traceValue(s, attrName, i);
        return i;
    }

    final short readShort(String s, String id) throws IOException {
        if (aligned != false) {
            align(2);
        }

        InputStream in = stream;
        int i = in.read();
        int j = in.read();
        if ((i | j) < 0) {
            throw new EOFException();
        }
        // With little-endian bytes FE FF, the result is 0xFFFE, which the cast turns into -2.
        short k = littleEndian != false ? (short) ((j << 8) + (i << 0)) : (short) ((i << 8) + (j << 0));

        position += 2;
        traceValue(s, id, k);
        return k;
    }

	final float readFloat()
		throws IOException
	{
		// Reinterprets the 32-bit pattern as IEEE float bits. readInt still aligns to 4 and calls
		// traceValue with null labels.
		return Float.intBitsToFloat(readInt(null, null));
	}

	final int readByte(String s, String attrName)
		throws IOException
	{
		int i = stream.read();
		if (i < 0)
			throw new EOFException();
		position++;
		traceValue(s, attrName, i);
		// The cast sign-extends, so an input byte 0xFF returns -1. readUnsignedByte returns 255
		// for the same byte.
		return (byte)i;
	}

    /**
     * Unlike the other multi-byte readers, this one never aligns.
     */
    final char readChar() throws IOException {
        InputStream input = stream;

        int b1 = input.read();
        int b2 = input.read();

        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        position += 2;
        return littleEndian ? (char) ((b2 << 8) + (b1 << 0)) : (char) ((b1 << 8) + (b2 << 0));
    }

    final long readUnsignedInt(String s, String attrName) throws IOException {
        if (aligned) {
            align(4);
        }
        InputStream in = stream;
        long ch1 = in.read();
        long ch2 = in.read();
        long ch3 = in.read();
        long ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Working in long keeps the top bit from becoming a sign bit, so bytes FF FF FF FF give
        // 4294967295.
        long result = littleEndian?(ch4 << 24 | ch3 << 16 | ch2 << 8 | ch1 << 0):(ch1 << 24 | ch2 << 16 | ch3 << 8 | ch4 << 0);

        position += 4;
        traceValue(s, attrName, result);
        return result;
	}

	final int readUnsignedShort(String s, String attrName)
		throws IOException
	{
		if (aligned)
			align(2);
		InputStream in = stream;
		int i = in.read();
		int j = in.read();
		if ((i | j) < 0)
			throw new EOFException();
		int k = littleEndian ? (j << 8) + (i << 0) : (i << 8) + (j << 0);
        position += 2;
        traceValue(s, attrName, k);
		return k;
	}

	final int readUnsignedByte(String s, String attrName)
		throws IOException
	{
		int i = stream.read();
		if (i < 0)
			throw new EOFException();
		position++;
		traceValue(s, attrName, i);
		return i;
	}

	/*
	 * Reads a length-prefixed modified UTF-8 string.
	 */
	final String readUtf(DataInput input)
		throws IOException
	{
		// The prefix counts bytes, not characters. Each character takes at least one byte, so an
		// array of that size is always large enough.
		int length = input.readUnsignedShort();

		char[] chars = new char[length];

		int charCount = 0;
		int bytesRead = 0;

		while (bytesRead < length)
		{
			int first = input.readUnsignedByte();
			// The top four bits of the first byte choose the form: 0–7 is a one-byte character,
			// 12–13 starts a two-byte character, 14 starts a three-byte character, and anything
			// else is rejected. For example, C3 A9 gives (3<<6)|0x29 = 0xE9.
			switch (first >> 4)
			{
    		case 0 :
    		case 1 :
	    	case 2 :
	    	case 3 :
	    	case 4 :
	    	case 5 :
	    	case 6 :
	    	case 7 :
				bytesRead++;
				chars[(charCount++)] = ((char)first);
				break;
			case 12 :
			case 13 :
				bytesRead += 2;
				// The declared length is checked before the continuation bytes are read, so a
				// sequence cannot run past the prefix's byte count.
				if (bytesRead > length)
					throw new UTFDataFormatException();
				int second = input.readUnsignedByte();
				if ((second & 0xC0) != 128)
					throw new UTFDataFormatException();
				chars[(charCount++)] = ((char)((first & 0x1F) << 6 | second & 0x3F));
				break;
			case 14 :
				bytesRead += 3;
				if (bytesRead > length)
					throw new UTFDataFormatException();
				second = input.readUnsignedByte();
				int third = input.readUnsignedByte();
				if (((second & 0xC0) != 128) || ((third & 0xC0) != 128))
					throw new UTFDataFormatException();
				chars[(charCount++)] = ((char)((first & 0xF) << 12 | (second & 0x3F) << 6 | (third & 0x3F) << 0));
				break;
			default :
				throw new UTFDataFormatException();
			}
		}
		return new String(chars, 0, charCount);
	}

	final int skipBytes(int count)
		throws IOException
	{
		int skipped = 0;
		InputStream in = stream;
		while (skipped < count)
		{
			long n = in.skip(count - skipped);
			// skip may return 0 without being at end of stream. Reading a single byte then tells
			// real end of stream apart and still makes progress.
			if (n <= 0)
			{
				if (in.read() < 0)
					throw new EOFException();
				n = 1;
			}
			skipped += (int)n;
		}
		position += count;
		return count;
	}

	/**
	 * A static decode from an array with no position or alignment effects. For bytes 01 02 03 04,
	 * little-endian gives 0x04030201 and big-endian gives 0x01020304.
	 */
	static long decodeUnsignedInt(boolean littleEndian, byte[] bytes, int offset)
	{
		long byte3 = bytes[offset + 3] & 0xFF;
		long byte2 = bytes[offset + 2] & 0xFF;
		long byte1 = bytes[offset + 1] & 0xFF;
		long byte0 = bytes[(offset + 0)] & 0xFF;
		return littleEndian ? byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0 << 0 : byte0 << 24 | byte1 << 16 | byte2 << 8 | byte3 << 0;
	}

	/**
	 * Reads three 32-bit counts, then as many 16-bit characters as the
	 * first count gives.
	 */
    String readCountedString(String s) throws IOException {
        traceBegin(unmask(""));
        StringBuffer sb = new StringBuffer();

        long count = readUnsignedInt(unmask(""), unmask(""));
        // The second and third counts are read only to consume them, and their values are
        // discarded.
        readUnsignedInt(unmask(""), unmask(""));
        readUnsignedInt(unmask(""), unmask(""));


        for (int i = 0; i < count; i++) {
            // When aligned is set, each 16-bit unit goes through readUnsignedShort and so is
            // 2-aligned.
            sb.append((char) readUnsignedShort(null, null));
        }
        traceValue(unmask(""), s, sb.toString());
        traceEnd();
        return(sb.toString());
    }


	String readAsciiString(String s)
		throws IOException
	{
		traceBegin(unmask(""));
		StringBuffer sb = new StringBuffer();
		// Stops at the first zero byte, which is consumed but not appended, and also when read
		// returns -1. The +1 below accounts for the terminator.
		for (int i = stream.read(); i > 0; i = stream.read())
			sb.append((char)i);
		position += sb.length() + 1;
		traceValue(unmask(""), s, sb.toString());
		traceEnd();
		return sb.toString();
	}

	String readWideString(String s)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();
		// Reads 16-bit units up to a zero unit. The terminator is consumed but not appended to the
		// result.
		for (int i = readUnsignedShort(null, null); i != 0; i = readUnsignedShort(null, null))
			sb.append((char)i);
        traceValue(unmask(""), s, sb.toString());
		return sb.toString();
	}

	String readFixedChars(String s, int len)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();
        // Reads exactly len units and expects no terminator.
        for (int i = 0; i < len; i++) {
            sb.append((char) readUnsignedShort(null, null));
        }
        traceValue(unmask(""), s, sb.toString());
        return(sb.toString());
    }

    /**
     * Never aligns. Callers that need 8-byte alignment use readAlignedLong, which aligns whether
     * or not aligned is set.
     */
    long readLong(String s, String attrName) throws IOException {

        InputStream in = stream;
        long b0 = in.read();
        long b1 = in.read();
        long b2 = in.read();
        long b3 = in.read();
        long b4 = in.read();
        long b5 = in.read();
        long b6 = in.read();
        long b7 = in.read();
            if ((b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7) < 0) {
            throw new EOFException();
        }
        long v = littleEndian ? (b7 << 56 | b6 << 48 | b5 << 40 | b4 << 32 | b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0) : (b0 << 56 | b1 << 48 | b2 << 40 | b3 << 32 | b4 << 24 | b5 << 16 | b6 << 8 | b7 << 0);
		position += 8;
		traceValue(s, attrName, v);
		return v;
	}

    long readAlignedLong(String s, String s1) throws IOException {
        align(8);
        return(readLong(s, s1));
    }

	final float readFloatValue(String s, String s1)
		throws IOException
	{
		float f = Float.intBitsToFloat(readInt(null, null));
		traceValue(s, s1, f + "");
		return f;
	}

	final double readDoubleValue(String s, String s1)
		throws IOException
	{
		// Aligns to 8 unconditionally through readAlignedLong, then reinterprets the 64 bits as an
		// IEEE double.
		double d = Double.longBitsToDouble(readAlignedLong(null, null));
		traceValue(s, s1, d + "");
		return d;
	}

	final Date readDate(String s)
		throws IOException
	{
		// The value is read as a double and converted to a Date by comDateToJavaDate.
		Date date = comDateToJavaDate(readDoubleValue(null, null));
		traceValue(unmask(""), s, date.toString());
		return date;
	}

	UnmarshalReader createReader(byte[] bytes) { return withBytes(bytes); }
	void alignTo(int boundary) throws IOException { align(boundary); }
	void readBytes(byte[] b, String s) throws IOException { readFully(b, s); }
	void readBytes(byte[] b, int off, int len, String s) throws IOException { readFullyRange(b, off, len, s); }
	String readString(int length, String s) throws IOException { return readFixedString(length, s); }
	/**
	 * Reads one byte per character through readFixedString, not 16-bit units.
	 */
	String readChars(int length, String s) throws IOException { return readFixedString(length, s); }
	// Skips length bytes and gives back the label.
	String skip(int length, String s) throws IOException { readFully(new byte[length], s); return s; }
	String readUnicodeString(String s, int len) throws IOException { return readFixedChars(s, len); }
	String readWideChars(String s, int len) throws IOException { return readFixedChars(s, len); }
	String readBstr(String s) throws IOException { return readCountedString(s); }
	/**
	 * Reads only four bytes and returns them zero-extended, not a 64-bit value.
	 */
	long readUnsignedLong(String s, String s1) throws IOException { return readUnsignedInt(s, s1); }

	/**
	 * XORs each character with one of five keys chosen by its index modulo 5, so the cycle repeats
	 * every five characters. The same call reverses itself, and an empty input comes back empty.
	 */
	private static String unmask(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			char c = chars[i];
			int key;
			switch (i % 5)
			{
			case 0 :
				key = 26;
				break;
			case 1 :
				key = 103;
				break;
			case 2 :
				key = 86;
				break;
			case 3 :
				key = 44;
				break;
			default :
				key = 28;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		return new String(chars);
	}
}
