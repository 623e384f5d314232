/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.admin.api;

import java.util.LinkedHashSet;
import java.util.Set;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/** Document stores hold the top-level directories. */
public final class DocumentStore {
    private DocumentStore() {
    }

    /** Names of all document stores (a context is not bound to a virtual server, so of all of them). */
    public static String[] getAllDocumentStoreNames(Context p_ctx) {
        Set<String> l_names = new LinkedHashSet<>();
        for (VirtualServer l_vs : VirtualServer.findVirtualServers()) {
            for (String l_n : l_vs.getDocumentStoreNames()) {
                l_names.add(l_n);
            }
        }
        return l_names.toArray(new String[0]);
    }
}
