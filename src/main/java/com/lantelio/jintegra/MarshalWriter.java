package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

final class MarshalWriter extends NDRStream {
	ByteArrayOutputStream buffer;
	static int callIdCounter = 1;
	static Object callIdLock = new Object();

	//--------------------------------------------------------------------
	byte[] toByteArray2() {
		return buffer.toByteArray();
	}
	//--------------------------------------------------------------------
	// Generates the next call id, wrapping back to 1 at 65535.
	//--------------------------------------------------------------------
	int nextCallId() {
		synchronized (callIdLock) {
			if (callIdCounter == 65535) {
				callIdCounter = 1;
			}

			return callIdCounter++;
		}
	}
	//--------------------------------------------------------------------
	MarshalWriter cloneStream() {
		MarshalWriter copy = new MarshalWriter(littleEndian, NDRStream.traceStream);
		copy.aligned = aligned;
		return copy;
	}
	//--------------------------------------------------------------------
	MarshalWriter cloneStream(boolean shareIds) {
		if (!shareIds) {
			return cloneStream();
		}

		MarshalWriter copy = cloneStream();
		copy.sharedContext = sharedContext;
		return copy;
	}
	//--------------------------------------------------------------------
	MarshalWriter(boolean littleEndian, PrintStream trace) {
		super(littleEndian, trace);
		buffer = new ByteArrayOutputStream();
	}
	//--------------------------------------------------------------------
	final void writePadding(int boundary) throws IOException {
		if (!aligned) {
			return;
		}

		int padding = paddingFor(boundary);

		if (padding > 0) {
			writeBytes(new byte[padding], 0, padding, unscramble("") + boundary + unscramble(""));
		}
	}
	//--------------------------------------------------------------------
	final void flush() throws IOException {
		buffer.flush();
	}
	//--------------------------------------------------------------------
	static void encodeShort(byte encoding[], int offset, int value, boolean littleEndian) {
		if (littleEndian) {
			encoding[offset] = (byte)(value >>> 0 & 255);
			encoding[offset + 1] = (byte)(value >>> 8 & 255);
			if (Dispatch.flowFlag == 0) return;
		}

		encoding[offset] = (byte)(value >>> 8 & 255);
		encoding[offset + 1] = (byte)(value >>> 0 & 255);
	}
	//--------------------------------------------------------------------
	final void writeBytes(byte bytes[], int offset, int length, String label)
			throws IOException {
		buffer.write(bytes, offset, length);
		position += length;

		if (tracing && label != null) {
			byte copy[] = new byte[length];
			System.arraycopy(bytes, offset, copy, 0, length);
			trace(unscramble(""), label, copy);
		}
	}
	//--------------------------------------------------------------------
	final void writeLabeledString(String s, String label) throws IOException {
		byte bytes[] = s.getBytes();
		buffer.write(bytes, 0, bytes.length);
		position += bytes.length;

		if (tracing) {
			trace(unscramble(""), "" + label + "" + bytes.length + "",
					s);
		}
	}
	//--------------------------------------------------------------------
	final void writeBoolean(boolean value) throws IOException {
		buffer.write(value ? 1 : 0);
		position++;
	}
	//--------------------------------------------------------------------
	final void writeLongRaw(long value) throws IOException {

		int size = 8;
		OutputStream outputstream = buffer;
		if (littleEndian) {

			outputstream.write((int) (value >>> 0) & 255);

			outputstream.write((int) (value >>> 8) & 255);

			outputstream.write((int) (value >>> 16) & 255);

			outputstream.write((int) (value >>> 24) & 255);

			outputstream.write((int) (value >>> 32) & 255);

			outputstream.write((int) (value >>> 40) & 255);

			outputstream.write((int) (value >>> 48) & 255);

			outputstream.write((int) (value >>> 56) & 255);

			if (Dispatch.flowFlag == 0) {

				position += size;
				return;
			}
		}

		outputstream.write((int) (value >>> 56) & 255);

		outputstream.write((int) (value >>> 48) & 255);

		outputstream.write((int) (value >>> 40) & 255);

		outputstream.write((int) (value >>> 32) & 255);

		outputstream.write((int) (value >>> 24) & 255);

		outputstream.write((int) (value >>> 16) & 255);

		outputstream.write((int) (value >>> 8) & 255);

		outputstream.write((int) (value >>> 0) & 255);

		position += size;
	}
	//--------------------------------------------------------------------
	final void writeAlignedLong(long l) throws IOException {
		writePadding(8);
		writeLongRaw(l);
	}
	//--------------------------------------------------------------------
	// Writes a COM DECIMAL: reserved word, scale, sign, then the 96-bit
	// magnitude as a high 32-bit part followed by a low 64-bit part.
	//--------------------------------------------------------------------
	final void writeDecimal(BigDecimal bigdecimal, String s) throws IOException {
		beginGroup(unscramble("") + s);
		if (aligned) {
			writePadding(8);
		}
		writeShort(14, unscramble(""), unscramble(""));
		if (bigdecimal.scale() < 0) bigdecimal = bigdecimal.setScale(0); // the scale byte holds 0..28 only

		writeByte(bigdecimal.scale(), unscramble(""), unscramble(""));

		if (bigdecimal.signum() < 0) {
			writeByte(128, unscramble(""), unscramble(""));
			if (Dispatch.flowFlag != 0) {
				writeByte(0, unscramble(""), unscramble(""));
			}
		}
		else {
			writeByte(0, unscramble(""), unscramble(""));
		}
		bigdecimal.toBigInteger();
		byte magnitude[] = bigdecimal.movePointRight(bigdecimal.scale()).toBigInteger().abs().toByteArray();

		if (magnitude.length > 12 && (magnitude.length != 13 || magnitude[0] != 0)) {
			throw new NumberFormatException(ErrorMessages.translate(ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, bigdecimal, Integer.toString(magnitude.length)));
		}
		byte bytes12[] = new byte[12];
		int skip = magnitude[0] == 0 ? 1 : 0;
		int length = magnitude.length - skip;
		int offset = 12 - length;
		if (length != 0) {
			System.arraycopy(magnitude, skip, bytes12, offset, length);
		}
		long high = UnmarshalReader.decodeUnsignedInt(false, bytes12, 0);
		long low = UnmarshalReader.decodeUnsignedInt(false, bytes12, 4) << 32
				| UnmarshalReader.decodeUnsignedInt(false, bytes12, 8);
		writeUnsignedInt(high, unscramble(""), unscramble(""));
		writeAlignedLongLabeled(low, unscramble(""), unscramble(""));
		endGroup();
	}
	//--------------------------------------------------------------------
	final void writeInt(int value, String s, String s1) throws IOException {
	
		OutputStream outputstream = buffer;
		writePadding(4);
	
		if (littleEndian) {
	
			outputstream.write(value >>> 0 & 255);
	
			outputstream.write(value >>> 8 & 255);
	
			outputstream.write(value >>> 16 & 255);
	
			outputstream.write(value >>> 24 & 255);
	
			if (Dispatch.flowFlag == 0) {
	
				position += 4;
	
				if (tracing) {
	
					trace(s, s1, value);
				}
	
				return;
			}
		}
	
		outputstream.write(value >>> 24 & 255);
	
		outputstream.write(value >>> 16 & 255);
	
		outputstream.write(value >>> 8 & 255);
	
		outputstream.write(value >>> 0 & 255);
	
		position += 4;
	
		if (tracing) {
	
			trace(s, s1, value);
		}
	}
	//--------------------------------------------------------------------
	final void writeShort(int value, String s, String s1) throws IOException {
	
		OutputStream outputstream = buffer;
		writePadding(2);
	
		if (littleEndian) {
	
			outputstream.write(value >>> 0 & 255);
	
			outputstream.write(value >>> 8 & 255);
	
			if (Dispatch.flowFlag == 0) {
	
				position += 2;
	
				if (tracing) {
	
					trace(s, s1, value);
				}
	
				return;
			}
	
		}
		outputstream.write(value >>> 8 & 255);
	
		outputstream.write(value >>> 0 & 255);
	
		position += 2;
	
		if (tracing) {
	
			trace(s, s1, value);
		}
	}
	//--------------------------------------------------------------------
	final void writeByte(int value, String s, String s1) throws IOException {

	    buffer.write(value);
	    position++;

	    if (tracing) {

	      trace(s, s1, value);
	    }

	}

