/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** Told synchronously, with the acting context, of each FileSystemEntryChangedEvent. */
public interface FileSystemEntryChangedListener {
    void fileSystemEntryChanged(Context p_ctx, FileSystemEntryChangedEvent p_event) throws Exception;
}
