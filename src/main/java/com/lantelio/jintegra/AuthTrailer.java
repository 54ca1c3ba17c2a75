/*
 * Builds, writes and parses a packet header with a fixed layout: two leading bytes, the packet
 * type, flags, a four-byte data representation, fragment and auth lengths, and a call id.
 * Instances are made from field values and emitted with write, or read back from an
 * UnmarshalReader. The static helpers work directly on a raw header byte array at fixed offsets,
 * with no object built. They let a caller learn the byte order, type, flags, fragment length and
 * call id, or overwrite the two length fields later. Constants and flag masks come from the
 * IRpcCommonHeader object that InternalInstanciator returns.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class AuthTrailer implements RpcPacket {
	/**
	 * These offsets follow the order in which write emits its fields: byte, byte, type at 2, flags
	 * at 3, data representation at 4 to 7, fragment length at 8, auth length at 10, then the call
	 * id at 12.
	 */
	private static final int FRAG_LENGTH_OFFSET = 8;

	private static final int AUTH_LENGTH_OFFSET = 10;

	private static final int CALL_ID_OFFSET = 12;

	private static final int FLAGS_OFFSET = 3;

	private static final int DREP_OFFSET = 4;

	private int packetType;

	private int flags;

	private byte[] dataRep = new byte[4];

	private int fragLength = 72;

	private int authLength;

	private long callId;

	int getFragLength() {
		return fragLength;
	}

	int getAuthLength() {
		return authLength;
	}

	int getPacketType() {
		return packetType;
	}

	long getCallId() {
		return callId;
	}

	/**
	 * Returns true only when every bit of the getValue(27) mask is set in this instance's flags,
	 * whereas the static overload accepts any overlapping bit.
	 */
	boolean hasObjectUuid() {
		IRpcCommonHeader rpcPduHeaders = (IRpcCommonHeader) InternalInstanciator
				.getObj(this);
		return (flags & rpcPduHeaders
				.getValue(27)) == rpcPduHeaders
				.getValue(27);
	}

	/**
	 * Reads the flags byte straight from a raw header; the mask is taken from a fresh
	 * AuthFlagHeader rather than from an AuthTrailer.
	 */
	static boolean hasObjectUuid(byte[] buffer) throws IOException {
		IRpcCommonHeader rpcPduHeaders = (IRpcCommonHeader) InternalInstanciator
				.getObj(new AuthFlagHeader());
		return (buffer[FLAGS_OFFSET] & rpcPduHeaders
				.getValue(27)) != 0;
	}

	/**
	 * Only the high nibble of the first data-representation byte counts. write stores 0x10 there
	 * for a little-endian writer and 0 otherwise, so any nonzero high nibble reads as
	 * little-endian.
	 */
	static boolean isLittleEndian(byte[] buffer) {
		return (buffer[DREP_OFFSET] & 0xf0) != 0;
	}

	/**
	 * The byte comes back signed, so type values above 127 are negative unless the caller masks
	 * with 0xff.
	 */
	static byte getPacketType(byte[] headers) throws IOException {
		return headers[2];
	}

	/**
	 * Wraps just the two bytes at offset 8 and hands le to the reader. In little-endian order,
	 * bytes 0x48 0x00 mean 72; read the other way they mean 18432.
	 */
	static int readFragLength(byte[] buffer, boolean le) throws IOException {
		ByteArrayInputStream input = new ByteArrayInputStream(buffer,
				FRAG_LENGTH_OFFSET, 2);
		return new UnmarshalReader(le, input, null)
				.readUnsignedShort(null, null);
	}

	static long readCallId(byte[] buffer, boolean le) throws IOException {
		return UnmarshalReader.decodeUnsignedInt(le, buffer,
				CALL_ID_OFFSET);
	}

	static boolean isLastFragment(byte[] headers) throws IOException {
		IRpcCommonHeader rpcPduHeaders = (IRpcCommonHeader) InternalInstanciator
				.getObj(new FragmentHeader());
		return (headers[FLAGS_OFFSET] & rpcPduHeaders
				.getValue(25)) != 0;
	}

	/**
	 * Serializes both shorts with the given byte order, then copies output bytes 0-1 to offset 8
	 * and bytes 2-3 to offset 10. The buffer must be at least 12 bytes long or arraycopy throws.
	 */
	static void writeLengths(byte[] buffer, int fragLength, int authLength,
			boolean le) throws IOException {
		MarshalWriter out = new MarshalWriter(le, null);
		out.writeShortLabeled(fragLength,
				null,
				null);
		out.writeShortLabeled(authLength, null,
				null);
		byte[] fragBytes = out.toByteArray2();
		System.arraycopy(fragBytes, 0, buffer,
				FRAG_LENGTH_OFFSET, 2);
		System.arraycopy(fragBytes, 2, buffer,
				AUTH_LENGTH_OFFSET, 2);
	}

	/**
	 * The shorter constructors default the lengths they lack to zero.
	 */
	AuthTrailer(int packetType, int flags, long callId) throws IOException {
		this(packetType, flags, callId, 0, 0);
	}

	AuthTrailer(int packetType, int flags, long callId, int fragLength)
			throws IOException {
		this(packetType, flags, callId, fragLength, 0);
	}

	AuthTrailer(int packetType, int flags, long callId, int fragLength,
			int authLength) throws IOException {
		this.packetType = packetType;
		this.flags = flags;
		this.fragLength = fragLength;
		this.authLength = authLength;
		this.callId = callId;
	}

	/**
	 * The field order here is what the static offset helpers depend on. The call id is left out
	 * when packetType equals getValue(8), so such a header ends after the auth length.
	 */
	final void write(MarshalWriter out) throws IOException {
		out.writeString(decodeString(""));
		IRpcCommonHeader header = (IRpcCommonHeader) InternalInstanciator
				.getObj(this);
		out.writeByteLabeled(header
				.getValue(22),
				decodeString(""),
				decodeString(""));
		out.writeByteLabeled(header
				.getValue(23),
				decodeString(""),
				decodeString(""));
		out.writeByteLabeled(packetType, decodeString(""),
				decodeString(""));
		out.writeByteLabeled(flags, decodeString(""),
				decodeString(""));

		// Only the first data-representation byte is set from the writer's byte order; the other
		// three keep whatever they held.
		dataRep[0] = (byte) (out.isLittleEndian() ? 0x10 : 0);
		out.writeBytes(dataRep, 0, 4, decodeString(""));

		out.writeShortLabeled(fragLength,
				decodeString(""),
				decodeString(""));
		out.writeShortLabeled(authLength, decodeString(""),
				decodeString(""));
		if (packetType != header.getValue(8)) {
			out.writeUnsignedInt(callId,
					decodeString(""),
					decodeString(""));
		}

		out.alignStream();
	}

	/**
	 * Reads the fields in write's order and always reads a call id; the two leading bytes are read
	 * and dropped.
	 */
	AuthTrailer(UnmarshalReader in) throws IOException {
		in.readString(decodeString(""));
		in.readUnsignedByte(decodeString(""),
				decodeString(""));
		in.readUnsignedByte(decodeString(""),
				decodeString(""));
		packetType = in.readUnsignedByte(decodeString(""),
				decodeString(""));
		flags = in.readUnsignedByte(decodeString(""),
				decodeString(""));
		in.readFully(dataRep, decodeString(""));
		fragLength = in.readUnsignedShort(decodeString(""),
				decodeString(""));
		authLength = in.readUnsignedShort(decodeString(""),
				decodeString(""));
		callId = in.readUnsignedInt(decodeString(""),
				decodeString(""));
		in.endBlock();
	}

	/**
	 * XORs each char with a key chosen by its index mod 5, so index 7 uses key 90. It returns a
	 * new string, and applying it twice gives back the input.
	 */
	private static String decodeString(String string) {
		char[] chars = string.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 41;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 90;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 42;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars);
	}
}
