/*
 * Gives one session its view of namespaces: a small local prefix/URI map layered over the shared
 * registry. Lookups check the local maps first and then fall back to the registry. A registry
 * entry is hidden when its prefix or its URI has been taken over locally. getPrefix can also ask
 * the registry to invent a prefix for an unknown URI, and if that prefix clashes with a local one,
 * it adds a numbered local alias. Methods synchronize on the resolver, and the registry uses its
 * own lock.
 */
package com.bridelin.jcr.name;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.XyNamespaceRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;

/**
 * Session-scoped namespace view. Local mappings made with {@link #setNamespacePrefix} win; a
 * registry prefix that a local mapping took over, or whose namespace got a local prefix, is hidden.
 * Namespaces without any prefix get one from the registry on demand, so every name that comes
 * from the storage server can be formatted.
 */
public final class NamespaceResolverImpl implements XyNamespaceResolver {

    public static XyNamespaceResolver getInstance (final XyNamespaceRegistry p_registry) {
        // Each call makes a new resolver with empty local maps, so sessions never share
        // remappings.
        return new NamespaceResolverImpl(p_registry);
    }

    @Override
    public synchronized String getURI (final String p_prefix) throws NamespaceException {
        // A local mapping wins over a registry prefix of the same name.
        final String l_local = m_prefixToUri.get(p_prefix);
        if (l_local != null) {
            return l_local;
        }
        final String l_uri;
        try {
            l_uri = m_registry.getURI(p_prefix);
        }
        catch (NamespaceException ex) {
            throw ex;
        }
        catch (RepositoryException ex) {
            throw new NamespaceException(ex.getMessage(), ex);
        }
        // Example: after setNamespacePrefix("a", U) with U registered as "u", getURI("u") throws
        // here, while getURI("a") returns U from the local map.
        if (m_uriToPrefix.containsKey(l_uri)) {
            // the namespace is known under its local prefix only
            throw new NamespaceException("prefix " + p_prefix + " is remapped in this session");
        }
        return l_uri;
    }

    @Override
    public synchronized String getPrefix (final String p_uri) throws NamespaceException {
        final String l_local = m_uriToPrefix.get(p_uri);
        if (l_local != null) {
            return l_local;
        }
        // Returns null for an unknown URI instead of throwing, which lets the fallback below run.
        String l_prefix = m_registry.getPrefixOrNull(p_uri);
        if (l_prefix == null) {
            // Asks the registry to invent an ns prefix and then reads it back. The second lookup
            // is still null only if ensurePrefixFor added nothing, for example for a null URI.
            m_registry.ensurePrefixFor(p_uri);
            l_prefix = m_registry.getPrefixOrNull(p_uri);
            if (l_prefix == null) {
                throw new NamespaceException("no prefix for namespace " + p_uri);
            }
        }
        // Example: local x maps to V and the registry gives x for U. Then x2, x3 and so on are
        // tried, skipping local and registry prefixes, and the first free one is stored locally so
        // later calls return it at once.
        if (m_prefixToUri.containsKey(l_prefix)) {
            // The registry prefix names another namespace in this session: map a fresh one.
            String l_unique = l_prefix;
            for (int i = 2; m_prefixToUri.containsKey(l_unique) || isRegistryPrefix(l_unique); ++i) {
                l_unique = l_prefix + i;
            }
            map(l_unique, p_uri);
            return l_unique;
        }
        return l_prefix;
    }

    @Override
    public synchronized String[] getNamespacePrefixes () throws RepositoryException {
        // Starts with all local prefixes and adds each registry prefix that is neither taken
        // locally nor owned by a locally remapped namespace; the set drops duplicates.
        final Set<String> l_prefixes = new HashSet<String>(m_prefixToUri.keySet());
        for (final Map.Entry<String, String> l_e : m_registry.getRegisteredNamespaces().entrySet()) {
            if (!m_prefixToUri.containsKey(l_e.getKey()) && !m_uriToPrefix.containsKey(l_e.getValue())) {
                l_prefixes.add(l_e.getKey());
            }
        }
        return l_prefixes.toArray(new String[l_prefixes.size()]);
    }

    @Override
    public synchronized void setNamespacePrefix (final String p_prefix, final String p_uri)
            throws RepositoryException {
        if (p_prefix == null || p_uri == null) {
            throw new IllegalArgumentException("prefix and uri must not be null");
        }
        if ("".equals(p_prefix) || "".equals(p_uri)) {
            throw new NamespaceException("the empty prefix and the empty namespace cannot be remapped");
        }
        if (p_prefix.toLowerCase().startsWith("xml")) {
            throw new NamespaceException("prefixes starting with 'xml' are reserved: " + p_prefix);
        }
        // Only namespaces already in the registry can get a session prefix; the prefix itself need
        // not be registered.
        if (m_registry.getPrefixOrNull(p_uri) == null) {
            throw new NamespaceException("namespace not registered: " + p_uri);
        }
        // Clears whatever the prefix named before and whatever prefix the URI had, so the two
        // local maps stay exact inverses. Example: with local a→U1 and b→U2, setNamespacePrefix(a,
        // U2) removes both entries and then maps a→U2.
        final String l_oldUri = m_prefixToUri.remove(p_prefix);
        if (l_oldUri != null) {
            m_uriToPrefix.remove(l_oldUri);
        }
        final String l_oldPrefix = m_uriToPrefix.remove(p_uri);
        if (l_oldPrefix != null) {
            m_prefixToUri.remove(l_oldPrefix);
        }
        // Mapping a namespace back to its registry prefix needs no local entry.
        if (!p_prefix.equals(m_registry.getPrefixOrNull(p_uri))) {
            map(p_prefix, p_uri);
        }
    }

    private boolean isRegistryPrefix (final String p_prefix) {
        // Copies the registry's prefix set on every call, so each candidate tried in the loop in
        // getPrefix costs one copy.
        return m_registry.getPrefixesAsSet().contains(p_prefix);
    }

    /**
     * Callers make sure neither key is in use, or clear it first, so both maps stay inverses.
     */
    private void map (final String p_prefix, final String p_uri) {
        m_prefixToUri.put(p_prefix, p_uri);
        m_uriToPrefix.put(p_uri, p_prefix);
    }

    private NamespaceResolverImpl (final XyNamespaceRegistry p_registry) {
        m_registry = p_registry;
    }

    private final XyNamespaceRegistry m_registry;
    /** session-local mappings only */
    private final Map<String, String> m_prefixToUri = new HashMap<String, String>();
    private final Map<String, String> m_uriToPrefix = new HashMap<String, String>();

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/name/NamespaceResolverImpl.java#1 $");
    }
}
