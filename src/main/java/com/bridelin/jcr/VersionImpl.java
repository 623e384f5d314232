package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.VersionNodeInfoImpl;
import com.bridelin.jcr.spi.XyPropertyInfo;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Path;

/**
 * A bridelin FSO-backed Version.
 *
 */
public final class VersionImpl extends AbstractNodeImpl implements Version
{
   /**
    * Registers this class's header string with ClassVersionCache once, when the class is loaded.
    */
   static
   {
      // Track version info for this class
      ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/VersionImpl.java#39 $"); //$NON-NLS-1$
   }

   /**
    * Retrieves a new Version for the given Version FSO.
    * 
    * @param p_session
    * @param p_path
    * @param p_file
    * @param p_version the version
    * @return A new version for the given version FSO
    * @throws RepositoryException
    */
   public static VersionImpl getInstance(final XySession p_session, final Path p_path, final FileSystemFile p_file,
         final String p_version) throws RepositoryException
   {
      return new VersionImpl(p_session, p_path, p_file, p_version);
   }

   /** {@inheritDoc} */
   @Override
   public NodeIterator getNodes() throws RepositoryException
   {
      // Get all children
      final List<XyNode> l_res = new ArrayList<XyNode>();
      // Children are resolved one by one through the session by unique ID, in the order the node
      // info yields them; an empty child list gives an empty iterator.
      final Iterable<ChildInfo> l_children = this.getXyNodeInfo().internalGetChildInfos();
      for (ChildInfo l_c : l_children)
      {
         l_res.add(this.getXySession().getXyNodeByJcrId(l_c.getUniqueID()));
      }
      return new NodeIteratorAdapter(l_res);
   }

   /** {@inheritDoc} */
   @Override
   public VersionHistory getContainingHistory() throws RepositoryException
   {
      // The containing history is the parent path (one level up) and is built on the same FSO as
      // this version.
      return VersionHistoryImpl.getInstance(this.getXySession(), getInternalPath().getAncestor(1),
            this.m_file);
   }

   /** {@inheritDoc} */
   public Calendar getCreated() throws RepositoryException
   {
      final Date l_date = this.getProperty("jcr:created").getDate().getTime();
      // The instant is kept as is; only the calendar's field values are read in the GMT+00:00
      // zone.
      final Calendar l_cal = Calendar.getInstance(UTC);
      l_cal.setTime(l_date);
      return l_cal;
   }

   /** {@inheritDoc} */
   public Version[] getPredecessors() throws RepositoryException
   {
      // A missing predecessors property yields an empty array, never null.
      return versionsFromJcrIds(getPred());
   }

   /** {@inheritDoc} */
   public Version[] getSuccessors() throws RepositoryException
   {
      return versionsFromJcrIds(getSucc());
   }

   /** {@inheritDoc} */
   @Override
   public boolean hasNodes() throws RepositoryException
   {
      return this.getXyNodeInfo().hasChildNodes();
   }

   /**
    * Private constructor to instantiate a new Version; should only be called from the class' static constructor
    * method.
    * 
    * @param p_session
    * @param p_path
    * @param p_file
    * @param p_version
    */
   private VersionImpl(final XySession p_session, final Path p_path, final FileSystemFile p_file,
         final String p_version) throws RepositoryException
   {
      // The id given to the base node and the id inside the node info come from the same mapper
      // call with the same file and version.
      super(
            p_session,
            p_session.getSessionInfo().getIdMapper().forVersion(p_file, p_version), 
            VersionNodeInfoImpl.getInstance(
                  p_path, 
                  p_session.getSessionInfo().getIdMapper().forVersion(p_file, p_version), 
                  p_file,
                  p_version));
      this.m_file = p_file;
   }

   private static final TimeZone UTC = TimeZone.getTimeZone("GMT+00:00");
   /** Contains the underlying FSO. */
   private final FileSystemFile m_file;

   /**
    * @return The successors
    * @throws RepositoryException
    */
   @CheckForNull
   private String[] getSucc() throws RepositoryException
   {
      String[] l_res = null;
      try
      {
         final XyPropertyInfo l_pi = this.getXyNodeInfo().getXyPropertyInfo(
               NameConstants.JCR_SUCCESSORS);
         // A missing property gives null, just as a missing path does below.
         l_res = l_pi != null ? (String[]) l_pi.getTypedValue() : null;
      }
      catch (PathNotFoundException ex)
      {
         // in this case we proceed and return null as the same is done
         // if the actual value is null
      }
      return l_res;
   }

   /**
    * @return The predecessors
    * @throws RepositoryException
    */
   @CheckForNull
   private String[] getPred() throws RepositoryException
   {
      String[] l_res = null;
      try
      {
         final XyPropertyInfo l_pi = this.getXyNodeInfo().getXyPropertyInfo(
               NameConstants.JCR_PREDECESSORS);
         l_res = l_pi != null ? (String[]) l_pi.getTypedValue() : null;
      }
      catch (PathNotFoundException ex)
      {
         // in this case we proceed and return null as the same is done
         // if the actual value is null
      }
      return l_res;
   }

   /**
    * Each name is a unique ID looked up through the session; a node that is not a Version fails
    * the cast with ClassCastException. A null input gives a zero-length array.
    */
   private Version[] versionsFromJcrIds(@Nullable final String[] p_jcrIds) throws RepositoryException
   {
      if (p_jcrIds != null)
      {
         final Version[] l_res = new Version[p_jcrIds.length];
         for (int i = 0; i < l_res.length; i++)
         {
            l_res[i] = (Version) this.getXySession().getNodeByUUID(p_jcrIds[i]);
         }
         return l_res;
      }
      else
      {
         return new Version[0];
      }
   }
}
