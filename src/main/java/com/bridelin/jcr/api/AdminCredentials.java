/*
 * Credentials implementation that carries only an IP address string, fixed at construction and
 * returned unchanged by the getter; it holds no user ID or password.
 */
package com.bridelin.jcr.api;

import com.bridelin.common.api.ClassVersionCache;

import javax.jcr.Credentials;

/**
 * @see javax.jcr.SimpleCredentials
 */
public final class AdminCredentials implements Credentials {

  /**
   * The address is stored as given, with no check for null or empty.
   */
  public AdminCredentials(String p_logIPAddress) {
    m_logIPAddress = p_logIPAddress;
  }

  /**
   * Returns the IP address to log
   */
  public String getLogIPAddress() {
    return m_logIPAddress;
  }

  private final String m_logIPAddress;

  static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/api/AdminCredentials.java#3 $");
  }

} // final class AdminCredentials
