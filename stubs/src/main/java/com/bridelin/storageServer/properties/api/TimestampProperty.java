/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import java.sql.Timestamp;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/** Value of a property of datatype 5 (single-valued). */
public class TimestampProperty extends Property {
    TimestampProperty(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        super(p_def, p_entry, p_value);
    }

    public Timestamp getTimestampValue() {
        return (Timestamp) m_value;
    }

    public void setTimestampValue(Timestamp p_value, boolean p_flag, Context p_ctx) {
        set(p_value, p_ctx);
    }
}
