/*
 * Credentials implementation that carries only a user identifier, fixed at construction; unlike
 * SimpleCredentials it holds no password.
 */
package com.bridelin.jcr.api;

import com.bridelin.common.api.ClassVersionCache;

import javax.jcr.Credentials;

/**
 * @see javax.jcr.SimpleCredentials
 */
public final class NoPasswordCredentials implements Credentials {

  /**
   * The ID is kept as given, with no check for null or empty.
   */
  public NoPasswordCredentials(String p_userID) {
    m_userID = p_userID;
  }

  /**
   * Returns user identifier
   */
  public String getUserID() {
    return m_userID;
  }

  private final String m_userID;

  static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/api/NoPasswordCredentials.java#3 $");
  }

} // final class NoPasswordCredentials
