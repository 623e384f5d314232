package com.bridelin.jcr;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

import java.util.Map;
import java.util.Set;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;

/** 
 * Bridelin extension of the NamespaceRegistry that provides access to some 
 * (possibly) undocumented SPI namespace functions.
 *
 */
public interface XyNamespaceRegistry extends NamespaceRegistry
{
   /**
    * Returns a map of prefix-->uri pairs
    * 
    * @return Map of prefix-->uri pairs
    */
   Map<String, String> getRegisteredNamespaces() throws RepositoryException;

   /**
    * Returns the current namespace map.
    * 
    * @return the namespace URI -> prefix map.  
    */
   Map<String, String> getUriMap();

   /**
    * Ensures a prefix is written from the given string URI (lazy)
    * @param uri - namespace uri
    */
   void ensurePrefixFor(String uri);

   /**
    * Retrieves NP for given URI. (lazy)
    * @param uri
    * @return prefix
    */
   String getPrefixOrNull(String uri);

   /**
    * Returns a set of all prefixes contained in this map
    * 
    * @return Set containing all prefixes in the map
    */
   Set<String> getPrefixesAsSet();

   /**
    * Force Ensures that all prefix for all PD extensions are considered and if the prefix don't exist in the current
    * map then append a new prefix into the map
    * @param p_context
    * @throws BridelinException 
    */
   void ensurePrefixesForAllRegisteredProperties(Context p_context) throws BridelinException;

   /**
    * Force Ensures that all prefix for all ND extensions are considered and if the prefix don't exist in the current
    * map then append a new prefix into the map
    * 
    * @param p_vs
    * @throws BridelinException
    */
   public void ensurePrefixesForDocumentClasses(VirtualServer p_vs) throws BridelinException;

   /**
    * Registers the given namespace.
    * 
    * @param prefix namespace prefix
    * @param uri namespace URI
    * @throws NamespaceException if the given namespace is reserved and therefore cannot be remapped to a
    *         different prefix
    * @throws RepositoryException if another error occurs.
    */
   void registerNamespaceSpi(String prefix, String uri) throws RepositoryException;

   /**
    * Unregisters the namespace with the given prefix.
    * 
    * @param prefix namespace prefix
    * @param p_context
    * @throws NamespaceException if the given namespace is reserved and thus cannot be unregistered.
    * @throws RepositoryException if another error occurs.
    */
   void unregisterNamespaceSpi(Context p_context, String prefix) throws RepositoryException;
   
}
