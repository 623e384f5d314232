package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.FrozenNodeInfoImpl;
import com.bridelin.jcr.spi.WfsResourceNodeInfoImpl;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.spi.Path;

public final class NodeImpl extends AbstractNodeImpl {
	static {
		ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/NodeImpl.java#79 $");
	}

    /**
     * Returns a new instance. If p_fse is null, it is looked up from p_path.
     *
     * @param       p_path         the node's path
     * @param       p_fse          the node's file-system entry. May be null.
     * @param       p_session      our session
     * @return                     the node
     * @throws      RepositoryException        on repository exception
     */
    public static XyNode getInstance(XySession p_session,
                                     @Nullable FileSystemEntry p_fse,
                                     Path p_path)
    throws RepositoryException {
        Path.Element l_pe = p_path.getNameElement();
        // A path ending in jcr:content is served from its parent's file, in the parent's version.
        // The parent is built first, with its entry looked up from the path, and that entry is
        // then cast to a file, so the parent must be a file entry. p_fse is ignored on this branch.
        if (l_pe.getName().equals(NameConstants.JCR_CONTENT)) {
            Node l_node = getInstance(p_session, null, p_path.getAncestor(1));
            if ("root".equals(((NodeImpl)l_node).m_version)) {
                throw new PathNotFoundException(p_path.toString()); // the root version has no content
            }
            return ContentNodeImpl.getInstance(p_session, p_path, 
                                               (FileSystemFile)((NodeImpl)l_node).m_fsentry, 
                                               ((NodeImpl)l_node).m_version);
        } else if ((p_path.getDepth() >= 1) &&
                   (p_path.getElements()[1].getName().equals(NameConstants.JCR_SYSTEM))) {
            return SystemNodeImpl.getInstance(p_session, p_path);
        } else {
            FileSystemEntry l_fse = p_fse;
            // The path is looked up only when the caller gave no entry.
            if (l_fse == null) l_fse = pathToFileSystemEntry(p_session, p_path);
            return new NodeImpl(p_path, l_fse, p_session, null);
        }
    }


    /**
     * @param       p_session       our session
     * @param       p_fse           the base file-system entry
     * @param       p_path          our path
	 * @param       p_version       our version
     * @return                      the frozen node
     * @throws      RepositoryException        on repository exception
     */
    public static XyNode getInstanceForFrozen(XySession p_session, FileSystemEntry p_fse, Path p_path, String p_version) throws RepositoryException {
        return new NodeImpl(p_path, p_fse, p_session, p_version);
    }


    /**
     * Returns the child nodes of this node...
     *
     * @return                     the child nodes
     * @throws                     RepositoryException on repository exception
     */
    @Override
	public NodeIterator getNodes() throws RepositoryException {
        List<XyNode> l_result = new ArrayList<XyNode>();
        if (m_fsentry instanceof FileSystemDirectory) {
            try {                        
                FileSystemDirectory l_dir = (FileSystemDirectory)m_fsentry;        
                FileSystemEntry[] l_entries = l_dir.getReadableDirectoryContents(false);
                
                for (int i = 0; i < l_entries.length; i++) {
                    // A child whose name cannot be parsed as a path is left out, so the listing
                    // shrinks rather than fails.
                    try {
                        String l_jcrName = NameMapper.internal2jcr(l_entries[i].getName());
                        Path l_p = super.getXySession().parsePath(l_jcrName);
                        l_result.add(new NodeImpl(l_p, l_entries[i], super.getXySession(), null));
                    } catch (RepositoryException ex) {
                        // ignore
                    }
                }            
                
                // Only the root node also gets a jcr:system child, placed after the directory
                // entries.
                if (getDepth() == 0) {
                    try {
                        Path l_p = Consts.PF.create(getInternalPath(), NameConstants.JCR_SYSTEM, true);
                        l_result.add(SystemNodeImpl.getInstance(super.getXySession(), l_p));            
                    } catch (RepositoryException ex) {
                        // ignore
                    }
                }
            } catch (BridelinException ex) {
                // Only a failure to read the directory itself reaches the caller. Per-child errors
                // are swallowed above.
                throw ExceptionMapper.map(ex);
            }
        } else {
            // a file gets a jcr:content child, except for the "root" version
            try { 
                // The "root" version has no content child. Any entry that is not a directory is
                // cast to a file here.
                if (!("root".equals(m_version))) {
                    Path l_p = Consts.PF.create(getInternalPath(), NameConstants.JCR_CONTENT, true);
                    l_result.add(ContentNodeImpl.getInstance(super.getXySession(), l_p, 
                                                             (FileSystemFile)m_fsentry, m_version));                
                }
            } catch (RepositoryException ex) {
                // ignore
            }
        }
        return new NodeIteratorAdapter(l_result);
    }


    /**
     * Returns whether there are children or not...
     *
     * @return                     true if this node has child nodes
     * @throws                     RepositoryException on repository exception
     */
    @Override
	public boolean hasNodes() throws RepositoryException {
        // This builds the full child list just to test for one entry, so it costs as much as
        // getNodes.
        return getNodes().hasNext();
    }



   // private methods --------------------------------------------------------

    /**
     * @param       p_fsentry     our extended file system entry
     * @throws                    RepositoryException on Repository exception
     */
    private NodeImpl(Path p_path, FileSystemEntry p_fsentry, XySession p_session, @Nullable String p_version) throws RepositoryException {
        // The node info of a live node uses the resource id. A frozen node uses the id for that
        // version and casts the entry to a file, so a non-null version requires a file entry.
        super(p_session, 
                getJcrId(p_session, p_fsentry, p_version),
                (p_version == null)
                    ? WfsResourceNodeInfoImpl.getInstance(getJcrId(p_session, p_fsentry, null), p_path, p_fsentry)
                    : FrozenNodeInfoImpl.getInstance(p_path,getJcrId(p_session, p_fsentry, p_version), (FileSystemFile)p_fsentry, p_version)
                    );

        m_fsentry = p_fsentry;
        m_version = p_version;

        // Versions other than "labels" and "root" must be numeric. Integer.parseInt throws an
        // unmapped NumberFormatException for anything else. The target is set on the entry object
        // passed in, so the caller's reference sees it too.
        if ((m_version != null) && (!("labels".equals(m_version)))
                && (!("root".equals(m_version)))) {
            try {
                ((FileSystemFile)m_fsentry).setFileVersionTarget(Integer.parseInt(m_version));
            } catch (BridelinException ex) {
                throw ExceptionMapper.map("setting version number", ex);
            }
        }
    }
    
    
    /**
     * A null version maps to the resource id; any other value maps to the frozen-node id for
     * that version.
     */
    private static String getJcrId(XySession p_session, 
    									FileSystemEntry p_fsentry, 
    									@Nullable String p_version) 
			throws RepositoryException {
    	if (p_version == null) {
    		return p_session.getSessionInfo().getIdMapper().forResource(p_fsentry);
    	} else { 
    		return p_session.getSessionInfo().getIdMapper().forFrozenNode(p_fsentry, p_version);
    	}
    }
    



    private final FileSystemEntry m_fsentry;
    @Nullable
    private final String m_version;


    private static FileSystemEntry pathToFileSystemEntry(XySession p_session, Path p_path) throws RepositoryException {
        // The path is formatted with the session's prefixes before the lookup.
        return p_session.getSessionInfo().getFileSystemEntry(NameMapper.jcr2internal(p_session.format(p_path)));
    }
}
