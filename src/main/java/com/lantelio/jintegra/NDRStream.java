/*
 * Holds the state that the NDR writer and reader share: byte order, the aligning switch, the
 * position that padding is computed from, a referent-id counter and an indented trace output. The
 * many one-line aliases forward to setAligning, beginGroup or endGroup, so trace sections nest
 * without reading or writing bytes. Static helpers convert between Java dates and OLE DATE values
 * and build a BigDecimal from the parts of a COM DECIMAL. dump prints a byte array in hex.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

/**
 * Common state of the NDR writer and reader: byte order, alignment, the
 * position that alignment counts from, the referent ids shared between a
 * stream and its children, and the trace of the values that pass.
 */
abstract class NDRStream
{
	static PrintStream traceStream;
	static PrintStream defaultOut;
	static final double MS_PER_DAY = 86400000.0;
	// 1899-12-30 00:00, the day zero of an OLE DATE, in ms from 1970-01-01
	static final long COM_EPOCH = -2209161600000L;

	boolean littleEndian;
	boolean aligned;
	int position;
	boolean tracing;
	/**
	 * A one-element counter array; streams that share this object draw ids from one sequence, and
	 * the first id handed out is 0x20004.
	 */
	Object sharedContext = new int[] { 0x20000 };
	PrintStream out;
	/**
	 * Nesting level of trace groups; each level indents a trace line by one space.
	 */
	int depth;

	NDRStream(boolean littleEndian, PrintStream trace)
	{
		this.littleEndian = littleEndian;
		out = trace;
		tracing = trace != null;
	}

	//--------------------------------------------------------------------
	int paddingFor(int n)
	{
		// Bytes needed to reach the next multiple of n: at position 5 with n = 4 this is 3, and at
		// position 8 it is 0.
		return (n - position % n) % n;
	}

	int alignmentRemainder(int n)
	{
		return position % n;
	}

	int position()
	{
		return position;
	}

	int getPosition()
	{
		return position;
	}

	int getOffset()
	{
		return position;
	}

	boolean isLittleEndian()
	{
		return littleEndian;
	}

	void setLittleEndian(boolean b)
	{
		littleEndian = b;
	}

	void setAligning(boolean b)
	{
		aligned = b;
	}

	void setFlag(boolean b) { setAligning(b); }
	void writeFlag(boolean b) { setAligning(b); }
	void align(boolean b) { setAligning(b); }
	void setAbsoluteAlignment(boolean b) { setAligning(b); }
	void setVerbose(boolean b) { setAligning(b); }
	void setGrowable(boolean b) { setAligning(b); }

	// A fresh non-zero referent id, from the counter this stream shares
	// with its children.
	int nextPointerId()
	{
		int[] counter = (int[]) sharedContext;
		synchronized (counter)
		{
			// Steps by 4 under the counter's lock, so concurrent streams sharing the counter never
			// get the same id.
			return counter[0] += 4;
		}
	}

	int nextReferentId()
	{
		return nextPointerId();
	}

	//--------------------------------------------------------------------
	// Trace sections: they write and read no bytes.
	//--------------------------------------------------------------------
	void beginGroup(String s)
	{
		if (tracing)
		{
			trace(s, null, "");
			depth++;
		}
	}

	void endGroup()
	{
		// The depth check keeps an unmatched end from going below zero.
		if (tracing && depth > 0)
			depth--;
	}

	void traceBegin(String s) { beginGroup(s); }
	void traceEnd() { endGroup(); }
	void begin(String s) { beginGroup(s); }
	void beginSection(String s) { beginGroup(s); }
	void beginStruct(String s) { beginGroup(s); }
	void setLabel(String s) { beginGroup(s); }
	void writeLabel(String s) { beginGroup(s); }
	void writeString(String s) { beginGroup(s); }
	void readLabel(String s) { beginGroup(s); }
	void expectLabel(String s) { beginGroup(s); }
	void readString(String s) { beginGroup(s); }
	void align(String s) { beginGroup(s); }
	void end() { endGroup(); }
	void endSection() { endGroup(); }
	void endStruct() { endGroup(); }
	void endEntry() { endGroup(); }
	void alignStream() { endGroup(); }
	void finish() { endGroup(); }
	void endBlock() { endGroup(); }
	void close() { endGroup(); }

