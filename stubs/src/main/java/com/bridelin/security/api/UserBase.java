/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import java.nio.charset.StandardCharsets;

import com.bridelin.common.api.Configuration;
import com.bridelin.common.api.VirtualServer;

/** A configured user: login id (= getID()), password, admin and read-only flags. */
public class UserBase extends Principal {
    private final String m_password;

    UserBase(String p_login) {
        super(p_login);
        m_password = Configuration.get("user." + p_login + ".password", "");
    }

    /** Principal id stored as owner of entries and locks; PrincipalManager.findPrincipal maps it back. */
    public String getPrincipalID() {
        return "principal:" + getID();
    }

    /** Throws WFSSecurityException unless p_password (UTF-8) is the user's password. */
    public void validateAuthenticator(byte[] p_password) {
        if (p_password == null || !m_password.equals(new String(p_password, StandardCharsets.UTF_8))) {
            throw new WFSSecurityException("wrong password for user '" + getID() + "'");
        }
    }

    /** Full path of the user's home directory on p_vs, or null when none is configured. */
    public String getHomeDirectory(VirtualServer p_vs) {
        return Configuration.get("user." + getID() + ".homeDirectory." + p_vs.getName(), null);
    }

    boolean isAdmin() {
        return Configuration.flag("user." + getID() + ".admin");
    }

    boolean isReadOnly() {
        return Configuration.flag("user." + getID() + ".readOnly");
    }
}