	//--------------------------------------------------------------------
	final void writeUnsignedInt(long value, String s, String s1) throws IOException {
		OutputStream outputstream = buffer;
		writePadding(4);
	
		if (littleEndian) {
	
			outputstream.write((int) (value >>> 0 & 255L));
	
			outputstream.write((int) (value >>> 8 & 255L));
	
			outputstream.write((int) (value >>> 16 & 255L));
	
			outputstream.write((int) (value >>> 24 & 255L));
	
			if (Dispatch.flowFlag == 0) {
	
				position += 4;
	
				if (tracing) {
	
					trace(s, s1, value);
				}
	
				return;
			}
	
		}
		outputstream.write((int) (value >>> 24 & 255L));
	
		outputstream.write((int) (value >>> 16 & 255L));
	
		outputstream.write((int) (value >>> 8 & 255L));
	
		outputstream.write((int) (value >>> 0 & 255L));
	
		position += 4;
	
		if (tracing) {
	
			trace(s, s1, value);
		}
	}
	
	//--------------------------------------------------------------------
	final void writeLong8(long value, String s, String s1) throws IOException {

		OutputStream outputstream = buffer;
		if (littleEndian) {

			outputstream.write((int) (value >>> 0 & 255L));

			outputstream.write((int) (value >>> 8 & 255L));

			outputstream.write((int) (value >>> 16 & 255L));

			outputstream.write((int) (value >>> 24 & 255L));

			outputstream.write((int) (value >>> 32 & 255L));

			outputstream.write((int) (value >>> 40 & 255L));

			outputstream.write((int) (value >>> 48 & 255L));

			outputstream.write((int) (value >>> 56 & 255L));

			if (Dispatch.flowFlag == 0) {

				position += 8;

				if (tracing) {

					trace(s, s1, value);

				}

				return;
			}
		}

		outputstream.write((int) (value >>> 56 & 255L));

		outputstream.write((int) (value >>> 48 & 255L));

		outputstream.write((int) (value >>> 40 & 255L));

		outputstream.write((int) (value >>> 32 & 255L));

		outputstream.write((int) (value >>> 24 & 255L));

		outputstream.write((int) (value >>> 16 & 255L));

		outputstream.write((int) (value >>> 8 & 255L));

		outputstream.write((int) (value >>> 0 & 255L));

		position += 8;

		if (tracing) {

			trace(s, s1, value);

		}

	}

