/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** An entry was deleted; the name is its old path. */
public class FileSystemEntryDeletedEvent extends AbstractFileSystemEntryEvent {
    FileSystemEntryDeletedEvent(FileSystemEntry p_entry, Context p_ctx) {
        super(p_entry, p_ctx);
    }

    @Override
    void deliver(Object p_listener, Context p_ctx) throws Exception {
        ((FileSystemEntryDeletedListener) p_listener).fileSystemEntryDeleted(p_ctx, this);
    }
}
