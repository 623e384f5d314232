/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.LockEntry;

/** Decides the permission and lock checks of the store; installed per Context. */
public interface FileSystemSecurityManager6 {
    boolean isEntryReadable(Context p_ctx, FileSystemEntry p_entry);

    boolean isEntryWriteable(Context p_ctx, FileSystemEntry p_entry);

    boolean isEntryDeleteable(Context p_ctx, FileSystemEntry p_entry);

    /** May p_ctx modify p_entry, to which p_lock applies? */
    boolean mayChangeLockedEntry(Context p_ctx, FileSystemEntry p_entry, LockEntry p_lock);
}
