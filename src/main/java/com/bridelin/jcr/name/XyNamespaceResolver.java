package com.bridelin.jcr.name;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;

/**
 * The namespace mappings as one session sees them: the registry's, overridden by the session's
 * own <code>Session.setNamespacePrefix</code> remappings.
 */
public interface XyNamespaceResolver extends NamespaceResolver {

    /**
     * @return every prefix mapped in this session
     * @throws RepositoryException if the registry cannot be read
     */
    String[] getNamespacePrefixes() throws RepositoryException;

    /**
     * Maps <code>p_prefix</code> to the registered namespace <code>p_uri</code> for this session
     * only (JCR 1.0 <code>Session.setNamespacePrefix</code>).
     *
     * @param p_prefix the session-local prefix
     * @param p_uri a namespace URI known to the registry
     * @throws RepositoryException (a <code>NamespaceException</code>) if the mapping is not allowed
     */
    void setNamespacePrefix(String p_prefix, String p_uri) throws RepositoryException;
}
