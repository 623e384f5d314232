package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.query.QueryManagerImpl;
import com.bridelin.jcr.query.XyQueryManager;
import com.bridelin.jcr.spi.RepositoryServiceImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.NamespaceRegistry;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Workspace;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.observation.ObservationManager;
import javax.jcr.query.QueryManager;
import javax.jcr.version.Version;

import org.xml.sax.ContentHandler;

/**
 * Bridelin JCR implementation.
 *
 */
public final class WorkspaceImpl implements Workspace
{
   static
   {
      // Track version info for this class
      ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/WorkspaceImpl.java#8 $"); //$NON-NLS-1$
   }

   /**
    * Retrieves the Workspace instance with the given name.
    * 
    * @param p_name the Workspace name
    * @return The Workspace instance
    * @throws RepositoryException
    */
   public static WorkspaceImpl getInstance(@Nullable final String p_name) throws RepositoryException
   {
      // Only the null or empty name is accepted, both as the default workspace ""; any other
      // name throws NoSuchWorkspaceException.
      if (p_name == null || "".equals(p_name)) //$NON-NLS-1$
         return new WorkspaceImpl(""); //$NON-NLS-1$
      else
         throw new NoSuchWorkspaceException();
   }

   /**
    * {@inheritDoc}
    * 
    * Bridelin's implementation of this method throws UnsupportedOperationException
    */
   public void clone(final String srcWorkspace, final String srcPath, final String destPath,
         final boolean removeExisting) throws RepositoryException
   {
      // These copy and clone methods throw the unchecked UnsupportedOperationException, not a
      // RepositoryException, so callers that catch only RepositoryException will not catch it.
      throw new UnsupportedOperationException();
   }

   /**
    * {@inheritDoc}
    * 
    * Bridelin's implementation of this method throws UnsupportedOperationException
    */
   public void copy(final String srcPath, final String destPath) throws RepositoryException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * {@inheritDoc}
    * 
    * Bridelin's implementation of this method throws UnsupportedOperationException.
    */
   public void copy(final String srcWorkspace, final String srcPath, final String destPath) throws RepositoryException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * {@inheritDoc}
    */
   public String[] getAccessibleWorkspaceNames() throws RepositoryException
   {
      // The shared array is returned directly, not copied, so callers must not modify it.
      return RepositoryServiceImpl.WORKSPACENAMES;
   }

   /**
    * {@inheritDoc}
    * 
    * Bridelin's implementation of this method throws UnsupportedRepositoryOperationException.
    */
   @Override
   public ContentHandler getImportContentHandler(final String parentAbsPath, final int uuidBehavior)
         throws RepositoryException
   {
      throw new UnsupportedRepositoryOperationException();
   }

   /** {@inheritDoc} */
   @Override
   public String getName()
   {
      return this.m_name;
   }

   /** {@inheritDoc} */
   @Override
   public NamespaceRegistry getNamespaceRegistry() throws RepositoryException
   {
      // m_session is null until setSession runs, so this and getNodeTypeManager throw
      // NullPointerException before then.
      return this.m_session.getNamespaceRegistry();
   }

   /** {@inheritDoc} */
   @Override
   public NodeTypeManager getNodeTypeManager() throws RepositoryException
   {
      return this.m_session.getNodeTypeManager();
   }

   /**
    * {@inheritDoc}
    * 
    * Observation is not supported, so this always throws
    * UnsupportedRepositoryOperationException
    */
   public ObservationManager getObservationManager() throws RepositoryException
   {
      throw new UnsupportedRepositoryOperationException();
   }

   /** {@inheritDoc} */
   public QueryManager getQueryManager() throws RepositoryException
   {
      // Null until setSession has been called.
      return this.m_queryManager;
   }

   /** {@inheritDoc} */
   public Session getSession()
   {
      return this.m_session;
   }

   /**
    * {@inheritDoc}
    * 
    * Bridelin does not implement importXML, so this method always throws UnsupportedRepositoryOperationException.
    */
   @Override
   public void importXML(final String parentAbsPath, final InputStream in, final int uuidBehavior)
         throws IOException, RepositoryException
   {
      throw new UnsupportedRepositoryOperationException();
   }

   /** {@inheritDoc} */
   public void move(final String srcPath, final String destPath) throws RepositoryException
   {
      // Moving within the workspace is not supported.
      throw new UnsupportedRepositoryOperationException();
   }

   /**
    * {@inheritDoc}
    * 
    * Bridelin's implementation of this method throws UnsupportedRepositoryOperationException, as this operation is
    * unsupported at this time.
    */
   public void restore(final Version[] versions, final boolean removeExisting) throws RepositoryException
   {
      throw new UnsupportedRepositoryOperationException();
   }

   /**
    * Creates a new Workspace instance for the given name.
    * 
    * @param p_name workspace name
    */
   private WorkspaceImpl(@Nullable final String p_name)
   {
      this.m_name = p_name;
   }

   /**
    * Sets the current session to the provided value, and creates a QueryManager associated with this session.
    * 
    * @param p_session session to associate with this workspace
    */
   protected void setSession(final XySession p_session)
   {
      this.m_session = p_session;
      // Every call builds a new query manager bound to the given session, replacing the previous
      // one.
      this.m_queryManager = QueryManagerImpl.getInstance(p_session);
   }

   @Nullable
   private XySession m_session = null;
   @Nullable
   private XyQueryManager m_queryManager = null;
   @Nullable
   private final String m_name;
}
