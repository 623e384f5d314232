/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.io.InputStream;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.classification.DocumentClass;

/** What FileSystem.createFile creates, or (overwrite flag) whose content it replaces. */
public final class CreateFileData {
    final VirtualServer m_vs;
    final String m_parent;
    final String m_baseName;
    final String m_contentType;
    final String m_owner;
    final InputStream m_content;
    DocumentClass m_docClass;
    boolean m_overwrite;

    /** p_contentType: "" when unknown, else "type" or "type; charset=ENC". */
    public CreateFileData(VirtualServer p_vs, String p_parentFullName, String p_baseName, String p_contentType,
            String p_ownerPrincipalID, InputStream p_content) {
        m_vs = p_vs;
        m_parent = p_parentFullName;
        m_baseName = p_baseName;
        m_contentType = p_contentType;
        m_owner = p_ownerPrincipalID;
        m_content = p_content;
    }

    public void setDocumentClass(DocumentClass p_docClass) {
        m_docClass = p_docClass;
    }

    /** True: replace the content of an existing file at that path (same entry, same id). */
    public void setOverwriteFlag(boolean p_overwrite) {
        m_overwrite = p_overwrite;
    }
}