	//--------------------------------------------------------------------
	final void writeAlignedLongLabeled(long value, String s, String s1) throws IOException {

		writePadding(8);
		writeLong8(value, s, s1);

	}


	//--------------------------------------------------------------------
	final void writeShortLabeled(int value, String s, String s1) throws IOException {
		writeShort(value, s, s1);
	}

	//--------------------------------------------------------------------
	final void writeByteLabeled(int value, String s, String s1) throws IOException 
{
		writeByte(value, s, s1);
	}

	//--------------------------------------------------------------------
	final void writeFloat(float f, String s, String s1) throws IOException {
		writeInt(Float.floatToIntBits(f), s, s1);
	}

	//--------------------------------------------------------------------
	final void writeDouble(double d, String s, String s1) throws IOException {
		writeAlignedLongLabeled(Double.doubleToLongBits(d), s, s1);
	}

	//--------------------------------------------------------------------
	final void writeShortRaw(int value) throws IOException {
		OutputStream outputstream = buffer;
		writePadding(2);
		if (littleEndian) {
			outputstream.write(value >>> 0 & 255);
			outputstream.write(value >>> 8 & 255);
			if (Dispatch.flowFlag == 0) {
				position += 2;
				return;
			}
		}
		outputstream.write(value >>> 8 & 255);
		outputstream.write(value >>> 0 & 255);
		position += 2;
	}

