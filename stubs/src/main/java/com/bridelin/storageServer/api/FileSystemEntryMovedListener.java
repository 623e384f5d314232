/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** Told synchronously, with the acting context, of each FileSystemEntryMovedEvent. */
public interface FileSystemEntryMovedListener {
    void fileSystemEntryMoved(Context p_ctx, FileSystemEntryMovedEvent p_event) throws Exception;
}
