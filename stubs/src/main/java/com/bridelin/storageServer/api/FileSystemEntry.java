/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionValidator2;
import com.bridelin.storageServer.properties.api.PropertyException;

/**
 * A view of a stored entry, carrying the Context it was looked up with; methods without a
 * Context argument act through that one. getName() is the full path.
 */
public abstract class FileSystemEntry {
    /** Lock timeout chosen by the store, in seconds. */
    static final int LOCK_TIMEOUT = 3600;

    final Node m_node;
    final Context m_ctx;

    FileSystemEntry(Node p_node, Context p_ctx) {
        m_node = p_node;
        m_ctx = p_ctx;
    }

    public Context getContext() {
        return m_ctx;
    }

    /** Full path, e.g. "/docs/a.txt"; the root is "/". */
    public String getName() {
        synchronized (FileSystem.LOCK) {
            return m_node.path();
        }
    }

    /** Numeric id, stable across move and overwrite. */
    public String getEntryID() {
        return m_node.m_id;
    }

    public VirtualServer getVirtualServer() {
        return m_node.m_vs;
    }

    public String getEntryOwnerPrincipalID() {
        return m_node.m_owner;
    }

    public Date getCreationTimestamp() {
        return (Date) m_node.m_created.clone();
    }

    /** The entry's document class, or null. */
    public DocumentClass getDocumentClass() {
        synchronized (FileSystem.LOCK) {
            return m_node.m_docClass;
        }
    }

    /** Classifies the entry; null removes the classification. */
    public void setDocumentClass(DocumentClass p_docClass) {
        FileSystem.change(m_ctx, c -> {
            checkModify(c.m_ctx, false);
            c.touch(m_node);
            m_node.m_docClass = p_docClass;
            return null;
        });
    }

    /** Live, writeable and not locked against the context (p_subtree: nor a descendant). Call under LOCK. */
    void checkModify(Context p_ctx, boolean p_subtree) {
        FileSystem.checkLive(m_node);
        FileSystem.checkWrite(m_node, p_ctx);
        FileSystem.checkLocks(m_node, p_ctx, p_subtree);
    }

    // ---- locks

    /** Every lock that applies, including deep locks of ancestors. */
    public LockEntry[] getLocks() {
        synchronized (FileSystem.LOCK) {
            return m_node.applicableLocks().toArray(new LockEntry[0]);
        }
    }

    /** The lock with that id if it applies to this entry, else null. */
    public LockEntry getLock(String p_lockID) {
        for (LockEntry l_l : getLocks()) {
            if (l_l.getID().equals(p_lockID)) {
                return l_l;
            }
        }
        return null;
    }

    public boolean hasExistingLocks() {
        return getLocks().length > 0;
    }

    /**
     * Locks the entry for the context's user: p_depth 2 deep, 0 shallow (p_type is not used).
     * RecursiveLockException if a lock applies already or (deep) a descendant is locked.
     */
    public LockEntry lock(int p_type, int p_depth) {
        return FileSystem.change(m_ctx, c -> {
            if (m_node.m_root) {
                throw new BridelinException("the root cannot be locked");
            }
            FileSystem.checkLive(m_node);
            FileSystem.checkWrite(m_node, m_ctx);
            if (!m_node.applicableLocks().isEmpty()) {
                throw new RecursiveLockException(m_node.path() + " is locked already");
            }
            if (p_depth != 0) {
                Map<Node, List<LockEntry>> l_below = new HashMap<>();
                m_node.collectDescendantLocks(l_below);
                if (!l_below.isEmpty()) {
                    throw new RecursiveLockException("an entry below " + m_node.path() + " is locked");
                }
            }
            LockEntry l_lock = new LockEntry(m_ctx.getContextUser().getPrincipalID(), p_depth, m_ctx, LOCK_TIMEOUT);
            c.touch(m_node);
            m_node.m_locks.add(l_lock);
            return l_lock;
        });
    }

    /** Restarts the lock's timeout with p_timeoutSeconds from now. */
    public void renewLock(LockEntry p_lock, int p_timeoutSeconds) {
        if (getLock(p_lock.getID()) == null) {
            throw new BridelinException("lock " + p_lock.getID() + " does not apply to " + getName());
        }
        p_lock.renew(p_timeoutSeconds);
    }

