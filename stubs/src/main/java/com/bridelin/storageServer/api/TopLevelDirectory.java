/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

/** A directory directly under "/", held in a document store. */
public final class TopLevelDirectory {
    private final Node m_node;

    TopLevelDirectory(Node p_node) {
        m_node = p_node;
    }

    /** The directory as an entry looked up with p_ctx. */
    public FileSystemDirectory getFileSystemDirectory(boolean p_lockForUpdate, Context p_ctx) {
        return new FileSystemDirectory(m_node, p_ctx);
    }
}
