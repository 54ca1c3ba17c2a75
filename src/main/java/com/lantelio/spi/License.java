/*
 * Licence check contract: returns whether use is allowed, and appends the reasons to the two
 * buffers.
 */
package com.lantelio.spi;

/** A licence check: true when the licence allows the use, with the reasons otherwise. */
public interface License {

  boolean check(boolean licenseCheck, StringBuffer publicReason, StringBuffer privateReason);
}
