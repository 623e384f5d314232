/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * A user, a transaction and a Properties bag. Changes apply at once; each records how to undo it
 * here, and rollbackContext undoes the uncommitted ones in reverse order. Identity equality.
 * Thread-safe.
 */
public final class Context {
    private final UserBase m_user;
    private final Properties m_properties;
    private volatile FileSystemSecurityManager6 m_sm = DefaultFileSystemSecurityManager6.INSTANCE;
    /** Guards m_undo and m_aborted only; never held while undoing. */
    private final Object m_logLock = new Object();
    private List<Runnable> m_undo = new ArrayList<>();
    private boolean m_aborted;

    Context(UserBase p_user, Properties p_properties) {
        m_user = p_user;
        m_properties = p_properties != null ? p_properties : new Properties();
    }

    public UserBase getContextUser() {
        return m_user;
    }

    /** The context's own mutable bag, never null, always the same object. */
    public Properties getProperties() {
        return m_properties;
    }

    public FileSystemSecurityManager6 getContextFileSystemSecurityManager6() {
        return m_sm;
    }

    public void setFileSystemSecurityManager6(FileSystemSecurityManager6 p_sm) {
        m_sm = p_sm;
    }

    public boolean isEntryReadable(FileSystemEntry p_entry) {
        return m_sm.isEntryReadable(this, p_entry);
    }

    public boolean isEntryWriteable(FileSystemEntry p_entry) {
        return m_sm.isEntryWriteable(this, p_entry);
    }

    public boolean isEntryDeleteable(FileSystemEntry p_entry) {
        return m_sm.isEntryDeleteable(this, p_entry);
    }

    /** Makes the changes made through this context since the last commit/rollback permanent. */
    public void commitContext() {
        synchronized (m_logLock) {
            m_undo = new ArrayList<>();
            m_aborted = false;
        }
    }

    /** Undoes the uncommitted changes made through this context; the context stays usable. */
    public void rollbackContext() {
        List<Runnable> l_undo;
        synchronized (m_logLock) {
            l_undo = m_undo;
            m_undo = new ArrayList<>();
            m_aborted = false;
        }
        for (int i = l_undo.size() - 1; i >= 0; i--) {
            l_undo.get(i).run();
        }
    }

    /** True when a change through this context was vetoed since the last commit/rollback. */
    public boolean isTransactionAborted() {
        synchronized (m_logLock) {
            return m_aborted;
        }
    }

    /** Stand-in internal: the store records how to undo a change made through this context. */
    public void recordUndo(Runnable p_undo) {
        synchronized (m_logLock) {
            m_undo.add(p_undo);
        }
    }

    /** Stand-in internal: the store marks the transaction as failed. */
    public void markTransactionAborted() {
        synchronized (m_logLock) {
            m_aborted = true;
        }
    }

    @Override
    public String toString() {
        return "Context[" + m_user.getID() + "@" + Integer.toHexString(System.identityHashCode(this)) + "]";
    }
}
