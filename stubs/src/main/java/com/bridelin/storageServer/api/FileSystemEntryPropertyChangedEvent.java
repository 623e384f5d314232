/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

/** A property value of an entry was changed. */
public class FileSystemEntryPropertyChangedEvent extends AbstractFileSystemEntryPropertyEvent {
    FileSystemEntryPropertyChangedEvent(FileSystemEntry p_entry, Context p_ctx, PropertyDefinition p_def) {
        super(p_entry, p_ctx, p_def);
    }

    @Override
    void deliver(Object p_listener, Context p_ctx) throws Exception {
        ((FileSystemEntryPropertyChangedListener) p_listener).fileSystemEntryPropertyChanged(p_ctx, this);
    }
}
