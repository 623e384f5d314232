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
     * @param p_read <b>true</b> to check permission for reading
     * @param p_write <b>true</b> to check permission for writing
     * @param p_create <b>true</b> to check permission for creating
     * @param p_delete <b>true</b> to check permission for deleting
     * @throws AccessControlException if permission is denied
     */
    void checkPermission(
         boolean p_read,
         boolean p_write,
         boolean p_create,
         boolean p_delete)
        throws AccessControlException;

}
