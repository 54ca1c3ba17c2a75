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
	MarshalWriter cloneStream(boolean flag) {
		if (!flag) {
			return cloneStream();
		}

		MarshalWriter marshalwriter = cloneStream();
		marshalwriter.sharedContext = sharedContext;
		return marshalwriter;
	}
	//--------------------------------------------------------------------
	MarshalWriter(boolean flag, PrintStream printstream) {
		super(flag, printstream);
		buffer = new ByteArrayOutputStream();
	}
	//--------------------------------------------------------------------
	final void writePadding(int i) throws IOException {
		if (!aligned) {
			return;
		}

		int j = paddingFor(i);

		if (j > 0) {
			byte abyte0[] = new byte[j];
			writeBytes(abyte0, 0, j, unscramble("") + i + unscramble(""));
		}
	}
	//--------------------------------------------------------------------
	final void flush() throws IOException {
		buffer.flush();
	}
	//--------------------------------------------------------------------
	static void encodeShort(byte encoding[], int offset, int i, boolean flag) {
		if (flag) {
			encoding[offset] = (byte)(i >>> 0 & 255);
			encoding[offset + 1] = (byte)(i >>> 8 & 255);
			if (Dispatch.flowFlag == 0) return;
		}

		encoding[offset] = (byte)(i >>> 8 & 255);
		encoding[offset + 1] = (byte)(i >>> 0 & 255);
	}
	//--------------------------------------------------------------------
	final void writeBytes(byte abyte0[], int i, int j, String s)
			throws IOException {
		buffer.write(abyte0, i, j);
		position += j;

		if (tracing && s != null) {
			byte abyte1[] = new byte[j];
			System.arraycopy(abyte0, i, abyte1, 0, j);
			trace(unscramble(""), s, abyte1);
		}
	}
	//--------------------------------------------------------------------
	final void writeLabeledString(String s, String s1) throws IOException {
		byte abyte0[] = s.getBytes();
		buffer.write(abyte0, 0, abyte0.length);
		position += abyte0.length;

		if (tracing) {
			trace(unscramble(""), "" + s1 + "" + abyte0.length + "",
					s);
		}
	}
	//--------------------------------------------------------------------
	final void writeBoolean(boolean flag) throws IOException {
		buffer.write(flag ? 1 : 0);
		position++;
	}
	//--------------------------------------------------------------------
	final void writeLongRaw(long l) throws IOException {

		int i = 8;
		OutputStream outputstream = buffer;
		boolean flag = littleEndian;

		if (flag) {

			outputstream.write((int) (l >>> 0) & 255);

			outputstream.write((int) (l >>> 8) & 255);

			outputstream.write((int) (l >>> 16) & 255);

			outputstream.write((int) (l >>> 24) & 255);

			outputstream.write((int) (l >>> 32) & 255);

			outputstream.write((int) (l >>> 40) & 255);

			outputstream.write((int) (l >>> 48) & 255);

			outputstream.write((int) (l >>> 56) & 255);

			if (Dispatch.flowFlag == 0) {

				position += i;
				return;
			}
		}

		outputstream.write((int) (l >>> 56) & 255);

		outputstream.write((int) (l >>> 48) & 255);

		outputstream.write((int) (l >>> 40) & 255);

		outputstream.write((int) (l >>> 32) & 255);

		outputstream.write((int) (l >>> 24) & 255);

		outputstream.write((int) (l >>> 16) & 255);

		outputstream.write((int) (l >>> 8) & 255);

		outputstream.write((int) (l >>> 0) & 255);

		position += i;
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
		byte abyte0[] = bigdecimal.movePointRight(bigdecimal.scale()).toBigInteger().abs().toByteArray();

		if (abyte0.length > 12 && (abyte0.length != 13 || abyte0[0] != 0)) {
			throw new NumberFormatException(ErrorMessages.translate(ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, bigdecimal, Integer.toString(abyte0.length)));
		}
		byte abyte1[] = abyte0;
		byte abyte2[] = new byte[12];
		int l = abyte1[0] == 0 ? 1 : 0;
		int i1 = abyte1.length - l;
		int k = 12 - i1;
		if (i1 != 0) {
			System.arraycopy(abyte1, l, abyte2, k, i1);
		}
		long l1 = UnmarshalReader.decodeUnsignedInt(false, abyte2, 0);
		long l3 = UnmarshalReader.decodeUnsignedInt(false, abyte2, 4) << 32
				| UnmarshalReader.decodeUnsignedInt(false, abyte2, 8);
		writeUnsignedInt(l1, unscramble(""), unscramble(""));
		writeAlignedLongLabeled(l3, unscramble(""), unscramble(""));
		endGroup();
	}
	//--------------------------------------------------------------------
	final void writeInt(int i, String s, String s1) throws IOException {
	
		OutputStream outputstream = buffer;
		writePadding(4);
	
		boolean flag = littleEndian;
	
		if (flag) {
	
			outputstream.write(i >>> 0 & 255);
	
			outputstream.write(i >>> 8 & 255);
	
			outputstream.write(i >>> 16 & 255);
	
			outputstream.write(i >>> 24 & 255);
	
			if (Dispatch.flowFlag == 0) {
	
				position += 4;
	
				if (tracing) {
	
					trace(s, s1, i);
				}
	
				return;
			}
		}
	
		outputstream.write(i >>> 24 & 255);
	
		outputstream.write(i >>> 16 & 255);
	
		outputstream.write(i >>> 8 & 255);
	
		outputstream.write(i >>> 0 & 255);
	
		position += 4;
	
		if (tracing) {
	
			trace(s, s1, i);
		}
	}
	//--------------------------------------------------------------------
	final void writeShort(int i, String s, String s1) throws IOException {
	
		OutputStream outputstream = buffer;
		writePadding(2);
	
		boolean flag = littleEndian;
	
		if (flag) {
	
			outputstream.write(i >>> 0 & 255);
	
			outputstream.write(i >>> 8 & 255);
	
			if (Dispatch.flowFlag == 0) {
	
				position += 2;
	
				if (tracing) {
	
					trace(s, s1, i);
				}
	
				return;
			}
	
		}
		outputstream.write(i >>> 8 & 255);
	
		outputstream.write(i >>> 0 & 255);
	
		position += 2;
	
		if (tracing) {
	
			trace(s, s1, i);
		}
	}
	//--------------------------------------------------------------------
	final void writeByte(int i, String s, String s1) throws IOException {

	    buffer.write(i);
	    position++;

	    if (tracing) {

	      trace(s, s1, i);
	    }

	}

	//--------------------------------------------------------------------
	final void writeUnsignedInt(long l, String s, String s1) throws IOException {
		OutputStream outputstream = buffer;
		writePadding(4);
	
		boolean flag = littleEndian;
	
		if (flag) {
	
			outputstream.write((int) (l >>> 0 & 255L));
	
			outputstream.write((int) (l >>> 8 & 255L));
	
			outputstream.write((int) (l >>> 16 & 255L));
	
			outputstream.write((int) (l >>> 24 & 255L));
	
			if (Dispatch.flowFlag == 0) {
	
				position += 4;
	
				if (tracing) {
	
					trace(s, s1, l);
				}
	
				return;
			}
	
		}
		outputstream.write((int) (l >>> 24 & 255L));
	
		outputstream.write((int) (l >>> 16 & 255L));
	
		outputstream.write((int) (l >>> 8 & 255L));
	
		outputstream.write((int) (l >>> 0 & 255L));
	
		position += 4;
	
		if (tracing) {
	
			trace(s, s1, l);
		}
	}
	
	//--------------------------------------------------------------------
	final void writeLong8(long l, String s, String s1) throws IOException {

		OutputStream outputstream = buffer;
		boolean flag = littleEndian;
        
		if (flag) {

			outputstream.write((int) (l >>> 0 & 255L));

			outputstream.write((int) (l >>> 8 & 255L));

			outputstream.write((int) (l >>> 16 & 255L));

			outputstream.write((int) (l >>> 24 & 255L));

			outputstream.write((int) (l >>> 32 & 255L));

			outputstream.write((int) (l >>> 40 & 255L));

			outputstream.write((int) (l >>> 48 & 255L));

			outputstream.write((int) (l >>> 56 & 255L));

			if (Dispatch.flowFlag == 0) {

				position += 8;

				if (tracing) {

					trace(s, s1, l);

				}

				return;
			}
		}

		outputstream.write((int) (l >>> 56 & 255L));

		outputstream.write((int) (l >>> 48 & 255L));

		outputstream.write((int) (l >>> 40 & 255L));

		outputstream.write((int) (l >>> 32 & 255L));

		outputstream.write((int) (l >>> 24 & 255L));

		outputstream.write((int) (l >>> 16 & 255L));

		outputstream.write((int) (l >>> 8 & 255L));

		outputstream.write((int) (l >>> 0 & 255L));

		position += 8;

		if (tracing) {

			trace(s, s1, l);

		}

	}

	//--------------------------------------------------------------------
	final void writeAlignedLongLabeled(long l, String s, String s1) throws IOException {

		writePadding(8);
		writeLong8(l, s, s1);

	}


	//--------------------------------------------------------------------
	final void writeShortLabeled(int i, String s, String s1) throws IOException {
		writeShort(i, s, s1);
	}

	//--------------------------------------------------------------------
	final void writeByteLabeled(int i, String s, String s1) throws IOException 
{
		writeByte(i, s, s1);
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
	final void writeShortRaw(int i) throws IOException {
		OutputStream outputstream = buffer;
		writePadding(2);
		boolean flag = littleEndian;
	
		if (flag) {
			outputstream.write(i >>> 0 & 255);
			outputstream.write(i >>> 8 & 255);
			if (Dispatch.flowFlag == 0) {
				position += 2;
				return;
			}
		}
		outputstream.write(i >>> 8 & 255);
		outputstream.write(i >>> 0 & 255);
		position += 2;
	}

	//--------------------------------------------------------------------
	final void writeUtf16Chars(String s, String s1) throws IOException {
		int j = s.length();
		for (int i = 0; i < j; i++) {
			writeShortRaw(s.charAt(i));
		}
		if (tracing) {
			a_traceString(s1, s);
		}
	}
	//--------------------------------------------------------------------
	// Writes the string as a big-endian length followed by modified UTF-8.
	//--------------------------------------------------------------------
	final void writeUtf8(String s) throws IOException {
		OutputStream outputstream = buffer;
		int j = s.length();
		int l = 0;

		for (int k = 0; k < j; k++) {
			char c2 = s.charAt(k);
			if (c2 >= '\u0001' && c2 <= '\u007f') {
				l++;
				if (Dispatch.flowFlag == 0) {
					continue;
				}
			}
			if (c2 > '\u07ff') {
				l += 3;
				if (Dispatch.flowFlag != 0) {
					l += 2;
				}
			} else {
				l += 2;
			}
		}

		if (l > 65535) {
			throw new UTFDataFormatException();
		}
		outputstream.write(l >>> 8 & 255);
		outputstream.write(l >>> 0 & 255);

		for (int i = 0; i < j; i++) {
			char c2 = s.charAt(i);
			if (c2 >= '\u0001' && c2 <= '\u007f') {
				outputstream.write(c2);
				if (Dispatch.flowFlag == 0) {
					continue;
				}
			}
			if (c2 > '\u07ff') {
				outputstream.write(224 | c2 >> 12 & 15);
				outputstream.write(128 | c2 >> 6 & 63);
				outputstream.write(128 | c2 >> 0 & 63);
				position += 2;
				if (Dispatch.flowFlag != 0) {
					outputstream.write(192 | c2 >> 6 & 31);
					outputstream.write(128 | c2 >> 0 & 63);
					position++;
				}
			} else {
				outputstream.write(192 | c2 >> 6 & 31);
				outputstream.write(128 | c2 >> 0 & 63);
				position++;
			}
		}

		position += j + 2;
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
	private void a_traceString(String s1, String s) {
		trace(unscramble(""), s1, s);
	}
	//--------------------------------------------------------------------
	byte[] toByteArray() { return toByteArray2(); }
	MarshalWriter createChild() { return cloneStream(true); }
	MarshalWriter newWriter(boolean flag) { return cloneStream(flag); }
	void align(int i) throws IOException { writePadding(i); }
	void alignTo(int i) throws IOException { writePadding(i); }
	// Moves the alignment origin on by n bytes that a header put in front later.
	void reserve(int n) { position += n; }
	void writeUnsignedShort(int i, String s, String s1) throws IOException { writeShort(i, s, s1); }
	void writeUnsignedByte(int i, String s, String s1) throws IOException { writeByte(i, s, s1); }
	void writeUnsignedLong(long l, String s, String s1) throws IOException { writeUnsignedInt(l, s, s1); }
	void writeHyper(long l, String s, String s1) throws IOException { writeAlignedLongLabeled(l, s, s1); }
	void writeLong(long l, String s, String s1) throws IOException { writeAlignedLongLabeled(l, s, s1); }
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
