/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * The in-memory file trees, one per virtual server, rooted at "/". Every change runs under LOCK,
 * records an undo step in the acting Context, and then tells the listeners (outside LOCK); a
 * VetoEventException undoes the change and marks the context's transaction aborted.
 */
public final class FileSystem {
    static final Object LOCK = new Object();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<String, Node> BY_ID = new HashMap<>();
    private static final Map<VirtualServer, Node> ROOTS = new HashMap<>();

    private FileSystem() {
    }

    /** The undo steps and the events of one change. */
    static final class Change {
        final Context m_ctx;
        final List<Runnable> m_undo = new ArrayList<>();
        final List<AbstractFileSystemEntryEvent> m_events = new ArrayList<>();

        Change(Context p_ctx) {
            m_ctx = p_ctx;
        }

        /** Call before changing p_node. */
        void touch(Node p_node) {
            Runnable l_undo = p_node.snapshot();
            m_undo.add(l_undo);
            m_ctx.recordUndo(l_undo);
        }

        void event(AbstractFileSystemEntryEvent p_event) {
            m_events.add(p_event);
        }
    }

    static <T> T change(Context p_ctx, Function<Change, T> p_body) {
        Change l_change = new Change(p_ctx);
        T l_res;
        synchronized (LOCK) {
            l_res = p_body.apply(l_change);
        }
        try {
            for (AbstractFileSystemEntryEvent l_e : l_change.m_events) {
                StorageServerEventBroker.dispatch(l_e, p_ctx);
            }
        } catch (VetoEventException ex) {
            for (int i = l_change.m_undo.size() - 1; i >= 0; i--) {
                l_change.m_undo.get(i).run();
            }
            p_ctx.markTransactionAborted();
            throw ex;
        }
        return l_res;
    }

    static Node newNode(VirtualServer p_vs, boolean p_dir, String p_name, String p_owner) {
        Node l_n = new Node(Long.toString(NEXT_ID.getAndIncrement()), p_vs, p_dir, p_name, p_owner);
        BY_ID.put(l_n.m_id, l_n);
        return l_n;
    }

    private static Node root(VirtualServer p_vs) {
        return ROOTS.computeIfAbsent(p_vs, vs -> {
            Node l_root = newNode(vs, true, "", "");
            l_root.m_root = true;
            return l_root;
        });
    }

    /** The node at p_path, or null. Call under LOCK. */
    static Node resolve(VirtualServer p_vs, String p_path) {
        if (p_vs == null || p_path == null || !p_path.startsWith("/")) {
            return null;
        }
        Node l_n = root(p_vs);
        for (String l_seg : FileSystemUtil.parseName(p_path)) {
            l_n = l_n.m_children.get(l_seg);
            if (l_n == null) {
                return null;
            }
        }
        return l_n;
    }

    static FileSystemEntry view(Node p_node, Context p_ctx) {
        return p_node.m_dir ? new FileSystemDirectory(p_node, p_ctx) : new FileSystemFile(p_node, p_ctx);
    }

    static void checkWrite(Node p_node, Context p_ctx) {
        if (!p_ctx.isEntryWriteable(view(p_node, p_ctx))) {
            throw new EntryPermissionDeniedException("no write permission on " + p_node.path());
        }
    }

    static void checkDelete(Node p_node, Context p_ctx) {
        if (!p_ctx.isEntryDeleteable(view(p_node, p_ctx))) {
            throw new EntryPermissionDeniedException("no delete permission on " + p_node.path());
        }
    }

    /** Throws EntryLockedException if a lock applies to p_node (or, p_subtree, to a descendant) that p_ctx may not bypass. */
    static void checkLocks(Node p_node, Context p_ctx, boolean p_subtree) {
        Map<Node, List<LockEntry>> l_locks = new HashMap<>();
        l_locks.put(p_node, p_node.applicableLocks());
        if (p_subtree) {
            p_node.collectDescendantLocks(l_locks);
        }
        for (Map.Entry<Node, List<LockEntry>> l_e : l_locks.entrySet()) {
            for (LockEntry l_lock : l_e.getValue()) {
                if (!p_ctx.getContextFileSystemSecurityManager6().mayChangeLockedEntry(p_ctx, view(l_e.getKey(), p_ctx), l_lock)) {
                    throw new EntryLockedException(l_e.getKey().path() + " is locked by " + l_lock.getID());
                }
            }
        }
    }

    static void checkLive(Node p_node) {
        if (!p_node.isLive()) {
            throw new BridelinException("entry " + p_node.m_id + " no longer exists");
        }
    }

    /** Parent directory for a new child; checks permission and locks. */
    static Node parentForCreate(VirtualServer p_vs, String p_parent, String p_baseName, Context p_ctx) {
        Node l_parent = resolve(p_vs, p_parent);
        if (l_parent == null || !l_parent.m_dir) {
            throw new BridelinException("no directory '" + p_parent + "'");
        }
        if (p_baseName == null || p_baseName.isEmpty() || p_baseName.contains("/")) {
            throw new BridelinException("invalid name '" + p_baseName + "'");
        }
        checkWrite(l_parent, p_ctx);
        checkLocks(l_parent, p_ctx, false);
        return l_parent;
    }

    /** Lookup by full path; null when missing; EntryPermissionDeniedException when not readable. */
    public static FileSystemEntry findEntry(VirtualServer p_vs, String p_fullName, boolean p_lockForUpdate, Context p_ctx) {
        FileSystemEntry l_e;
        synchronized (LOCK) {
            Node l_n = resolve(p_vs, p_fullName);
            if (l_n == null) {
                return null;
            }
            l_e = view(l_n, p_ctx);
        }
        if (!p_ctx.isEntryReadable(l_e)) {
            throw new EntryPermissionDeniedException("no read permission on " + p_fullName);
        }
        return l_e;
    }

