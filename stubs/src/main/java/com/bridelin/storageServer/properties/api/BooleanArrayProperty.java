/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/** Value of a property of datatype 8 (multi-valued). */
public class BooleanArrayProperty extends Property {
    BooleanArrayProperty(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        super(p_def, p_entry, p_value);
    }

    public Boolean[] getBooleanValues() {
        return m_value == null ? null : ((Boolean[]) m_value).clone();
    }

    public void setBooleanValues(Boolean[] p_value, boolean p_flag, Context p_ctx) {
        set(p_value, p_ctx);
    }
}
