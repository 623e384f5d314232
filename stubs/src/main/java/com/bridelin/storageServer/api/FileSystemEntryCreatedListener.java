/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** Told synchronously, with the acting context, of each FileSystemEntryCreatedEvent. */
public interface FileSystemEntryCreatedListener {
    void fileSystemEntryCreated(Context p_ctx, FileSystemEntryCreatedEvent p_event) throws Exception;
}
