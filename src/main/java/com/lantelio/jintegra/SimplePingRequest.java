/*
 * Sends a set id as a single aligned long and does not parse the reply. writeBody writes that
 * value and closes the struct, while readBody consumes nothing.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class SimplePingRequest extends Rpc {

	/**
	 * The only field of the request body.
	 */
	long setId;

	SimplePingRequest(long setId) {
		this.setId = setId;

	}

	String getName() {
		return decode("");
	}

	void writeBody(MarshalWriter mw) throws IOException {

		mw.writeString(decode(""));
		mw.writeAlignedLongLabeled(setId, decode(""), decode(""));
		mw.endStruct();
	}

	/**
	 * No reply fields are read, so this request yields no result data.
	 */
	void readBody(UnmarshalReader mr) throws IOException {

	}

	int getOpnum() {
		return 1;
	}

	private static String decode(String s) {
        char[] others = s.toCharArray();
        int len = others.length;
        for (int i = 0; i < len; i++) {
            int n = i;
            switch (i % 5) {
            case 0:
                others[n] ^= 33;
                break;
            case 1:
                others[n] ^= 91;
                break;
            case 2:
                others[n] ^= 121;
                break;
            case 3:
                others[n] ^= 68;
                break;
            default:
                others[n] ^= 58;
                break;
            }
        }
        return new String(others);
    }
}
