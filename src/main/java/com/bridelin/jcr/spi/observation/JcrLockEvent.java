package com.bridelin.jcr.spi.observation;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.annotations.NonNull;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * A custom event that holds information about a changing lock.
 */
public final class JcrLockEvent extends CustomEvent implements FileSystemEntryEvent
{
    /**
     * Registers this class with ClassVersionCache once, when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/observation/JcrLockEvent.java#4 $");
    }

    /**
     * Copies the entry's name, id, class, owner and virtual server into the event, so listeners
     * never read the entry again. Any BridelinException thrown by those getters reaches the caller,
     * and no event is created.
     */
    public static JcrLockEvent getInstance(@NonNull FileSystemEntry p_fse, boolean p_isLock)
        throws BridelinException
    {
        // The unchecked cast only narrows the generic type. The value stored is the entry's actual
        // runtime class, which WfsEventListener.computeNodetype later tests against FileSystemFile
        // and FileSystemDirectory.
        return new JcrLockEvent(p_fse.getName(), p_fse.getEntryID(), p_isLock, 
            (Class<FileSystemEntry>)p_fse.getClass(), p_fse.getEntryOwnerPrincipalID(), p_fse.getVirtualServer());
    }

    /**
     * True for a lock and false for an unlock. WfsEventListener turns this into PROPERTY_ADDED or
     * PROPERTY_REMOVED of the lock properties.
     */
    public boolean isLockEvent()
    {
        return m_isLock;
    }
    
    private final @NonNull String m_path;
    private final @NonNull String m_entryId;
    private final boolean m_isLock;
    private final @NonNull Class<FileSystemEntry> m_class;
    private final @NonNull String m_ownerPrincipalID;
    private final @NonNull VirtualServer m_vs;
    
    /* (non-Javadoc)
     * @see com.bridelin.security.api.EventINF#getListenerBaseType()
     */
    public Class<WfsEventListener> getListenerBaseType()
    {
        // Delivery is limited to WfsEventListener, which registers for this class in
        // startListener.
        return WfsEventListener.class;
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryEvent#getEntryID()
     */
    public @NonNull String getEntryID()
    {
        return m_entryId;
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryEvent#getFileSystemEntryClass()
     */
    @Override
    public @NonNull Class<FileSystemEntry> getFileSystemEntryClass()
    {
        return m_class;
    }
    
    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemEntryEvent#getFileSystemEntryName()
     */
    public @NonNull String getFileSystemEntryName()
    {
        return m_path;
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemCustomEvent#getOwnerPrincipalID()
     */
    public @NonNull String getOwnerPrincipalID()
    {
        return m_ownerPrincipalID;
    }

    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemCustomEvent#getVirtualServer()
     */
    public @NonNull VirtualServer getVirtualServer()
    {
        return m_vs;
    }
    /* (non-Javadoc)
     * @see com.bridelin.storageServer.api.FileSystemCustomEvent#isAccessLogEnabled()
     */
    public boolean isAccessLogEnabled() {
        // Lock notifications never produce access-log entries.
        return false;
    }

    /**
     * Constructor; use public factory methods to obtain instances.
     */
    private JcrLockEvent(
        @NonNull String p_path, @NonNull String p_entryId, boolean p_isLock, @NonNull Class<FileSystemEntry> p_class,
        @NonNull String p_ownerPrincipalID, @NonNull VirtualServer p_vs)
    {
        super();
        m_path = p_path;
        m_entryId = p_entryId;
        m_isLock = p_isLock;
        m_class = p_class;
        m_ownerPrincipalID = p_ownerPrincipalID;
        m_vs = p_vs;
    }

}
