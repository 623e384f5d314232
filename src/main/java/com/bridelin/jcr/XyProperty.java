package com.bridelin.jcr;

import com.bridelin.jcr.spi.XyPropertyInfo;

import javax.jcr.Property;

import org.apache.jackrabbit.spi.PropertyId;

/**
 * Extends the <code>Property</code> interface of JSR 170 to add some spi internals.
 * 
 */
public interface XyProperty extends Property, XyItem
{
   /**
    * Access to the property internals.
    * 
    * @return The property infos
    */
   XyPropertyInfo getXyPropertyInfo();

   /**
    * Provides access to cached property id
    * 
    * @return cached property id
    */
   PropertyId getPropertyId();

   /**
    * Is it a multi-valued property?
    * 
    * @return True is multi-valued
    */
   boolean isMultiValued();
}
