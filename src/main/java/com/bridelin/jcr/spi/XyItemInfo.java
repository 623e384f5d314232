package com.bridelin.jcr.spi;

import java.security.AccessControlException;

import org.apache.jackrabbit.spi.ItemInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QItemDefinition;

/**
 * Extension to the {@link ItemInfo} interface.
 */
public interface XyItemInfo
    extends ItemInfo
{

    /**
     * Adds a getter for the item's qualified name.
     * @return the name
     */
    Name getName();

    /**
     * Adds a getter for the item's definition.
     * @return the definition
     */
    QItemDefinition getDefinition();

    /**
     * Adds a permission check for the given actions.
     * @param p_checkAddNode <b>true</b> to check permission for adding a child node
     * @param p_checkReadAction <b>true</b> to check permission for reading
     * @param p_checkRemoveAction <b>true</b> to check permission for removing
     * @param p_checkSetPropertyAction <b>true</b> to check permission for setting a property
     * @throws AccessControlException if permission is denied
     */
    void checkPermission(
         boolean p_checkAddNode,
         boolean p_checkReadAction,
         boolean p_checkRemoveAction,
         boolean p_checkSetPropertyAction)
        throws AccessControlException;

}
