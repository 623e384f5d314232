/*
 * Keeps one process-wide two-way mapping between namespace prefixes and URIs. The constructor
 * seeds it with the JCR built-ins, the storage server's two namespaces and the XPath function and
 * schema namespaces. A prefix-to-URI map and a URI-to-prefix map are kept in step, so each prefix
 * names one URI and each URI has one prefix. Besides explicit registration, the ensure methods
 * invent prefixes on demand: ns1, ns2 and so on for property namespaces, and xyd, xyd2 and so on
 * for document class namespaces. Unregistering refuses built-in and xml prefixes, and the SPI
 * variant also refuses a namespace that a property definition still uses.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.util.XMLChar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide namespace registry shared by all repositories and sessions. Besides the
 * registered namespaces it hands out invented prefixes for the namespaces of storage properties
 * and document classes, so that every name the storage server knows can be formatted.
 * All methods synchronize on the instance.
 */
public final class NamespaceRegistryImpl implements XyNamespaceRegistry {

    /** Namespace of the storage server's own node types and properties. */
    public static final String NS_XYT_URI = "http://www.bridelin.com/namespaces/StorageServer";
    public static final String NS_XYT_PREFIX = "xyt";

    /** JCR namespace of storage properties that have no namespace of their own. */
    public static final String NS_WFS_URI = "urn:uuid:a176365a-0c19-11db-9154-000cf18776ad";
    public static final String NS_WFS_PREFIX = "wfs";

    /**
     * Returns the single instance built during class initialization; the constructor is private,
     * so no other instance can exist.
     */
    public static NamespaceRegistryImpl getInstance () {
        return INSTANCE;
    }

    @Override
    public synchronized Map<String, String> getRegisteredNamespaces () {
        // Returns a copy, so callers can iterate it without holding the lock and cannot change the
        // registry through it.
        return new HashMap<String, String>(m_prefixToUri);
    }

    @Override
    public synchronized Map<String, String> getUriMap () {
        // URI-to-prefix counterpart of getRegisteredNamespaces, and also a copy.
        return new HashMap<String, String>(m_uriToPrefix);
    }

    @Override
    public synchronized void ensurePrefixFor (final String p_uri) {
        // A null URI, or one that already has a prefix, leaves the registry unchanged, so repeated
        // calls for the same namespace keep its first prefix.
        if (p_uri != null && !m_uriToPrefix.containsKey(p_uri)) {
            String l_prefix;
            do {
                // The counter only grows, so each try uses a fresh number and skips prefixes that
                // are already taken. Example: with the counter at 2 and ns3 registered explicitly,
                // ns3 is rejected, ns4 is mapped and the counter stays at 4.
                l_prefix = "ns" + (++m_counter);
            } while (m_prefixToUri.containsKey(l_prefix));
            map(l_prefix, p_uri);
        }
    }

    @Override
    public synchronized String getPrefixOrNull (final String p_uri) {
        // Unlike getPrefix, an unknown URI yields null instead of a NamespaceException; resolvers
        // use this to test before they call ensurePrefixFor.
        return m_uriToPrefix.get(p_uri);
    }

    @Override
    public synchronized Set<String> getPrefixesAsSet () {
        // A copy, so callers can test membership without the registry lock.
        return new HashSet<String>(m_prefixToUri.keySet());
    }

    @Override
    public void ensurePrefixesForAllRegisteredProperties (final Context p_context)
            throws BridelinException {
        // Definitions without a namespace are in the default namespace, which has its prefix.
        for (final PropertyDefinition l_pd : PropertyDefinitionManager.getAllPropertyDefinitions(p_context)) {
            final String l_ns = l_pd.getPropertyNamespaceName();
            // Both null and the empty string are skipped. Each call to ensurePrefixFor takes the
            // lock on its own rather than holding it for the whole loop.
            if (l_ns != null && !"".equals(l_ns)) {
                ensurePrefixFor(l_ns);
            }
        }
    }

    @Override
    public void ensurePrefixesForDocumentClasses (final VirtualServer p_vs) throws BridelinException {
        // Fetched outside the synchronized block; only the check-and-map below runs under the
        // lock.
        final String l_uri = ClassificationManager.getDocumentClassPropertyNamespace(p_vs);
        if (l_uri == null) {
            return;
        }
        synchronized (this) {
            // A namespace that already has a prefix keeps it, including a prefix that was
            // registered explicitly.
            if (!m_uriToPrefix.containsKey(l_uri)) {
                // xyd for the first virtual server's classes, xyd2, xyd3 ... for further ones
                String l_prefix = "xyd";
                // Example: with xyd and xyd2 taken, the loop ends at i=3 and maps xyd3.
                for (int i = 2; m_prefixToUri.containsKey(l_prefix); ++i) {
                    l_prefix = "xyd" + i;
                }
                map(l_prefix, l_uri);
            }
        }
    }

