/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

/** Shared part of the property added, changed and removed events. */
public abstract class AbstractFileSystemEntryPropertyEvent extends AbstractFileSystemEntryEvent {
    private final String m_namespace;
    private final String m_name;

    AbstractFileSystemEntryPropertyEvent(FileSystemEntry p_entry, Context p_ctx, PropertyDefinition p_def) {
        super(p_entry, p_ctx);
        m_namespace = p_def.getPropertyNamespaceName();
        m_name = p_def.getPropertyName();
    }

    /** Namespace of the property ("" = default namespace). */
    public String getPropertyNamespace() {
        return m_namespace;
    }

    /** Internal (unescaped) name of the property. */
    public String getPropertyName() {
        return m_name;
    }
}
