/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;

/** A configured document class of one virtual server. */
public final class DocumentClass {
    private final String m_name;
    private final String m_description;
    private final VirtualServer m_vs;
    private final DocumentClassProperty[] m_properties;

    DocumentClass(String p_name, String p_description, VirtualServer p_vs, DocumentClassProperty[] p_properties) {
        m_name = p_name;
        m_description = p_description;
        m_vs = p_vs;
        m_properties = p_properties;
    }

    public String getName() {
        return m_name;
    }

    public String getDescription() {
        return m_description;
    }

    public VirtualServer getVirtualServer() {
        return m_vs;
    }

    public DocumentClassProperty[] getDocumentClassProperties() {
        return m_properties.clone();
    }

    @Override
    public String toString() {
        return "DocumentClass[" + m_name + "@" + m_vs.getName() + "]";
    }
}