	//--------------------------------------------------------------------
	void trace(String kind, String name, Object v)
	{
		if (!tracing)
			return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < depth; i++)
			sb.append(' ');
		sb.append(kind == null ? "" : kind + ' ').append(name == null ? "" : name + ' ');
		if (v instanceof byte[])
			appendHex(sb, (byte[]) v, ((byte[]) v).length);
		else
			sb.append(v);
		out.println(sb);
	}

	void traceValue(String kind, String name, Object v)
	{
		trace(kind, name, v);
	}

	void trace(byte[] pdu)
	{
		if (tracing)
			dump(pdu, pdu.length, out);
	}

	void traceBytes(byte[] pdu)
	{
		trace(pdu);
	}

	static void dump(byte[] b, int len, PrintStream out)
	{
		if (out == null)
			return;
		for (int i = 0; i < len; i += 16)
		{
			StringBuffer sb = new StringBuffer();
			// Each line starts with its offset as two bytes, e.g. 0020 for the third line.
			appendHex(sb, new byte[] { (byte) (i >> 8), (byte) i }, 2);
			sb.append(' ');
			byte[] line = new byte[Math.min(16, len - i)];
			System.arraycopy(b, i, line, 0, line.length);
			appendHex(sb, line, line.length);
			out.println(sb);
		}
	}

	static void appendHex(StringBuffer sb, byte[] b, int len)
	{
		for (int i = 0; i < len; i++)
			sb.append(Integer.toHexString(0x100 | b[i] & 0xff).substring(1));
	}

	//--------------------------------------------------------------------
	// OLE DATE: days since 1899-12-30 in local time; for values below zero
	// the fraction still counts forward through the day.
	//--------------------------------------------------------------------
	static double javaDateToComDate(Date date)
	{
		long t = date.getTime();
		// Shifts the UTC instant to local wall-clock time, then to milliseconds since day zero.
		long ms = t + TimeZone.getDefault().getOffset(t) - COM_EPOCH;
		double days = Math.floor(ms / MS_PER_DAY);
		double frac = (ms - days * MS_PER_DAY) / MS_PER_DAY;
		// For a time a quarter day before day zero, ms is -0.25 day, so days = -1 and frac = 0.75,
		// and the result is -1.75.
		return days < 0 ? days - frac : days + frac;
	}

	static Date comDateToJavaDate(double d)
	{
		// Truncates toward zero, so for -1.75 whole = -1 and the fraction 0.75 counts forward from
		// day -1, giving -0.25 day, which reverses javaDateToComDate.
		double whole = d < 0 ? Math.ceil(d) : Math.floor(d);
		long local = Math.round(whole * MS_PER_DAY + Math.abs(d - whole) * MS_PER_DAY) + COM_EPOCH;
		TimeZone tz = TimeZone.getDefault();
		// The inner getOffset estimates the UTC instant, and the offset in force at that instant
		// is the one subtracted, which keeps the result right near a daylight-saving change.
		return new Date(local - tz.getOffset(local - tz.getOffset(local)));
	}

	// COM DECIMAL: 96-bit magnitude from its high 32 and low 64 bits.
	static BigDecimal toBigDecimal(int scale, int sign, long hi32, long lo64)
	{
		// lo64 is split into its upper 63 bits and its lowest bit so that a set top bit counts as
		// unsigned: lo64 = -1 gives 2^64 - 1, not -1.
		BigInteger m = BigInteger.valueOf(hi32 & 0xffffffffL).shiftLeft(64)
				.or(BigInteger.valueOf(lo64 >>> 1).shiftLeft(1)).or(BigInteger.valueOf(lo64 & 1));
		// Bit 0x80 of sign marks a negative value, and scale is masked to the range 0 to 255.
		return new BigDecimal((sign & 0x80) != 0 ? m.negate() : m, scale & 0xff);
	}
}
