package com.bridelin.jcr.nodetype;

import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.spi.QNodeTypeDefinition;

/**
 * Node type backed by an SPI node type definition.
 */
public interface XyNodeType extends NodeType {

    /**
     * @return the definition this node type shows
     */
    QNodeTypeDefinition getQNodeTypeDefinition();
}
