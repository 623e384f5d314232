/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.util.ArrayList;
import java.util.List;

import com.bridelin.security.api.Context;

/** A directory entry; "/" lists the top-level directories. */
public class FileSystemDirectory extends FileSystemEntry {
    FileSystemDirectory(Node p_node, Context p_ctx) {
        super(p_node, p_ctx);
    }

    /** The direct children the context may read, by name; never null. */
    public FileSystemEntry[] getReadableDirectoryContents(boolean p_lockForUpdate) {
        List<FileSystemEntry> l_all = new ArrayList<>();
        synchronized (FileSystem.LOCK) {
            if (m_node.isLive()) {
                for (Node l_c : m_node.m_children.values()) {
                    l_all.add(FileSystem.view(l_c, m_ctx));
                }
            }
        }
        List<FileSystemEntry> l_res = new ArrayList<>();
        for (FileSystemEntry l_e : l_all) {
            if (m_ctx.isEntryReadable(l_e)) {
                l_res.add(l_e);
            }
        }
        return l_res.toArray(new FileSystemEntry[0]);
    }
}
