package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;

import javax.jcr.ItemNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdMapper is used to create Bridelin Jcr {@link Node} ids from {@link FileSystemEntry} ids.
 */
public final class IdMapper
{
   static
   {
      ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/IdMapper.java#16 $");
   }


   public static IdMapper getInstance()
   {
      return INSTANCE;
   }


   /**
    * @param p_fsentryid Filesystemobject id to build a NodeId for
    * 
    * @return VersionHistory node id to use
    */
   public String forVersionHistory(String p_fsentryid)
   {
      return ID_PREFIX_HISTORY + p_fsentryid;
   }


   /**
    * @param p_fsentry Filesystemobject to build a NodeId for
    * 
    * @return VersionHistory node id to use
    */
   public String forVersionHistory(FileSystemEntry p_fsentry)
   {
      return forVersionHistory(p_fsentry.getEntryID());
   }


   /**
    * @param p_fsentryid Filesystemobject id to build a NodeId for
    * @param p_versionNumber Version number of the Node
    * 
    * @return Frozen node id to use
    */
   public String forFrozenNode(String p_fsentryid, String p_versionNumber)
   {
      // A null version is rejected here rather than building an id that contains the text "null".
      if (p_versionNumber == null)
      {
         throw new IllegalArgumentException("p_versionNumber must not be null");
      }

      return ID_PREFIX_FROZEN_RESOURCE + p_versionNumber + "-" + p_fsentryid;
   }


   /**
    * @param p_fsentry Filesystemobject to build a NodeId for
    * @param p_versionNumber Version number of the Node
    * 
    * @return Frozen node id to use
    */
   public String forFrozenNode(FileSystemEntry p_fsentry, String p_versionNumber)
   {
      return forFrozenNode(p_fsentry.getEntryID(), p_versionNumber);
   }


   /**
    * @param p_fsentryid Filesystemobject id
    * 
    * @return Resource nodeId to use
    */
   public String forResource(String p_fsentryid)
   {
      return ID_PREFIX_RESOURCE + p_fsentryid;
   }


   /**
    * @param p_fsentry Filesystemobject id
    * 
    * @return Resource nodeId to use
    */
   public String forResource(FileSystemEntry p_fsentry)
   {
      return forResource(p_fsentry.getEntryID());
   }


   /**
    * @param p_fsentryid Filesystemobject id to build a NodeId for
    * @param p_versionNumber Version of the node
    * 
    * @return The unique Version id to use on creation
    */
   public String forVersion(String p_fsentryid, String p_versionNumber)
   {
      return ID_PREFIX_VERSION + p_versionNumber + "-" + p_fsentryid;
   }


   /**
    * @param p_fsentry Filesystemobject to build a NodeId for
    * @param p_versionNumber Version number of the Node
    * 
    * @return The unique Version id to use on creation
    */
   public String forVersion(FileSystemEntry p_fsentry, String p_versionNumber)
   {
      return forVersion(p_fsentry.getEntryID(), p_versionNumber);
   }


   /**
    * @param p_fsentryid Filesystemobject id to build a NodeId for
    * @param p_versionNumber VersionNumber to build the node id for
    * 
    * @return Frozen content id to use
    */
   public String forFrozenContent(String p_fsentryid, String p_versionNumber)
   {
      // Frozen content ids use "fe-" and frozen node ids use "fr-". Both embed the version in the
      // same "prefix, version, dash, entry id" layout.
      return ID_PREFIX_FROZEN_ENTITY + p_versionNumber + "-" + p_fsentryid;
   }


   /**
    * @param p_fsentry Filesystemobject to build a NodeId for
    * @param p_versionNumber VersionNumber to build the node id for
    * 
    * @return Frozen content id to use
    */
   public String forFrozenContent(FileSystemEntry p_fsentry, String p_versionNumber)
   {
      return forFrozenContent(p_fsentry.getEntryID(), p_versionNumber);
   }


   /**
    * @param p_fsentryid Id of the {@link FileSystemEntry} to create a nodeid for
    * 
    * @return Content node id to use
    */
   public String forContent(String p_fsentryid)
   {
      return ID_PREFIX_ENTITY + p_fsentryid;
   }


   /**
    * @param p_fsentry {@link FileSystemEntry} to create a nodeid for
    * 
    * @return Content node id to use
    */
   public String forContent(FileSystemEntry p_fsentry)
   {
      return forContent(p_fsentry.getEntryID());
   }


