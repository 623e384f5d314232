package com.bridelin.jcr.nodetype;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;

import org.apache.jackrabbit.spi.Name;

/**
 * Node type manager that also looks node types up by their qualified name.
 */
public interface XyNodeTypeManager extends NodeTypeManager {

    /**
     * @param p_name the qualified node type name
     * @return the node type, an {@link XyNodeType}
     * @throws NoSuchNodeTypeException if no node type has that name
     * @throws RepositoryException if the node types cannot be read
     */
    NodeType getNodeType(Name p_name) throws NoSuchNodeTypeException, RepositoryException;
}
