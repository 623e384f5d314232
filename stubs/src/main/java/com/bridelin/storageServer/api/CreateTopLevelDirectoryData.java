/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

/** What FileSystem.createTopLevelDirectory creates: a directory under "/" in a document store. */
public final class CreateTopLevelDirectoryData {
    final VirtualServer m_vs;
    final String m_fullName;
    final String m_store;
    final String m_owner;

    public CreateTopLevelDirectoryData(VirtualServer p_vs, String p_fullName, String p_documentStoreName,
            String p_ownerPrincipalID) {
        m_vs = p_vs;
        m_fullName = p_fullName;
        m_store = p_documentStoreName;
        m_owner = p_ownerPrincipalID;
    }
}