   /**
    * Remove the various prefixes that are used within jcrids-strings to get the entryid of the {@link FileSystemEntry}.
    * 
    * @param p_jcrid
    * @return Id to use for the {@link FileSystemEntry}
    * @throws ItemNotFoundException Thrown if p_jcrid has none of the known prefixes
    */
   public String getFileSystemEntryIdForJcrId(String p_jcrid) throws ItemNotFoundException
   {
      // This reverses the for* builders: "e-abc", "r-abc" and "fr-2-abc" all yield "abc". Unknown
      // prefixes are logged and reported as ItemNotFoundException.
      if (p_jcrid.startsWith(ID_PREFIX_ENTITY))
      {
         return p_jcrid.substring(ID_PREFIX_ENTITY.length());
      }
      else if (p_jcrid.startsWith(ID_PREFIX_RESOURCE))
      {
         return p_jcrid.substring(ID_PREFIX_RESOURCE.length());
      }
      else if (p_jcrid.startsWith(ID_PREFIX_HISTORY))
      {
         return p_jcrid.substring(ID_PREFIX_HISTORY.length());
      }
      else if (p_jcrid.startsWith(ID_PREFIX_VERSION))
      {
         // skip the version number, too
         int l_dash = p_jcrid.indexOf("-", ID_PREFIX_VERSION.length());

         return p_jcrid.substring(l_dash + 1);
      }
      else if (p_jcrid.startsWith(ID_PREFIX_FROZEN_ENTITY))
      {
         // skip the version number, too
         int l_dash = p_jcrid.indexOf("-", ID_PREFIX_FROZEN_ENTITY.length());

         return p_jcrid.substring(l_dash + 1);
      }
      else if (p_jcrid.startsWith(ID_PREFIX_FROZEN_RESOURCE))
      {
         // skip the version number, too
         int l_dash = p_jcrid.indexOf("-", ID_PREFIX_FROZEN_RESOURCE.length());

         return p_jcrid.substring(l_dash + 1);
      }
      else
      {
         String l_msg = "invalid JCRID format: " + p_jcrid;
         LOG.warn(l_msg);
         throw new ItemNotFoundException(l_msg);
      }
   }


   public boolean isEntityNode(String p_jcrid)
   {
      return p_jcrid.startsWith(ID_PREFIX_ENTITY);
   }


   public boolean isFrozenEntityNode(String p_jcrid)
   {
      return p_jcrid.startsWith(ID_PREFIX_FROZEN_ENTITY);
   }


   public boolean isResourceNode(String p_jcrid)
   {
      return p_jcrid.startsWith(ID_PREFIX_RESOURCE);
   }


   /**
    * Tests the frozen resource prefix "fr-", not the frozen entity prefix "fe-".
    */
   public boolean isFrozenNode(String p_jcrid)
   {
      return p_jcrid.startsWith(ID_PREFIX_FROZEN_RESOURCE);
   }


   public boolean isVersionNode(String p_jcrid)
   {
      return p_jcrid.startsWith(ID_PREFIX_VERSION);
   }


   public boolean isVersionHistoryNode(String p_jcrid)
   {
      return p_jcrid.startsWith(ID_PREFIX_HISTORY);
   }


   public String getVersionNameFromJcrId(String p_jcrid) throws ItemNotFoundException
   {
      // Only versioned ids are accepted, and "fe-1.2-abc" yields "1.2". Entity, resource and
      // history ids throw ItemNotFoundException.
      if (p_jcrid.startsWith(ID_PREFIX_VERSION))
      {
         int l_ind = p_jcrid.indexOf('-', ID_PREFIX_VERSION.length());
         return p_jcrid.substring(ID_PREFIX_VERSION.length(), l_ind);
      }
      else if (p_jcrid.startsWith(ID_PREFIX_FROZEN_RESOURCE))
      {
         int l_ind = p_jcrid.indexOf('-', ID_PREFIX_FROZEN_RESOURCE.length());
         return p_jcrid.substring(ID_PREFIX_FROZEN_RESOURCE.length(), l_ind);
      }
      else if (p_jcrid.startsWith(ID_PREFIX_FROZEN_ENTITY))
      {
         int l_ind = p_jcrid.indexOf('-', ID_PREFIX_FROZEN_ENTITY.length());
         return p_jcrid.substring(ID_PREFIX_FROZEN_ENTITY.length(), l_ind);
      }
      else
      {
         throw new ItemNotFoundException("Can't extract version name from Jcr Id: " + p_jcrid);
      }
   }


   public String getResourceNodeId(String p_jcrid) throws ItemNotFoundException
   {
      // Any recognised id becomes the matching resource id; for example, "fe-2-abc" becomes
      // "r-abc".
      return ID_PREFIX_RESOURCE + getFileSystemEntryIdForJcrId(p_jcrid);
   }


   public String getFrozenResourceNodeId(String p_jcrid) throws ItemNotFoundException
   {
      // Both parts come from the same id, so "v-2-abc" becomes "fr-2-abc". Ids without a version
      // throw ItemNotFoundException here.
      String l_version = getVersionNameFromJcrId(p_jcrid);
      String l_fseid = getFileSystemEntryIdForJcrId(p_jcrid);
      return forFrozenNode(l_fseid, l_version);
   }

   //  -------------------------------------------------------------------------
   //  - private
   //  -------------------------------------------------------------------------

   private static final Logger LOG = LoggerFactory.getLogger(IdMapper.class);
   /**
    * Every id is a prefix followed by the entry id. Versioned ids put the version and a dash in
    * between, so forVersion("abc", "3") gives "v-3-abc". No prefix is the start of another, so the
    * startsWith checks below can run in any order.
    */
   private static final String ID_PREFIX_ENTITY = "e-";
   private static final String ID_PREFIX_HISTORY = "h-";
   private static final String ID_PREFIX_RESOURCE = "r-";
   private static final String ID_PREFIX_VERSION = "v-";
   private static final String ID_PREFIX_FROZEN_ENTITY = "fe-";
   private static final String ID_PREFIX_FROZEN_RESOURCE = "fr-";

   /**
    * Stateless singleton; the private constructor leaves getInstance as the only way to get an
    * instance.
    */
   private final static IdMapper INSTANCE = new IdMapper();


   private IdMapper()
   {
   }
}
