/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api.classification.properties;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

/** A property of a document class. */
public final class DocumentClassProperty {
    private final PropertyDefinition m_def;
    private final boolean m_mandatory;

    /** Stand-in internal: built by ClassificationManager from the configuration. */
    public DocumentClassProperty(PropertyDefinition p_def, boolean p_mandatory) {
        m_def = p_def;
        m_mandatory = p_mandatory;
    }

    public PropertyDefinition getDefinition(Context p_ctx) {
        return m_def;
    }

    public boolean isMandatory() {
        return m_mandatory;
    }
}
