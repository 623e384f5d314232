/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

/** The stored state of one entry. Guarded by FileSystem.LOCK; FileSystemEntry objects are views of it. */
final class Node {
    /** One version of a file; immutable. */
    static final class Version {
        final byte[] m_content;
        final String m_contentType;
        final Date m_created;

        Version(byte[] p_content, String p_contentType, Date p_created) {
            m_content = p_content;
            m_contentType = p_contentType == null ? "" : p_contentType;
            m_created = p_created;
        }
    }

    final String m_id;
    final VirtualServer m_vs;
    final boolean m_dir;
    final Map<String, Node> m_children = new TreeMap<>();
    final Date m_created = new Date();
    String m_owner;
    String m_store;

    String m_name;
    Node m_parent;
    /** True only for the root of a virtual server. */
    boolean m_root;
    Date m_lastUpdate = new Date();
    DocumentClass m_docClass;
    Map<PropertyDefinition, Object> m_props = new LinkedHashMap<>();
    List<LockEntry> m_locks = new ArrayList<>();
    boolean m_revisionable;
    boolean m_checkedOut;
    TreeMap<Integer, Version> m_versions = new TreeMap<>();

    Node(String p_id, VirtualServer p_vs, boolean p_dir, String p_name, String p_owner) {
        m_id = p_id;
        m_vs = p_vs;
        m_dir = p_dir;
        m_name = p_name;
        m_owner = p_owner;
    }

    String path() {
        if (m_root || m_parent == null) {
            return m_root ? "/" : "?" + m_name;
        }
        return m_parent.m_root ? "/" + m_name : m_parent.path() + "/" + m_name;
    }

    /** Is the entry still reachable from its root? */
    boolean isLive() {
        for (Node l_n = this; !l_n.m_root; l_n = l_n.m_parent) {
            if (l_n.m_parent == null || l_n.m_parent.m_children.get(l_n.m_name) != l_n) {
                return false;
            }
        }
        return true;
    }

    boolean isAncestorOf(Node p_other) {
        for (Node l_n = p_other.m_parent; l_n != null; l_n = l_n.m_parent) {
            if (l_n == this) {
                return true;
            }
        }
        return false;
    }

    void detach() {
        if (m_parent != null && m_parent.m_children.get(m_name) == this) {
            m_parent.m_children.remove(m_name);
        }
        m_parent = null;
    }

    void attach(Node p_parent, String p_name) {
        detach();
        m_name = p_name;
        m_parent = p_parent;
        p_parent.m_children.put(p_name, this);
    }

    /** The locks that apply: this entry's own and the deep ones of its ancestors; expired ones do not count. */
    List<LockEntry> applicableLocks() {
        List<LockEntry> l_res = new ArrayList<>();
        for (Node l_n = this; l_n != null; l_n = l_n.m_parent) {
            for (LockEntry l_l : l_n.m_locks) {
                if (!l_l.isExpired() && (l_n == this || l_l.getDepth() != 0)) {
                    l_res.add(l_l);
                }
            }
        }
        return l_res;
    }

    /** Own locks of all descendants, not expired. */
    void collectDescendantLocks(Map<Node, List<LockEntry>> p_out) {
        for (Node l_c : m_children.values()) {
            for (LockEntry l_l : l_c.m_locks) {
                if (!l_l.isExpired()) {
                    p_out.computeIfAbsent(l_c, k -> new ArrayList<>()).add(l_l);
                }
            }
            l_c.collectDescendantLocks(p_out);
        }
    }

    Version latest() {
        return m_versions.lastEntry().getValue();
    }

    /** Records the current state; running the result puts it back (also the place in the tree). */
    Runnable snapshot() {
        final Node l_parent = m_parent;
        final String l_name = m_name;
        final Date l_lastUpdate = m_lastUpdate;
        final DocumentClass l_docClass = m_docClass;
        final Map<PropertyDefinition, Object> l_props = new LinkedHashMap<>(m_props);
        final List<LockEntry> l_locks = new ArrayList<>(m_locks);
        final boolean l_revisionable = m_revisionable;
        final boolean l_checkedOut = m_checkedOut;
        final TreeMap<Integer, Version> l_versions = new TreeMap<>(m_versions);
        return () -> {
            synchronized (FileSystem.LOCK) {
                if (l_parent == null) {
                    detach();
                } else if (l_parent != m_parent || !l_name.equals(m_name) || !isLive()) {
                    attach(l_parent, l_name);
                }
                m_lastUpdate = l_lastUpdate;
                m_docClass = l_docClass;
                m_props = new LinkedHashMap<>(l_props);
                m_locks = new ArrayList<>(l_locks);
                m_revisionable = l_revisionable;
                m_checkedOut = l_checkedOut;
                m_versions = new TreeMap<>(l_versions);
            }
        };
    }
}
