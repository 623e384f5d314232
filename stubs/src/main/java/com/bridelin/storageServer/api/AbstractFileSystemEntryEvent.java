/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.util.Date;

import com.bridelin.security.api.Context;

/** Common part of the seven file-system events: when, who, and which entry. */
public abstract class AbstractFileSystemEntryEvent implements FileSystemEntryEvent {
    private final Date m_date = new Date();
    private final String m_userPrincipalID;
    private final String m_entryName;
    private final String m_entryID;
    private final Class<? extends FileSystemEntry> m_entryClass;

    AbstractFileSystemEntryEvent(FileSystemEntry p_entry, Context p_ctx) {
        m_userPrincipalID = p_ctx.getContextUser().getPrincipalID();
        m_entryName = p_entry.getName();
        m_entryID = p_entry.getEntryID();
        m_entryClass = p_entry.getClass();
    }

    /** When the change was made. */
    public Date getEventDate() {
        return (Date) m_date.clone();
    }

    /** Principal id of the acting user. */
    public String getEventUserPrincipalID() {
        return m_userPrincipalID;
    }

    public String getFileSystemEntryName() {
        return m_entryName;
    }

    public String getEntryID() {
        return m_entryID;
    }

    public Class<? extends FileSystemEntry> getFileSystemEntryClass() {
        return m_entryClass;
    }

    /** Hands the event to the listener of its kind. */
    abstract void deliver(Object p_listener, Context p_ctx) throws Exception;
}
