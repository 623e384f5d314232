/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import com.bridelin.security.api.Context;

/**
 * The global definition of a property: namespace ("" = default), name and datatype (1..12; odd
 * single-valued, even multi-valued: 1/2 string, 3/4 long, 5/6 timestamp, 7/8 boolean, 9/10 short
 * string, 11/12 decimal). One instance per namespace and name.
 */
public final class PropertyDefinition {
    private final String m_namespace;
    private final String m_name;
    private final int m_datatype;
    private volatile PropertyDefinitionValidator2 m_validator;

    PropertyDefinition(String p_namespace, String p_name, int p_datatype) {
        m_namespace = p_namespace;
        m_name = p_name;
        m_datatype = p_datatype;
    }

    public int getDatatype() {
        return m_datatype;
    }

    public String getPropertyName() {
        return m_name;
    }

    public String getPropertyNamespaceName() {
        return m_namespace;
    }

    /** Values are copied into new versions (always, in the stand-in). */
    public boolean isVersioned() {
        return true;
    }

    /** Clients may write the property (always, in the stand-in). */
    public boolean isWriteableOutsideAPI() {
        return true;
    }

    /** The validator, or null. */
    public PropertyDefinitionValidator2 getPropertyDefinitionValidator2() {
        return m_validator;
    }

    /** Attaches a new instance of the named PropertyDefinitionValidator2 class (null removes it). */
    public void setPropertyDefinitionValidator2(String p_className, Context p_ctx) {
        if (p_className == null) {
            m_validator = null;
            return;
        }
        try {
            ClassLoader l_cl = Thread.currentThread().getContextClassLoader();
            Class<?> l_cls = Class.forName(p_className, true, l_cl != null ? l_cl : getClass().getClassLoader());
            m_validator = (PropertyDefinitionValidator2) l_cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new PropertyException("cannot install validator " + p_className, ex);
        }
    }

    @Override
    public String toString() {
        return "{" + m_namespace + "}" + m_name + "(" + m_datatype + ")";
    }
}
