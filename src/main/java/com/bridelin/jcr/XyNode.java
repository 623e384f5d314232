package com.bridelin.jcr;

import com.bridelin.jcr.spi.XyNodeInfo;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;

/**
 * Extends the <code>Node</code> interface of JSR 170 to add some spi internals.
 * 
 */
public interface XyNode extends XyItem, Node
{
   /**
    * @return The id of this node
    */
   NodeId getNodeId();

   /**
    * @return The node infos
    * @throws RepositoryException
    */
   XyNodeInfo getXyNodeInfo() throws RepositoryException;

   /**
    * @param p_name the qualified name of the property
    * @return The property with the given name
    * @throws RepositoryException
    */
   Property getProperty(Name p_name) throws RepositoryException;
}
