/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.bridelin.common.api.Configuration;
import com.bridelin.common.api.VirtualServer;

/** The configured users. */
public final class PrincipalManager {
    private static final Map<String, UserBase> USERS = new LinkedHashMap<>();

    static {
        for (String l_login : Configuration.list("users")) {
            USERS.put(l_login, new UserBase(l_login));
        }
    }

    private PrincipalManager() {
    }

    /** The user with that login id, or null; users are the same on every virtual server. */
    public static UserBase findUserFromLoginID(String p_loginId, VirtualServer p_vs) {
        return p_loginId == null ? null : USERS.get(p_loginId);
    }

    /** The principal with that principal id; throws if there is none. */
    public static Principal findPrincipal(String p_principalId) {
        for (UserBase l_u : USERS.values()) {
            if (l_u.getPrincipalID().equals(p_principalId)) {
                return l_u;
            }
        }
        throw new WFSSecurityException("no principal '" + p_principalId + "'");
    }

    /** The first user configured as admin, or null. */
    static UserBase findAdmin() {
        for (UserBase l_u : USERS.values()) {
            if (l_u.isAdmin()) {
                return l_u;
            }
        }
        return null;
    }
}
