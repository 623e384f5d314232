/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.webdav.dasl.api;

import java.util.List;

import com.bridelin.storageServer.api.FileSystemEntry;

/** Cursor over the entries a DASL search found, in result order; it starts before the first entry. */
public class DaslResultSet {
    private final List<FileSystemEntry> m_entries;
    private int m_index = -1;

    DaslResultSet(List<FileSystemEntry> p_entries) {
        m_entries = p_entries;
    }

    /** Moves to the next entry; false once there is none. */
    public boolean nextEntry() {
        if (m_index < m_entries.size()) {
            m_index++;
        }
        return m_index < m_entries.size();
    }

    /** The entry at the cursor, or null before the first and after the last entry. */
    public FileSystemEntry getCurrentEntry() {
        return (m_index >= 0 && m_index < m_entries.size()) ? m_entries.get(m_index) : null;
    }

    /** Puts the cursor back before the first entry, so the result can be read again. */
    public void beforeFirst() {
        m_index = -1;
    }
}
