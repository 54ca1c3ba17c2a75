/*
 * Sends reference counts to give back for one or more ipids, and expects only the standard
 * response header in reply. Each Uuid key is written with its RefCount and a trailing zero. The
 * item count is written twice, once as a short and once as an unsigned int, ahead of the entries.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class ReleaseRpc extends Rpc {

	/**
	 * Keys must be Uuid and values RefCount, or the casts in writeBody fail. The Hashtable
	 * constructor keeps the caller's table, so entries added before writeBody runs are also sent.
	 */
	Hashtable refs;

	ReleaseRpc(Hashtable refs) {
		this.refs = refs;
	}

	/**
	 * Builds a single-entry table; for example, ReleaseRpc(ipid, 2) sends one item with count 2.
	 */
	ReleaseRpc(Uuid ipid, int refs) {
		this.refs = new Hashtable();
		this.refs.put(ipid, new RefCount(refs));
	}

	String getName() {
		return decode("");
	}

	void writeBody(MarshalWriter mw) throws IOException {


		mw.writeString(decode(""));

		writeRequestHeader(mw);

		int numberOfItems = refs.size();
		mw.writeShortLabeled(numberOfItems, decode(""),
				decode(""));
		mw.writeUnsignedInt(numberOfItems, decode(""),
				decode(""));

		mw.writeString(decode(""));

		Log.log(Log.LEVEL_DEBUG,decode("") + numberOfItems + decode(""));

		// Hashtable enumeration order is unspecified, so the entries may go out in an order
		// different from insertion.
		for(Enumeration e = refs.keys(); e.hasMoreElements();) {
			Uuid ipid = (Uuid) e.nextElement();
			int cRefs = ((RefCount) refs.get(ipid)).count;
			Log.log(Log.LEVEL_DEBUG,decode("") + cRefs + decode("") + ipid);

			mw.writeUuid(ipid,decode(""));
			mw.writeUnsignedInt(cRefs,decode(""),decode(""));
			mw.writeUnsignedInt(0,decode(""),decode(""));
		}

		// The first endStruct closes the entry array and the second closes the body.
		mw.endStruct();
		mw.endStruct();
		
	}

	void readBody(UnmarshalReader ur) throws IOException {
		ur.readString(decode(""));

		readResponse(ur);
		ur.endStruct();
	}

	int getOpnum() {
		return 5;
	}

	private static String decode(String s) {
        char[] others = s.toCharArray();
        int len = others.length;
        for (int i = 0; i < len; i++) {
            int n = i;
            switch (i % 5) {
            case 0:
                others[n] ^= 115;
                break;
            case 1:
                others[n] ^= 47;
                break;
            case 2:
                others[n] ^= 74;
                break;
            case 3:
                others[n] ^= 64;
                break;
            default:
                others[n] ^= 7;
                break;
            }
        }
        return new String(others);
    }
}
