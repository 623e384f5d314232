/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** An entry was moved or renamed; the entry name is the old path, getToName() the new one. */
public class FileSystemEntryMovedEvent extends AbstractFileSystemEntryEvent {
    private final String m_toName;

    FileSystemEntryMovedEvent(FileSystemEntry p_entry, Context p_ctx, String p_toName) {
        super(p_entry, p_ctx);
        m_toName = p_toName;
    }

    /** New full path of the entry. */
    public String getToName() {
        return m_toName;
    }

    @Override
    void deliver(Object p_listener, Context p_ctx) throws Exception {
        ((FileSystemEntryMovedListener) p_listener).fileSystemEntryMoved(p_ctx, this);
    }
}