    /** Removes the lock (from the entry it was set on). */
    public void deleteLock(LockEntry p_lock) {
        FileSystem.change(m_ctx, c -> {
            for (Node l_n = m_node; l_n != null; l_n = l_n.m_parent) {
                for (LockEntry l_l : l_n.m_locks) {
                    if (l_l.getID().equals(p_lock.getID())) {
                        if (!m_ctx.getContextFileSystemSecurityManager6().mayChangeLockedEntry(m_ctx, this, l_l)) {
                            throw new EntryLockedException("lock " + l_l.getID() + " may not be removed");
                        }
                        c.touch(l_n);
                        l_n.m_locks.remove(l_l);
                        return null;
                    }
                }
            }
            throw new BridelinException("lock " + p_lock.getID() + " does not apply to " + m_node.path());
        });
    }

    // ---- tree

    /** Moves/renames the entry to p_targetParentFullName/p_newBaseName; p_overwrite replaces an entry there. Same id. */
    public void move(String p_targetParentFullName, String p_newBaseName, boolean p_overwrite) {
        FileSystem.change(m_ctx, c -> {
            FileSystem.checkLive(m_node);
            if (m_node.m_root) {
                throw new BridelinException("the root cannot be moved");
            }
            Node l_target = FileSystem.parentForCreate(m_node.m_vs, p_targetParentFullName, p_newBaseName, m_ctx);
            if (l_target == m_node || m_node.isAncestorOf(l_target)) {
                throw new BridelinException("cannot move " + m_node.path() + " into itself");
            }
            Node l_old = l_target.m_children.get(p_newBaseName);
            if (l_old == m_node) {
                return null;
            }
            FileSystem.checkDelete(m_node, m_ctx);
            FileSystem.checkLocks(m_node, m_ctx, true);
            FileSystem.checkLocks(m_node.m_parent, m_ctx, false);
            if (l_old != null) {
                if (!p_overwrite) {
                    throw new BridelinException(p_targetParentFullName + "/" + p_newBaseName + " exists");
                }
                FileSystem.view(l_old, m_ctx).remove(c);
            }
            String l_to = (l_target.m_root ? "" : l_target.path()) + "/" + p_newBaseName;
            c.event(new FileSystemEntryMovedEvent(this, m_ctx, l_to));
            c.touch(m_node);
            m_node.attach(l_target, p_newBaseName);
            return null;
        });
    }

    /** Copies the entry (deep, all versions, new ids) to p_targetParentFullName/p_newBaseName on p_vs, owned by p_ownerPrincipalID. */
    public void copyToLocal(int p_versions, VirtualServer p_vs, String p_targetParentFullName, String p_newBaseName,
            String p_ownerPrincipalID, boolean p_overwrite) {
        FileSystem.change(m_ctx, c -> {
            FileSystem.checkLive(m_node);
            Node l_target = FileSystem.parentForCreate(p_vs, p_targetParentFullName, p_newBaseName, m_ctx);
            if (m_node == l_target || m_node.isAncestorOf(l_target)) {
                throw new BridelinException("cannot copy " + m_node.path() + " into itself");
            }
            Node l_old = l_target.m_children.get(p_newBaseName);
            if (l_old != null) {
                if (!p_overwrite) {
                    throw new BridelinException(p_targetParentFullName + "/" + p_newBaseName + " exists");
                }
                FileSystem.view(l_old, m_ctx).remove(c);
            }
            FileSystem.copy(c, m_node, l_target, p_newBaseName, p_ownerPrincipalID);
            return null;
        });
    }

    /** Deletes the entry; a non-empty directory only with p_recursive. */
    public void delete(boolean p_recursive) {
        FileSystem.change(m_ctx, c -> {
            FileSystem.checkLive(m_node);
            if (m_node.m_root) {
                throw new BridelinException("the root cannot be deleted");
            }
            if (!p_recursive && !m_node.m_children.isEmpty()) {
                throw new BridelinException(m_node.path() + " is not empty");
            }
            remove(c);
            return null;
        });
    }

    /** Removes the entry after the checks. Call under LOCK. */
    void remove(FileSystem.Change p_c) {
        FileSystem.checkDelete(m_node, m_ctx);
        FileSystem.checkLocks(m_node, m_ctx, true);
        FileSystem.checkLocks(m_node.m_parent, m_ctx, false);
        p_c.event(new FileSystemEntryDeletedEvent(this, m_ctx));
        p_c.touch(m_node);
        m_node.detach();
    }

