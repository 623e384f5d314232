/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import java.math.BigDecimal;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/** Value of a property of datatype 12 (multi-valued). */
public class BigDecimalArrayProperty extends Property {
    BigDecimalArrayProperty(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        super(p_def, p_entry, p_value);
    }

    public BigDecimal[] getBigDecimalValues() {
        return m_value == null ? null : ((BigDecimal[]) m_value).clone();
    }

    public void setBigDecimalValues(BigDecimal[] p_value, boolean p_flag, Context p_ctx) {
        set(p_value, p_ctx);
    }
}