    @Override
    public synchronized void registerNamespaceSpi (final String p_prefix, final String p_uri)
            throws RepositoryException {
        // Because of the order of the checks, a null argument fails with IllegalArgumentException
        // before any NamespaceException.
        if (p_prefix == null || p_uri == null) {
            throw new IllegalArgumentException("prefix and uri must not be null");
        }
        if (RESERVED_PREFIXES.contains(p_prefix)) {
            throw new NamespaceException("reserved prefix: " + p_prefix);
        }
        // The prefix is compared in lower case, so Xml and XMLfoo are refused as well as xmlns.
        if (p_prefix.toLowerCase().startsWith("xml")) {
            throw new NamespaceException("prefixes starting with 'xml' are reserved: " + p_prefix);
        }
        // XMLChar.isValidNCName rejects names that contain a colon or start with a digit, so a
        // registered prefix can be used in a prefixed JCR name.
        if (!XMLChar.isValidNCName(p_prefix)) {
            throw new NamespaceException("not a valid prefix: " + p_prefix);
        }
        if (RESERVED_URIS.contains(p_uri)) {
            throw new NamespaceException("reserved namespace: " + p_uri);
        }
        // A new prefix for a known URI replaces its old prefix; a known prefix for a new URI
        // drops the URI it named before.
        final String l_oldPrefix = m_uriToPrefix.remove(p_uri);
        if (l_oldPrefix != null) {
            m_prefixToUri.remove(l_oldPrefix);
        }
        final String l_oldUri = m_prefixToUri.remove(p_prefix);
        if (l_oldUri != null) {
            m_uriToPrefix.remove(l_oldUri);
        }
        map(p_prefix, p_uri);
    }

    /**
     * Refuses to drop a namespace that a storage property definition still uses.
     */
    @Override
    public void unregisterNamespaceSpi (final Context p_context, final String p_prefix)
            throws RepositoryException {
        // getURI throws a NamespaceException for an unknown prefix, so l_uri is never null below.
        final String l_uri = getURI(p_prefix);
        // Runs after getURI, so an unknown prefix such as xmlfoo is reported as unknown rather
        // than reserved.
        checkUnregister(p_prefix);
        try {
            // Every storage property definition is scanned. One whose namespace equals the URI
            // aborts with "namespace in use" and leaves the mapping in place.
            for (final PropertyDefinition l_pd : PropertyDefinitionManager.getAllPropertyDefinitions(p_context)) {
                if (l_uri.equals(l_pd.getPropertyNamespaceName())) {
                    throw new NamespaceException("namespace in use: " + l_uri);
                }
            }
        }
        catch (BridelinException ex) {
            // Storage failures are converted by ExceptionMapper and thrown, and the prefix stays
            // registered.
            throw ExceptionMapper.map(ex);
        }
        unmap(p_prefix);
    }

    @Override
    public void registerNamespace (final String p_prefix, final String p_uri)
            throws RepositoryException {
        // Goes straight to registerNamespaceSpi, so the public path has exactly the same checks.
        registerNamespaceSpi(p_prefix, p_uri);
    }

    @Override
    public void unregisterNamespace (final String p_prefix) throws RepositoryException {
        // Called only for its NamespaceException on an unknown prefix. Unlike
        // unregisterNamespaceSpi, this path does not check property definitions for use of the
        // namespace.
        getURI(p_prefix);
        checkUnregister(p_prefix);
        unmap(p_prefix);
    }

    @Override
    public synchronized String[] getPrefixes () {
        // A snapshot array taken under the lock; later changes to the registry do not show in it.
        return m_prefixToUri.keySet().toArray(new String[m_prefixToUri.size()]);
    }

    @Override
    public synchronized String[] getURIs () {
        return m_uriToPrefix.keySet().toArray(new String[m_uriToPrefix.size()]);
    }

    @Override
    public synchronized String getURI (final String p_prefix) throws NamespaceException {
        final String l_uri = m_prefixToUri.get(p_prefix);
        if (l_uri == null) {
            throw new NamespaceException("unknown prefix: " + p_prefix);
        }
        return l_uri;
    }

