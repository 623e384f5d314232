/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** Told synchronously, with the acting context, of each FileSystemEntryPropertyChangedEvent. */
public interface FileSystemEntryPropertyChangedListener {
    void fileSystemEntryPropertyChanged(Context p_ctx, FileSystemEntryPropertyChangedEvent p_event) throws Exception;
}
