/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/** Value of a property of datatype 10 (multi-valued). */
public class ShortStringArrayProperty extends Property {
    ShortStringArrayProperty(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        super(p_def, p_entry, p_value);
    }

    public String[] getStringValues() {
        return m_value == null ? null : ((String[]) m_value).clone();
    }

    public void setStringValues(String[] p_value, boolean p_flag, Context p_ctx) {
        set(p_value, p_ctx);
    }
}
