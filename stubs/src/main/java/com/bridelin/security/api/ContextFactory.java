/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import java.util.Properties;

/** Creates contexts. */
public final class ContextFactory {
    private ContextFactory() {
    }

    /** A new context for p_user whose bag is p_properties (a new one when null). */
    public static Context create(UserBase p_user, Properties p_properties) {
        return new Context(p_user, p_properties);
    }

    /** Stand-in internal: a context for the first configured admin user. */
    public static Context createForAdmin() {
        UserBase l_admin = PrincipalManager.findAdmin();
        if (l_admin == null) {
            throw new WFSSecurityException("no admin user configured");
        }
        return new Context(l_admin, null);
    }
}
