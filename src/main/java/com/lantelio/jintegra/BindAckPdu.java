/*
 * Reuses BindPdu's write and parse logic for an acknowledgment packet, reporting its own packet
 * type and protocol name and skipping the auth payload when reading.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class BindAckPdu extends BindPdu {
	String getProtocolName() {
		return decodeString4("");
	}

	int getPacketType() {
		return ((IRpcCommonHeader) InternalInstanciator
				.getObj(this)).getValue(7);
	}

	BindAckPdu(RpcAlterContext resp, long assocGroupId, String secondaryAddress) {
		super(resp, assocGroupId, secondaryAddress);
	}

	/**
	 * Passing a null AuthProvider works only because readPayload below is overridden to do
	 * nothing; the parent's readPayload calls prov.read.
	 */
	BindAckPdu(UnmarshalReader input, AuthTrailer header) throws IOException {
		super(input, header, null);
	}

	void readPayload(UnmarshalReader input, AuthProvider prov) throws IOException {
	}

	private static String decodeString4(String string) {
		char[] chars = string.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 73;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars);
	}
}