    @Override
    public synchronized String getPrefix (final String p_uri) throws NamespaceException {
        final String l_prefix = m_uriToPrefix.get(p_uri);
        if (l_prefix == null) {
            throw new NamespaceException("unknown namespace: " + p_uri);
        }
        return l_prefix;
    }

    private void checkUnregister (final String p_prefix) throws NamespaceException {
        // Applies the same reserved and xml rules as registerNamespaceSpi, so the built-in
        // mappings always stay in place.
        if (RESERVED_PREFIXES.contains(p_prefix) || p_prefix.toLowerCase().startsWith("xml")) {
            throw new NamespaceException("reserved prefix: " + p_prefix);
        }
    }

    /**
     * Synchronized on its own because both unregister methods call it without holding the lock. A
     * prefix that is already gone is a no-op.
     */
    private synchronized void unmap (final String p_prefix) {
        final String l_uri = m_prefixToUri.remove(p_prefix);
        if (l_uri != null) {
            m_uriToPrefix.remove(l_uri);
            LOG.debug("unregistered namespace {} ({})", p_prefix, l_uri);
        }
    }

    /**
     * Not synchronized itself, since every caller either holds the instance lock or is the
     * constructor. Callers must clear stale entries first, as registerNamespaceSpi does, because
     * put alone would leave an old reverse entry behind.
     */
    private void map (final String p_prefix, final String p_uri) {
        m_prefixToUri.put(p_prefix, p_uri);
        m_uriToPrefix.put(p_uri, p_prefix);
    }

    private NamespaceRegistryImpl () {
        // These six built-ins are exactly the entries of RESERVED_PREFIXES and RESERVED_URIS, so
        // no register or unregister call can remap or remove them.
        map(Name.NS_EMPTY_PREFIX, Name.NS_DEFAULT_URI);
        map(Name.NS_JCR_PREFIX, Name.NS_JCR_URI);
        map(Name.NS_NT_PREFIX, Name.NS_NT_URI);
        map(Name.NS_MIX_PREFIX, Name.NS_MIX_URI);
        map(Name.NS_SV_PREFIX, Name.NS_SV_URI);
        map(Name.NS_XML_PREFIX, Name.NS_XML_URI);
        // xyt, wfs, fn and xs are not reserved, so registerNamespace can rebind them and
        // unregisterNamespace can drop them.
        map(NS_XYT_PREFIX, NS_XYT_URI);
        map(NS_WFS_PREFIX, NS_WFS_URI);
        // the prefixes of the XPath functions and types that JCR queries use
        map("fn", "http://www.w3.org/2005/xpath-functions");
        map("xs", "http://www.w3.org/2001/XMLSchema");
    }

    /**
     * The built-in prefixes that registerNamespaceSpi refuses to bind and checkUnregister refuses
     * to drop.
     */
    private static final List<String> RESERVED_PREFIXES = Collections.unmodifiableList(Arrays.asList(
        Name.NS_EMPTY_PREFIX, Name.NS_JCR_PREFIX, Name.NS_NT_PREFIX, Name.NS_MIX_PREFIX,
        Name.NS_SV_PREFIX, Name.NS_XML_PREFIX));

    /**
     * A built-in URI cannot be given a new prefix, which also keeps each reserved prefix bound to
     * its URI.
     */
    private static final List<String> RESERVED_URIS = Collections.unmodifiableList(Arrays.asList(
        Name.NS_DEFAULT_URI, Name.NS_JCR_URI, Name.NS_NT_URI, Name.NS_MIX_URI,
        Name.NS_SV_URI, Name.NS_XML_URI));

    private static final Logger LOG = LoggerFactory.getLogger(NamespaceRegistryImpl.class);

    private static final NamespaceRegistryImpl INSTANCE = new NamespaceRegistryImpl();

    /**
     * Kept as the exact inverse of m_uriToPrefix and guarded by the instance lock.
     */
    private final Map<String, String> m_prefixToUri = new HashMap<String, String>();
    private final Map<String, String> m_uriToPrefix = new HashMap<String, String>();
    /**
     * Last number used for an ns prefix. It starts at 0, so the first invented prefix is ns1, and
     * it is never decreased, even when a prefix is unregistered.
     */
    private int m_counter;

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/NamespaceRegistryImpl.java#1 $");
    }
}
