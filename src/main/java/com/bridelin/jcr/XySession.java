package com.bridelin.jcr;

import com.bridelin.jcr.name.XyNamespaceResolver;
import com.bridelin.jcr.nodetype.XyNodeTypeManager;
import com.bridelin.jcr.spi.XySessionInfo;
import com.bridelin.storageServer.properties.api.PropertyDefinition;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.commons.conversion.NamePathResolver;

/**
 * Extends JCR <code>Session</code> to add some spi internals.
 * 
 */
public interface XySession extends Session
{
   /**
    * @return The namespace registry of this session
    */
   public abstract XyNamespaceRegistry getNamespaceRegistry();

   /**
    * @return The namespace resolver of this session
    */
   public abstract XyNamespaceResolver getNamespaceResolver();

   /**
    * @return The node type manager 
    */
   public abstract XyNodeTypeManager getNodeTypeManager();

   /**
    * Looks up the property definition by its QName.
    * 
    * @param p_qname - the QName of the definition we want to lookup
    * @return The property definition
    * @throws RepositoryException
    */
   public abstract PropertyDefinition getPropertyDefinitionForQName(Name p_qname)
         throws RepositoryException;

   /**
    * @param p_id
    * @return XyNode given JCR id
    * @throws RepositoryException
    */
   public abstract XyNode getXyNodeByJcrId(String p_id) throws RepositoryException;

   /**
    * @param p_path
    * @return the node for the given path
    * @throws RepositoryException
    */
   public abstract XyNode getXyNodeByPath(final Path p_path) throws RepositoryException;

   /**
    * @return The session info of this session
    */
   public abstract XySessionInfo getSessionInfo();

   /**
    * Converts a Name to a String.
    * <p>
    * By default, the name is formatted according to JSR 283 (Repository Specification),
    * and then translated by the namespace resolver.
    * <p>
    *
    * @param qname the Name to format.
    * @return The String in "prefix:local" format or "{namespace-uri}local" format if
    *         no prefix-to-URI mapping could be found.
    *
    * @throws RepositoryException if there occurs a problem accessing the repository
    */
   String format(Name qname) throws RepositoryException;

   /**
    * Converts a qualified JCR name from String format to a Name. By default, the string
    * is converted first translated by the namespace resolver, and then parsed according
    * to the JSR 283 (Repository Specification).
    *
    * @param name the string to parse.
    * @return the parsed <code>Name</code>.
    * @throws RepositoryException if the given String does not represent a valid qualified
    *         JCR name.
    */
   Name parseName(String name) throws RepositoryException;

   /**
    * Converts a Path to a String. By default, the separator '/' is used and
    * the name elements are converted to strings using the current namespace mappings.
    *
    * @param path the Path to format.
    * @return the String or null if no prefix-to-URI mapping could be found for
    *         the namespace URI present in one of the <code>Name</code>'s of the <code>Path</code>
    * @throws RepositoryException if there occurs a problem accessing the repository
    */
   String format(Path path) throws RepositoryException;

   /**
    * Parses the given string representation in the default format into a <code>Path</code>
    * using the specified namespace resolver to convert prefixes to namespaces. The following
    * exceptions are thrown under the following conditions:<p>
    * <table border="1">
    * <tr><td><code>MalformedPathException</code></td>
    * <td>if <code>pathString</code> is not a valid String representation of
    * <code>Path</code></td></tr>
    * <tr><td><code>NameException</code></td>
    * <td>if the <code>pathString</code> contains the string representation of
    * <code>Name</code> is malformed</td></tr>
    * <tr><td><code>RepositoryException</code>
    * <td>if <code>pathString</code> contains an <code>Name</code> with an unknown namespace prefix
    * </td></tr>
    * </table>
    *
    * @param pathString the String to parse
    * @return the Path
    * @throws MalformedPathException if <code>pathString</code> is not a valid String representation
    * of <code>Path</code>
    * @throws RepositoryException if <code>pathString</code> contains a <code>Name</code>
    * with an unknown namespace prefix.
    */
   Path parsePath(String pathString) throws RepositoryException;

   /**
    * @return The name and path resolver of this session
    */
   NamePathResolver getNamePathResolver();
}
