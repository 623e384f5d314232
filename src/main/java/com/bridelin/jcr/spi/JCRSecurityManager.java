package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.LockEntry;

/**
 * The file-system security manager a session installs on its context: permissions come from the
 * manager the context had before, but locked entries may be changed exactly when the session
 * holds the lock's token, whichever context took the lock.
 */
public final class JCRSecurityManager implements FileSystemSecurityManager6 {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/JCRSecurityManager.java#1 $");
    }

    /**
     * @param p_delegate the context's original manager, asked for every permission
     * @param p_slm the session's lock tokens
     */
    public static JCRSecurityManager getInstance(FileSystemSecurityManager6 p_delegate, XySessionLockManager p_slm) {
        return new JCRSecurityManager(p_delegate, p_slm);
    }

    @Override
    public boolean isEntryReadable(Context p_ctx, FileSystemEntry p_entry) {
        return m_delegate.isEntryReadable(p_ctx, p_entry);
    }

    @Override
    public boolean isEntryWriteable(Context p_ctx, FileSystemEntry p_entry) {
        return m_delegate.isEntryWriteable(p_ctx, p_entry);
    }

    @Override
    public boolean isEntryDeleteable(Context p_ctx, FileSystemEntry p_entry) {
        return m_delegate.isEntryDeleteable(p_ctx, p_entry);
    }

    /**
     * The session may change an entry under a lock iff it knows the lock's token.
     */
    @Override
    public boolean mayChangeLockedEntry(Context p_ctx, FileSystemEntry p_entry, LockEntry p_lock) {
        return m_slm.isLockTokenKnown(p_lock.getID());
    }

    private final FileSystemSecurityManager6 m_delegate;
    private final XySessionLockManager m_slm;

    private JCRSecurityManager(FileSystemSecurityManager6 p_delegate, XySessionLockManager p_slm) {
        m_delegate = p_delegate;
        m_slm = p_slm;
    }
}
