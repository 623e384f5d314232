/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/** Value of a property of datatype 3 (single-valued). */
public class LongProperty extends Property {
    LongProperty(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        super(p_def, p_entry, p_value);
    }

    public Long getLongValue() {
        return (Long) m_value;
    }

    public void setLongValue(long p_value, boolean p_flag, Context p_ctx) {
        set(Long.valueOf(p_value), p_ctx);
    }
}
