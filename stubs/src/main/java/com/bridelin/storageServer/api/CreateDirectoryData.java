/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;

/** What FileSystem.createDirectory creates: a directory below a top-level directory. */
public final class CreateDirectoryData {
    final VirtualServer m_vs;
    final String m_parent;
    final String m_baseName;
    final String m_owner;

    public CreateDirectoryData(VirtualServer p_vs, String p_parentFullName, String p_baseName, String p_ownerPrincipalID) {
        m_vs = p_vs;
        m_parent = p_parentFullName;
        m_baseName = p_baseName;
        m_owner = p_ownerPrincipalID;
    }
}
