/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * A file entry with numbered versions (a new file has version 1). Writes change the latest
 * version; they are refused while a revisionable file is checked in. Content, size, content type
 * and creation time are read from the version target of this object (initially the latest).
 */
public class FileSystemFile extends FileSystemEntry {
    /** The targeted version number; null = the latest. */
    private volatile Integer m_target;

    FileSystemFile(Node p_node, Context p_ctx) {
        super(p_node, p_ctx);
    }

    /** The targeted version. Call under LOCK. */
    private Node.Version target() {
        Integer l_t = m_target;
        Node.Version l_v = l_t == null ? m_node.latest() : m_node.m_versions.get(l_t);
        if (l_v == null) {
            throw new RevisionNotFoundException("version " + l_t + " of " + m_node.path() + " does not exist");
        }
        return l_v;
    }

    private Node.Version readTarget() {
        synchronized (FileSystem.LOCK) {
            return target();
        }
    }

    /** Ascending numbers of the existing versions. */
    public int[] getFileVersionNumbers() {
        synchronized (FileSystem.LOCK) {
            return m_node.m_versions.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /** The targeted version number. */
    public int getFileVersion() {
        Integer l_t = m_target;
        return l_t != null ? l_t : getLatestFileVersion();
    }

    public int getLatestFileVersion() {
        synchronized (FileSystem.LOCK) {
            return m_node.m_versions.lastKey();
        }
    }

    /** Makes this object read (and deleteFileVersion remove) version p_version. */
    public void setFileVersionTarget(int p_version) {
        synchronized (FileSystem.LOCK) {
            if (!m_node.m_versions.containsKey(p_version)) {
                throw new RevisionNotFoundException("version " + p_version + " of " + m_node.path() + " does not exist");
            }
            m_target = p_version;
        }
    }

    public long getSizeOfFileVersion() {
        return readTarget().m_content.length;
    }

    /** Writes p_length bytes (fewer at the end) of the targeted version from p_offset to p_out. */
    public void getFileContent(OutputStream p_out, long p_offset, long p_length, boolean p_a, boolean p_b, boolean p_c) {
        byte[] l_content = readTarget().m_content;
        int l_from = (int) Math.min(Math.max(p_offset, 0), l_content.length);
        int l_len = (int) Math.min(Math.max(p_length, 0), l_content.length - l_from);
        try {
            p_out.write(l_content, l_from, l_len);
        } catch (IOException ex) {
            throw new BridelinException("cannot write content", ex);
        }
    }

    /** The bare content type of the targeted version, "" if none. */
    public String getFileMimeType() {
        String l_type = readTarget().m_contentType;
        int l_i = l_type.indexOf(';');
        return (l_i < 0 ? l_type : l_type.substring(0, l_i)).trim();
    }

    /** The "charset=..." parameter of the targeted version's content type, or null. */
    public String getFileCharset() {
        String[] l_parts = readTarget().m_contentType.split(";");
        for (int i = 1; i < l_parts.length; i++) {
            if (l_parts[i].trim().toLowerCase().startsWith("charset=")) {
                return l_parts[i].trim();
            }
        }
        return null;
    }

    /** Creation time of the targeted version. */
    @Override
    public Date getCreationTimestamp() {
        return (Date) readTarget().m_created.clone();
    }

    public Date getLastUpdateTimestamp() {
        synchronized (FileSystem.LOCK) {
            return (Date) m_node.m_lastUpdate.clone();
        }
    }

    public void changeLastUpdateTimestamp(Timestamp p_ts) {
        FileSystem.change(m_ctx, c -> {
            checkModify(m_ctx, false);
            c.touch(m_node);
            m_node.m_lastUpdate = new Date(p_ts.getTime());
            return null;
        });
    }

    /** Sets the full content type ("type; charset=ENC") of the latest version. */
    public void setFileContentType(String p_contentType) {
        FileSystem.change(m_ctx, c -> {
            writeLatest(c, readLatestContent(), p_contentType);
            return null;
        });
    }

    private byte[] readLatestContent() {
        synchronized (FileSystem.LOCK) {
            return m_node.latest().m_content;
        }
    }

    /** Replaces content and type of the latest version (Changed event). Call inside FileSystem.change. */
    void writeLatest(FileSystem.Change p_c, byte[] p_content, String p_contentType) {
        checkModify(p_c.m_ctx, false);
        if (m_node.m_revisionable && !m_node.m_checkedOut) {
            throw new BridelinException(m_node.path() + " is checked in");
        }
        p_c.touch(m_node);
        Node.Version l_latest = m_node.latest();
        m_node.m_versions.put(m_node.m_versions.lastKey(), new Node.Version(p_content, p_contentType, l_latest.m_created));
        m_node.m_lastUpdate = new Date();
        m_target = null;
        p_c.event(new FileSystemEntryChangedEvent(this, p_c.m_ctx));
    }

    /** Under version control? */
    public boolean isRevisionable() {
        synchronized (FileSystem.LOCK) {
            return m_node.m_revisionable;
        }
    }

    /** Switches version control on (the file is then checked in) or off. */
    public void setFileRevisionable(boolean p_revisionable) {
        FileSystem.change(m_ctx, c -> {
            checkModify(m_ctx, false);
            if (m_node.m_revisionable != p_revisionable) {
                c.touch(m_node);
                m_node.m_revisionable = p_revisionable;
                m_node.m_checkedOut = false;
            }
            return null;
        });
    }

    /** True unless a revisionable file is checked in. */
    public boolean isCheckedOut() {
        synchronized (FileSystem.LOCK) {
            return !m_node.m_revisionable || m_node.m_checkedOut;
        }
    }

    /** On a checked-in revisionable file: creates version n+1 as a copy of n, the new working copy. */
    public void doCheckOutInPlace() {
        FileSystem.change(m_ctx, c -> {
            checkModify(m_ctx, false);
            if (m_node.m_revisionable && !m_node.m_checkedOut) {
                c.touch(m_node);
                Node.Version l_latest = m_node.latest();
                m_node.m_versions.put(m_node.m_versions.lastKey() + 1,
                        new Node.Version(l_latest.m_content, l_latest.m_contentType, new Date()));
                m_node.m_checkedOut = true;
                m_target = null;
            }
            return null;
        });
    }

    /** Freezes the latest version of a revisionable file. */
    public void doCheckInInPlace() {
        FileSystem.change(m_ctx, c -> {
            checkModify(m_ctx, false);
            if (!m_node.m_revisionable) {
                throw new BridelinException(m_node.path() + " is not under version control");
            }
            c.touch(m_node);
            m_node.m_checkedOut = false;
            m_target = null;
            return null;
        });
    }

    /** Removes the targeted version; the last remaining version cannot be removed. */
    public void deleteFileVersion() {
        FileSystem.change(m_ctx, c -> {
            checkModify(m_ctx, false);
            int l_v = m_target != null ? m_target : m_node.m_versions.lastKey();
            if (!m_node.m_versions.containsKey(l_v)) {
                throw new RevisionNotFoundException("version " + l_v + " of " + m_node.path() + " does not exist");
            }
            if (m_node.m_versions.size() == 1) {
                throw new BridelinException("the only version of " + m_node.path() + " cannot be deleted");
            }
            c.touch(m_node);
            m_node.m_versions.remove(l_v);
            m_target = null;
            return null;
        });
    }
}
