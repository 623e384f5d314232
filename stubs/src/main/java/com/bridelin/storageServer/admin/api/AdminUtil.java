/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.admin.api;

import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;

/** Administration entry points. */
public final class AdminUtil {
    private AdminUtil() {
    }

    /** A context of the configured admin user; p_ipAddress is only for logging. */
    public static Context getContextForAdmin(String p_ipAddress) {
        return ContextFactory.createForAdmin();
    }
}
