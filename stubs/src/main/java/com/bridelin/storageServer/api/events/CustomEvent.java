/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api.events;

import java.util.Date;

/** An event defined by a client of the storage server, dispatched through StorageServerEventBroker. */
public abstract class CustomEvent {
    private final Date m_date = new Date();
    private volatile String m_userPrincipalID;

    protected CustomEvent() {
    }

    /** Creation time of the event. */
    public Date getEventDate() {
        return (Date) m_date.clone();
    }

    /** Principal id of the user whose context dispatched the event (null before dispatch). */
    public String getEventUserPrincipalID() {
        return m_userPrincipalID;
    }

    /** Set by the broker at dispatch. */
    public final void setEventUserPrincipalID(String p_id) {
        m_userPrincipalID = p_id;
    }

    /** Only listeners of this type receive the event. */
    public abstract Class<?> getListenerBaseType();
}