    /** Same as findEntry. */
    public static FileSystemEntry getEntry(VirtualServer p_vs, String p_fullName, boolean p_lockForUpdate, Context p_ctx) {
        return findEntry(p_vs, p_fullName, p_lockForUpdate, p_ctx);
    }

    /** Lookup by entry id (any virtual server); null when there is no such entry (any more). */
    public static FileSystemEntry findEntryFromEntryID(String p_id, Context p_ctx) {
        FileSystemEntry l_e;
        synchronized (LOCK) {
            Node l_n = BY_ID.get(p_id);
            if (l_n == null || !l_n.isLive()) {
                return null;
            }
            l_e = view(l_n, p_ctx);
        }
        if (!p_ctx.isEntryReadable(l_e)) {
            throw new EntryPermissionDeniedException("no read permission on entry " + p_id);
        }
        return l_e;
    }

    /** Creates a directory in a document store of the virtual server, directly under "/". */
    public static TopLevelDirectory createTopLevelDirectory(CreateTopLevelDirectoryData p_data, Context p_ctx) {
        if (!Arrays.asList(p_data.m_vs.getDocumentStoreNames()).contains(p_data.m_store)) {
            throw new BridelinException("no document store '" + p_data.m_store + "' on " + p_data.m_vs.getName());
        }
        String l_name = p_data.m_fullName.startsWith("/") ? p_data.m_fullName.substring(1) : p_data.m_fullName;
        return change(p_ctx, c -> {
            Node l_dir = create(c, p_data.m_vs, "/", l_name, true, p_data.m_owner);
            l_dir.m_store = p_data.m_store;
            return new TopLevelDirectory(l_dir);
        });
    }

    /** Creates a directory below a top-level directory. */
    public static FileSystemDirectory createDirectory(CreateDirectoryData p_data, Context p_ctx) {
        if ("/".equals(p_data.m_parent)) {
            throw new BridelinException("directories under / are created with createTopLevelDirectory");
        }
        return change(p_ctx, c -> new FileSystemDirectory(
                create(c, p_data.m_vs, p_data.m_parent, p_data.m_baseName, true, p_data.m_owner), p_ctx));
    }

    /** Creates a file (version 1), or with the overwrite flag replaces the content of the existing one. */
    public static FileSystemFile createFile(CreateFileData p_data, Context p_ctx) {
        if ("/".equals(p_data.m_parent)) {
            throw new BridelinException("files cannot be created in /");
        }
        byte[] l_content = readAll(p_data.m_content);
        return change(p_ctx, c -> {
            Node l_parent = resolve(p_data.m_vs, p_data.m_parent);
            Node l_old = l_parent == null ? null : l_parent.m_children.get(p_data.m_baseName);
            if (l_old != null && p_data.m_overwrite && !l_old.m_dir) {
                FileSystemFile l_file = new FileSystemFile(l_old, p_ctx);
                l_file.writeLatest(c, l_content, p_data.m_contentType);
                if (p_data.m_docClass != null) {
                    l_old.m_docClass = p_data.m_docClass;
                }
                return l_file;
            }
            Node l_n = create(c, p_data.m_vs, p_data.m_parent, p_data.m_baseName, false, p_data.m_owner);
            l_n.m_versions.put(1, new Node.Version(l_content, p_data.m_contentType, l_n.m_created));
            l_n.m_docClass = p_data.m_docClass;
            return new FileSystemFile(l_n, p_ctx);
        });
    }

    private static Node create(Change p_c, VirtualServer p_vs, String p_parent, String p_name, boolean p_dir, String p_owner) {
        Node l_parent = parentForCreate(p_vs, p_parent, p_name, p_c.m_ctx);
        if (l_parent.m_children.containsKey(p_name)) {
            throw new BridelinException("'" + p_name + "' already exists in " + p_parent);
        }
        Node l_n = newNode(p_vs, p_dir, p_name, p_owner);
        p_c.touch(l_n);
        l_n.attach(l_parent, p_name);
        p_c.event(new FileSystemEntryCreatedEvent(view(l_n, p_c.m_ctx), p_c.m_ctx));
        return l_n;
    }

    private static byte[] readAll(InputStream p_in) {
        if (p_in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream l_out = new ByteArrayOutputStream();
            byte[] l_buf = new byte[8192];
            for (int l_n; (l_n = p_in.read(l_buf)) > 0;) {
                l_out.write(l_buf, 0, l_n);
            }
            return l_out.toByteArray();
        } catch (IOException ex) {
            throw new BridelinException("cannot read content", ex);
        }
    }

    /** Deep copy of p_src (new ids, all versions, properties, document class; no locks) as p_parent/p_name. */
    static Node copy(Change p_c, Node p_src, Node p_parent, String p_name, String p_owner) {
        Node l_n = newNode(p_parent.m_vs, p_src.m_dir, p_name, p_owner);
        l_n.m_store = p_src.m_store;
        l_n.m_docClass = p_src.m_docClass;
        l_n.m_props.putAll(p_src.m_props);
        l_n.m_revisionable = p_src.m_revisionable;
        l_n.m_checkedOut = p_src.m_checkedOut;
        l_n.m_versions.putAll(p_src.m_versions);
        l_n.m_lastUpdate = new Date();
        p_c.touch(l_n);
        l_n.attach(p_parent, p_name);
        p_c.event(new FileSystemEntryCreatedEvent(view(l_n, p_c.m_ctx), p_c.m_ctx));
        for (Node l_child : new ArrayList<>(p_src.m_children.values())) {
            copy(p_c, l_child, l_n, l_child.m_name, p_owner);
        }
        return l_n;
    }
}
