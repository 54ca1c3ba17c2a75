/*
 * Builds a request that carries one oxid and parses a reply that must contain a binding table.
 * writeBody writes the oxid as an aligned long, then the fixed values 1, 1 and 7. readBody checks
 * a pointer field, fails when it is zero, and otherwise fills bindings from a NameTable and ipid
 * from a Uuid. It reads and discards every other field. getIpid and getBindings return null until
 * readBody has completed.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class PingRequest extends Rpc {

	private Uuid ipid;
	private NameTable bindings;

	/**
	 * The only input of the request; writeBody sends it before any other field.
	 */
	long oxid; // pass in to ctor

	String getName() {
		return decode("");
	}

	Uuid getIpid() {
		return ipid;
	}

	NameTable getBindings() {
		return bindings;
	}

	PingRequest(long oxid) {
		this.oxid = oxid;
	}

	void writeBody(MarshalWriter mw) throws IOException {
		mw.writeString(decode(""));

		mw.writeAlignedLongLabeled(oxid, decode(""), decode(""));
		mw.writeShortLabeled(1, decode(""), decode(""));
		mw.writeUnsignedInt(1, decode(""), decode(""));
		mw.writeShortLabeled(7, decode(""), decode(""));

		mw.endStruct();
	}

	void readBody(UnmarshalReader mr) throws IOException {



		mr.readString(decode(""));
		long dualRef = mr.readUnsignedInt(decode(""), decode(""));
		// A zero pointer means the reply holds no binding array, so parsing stops here instead of
		// building a NameTable from bytes that are not there.
		if (dualRef == 0) {
			throw new RuntimeException(ErrorMessages.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
		}
		mr.readUnsignedInt(decode(""), decode(""));
		// The ipid is read straight after the table, so the NameTable constructor must consume
		// exactly the table's bytes.
		bindings = new NameTable(mr);
		ipid = mr.readUuid(decode(""), decode(""));


		mr.readUnsignedInt(decode(""), decode(""));

		mr.readString(decode(""));

		mr.readUnsignedShort(decode(""), decode(""));
		mr.readUnsignedShort(decode(""), decode(""));

		// The trailing unsigned int sits between two endStruct calls and is read only to move past
		// it.
		mr.endStruct();
		mr.readUnsignedInt(decode(""), decode(""));
		mr.endStruct();


	}

	int getOpnum() {
		return 4;
	}

	/**
	 * XORs each character with one of five constants picked by index mod 5, so indexes 0 and 5 use
	 * the same constant; running it twice restores the input.
	 */
	private static String decode(String s) {
        char[] others = s.toCharArray();
        int len = others.length;
        for (int i = 0; i < len; i++) {
            int n = i;
            switch (i % 5) {
            case 0:
                others[n] ^= 37;
                break;
            case 1:
                others[n] ^= 95;
                break;
            case 2:
                others[n] ^= 125;
                break;
            case 3:
                others[n] ^= 65;
                break;
            default:
                others[n] ^= 67;
                break;
            }
        }
        return new String(others);
    }
}
