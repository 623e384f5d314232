/*
 * Carries no data of its own: WfsEventListener builds the txid of a save from the context the
 * event arrives with. The private constructor leaves getInstance as the only way to create one.
 */
package com.bridelin.jcr.spi.observation;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.events.CustomEvent;

/**
 * A custom event that refers to a session.save().
 */
public final class JcrSaveEvent extends CustomEvent
{
    /**
     * Registers this class's header string with ClassVersionCache when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/observation/JcrSaveEvent.java#3 $");
    }

    public static JcrSaveEvent getInstance()
    {
        return new JcrSaveEvent();
    }

    /* (non-Javadoc)
     * @see com.bridelin.security.api.EventINF#getListenerBaseType()
     */
    public Class<WfsEventListener> getListenerBaseType()
    {
        // Declares WfsEventListener as the listener base type for this event.
        return WfsEventListener.class;
    }

    private JcrSaveEvent()
    {
        
    }

}
