package com.bridelin.jcr.nodetype;

import javax.jcr.nodetype.NodeDefinition;

import org.apache.jackrabbit.spi.QNodeDefinition;

/**
 * Child node definition backed by an SPI node definition.
 */
public interface XyNodeDefinition extends NodeDefinition {

    /**
     * @return the definition this child node definition shows
     */
    QNodeDefinition getQNodeDefinition();
}
