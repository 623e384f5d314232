package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.spi.VersionLabelsNodeInfoImpl;
import com.bridelin.storageServer.api.FileSystemFile;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.spi.Path;

/**
 * Pseudo-node that represents the jcr:versionLabels node on a version history.
 *
 */
final public class VersionLabelsImpl extends AbstractNodeImpl
{
   static
   {
      // Track version info for this class
      ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/VersionLabelsImpl.java#23 $"); //$NON-NLS-1$
   }

   /**
    * Retrieves new Version Labels for the given FSO.
    * 
    * @param p_session
    * @param p_path
    * @param p_fsf
    * @return The new Version Labels node
    * @throws RepositoryException
    */
   public static VersionLabelsImpl getInstance(final XySession p_session, final Path p_path,
         final FileSystemFile p_fsf) throws RepositoryException
   {
      return new VersionLabelsImpl(p_session, p_path, p_fsf);
   }

   /** {@inheritDoc} */
   @Override
   public NodeIterator getNodes() throws RepositoryException
   {
      // Labels are never exposed as child nodes, so this always returns the empty iterator.
      return NodeIteratorAdapter.EMPTY;
   }

   /** {@inheritDoc} */
   @Override
   public boolean hasNodes() throws RepositoryException
   {
      // Must stay false to agree with getNodes.
      return false;
   }

   /**
    * Private constructor to instantiate new Version Labels; should only be called from the class' static constructor
    * method.
    * 
    * @param p_session
    * @param p_path
    * @param p_fsf
    */
   private VersionLabelsImpl(final XySession p_session, final Path p_path,
         final FileSystemFile p_fsf) throws RepositoryException
   {
      // No node id is passed. The label node info is named from the parent path element, so p_path
      // needs at least one ancestor.
      super(
            p_session, 
            null, 
            VersionLabelsNodeInfoImpl.getInstance(
                  p_path,
                  p_path.getAncestor(1).getNameElement().getName().getLocalName(), 
                  p_fsf));
   }
}
