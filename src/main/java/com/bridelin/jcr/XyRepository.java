package com.bridelin.jcr;

import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;

/** 
 * Bridelin extension of the Repository.
 *
 */
public interface XyRepository extends Repository
{
   /**
    * Access to the namespace registry of this repository instance, &lt;prefix, ns&gt;
    * @return the namespace registry
    */
   XyNamespaceRegistry getNamespaceRegistry();

   /**
    * Used to get repository information (descriptors?)
    * 
    * @return map containing information about this repository
    * @throws RepositoryException
    */
   Map<String, String> getRepositoryDescriptors() throws RepositoryException;
}
