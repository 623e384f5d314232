/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import java.sql.Timestamp;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/** Value of a property of datatype 6 (multi-valued). */
public class TimestampArrayProperty extends Property {
    TimestampArrayProperty(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        super(p_def, p_entry, p_value);
    }

    public Timestamp[] getTimestampValues() {
        return m_value == null ? null : ((Timestamp[]) m_value).clone();
    }

    public void setTimestampValues(Timestamp[] p_value, boolean p_flag, Context p_ctx) {
        set(p_value, p_ctx);
    }
}
