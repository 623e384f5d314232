/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** Told synchronously, with the acting context, of each FileSystemEntryDeletedEvent. */
public interface FileSystemEntryDeletedListener {
    void fileSystemEntryDeleted(Context p_ctx, FileSystemEntryDeletedEvent p_event) throws Exception;
}
