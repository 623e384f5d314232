/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** A file's content or content type was changed. */
public class FileSystemEntryChangedEvent extends AbstractFileSystemEntryEvent {
    FileSystemEntryChangedEvent(FileSystemEntry p_entry, Context p_ctx) {
        super(p_entry, p_ctx);
    }

    @Override
    void deliver(Object p_listener, Context p_ctx) throws Exception {
        ((FileSystemEntryChangedListener) p_listener).fileSystemEntryChanged(p_ctx, this);
    }
}
