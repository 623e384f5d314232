package com.bridelin.jcr.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.UserBase;

import javax.jcr.Credentials;

/**
 * Credentials that carry a Bridelin UserBase object rather than an ID and password; the reference is
 * stored as given.
 */
public final class UserBaseCredentials implements Credentials {

  public UserBaseCredentials(UserBase p_userBase) {
    m_userBase = p_userBase;
  }

  /**
   * @return Bridelin UserBase object
   */
  public UserBase getUserBase() {
    return m_userBase;
  }

  private final UserBase m_userBase;

  static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/api/UserBaseCredentials.java#4 $");
  }

} // final class UserBaseCredentials
