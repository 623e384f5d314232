/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import java.util.Arrays;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * A property value of an entry, as read by FileSystemEntry.getProperty/getProperties. Its runtime
 * class follows the definition's datatype (1..12); the typed setters write through to the entry.
 */
public abstract class Property {
    private final PropertyDefinition m_def;
    private final FileSystemEntry m_entry;
    /** The value when read or last set through this object; arrays are never handed out. */
    Object m_value;

    Property(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        m_def = p_def;
        m_entry = p_entry;
        m_value = p_value;
    }

    /** Stand-in internal: the value object of the class matching p_def's datatype. */
    public static Property newInstance(PropertyDefinition p_def, FileSystemEntry p_entry, Object p_value) {
        switch (p_def.getDatatype()) {
            case 2: return new StringArrayProperty(p_def, p_entry, p_value);
            case 3: return new LongProperty(p_def, p_entry, p_value);
            case 4: return new LongArrayProperty(p_def, p_entry, p_value);
            case 5: return new TimestampProperty(p_def, p_entry, p_value);
            case 6: return new TimestampArrayProperty(p_def, p_entry, p_value);
            case 7: return new BooleanProperty(p_def, p_entry, p_value);
            case 8: return new BooleanArrayProperty(p_def, p_entry, p_value);
            case 9: return new ShortStringProperty(p_def, p_entry, p_value);
            case 10: return new ShortStringArrayProperty(p_def, p_entry, p_value);
            case 11: return new BigDecimalProperty(p_def, p_entry, p_value);
            case 12: return new BigDecimalArrayProperty(p_def, p_entry, p_value);
            default: return new StringProperty(p_def, p_entry, p_value);
        }
    }

    public PropertyDefinition getPropertyDefinition() {
        return m_def;
    }

    /** The value as a string (the value itself for the string datatypes). */
    public String getValue() {
        if (m_value instanceof Object[]) {
            return Arrays.toString((Object[]) m_value);
        }
        return m_value == null ? null : m_value.toString();
    }

    /** Writes p_value through to the entry (validated, undoable, with an event). */
    void set(Object p_value, Context p_ctx) {
        m_entry.storePropertyValue(m_def, p_value, p_ctx);
        m_value = p_value instanceof Object[] ? ((Object[]) p_value).clone() : p_value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_def + "=" + getValue() + "]";
    }
}
