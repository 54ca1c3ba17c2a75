/*
 * Identity of the remote caller of a call: domain, user name and whether it was authenticated.
 */
package com.lantelio.spi;

/** Who called: the remote caller's domain and user, and whether they were authenticated. */
public interface CallerCredentials {

  String getCallerDomain();

  String getCallerUser();

  boolean isCallerAuthenticated();
}
