/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** Told synchronously, with the acting context, of each FileSystemEntryPropertyRemovedEvent. */
public interface FileSystemEntryPropertyRemovedListener {
    void fileSystemEntryPropertyRemoved(Context p_ctx, FileSystemEntryPropertyRemovedEvent p_event) throws Exception;
}
