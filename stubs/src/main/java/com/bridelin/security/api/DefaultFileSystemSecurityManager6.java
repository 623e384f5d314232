/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.LockEntry;

/** Everybody reads; read-only users neither write nor delete; a lock binds all but the context that took it. */
final class DefaultFileSystemSecurityManager6 implements FileSystemSecurityManager6 {
    static final DefaultFileSystemSecurityManager6 INSTANCE = new DefaultFileSystemSecurityManager6();

    private DefaultFileSystemSecurityManager6() {
    }

    public boolean isEntryReadable(Context p_ctx, FileSystemEntry p_entry) {
        return true;
    }

    public boolean isEntryWriteable(Context p_ctx, FileSystemEntry p_entry) {
        return !p_ctx.getContextUser().isReadOnly();
    }

    public boolean isEntryDeleteable(Context p_ctx, FileSystemEntry p_entry) {
        return !p_ctx.getContextUser().isReadOnly();
    }

    public boolean mayChangeLockedEntry(Context p_ctx, FileSystemEntry p_entry, LockEntry p_lock) {
        return p_lock.isTakenThrough(p_ctx);
    }
}
