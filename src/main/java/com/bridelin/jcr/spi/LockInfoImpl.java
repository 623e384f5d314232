package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;

import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.NodeId;

/**
 * Immutable description of a lock as seen by one session. The token is only present when the
 * session knows it, which also makes the session the lock owner.
 */
public final class LockInfoImpl implements LockInfo {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/LockInfoImpl.java#1 $");
    }

    /**
     * @param p_holder the node the lock was taken on
     * @param p_lockToken the token, or null if the session does not know it
     * @param p_owner the user id of the lock owner
     */
    public static LockInfoImpl getInstance(NodeId p_holder, @Nullable String p_lockToken, String p_owner, boolean p_deep,
                    boolean p_sessionScoped) {
        return new LockInfoImpl(p_holder, p_lockToken, p_owner, p_deep, p_sessionScoped);
    }

    @Override
    @CheckForNull
    public String getLockToken() {
        return m_lockToken;
    }

    @Override
    public String getOwner() {
        return m_owner;
    }

    @Override
    public boolean isDeep() {
        return m_deep;
    }

    @Override
    public boolean isSessionScoped() {
        return m_sessionScoped;
    }

    /**
     * The store renews locks on its own terms and reports no remaining time here, so the lock
     * counts as not timing out.
     */
    @Override
    public long getSecondsRemaining() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isLockOwner() {
        return m_lockToken != null;
    }

    @Override
    public NodeId getNodeId() {
        return m_holder;
    }

    @Override
    public String toString() {
        return "lock " + m_lockToken + " on " + m_holder + " by " + m_owner + (m_deep ? ", deep" : "")
                        + (m_sessionScoped ? ", session scoped" : "");
    }

    private final NodeId m_holder;
    @Nullable
    private final String m_lockToken;
    private final String m_owner;
    private final boolean m_deep;
    private final boolean m_sessionScoped;

    private LockInfoImpl(NodeId p_holder, @Nullable String p_lockToken, String p_owner, boolean p_deep, boolean p_sessionScoped) {
        m_holder = p_holder;
        m_lockToken = p_lockToken;
        m_owner = p_owner;
        m_deep = p_deep;
        m_sessionScoped = p_sessionScoped;
    }
}
