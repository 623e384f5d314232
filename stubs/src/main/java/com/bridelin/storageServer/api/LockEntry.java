/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import java.util.Date;
import java.util.UUID;

import com.bridelin.security.api.Context;

/** A lock on an entry; depth 0 = shallow, 2 = deep (applies, with the same id, to all descendants). */
public final class LockEntry {
    private final String m_id = "opaquelocktoken:" + UUID.randomUUID();
    private final String m_owner;
    private final int m_depth;
    private final Context m_ctx;
    private volatile Date m_created;
    private volatile Date m_expires;

    LockEntry(String p_ownerPrincipalID, int p_depth, Context p_ctx, int p_timeoutSeconds) {
        m_owner = p_ownerPrincipalID;
        m_depth = p_depth;
        m_ctx = p_ctx;
        renew(p_timeoutSeconds);
    }

    public String getID() {
        return m_id;
    }

    public String getLockOwnerPrincipalID() {
        return m_owner;
    }

    public int getDepth() {
        return m_depth;
    }

    /** When the lock was taken or last renewed. */
    public Date getCreationTimestamp() {
        return (Date) m_created.clone();
    }

    public Date getExpirationDate() {
        return (Date) m_expires.clone();
    }

    /** Stand-in internal: was the lock taken through p_ctx? */
    public boolean isTakenThrough(Context p_ctx) {
        return m_ctx == p_ctx;
    }

    void renew(int p_timeoutSeconds) {
        long l_now = System.currentTimeMillis();
        m_created = new Date(l_now);
        m_expires = new Date(l_now + p_timeoutSeconds * 1000L);
    }

    boolean isExpired() {
        return m_expires.getTime() <= System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "LockEntry[" + m_id + ", depth " + m_depth + ", " + m_owner + "]";
    }
}
