package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.ContentNodeInfoImpl;
import com.bridelin.storageServer.api.FileSystemFile;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.spi.Path;

/**
 * The jcr:content node (nt:resource) of a file: jcr:data, jcr:mimeType, jcr:encoding,
 * jcr:lastModified and jcr:uuid come from its node info. It has no child nodes.
 */
public final class ContentNodeImpl extends AbstractNodeImpl {
    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/ContentNodeImpl.java#1 $");
    }

    /**
     * @param       p_session      our session
     * @param       p_contentPath  the node's path, ending in jcr:content
     * @param       p_file         the file whose content this is
     * @param       p_version      the file version of a frozen content node, null for the current
     *                             content
     * @return                     the node
     * @throws      RepositoryException        on repository exception
     */
    public static XyNode getInstance(XySession p_session, Path p_contentPath, FileSystemFile p_file,
                                     @Nullable String p_version)
    throws RepositoryException {
        IdMapper l_im = p_session.getSessionInfo().getIdMapper();
        String l_id = (p_version == null) ? l_im.forContent(p_file) : l_im.forFrozenContent(p_file, p_version);
        return new ContentNodeImpl(p_session, l_id,
                                   ContentNodeInfoImpl.getInstance(l_id, p_contentPath, p_file, p_version));
    }


    @Override
    public NodeIterator getNodes() throws RepositoryException {
        return NodeIteratorAdapter.EMPTY;
    }


    @Override
    public boolean hasNodes() throws RepositoryException {
        return false;
    }


    // private methods --------------------------------------------------------

    private ContentNodeImpl(XySession p_session, String p_jcrId, ContentNodeInfoImpl p_info)
    throws RepositoryException {
        super(p_session, p_jcrId, p_info);
    }
}
