package com.bridelin.jcr;

import com.bridelin.jcr.spi.XyItemInfo;

import javax.jcr.Item;

import org.apache.jackrabbit.spi.Name;

/**
 * Extends the <code>Item</code> interface of JSR 170 to add some spi internals.
 * 
 */
public interface XyItem extends Item
{
   /**
    * 
    * @return The qualified name of the item
    */
   Name getQName();

   /**
    * Access to XyItemInfo.
    * 
    * @return The item infos
    */
   XyItemInfo getXyItemInfo();
}
