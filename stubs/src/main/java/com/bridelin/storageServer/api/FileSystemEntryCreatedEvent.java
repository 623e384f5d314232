/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** An entry was created (also each entry of a copy). */
public class FileSystemEntryCreatedEvent extends AbstractFileSystemEntryEvent {
    FileSystemEntryCreatedEvent(FileSystemEntry p_entry, Context p_ctx) {
        super(p_entry, p_ctx);
    }

    @Override
    void deliver(Object p_listener, Context p_ctx) throws Exception {
        ((FileSystemEntryCreatedListener) p_listener).fileSystemEntryCreated(p_ctx, this);
    }
}
