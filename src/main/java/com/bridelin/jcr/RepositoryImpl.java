/*
 * Represents a JCR repository bound to one virtual server, chosen by name (null means the default
 * server) or recovered from a JNDI Reference. Every login overload reaches the two-argument login,
 * which opens a new SessionImpl on the bound server, and descriptor calls read the static
 * RepositoryDescriptors tables. getReference produces the Reference that the second factory method
 * reads back: the class name of this class, RepositoryFactory as factory, and the server name
 * under the address "virtualServer". Equality and hashing use only the server name, so separately
 * created instances for one server are equal.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.api.RepositoryFactory;
import com.bridelin.jcr.spi.RepositoryDescriptors;

import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public final class RepositoryImpl implements XyRepository, Referenceable {

    /**
     * Builds a new instance on every call; a null name selects the default virtual server, and an
     * unknown name throws.
     */
    public static RepositoryImpl getInstance
            (@Nullable final String p_virtualServerName) throws RepositoryException {
        return new RepositoryImpl (p_virtualServerName);
    }

    public static RepositoryImpl getInstance (final Reference p_ref)
            throws RepositoryException {
        return new RepositoryImpl (p_ref);
    }

    @Override
    public String getDescriptor (final String p_key) {
        return RepositoryDescriptors.L1.get(p_key);
    }

    public String[] getDescriptorKeys () {
        return RepositoryDescriptors.KEYS;
    }

    public Session login ()
            throws RepositoryException {
        return login (null, null);
    }

    public Session login (final Credentials p_credentials)
            throws RepositoryException {
        return login (p_credentials, null);
    }

    public Session login (final String p_workspaceName)
            throws RepositoryException {
        return login (null, p_workspaceName);
    }

    /**
     * Each call opens a new session; null credentials or a null workspace name are passed on
     * unchanged.
     */
    @Override
    public Session login (@Nullable final Credentials p_credentials,
            @Nullable final String p_workspaceName)
            throws RepositoryException {
        return SessionImpl.getInstance(this, m_virtualServer, p_credentials, p_workspaceName);
    }

    @Override
    public Reference getReference ()
            throws NamingException {
        // Built once and cached, unless the reference constructor already stored the reference it
        // was given, which is then returned as is.
        if (m_reference == null) {
            m_reference = new Reference(CLASSNAME, RepositoryFactory.class.getName(), null);
            m_reference.add(new StringRefAddr("virtualServer", m_virtualServer.getName()));
        }
        return m_reference;
    }

    @Override
    public XyNamespaceRegistry getNamespaceRegistry () {
        return m_namespaceRegistry;
    }

    @Override
    public Map<String, String> getRepositoryDescriptors()
        throws RepositoryException {
        return RepositoryDescriptors.L1;
    }

    @Override
    public String toString () {
        return "[ virtualServer=" + m_virtualServerName + " ]";
    }

    @Override
    public boolean equals (final Object p_other) {
        if (p_other instanceof RepositoryImpl) {
            return m_virtualServerName.equals(((RepositoryImpl)p_other).m_virtualServerName);
        }
        return false;
    }

    @Override
    public int hashCode () {
        return m_virtualServerName.hashCode();
    }

    /**
     * Only references whose class name is this class are read. A StringRefAddr with null content
     * selects the default server, since the name lookup treats null that way; a null reference,
     * another class, or a missing or non-string address all end in the same exception.
     */
    private RepositoryImpl (final Reference p_reference) throws RepositoryException {
        VirtualServer l_vs = null;
        if (p_reference != null && CLASSNAME.equals(p_reference.getClassName())) {
            m_reference = p_reference;
            RefAddr l_vsr = p_reference.get("virtualServer");
            if (l_vsr != null && l_vsr instanceof StringRefAddr) {
                l_vs = getVirtualServerByName((String) l_vsr.getContent());
            }
        }
        if (l_vs == null) {
            throw new RepositoryException("problem extracting virtual server name from reference "
                    + p_reference);
        }
        m_virtualServer = l_vs;

        // The stored name is the one the server reports, so equals compares that name, not the
        // text that was looked up.
        m_virtualServerName = m_virtualServer.getName();
    }

    /**
     * Example: with a null name the default server is found and m_virtualServerName becomes its
     * name, so this instance equals one built from that name.
     */
    private RepositoryImpl (@Nullable final String p_virtualServerName)
            throws RepositoryException {
        m_virtualServer = getVirtualServerByName (p_virtualServerName);
        m_virtualServerName = m_virtualServer.getName();
    }

    private VirtualServer getVirtualServerByName (
            @Nullable final String p_virtualServerName) throws RepositoryException {
        final VirtualServer l_vs = (p_virtualServerName == null)
                ? VirtualServer.getDefaultVirtualServer()
                : VirtualServer.find(p_virtualServerName);
        if (l_vs == null) {
            throw new RepositoryException("virtual server '" + p_virtualServerName
                + "' " + " not found");
        }
        return l_vs;
    }

    private final String m_virtualServerName;
    private final VirtualServer m_virtualServer;
    private static final String CLASSNAME = RepositoryImpl.class.getName();
    @Nullable
    private Reference m_reference = null;
    private final NamespaceRegistryImpl
        m_namespaceRegistry = NamespaceRegistryImpl.getInstance();

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/RepositoryImpl.java#21 $");
    }
}
