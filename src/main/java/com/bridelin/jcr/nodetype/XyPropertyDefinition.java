package com.bridelin.jcr.nodetype;

import javax.jcr.nodetype.PropertyDefinition;

import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * Property definition backed by an SPI property definition.
 */
public interface XyPropertyDefinition extends PropertyDefinition {

    /**
     * @return the definition this property definition shows
     */
    QPropertyDefinition getQPropertyDefinition();
}
