/*
 * Extends the SPI Event with the storage-server path, user id, node type and timestamp that
 * WfsEventListener's handlers supply.
 */
package com.bridelin.jcr.spi.observation;

import com.bridelin.jcr.annotations.NonNull;
import com.bridelin.jcr.annotations.Nullable;

import org.apache.jackrabbit.spi.Event;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;

public interface XyEvent extends Event
{
    Path getAssociatedParentNodePath();
    @Nullable Name getNodeType();
    @NonNull String getWfsPath();
    @NonNull String getWfsUserId();
    long getTimestamp();
}