	//--------------------------------------------------------------------
	final void writeUtf16Chars(String s, String s1) throws IOException {
		int length = s.length();
		for (int i = 0; i < length; i++) {
			writeShortRaw(s.charAt(i));
		}
		if (tracing) {
			traceString(s1, s);
		}
	}
	//--------------------------------------------------------------------
	// Writes the string as a big-endian length followed by modified UTF-8.
	//--------------------------------------------------------------------
	final void writeUtf8(String s) throws IOException {
		OutputStream outputstream = buffer;
		int length = s.length();
		int utfLength = 0;

		for (int k = 0; k < length; k++) {
			char c = s.charAt(k);
			if (c >= '\u0001' && c <= '\u007f') {
				utfLength++;
				if (Dispatch.flowFlag == 0) {
					continue;
				}
			}
			if (c > '\u07ff') {
				utfLength += 3;
				if (Dispatch.flowFlag != 0) {
					utfLength += 2;
				}
			} else {
				utfLength += 2;
			}
		}

		if (utfLength > 65535) {
			throw new UTFDataFormatException();
		}
		outputstream.write(utfLength >>> 8 & 255);
		outputstream.write(utfLength >>> 0 & 255);

		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c >= '\u0001' && c <= '\u007f') {
				outputstream.write(c);
				if (Dispatch.flowFlag == 0) {
					continue;
				}
			}
			if (c > '\u07ff') {
				outputstream.write(224 | c >> 12 & 15);
				outputstream.write(128 | c >> 6 & 63);
				outputstream.write(128 | c >> 0 & 63);
				position += 2;
				if (Dispatch.flowFlag != 0) {
					outputstream.write(192 | c >> 6 & 31);
					outputstream.write(128 | c >> 0 & 63);
					position++;
				}
			} else {
				outputstream.write(192 | c >> 6 & 31);
				outputstream.write(128 | c >> 0 & 63);
				position++;
			}
		}

		position += length + 2;
	}

	
	//--------------------------------------------------------------------
	void writeUuid(Uuid uuid, String s) throws IOException {
		uuid.writeFields(this);
		if (tracing) {
			trace(unscramble(""), s, uuid.toString());
		}
	}

	//--------------------------------------------------------------------
	final void writeBstr(String s, String s1) throws IOException {
		beginGroup(unscramble("") + s1);
		if (s != null) {
			writeUnsignedInt(s.length(), unscramble(""), unscramble(""));
			writeUnsignedInt(s.length() * 2, unscramble(""), unscramble(""));
			writeUnsignedInt(s.length(), unscramble(""), unscramble(""));
			writeUtf16Chars(s, unscramble(""));
			if (Dispatch.flowFlag == 0) {
				endGroup();
				return;
			}
		}
		writeUnsignedInt(0L, unscramble(""), unscramble(""));
		writeUnsignedInt(-1L, unscramble(""), unscramble(""));
		writeUnsignedInt(0L, unscramble(""), unscramble(""));
		writeUtf16Chars("", unscramble(""));

		endGroup();
	}


	//--------------------------------------------------------------------
	final void writeDate(Date date, String s) throws IOException {
		writeDouble(NDRStream.javaDateToComDate(date), null, null);
		trace(unscramble(""), s, "" + date + "");
	}
	//--------------------------------------------------------------------
	private void traceString(String s1, String s) {
		trace(unscramble(""), s1, s);
	}
	//--------------------------------------------------------------------
	byte[] toByteArray() { return toByteArray2(); }
	MarshalWriter createChild() { return cloneStream(true); }
	MarshalWriter newWriter(boolean shareIds) { return cloneStream(shareIds); }
	void align(int boundary) throws IOException { writePadding(boundary); }
	void alignTo(int boundary) throws IOException { writePadding(boundary); }
	// Moves the alignment origin on by n bytes that a header put in front later.
	void reserve(int n) { position += n; }
	void writeUnsignedShort(int value, String s, String s1) throws IOException { writeShort(value, s, s1); }
	void writeUnsignedByte(int value, String s, String s1) throws IOException { writeByte(value, s, s1); }
	void writeUnsignedLong(long value, String s, String s1) throws IOException { writeUnsignedInt(value, s, s1); }
	void writeHyper(long value, String s, String s1) throws IOException { writeAlignedLongLabeled(value, s, s1); }
	void writeLong(long value, String s, String s1) throws IOException { writeAlignedLongLabeled(value, s, s1); }
	void writeChars(String s, String s1) throws IOException { writeLabeledString(s, s1); }
	void writeWideChars(String s, String s1) throws IOException { writeUtf16Chars(s, s1); }
	//--------------------------------------------------------------------
	// Decodes an embedded string with a repeating five-value XOR key.
	//--------------------------------------------------------------------
	private static String unscramble(String s) {
		char ac[] = s.toCharArray();
		int j = ac.length;
		for (int i = 0; i < j; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 53;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 21;
					break;
			}
			ac[i] = (char) (ac[i] ^ key);
		}
		return new String(ac);
	}
	//--------------------------------------------------------------------
}
