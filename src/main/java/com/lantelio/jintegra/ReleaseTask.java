/*
 * Carries one pending reference release for an interface id, object id and count, to be run later
 * through Executable.execute. Inside a lock on the class, the task skips the work if its exporter
 * is marked released. Otherwise it calls releaseRef and then addBatchedRef with the same three
 * values. Exceptions are logged with the ipid and are not rethrown.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable {

private RemoteObjectExporter releaser;
private Uuid ipid = null;
private long oid;
private int count;
/**
 * A class-wide flag written by setReleased; execute checks the exporter's own released field
 * instead.
 */
static volatile boolean released = false;
ReleaseTask(RemoteObjectExporter releaser, Uuid ipid, long oid, int count) {
	this.releaser = releaser;
	this.ipid = ipid;
	this.oid = oid;
	this.count = count;
}

static void setReleased(boolean released) {
	ReleaseTask.released = released;
}

public void execute() {
	try {
		// all release tasks share one class-level lock
		synchronized (ReleaseTask.class) {
			if (releaser.released) {
				return;
			}
			// releaseRef runs before addBatchedRef, so an exception from it skips the batching
			// call.
			releaser.releaseRef(ipid, oid, count);
			releaser.addBatchedRef(ipid, oid, count);
		}
	} catch (Exception e) {
		Log.logError(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, ipid));
	}
}


/**
 * Uses the same five-position XOR cycle with this class's own key values.
 */
private static String decryptString(String hexString) {
	char[] c = hexString.toCharArray();
	int s = c.length;
	for (int t = 0; t < s; t++) {
		switch (t % 5) {
		case 0:
			c[t] ^= 4;
			break;
		case 1:
			c[t] ^= 13;
			break;
		case 2:
			c[t] ^= 8;
			break;
		case 3:
			c[t] ^= 96;
			break;
		case 4:
			c[t] ^= 121;
			break;
		}
	}
	return new String(c);
}

}
