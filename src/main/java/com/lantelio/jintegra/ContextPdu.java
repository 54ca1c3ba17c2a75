/*
 * Builds and parses a short packet that carries a reason code. The first constructor takes the
 * call id from an RpcBind plus a reason chosen by the caller. write emits an AuthTrailer header
 * with a fixed fragment length of 20, then the reason, two header constant bytes and a constant 5.
 * The reading constructor parses the body that follows an already read header.
 */
package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class ContextPdu implements RpcPacket {

	ContextPdu(RpcBind bind, int rejectReason) {
		callId = bind.getCallId();
		this.rejectReason = rejectReason;
	}

	/**
	 * Only the reason is required. If the stream ends before the two bytes and the int, the
	 * EOFException is swallowed and reserved stays 0, so shorter bodies still parse.
	 */
	ContextPdu(UnmarshalReader input) throws IOException {
		input.readString(decodeString(""));
		rejectReason = input.readUnsignedShort(decodeString(""),
				decodeString(""));
		try {
			input.readUnsignedByte(decodeString(""),
					decodeString(""));
			input.readUnsignedByte(decodeString(""),
					decodeString(""));
			reserved = input.readUnsignedInt(decodeString(""),
					decodeString(""));
		} catch (EOFException ex) {
		}
		input.endBlock();
	}

	void write(MarshalWriter out) throws IOException {
		out.writeString(decodeString(""));
		IRpcCommonHeader rpcPduHeaders = (IRpcCommonHeader) InternalInstanciator
				.getObj(this);
		AuthTrailer header = new AuthTrailer(rpcPduHeaders.getValue(5),
				rpcPduHeaders.getValue(26), callId,
				20);
		header.write(out);
		out.writeShortLabeled(rejectReason,
				decodeString(""),
				decodeString(""));
		// The two header values, getValue(22) and getValue(23), that AuthTrailer writes first are
		// repeated here after the reason.
		out.writeByteLabeled(rpcPduHeaders
				.getValue(22),
				decodeString(""),
				decodeString(""));
		out.writeByteLabeled(rpcPduHeaders
				.getValue(23),
				decodeString(""),
				decodeString(""));
		out.writeUnsignedInt(5, decodeString(""),
				decodeString(""));
		out.alignStream();
	}

	long callId;
	int rejectReason;
	long reserved;

	/**
	 * XORs each char with a key picked by index mod 5, the same scheme as the other packet classes
	 * with different keys.
	 */
	private static String decodeString(String string) {
		char[] chars = string.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 111;
				break;
			case 1:
				key = 8;
				break;
			case 2:
				key = 87;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 50;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars);
	}
}