    // ---- properties

    /** The value of p_def on this entry as the Property subclass of its datatype; null if none (or p_def null). */
    public Property getProperty(PropertyDefinition p_def, boolean p_flag, Context p_ctx) {
        if (p_def == null) {
            return null;
        }
        synchronized (FileSystem.LOCK) {
            Object l_v = m_node.m_props.get(p_def);
            return l_v == null ? null : Property.newInstance(p_def, this, copyOf(l_v));
        }
    }

    /** All property values of the entry. */
    public Property[] getProperties(boolean p_flag, Context p_ctx) {
        List<Property> l_res = new ArrayList<>();
        synchronized (FileSystem.LOCK) {
            for (Map.Entry<PropertyDefinition, Object> l_e : m_node.m_props.entrySet()) {
                l_res.add(Property.newInstance(l_e.getKey(), this, copyOf(l_e.getValue())));
            }
        }
        return l_res.toArray(new Property[0]);
    }

    /**
     * Stand-in internal: sets the value of p_def through p_ctx (validated; PropertyAdded or
     * PropertyChanged event). Used by the add methods and the typed Property setters.
     */
    public void storePropertyValue(PropertyDefinition p_def, Object p_value, Context p_ctx) {
        if (p_def == null) {
            throw new PropertyException("no property definition");
        }
        validate(p_def, p_value);
        FileSystem.change(p_ctx, c -> {
            checkModify(p_ctx, false);
            boolean l_had = m_node.m_props.containsKey(p_def);
            c.touch(m_node);
            m_node.m_props.put(p_def, copyOf(p_value));
            c.event(l_had ? new FileSystemEntryPropertyChangedEvent(this, p_ctx, p_def)
                    : new FileSystemEntryPropertyAddedEvent(this, p_ctx, p_def));
            return null;
        });
    }

    private static void validate(PropertyDefinition p_def, Object p_value) {
        PropertyDefinitionValidator2 l_v = p_def.getPropertyDefinitionValidator2();
        if (l_v == null) {
            return;
        }
        try {
            for (Object l_o : p_value instanceof Object[] ? (Object[]) p_value : new Object[] {p_value}) {
                l_v.validate(p_def, l_o);
            }
        } catch (BridelinException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new PropertyException("validator of " + p_def + " failed", ex);
        }
    }

    private static Object copyOf(Object p_value) {
        return p_value instanceof Object[] ? ((Object[]) p_value).clone() : p_value;
    }

    /** Removes the value of p_prop's definition from the entry (PropertyRemoved event). */
    public void deleteProperty(Property p_prop, boolean p_flag, Context p_ctx) {
        PropertyDefinition l_def = p_prop.getPropertyDefinition();
        FileSystem.change(p_ctx, c -> {
            checkModify(p_ctx, false);
            if (m_node.m_props.containsKey(l_def)) {
                c.touch(m_node);
                m_node.m_props.remove(l_def);
                c.event(new FileSystemEntryPropertyRemovedEvent(this, p_ctx, l_def));
            }
            return null;
        });
    }

    public void addStringProperty(PropertyDefinition p_def, String p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    /** For datatype 2 and 10 alike. */
    public void addStringArrayProperty(PropertyDefinition p_def, String[] p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addShortStringProperty(PropertyDefinition p_def, String p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addLongProperty(PropertyDefinition p_def, long p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, Long.valueOf(p_value), p_ctx);
    }

    public void addLongArrayProperty(PropertyDefinition p_def, Long[] p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addTimestampProperty(PropertyDefinition p_def, Timestamp p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addTimestampArrayProperty(PropertyDefinition p_def, Timestamp[] p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addBooleanProperty(PropertyDefinition p_def, Boolean p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addBooleanArrayProperty(PropertyDefinition p_def, Boolean[] p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addBigDecimalProperty(PropertyDefinition p_def, BigDecimal p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    public void addBigDecimalArrayProperty(PropertyDefinition p_def, BigDecimal[] p_value, boolean p_flag, Context p_ctx) {
        storePropertyValue(p_def, p_value, p_ctx);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_node.m_id + " " + getName() + "]";
    }
}
