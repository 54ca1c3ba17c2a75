/*
 * Asks for one interface identifier on an object named by an ipid and parses the returned object
 * reference. writeBody writes the common request header, the ipid, fixed counts and the requested
 * iid. readBody reads the response header and then a pointer. A zero pointer is fatal, and a
 * referent of 1 with no extension leads to building a StdObjRef. getResult returns that reference,
 * or null when the reply did not produce one.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class QueryInterfaceRpc extends Rpc {

	/**
	 * Stays null unless readBody reaches the StdObjRef construction.
	 */
	StdObjRef result;
	Uuid ipid;
	Uuid iid;

	StdObjRef getResult() {
		return result;
	}

	QueryInterfaceRpc(Uuid ipid, Uuid iid) {
		this.ipid = ipid;
		this.iid = iid;
	}

	String getName() {
		return decode("");
	}

	void writeBody(MarshalWriter mw) throws IOException {
		mw.writeString(decode(""));

		writeRequestHeader(mw);

		mw.writeUuid(ipid, decode(""));
		mw.writeUnsignedInt(30, decode(""), decode(""));
		mw.writeShortLabeled(1, decode(""),
				decode(""));

		mw.writeString(decode(""));
		mw.writeUnsignedInt(1, decode(""),
				decode(""));
		mw.writeUuid(iid, decode(""));
		mw.endStruct();
	}

	void readBody(UnmarshalReader ur) throws IOException {
		ur.readString(decode(""));

		readResponse(ur);

		ur.readString(decode(""));
		long ptrSignature = ur.readUnsignedInt(decode(""), decode(""));
		// Before throwing, every remaining byte is read and logged as hex followed by a space; a
		// byte value of 10 appends "a ".
		if (ptrSignature == 0) {
			// dump the remaining bytes before failing
			StringBuffer dump = new StringBuffer();
			int len = ur.available();
			for (int i = 0; i < len;) {
				int ch = ur. readByte(null, null);
				dump.append(Integer.toHexString(ch) + " ");
				i++;
			}

			Log.logError(ErrorMessages.translate(ErrorMessages.NO_QI_RESULT, dump));
			throw new RuntimeException(ErrorMessages.NO_QI_RESULTS_IN_RESPONSE);
		}
		long referentID = ur.readUnsignedInt(decode(""), decode(""));
		// Only referent 1 is parsed; any other value skips to the closing fields and leaves result
		// null.
		if (referentID == 1) {
			long cbExtension = ur.readUnsignedInt(decode(""),
					decode(""));
			// A non-zero extension size is logged, and the method returns without reading the
			// closing fields, so result stays null.
			if (cbExtension != 0) {
				Log.logError(decode("") + cbExtension);
				return;

			}
			// The reader moves to an 8-byte boundary before StdObjRef starts reading.
			ur.align(8);
			result = new StdObjRef(ur);
			Log.log(Log.LEVEL_DEBUG, decode("") + result);
		}
		ur.endStruct();
		ur.readUnsignedInt(decode(""), decode(""));
		ur.endStruct();
	}

	int getOpnum() {
		return 3;
	}

	/**
	 * Uses the same positional XOR as the other request classes, with its own five constants.
	 */
	private static String decode(String s) {
        char[] others = s.toCharArray();
        int len = others.length;
        for (int i = 0; i < len; i++) {
            int n = i;
            switch (i % 5) {
            case 0:
                others[n] ^= 43;
                break;
            case 1:
                others[n] ^= 64;
                break;
            case 2:
                others[n] ^= 45;
                break;
            case 3:
                others[n] ^= 56;
                break;
            default:
                others[n] ^= 124;
                break;
            }
        }
        return new String(others);
    }
}
