package com.bridelin.jcr.spi.observation;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.annotations.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.apache.jackrabbit.spi.Event;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;

/**
 * Accepts an event only if it passes the local check, the event type mask, the path test and one
 * of the listed node types.
 */
public final class EventFilterImpl
        implements XyEventFilter {
static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/observation/EventFilterImpl.java#8 $");
}

/**
 * Builds a filter through the constructor, which refuses UUID filters and unsupported node types.
 */
public static EventFilterImpl getInstance(final int p_eventTypes,
                                          final Path p_absPath,
                                          final boolean p_isDeep,
                                          final @Nullable String[] p_uuid,
                                          final @Nullable Name[] p_nodeTypeNames,
                                          final boolean p_noLocal)
        throws RepositoryException {
    return new EventFilterImpl(p_eventTypes, p_absPath, p_isDeep, p_uuid, p_nodeTypeNames, p_noLocal);
}

@Override
public boolean accept(final Event p_event,
                      final boolean p_isLocal) {
    // With noLocal set, events marked local are rejected before any other test.
    if (p_isLocal
            && m_noLocal) {
        return false;
    }

    // Event types are bit flags. For example, a mask of NODE_ADDED | PROPERTY_ADDED passes both of
    // those types and rejects a NODE_REMOVED event.
    if ((p_event.getType() & m_eventTypes) == 0) {
        return false;
    }

    // A shallow filter accepts only events whose parent node path equals the registered path; a
    // deep filter also accepts descendants. A RepositoryException here is swallowed, and the event
    // goes on to the type check.
    try {
        final Path l_p = ((XyEvent) p_event).getAssociatedParentNodePath();
        if (!m_isDeep) {
            // only accept exactly nodes directly beneath path of interest.
            if (! l_p.equals(m_path)) {
                return false;
            }
        } else {
            if (! (l_p.equals(m_path)
                    || l_p.isDescendantOf(m_path))) {
                return false;
            }
        }

    } catch (final RepositoryException l_re) {
        // ignore
    }

    // Null means no type restriction. Otherwise one listed type must hold for the event's parent
    // node: nt:file, nt:folder and nt:resource must match its primary type exactly, and the xyt
    // root type needs a root parent. Every other supported type holds for any parent.
    if (m_nodeTypeNames != null) {
        final Name l_pntn = p_event.getPrimaryNodeTypeName();
        for (final Name l_ntn : m_nodeTypeNames) {
            if (NameConstants.NT_FILE.equals(l_ntn)
                    || NameConstants.NT_FOLDER.equals(l_ntn)
                    || NameConstants.NT_RESOURCE.equals(l_ntn)) {
                if (l_ntn.equals(l_pntn)) {
                    return true;
                }
            } else if (NameConstants.QN_XYT_WFSROOT.equals(l_ntn)) {
                // ok only if parent is top-level
                if (((XyEvent) p_event).getAssociatedParentNodePath().denotesRoot()) {
                    return true;
                }
            } else {
                return true; // nt:base, nt:hierarchyNode and the advisory mixins
            }
        }
        return false;
    }
    return true;
}

@Override
public long getCreationTimestamp() {
    return m_creationTime;
}

private final long m_creationTime = System.currentTimeMillis();
private final Path m_path;
private final boolean m_isDeep;
private final int m_eventTypes;
private final boolean m_noLocal;

/**
 * <em>Impl detail:</em> In order that the JackRabbit SPI can route the DAV:nt:<something>
 * type to the correct JCR namespaced name, we have to shamelessly advertise to
 * support all the conventional node types.
 */
private @Nullable final Set<Name> m_nodeTypeNames;
/**
 * Any type outside this set is refused by the constructor, so accept only ever sees names listed
 * here.
 */
private static final Set<Name> SUPPORTED_TYPES;
static {
    final Set<Name> l_tmp = new HashSet<Name>();
    // conventional DAV:
    l_tmp.add(NameConstants.NT_BASE);
    l_tmp.add(NameConstants.NT_HIERARCHYNODE);
    l_tmp.add(NameConstants.NT_FILE);
    l_tmp.add(NameConstants.NT_FOLDER);
    l_tmp.add(NameConstants.NT_RESOURCE);
    l_tmp.add(NameConstants.MIX_LOCKABLE);
    l_tmp.add(NameConstants.MIX_REFERENCEABLE);
    // custom Bridelin
    l_tmp.add(NameConstants.QN_XYT_WFSRESOURCE);
    l_tmp.add(NameConstants.QN_XYT_WFSROOT);
    l_tmp.add(NameConstants.QN_XYT_WFSLOCKABLE);
    SUPPORTED_TYPES = Collections.unmodifiableSet(l_tmp);
}

private EventFilterImpl(final int p_eventTypes,
                        final Path p_absPath,
                        final boolean p_isDeep,
                        final @Nullable String[] p_uuid,
                        final @Nullable Name[] p_nodeTypeNames,
                        final boolean p_noLocal)
        throws RepositoryException {
    // Filtering by UUID is refused outright, before any other argument is checked.
    if (p_uuid != null) { // TODO: by implementing this filter by UUID we will have to lookup that uuid to get a virt-jcr-path
        throw new UnsupportedRepositoryOperationException("filtering by UUID not supported");
    }

    if (p_nodeTypeNames == null) {
        m_nodeTypeNames = null;
    } else {
        final Set<Name> l_tmp = new HashSet<Name>();
        for (final Name l_nt : p_nodeTypeNames) {
            // A single unsupported name fails the whole construction; duplicate names collapse in
            // the set.
            if (! SUPPORTED_TYPES.contains(l_nt)) {
                throw new UnsupportedRepositoryOperationException("Unsupported node type for filtering: "
                    + l_nt
                    + ", supported types are:" + SUPPORTED_TYPES
                );
            }
            l_tmp.add(l_nt);
        }
        m_nodeTypeNames = Collections.unmodifiableSet(l_tmp);
    }


    m_path = p_absPath;
    m_isDeep = p_isDeep;
    m_eventTypes = p_eventTypes;
    m_noLocal = p_noLocal;
}
}
