/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** Told synchronously, with the acting context, of each FileSystemEntryPropertyAddedEvent. */
public interface FileSystemEntryPropertyAddedListener {
    void fileSystemEntryPropertyAdded(Context p_ctx, FileSystemEntryPropertyAddedEvent p_event) throws Exception;
}
