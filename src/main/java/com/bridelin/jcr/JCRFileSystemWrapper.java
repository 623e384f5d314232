package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * JCRFileSystemWrapper helps to find the same {@link FileSystemEntry} for multiple {@link Item}-calls in the same
 * {@link Session}. It does so by synchronizing on the Authentication {@link Context}.
 */
public final class JCRFileSystemWrapper
{
   static
   {
      ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/JCRFileSystemWrapper.java#2 $");
   }


   @CheckForNull
   public static FileSystemEntry findEntryFromEntryID(VirtualServer p_vs, String p_id, Context p_context)
            throws BridelinException
   {
      // The per-context map is a plain HashMap, so every access to it happens while holding the
      // context's lock. The lock also makes the check-then-put in obtainMapFor atomic for each
      // context.
      synchronized (p_context)
      {
         Map<String, String> l_map = obtainMapFor(p_context);

         String l_path = l_map.get(p_id);
         FileSystemEntry l_fse = null;

         if (l_path != null)
         {
            l_fse = FileSystem.findEntry(p_vs, l_path, false, p_context);

            if (l_fse != null)
            {
               // if it is a file then set the version to the latest (current)
               if (l_fse instanceof FileSystemFile)
               {
                  // Files are switched to their latest version so callers never get a file left
                  // targeting an older version.
                  setToCurrentVersion((FileSystemFile) l_fse);
               }

               // check if we really have the same object
               if (!l_fse.getEntryID().equals(p_id))
               {
                  l_fse = null;
               }
            }

         }

         // Also reached on a cache miss or when the cached name no longer resolves. A null result
         // leaves the cache unchanged.
         if (l_fse == null)
         {
            l_fse = FileSystem.findEntryFromEntryID(p_id, p_context);
         }

         // lets update our internal cache for later usage
         if (l_fse != null)
         {
            l_map.put(p_id, l_fse.getName());
         }

         return l_fse;
      }
   }


   @CheckForNull
   public static FileSystemEntry findEntry(VirtualServer p_virtualServer, String p_entryName, boolean p_lockForUpdate,
            Context p_context) throws BridelinException
   {
      synchronized (p_context)
      {
         Map<String, String> l_map = obtainMapFor(p_context);
         FileSystemEntry l_fse;

         l_fse = FileSystem.findEntry(p_virtualServer, p_entryName, p_lockForUpdate, p_context);

         if (l_fse != null)
         {
            // if it is a file then set the version to the latest (current)
            if (l_fse instanceof FileSystemFile)
            {
               setToCurrentVersion((FileSystemFile) l_fse);
            }

            // lets update our internal cache for later usage
            l_map.put(l_fse.getEntryID(), l_fse.getName());
         }

         return l_fse;
      }
   }


   /**
    * cache p_fse for usage within the same context
    * 
    * @param p_fse
    */
   public static void cache(FileSystemEntry p_fse)
   {
      // Uses the entry's own context, so the cached name is only found by later lookups made with
      // that same context.
      Context l_ctx = p_fse.getContext();

      synchronized (l_ctx)
      {
         Map<String, String> l_map = obtainMapFor(l_ctx);
         l_map.put(p_fse.getEntryID(), p_fse.getName());
      }
   }


   /**
    * remove the cache for p_context
    * 
    * @param p_context
    */
   public static void invalidateCache(Context p_context)
   {
      // Drops all cached names for the context. Keys are weak, so a context that is no longer
      // referenced elsewhere loses its entry as well.
      MAP.remove(p_context);
   }

   /** mapping from context-object to id-path mapping for these objects (which is a hashmap itself) */
   private static Map<Context, Map<String, String>> MAP =
            Collections.synchronizedMap(new WeakHashMap<Context, Map<String, String>>());


   private JCRFileSystemWrapper()
   {
   }


   /**
    * if it is a file then set the version to the latest (current)
    */
   private static void setToCurrentVersion(FileSystemFile p_fsf) throws BridelinException
   {
      p_fsf.setFileVersionTarget(p_fsf.getLatestFileVersion());
   }


   private static Map<String, String> obtainMapFor(Context p_context)
   {
      Map<String, String> l_result = MAP.get(p_context);

      if (l_result == null)
      {
         l_result = new HashMap<String, String>();
         MAP.put(p_context, l_result);
      }

      return l_result;
   }
}
