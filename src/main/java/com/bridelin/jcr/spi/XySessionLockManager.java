package com.bridelin.jcr.spi;

import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.NodeId;

public interface XySessionLockManager {
    /**
     * Keyed by NodeId, so the map holds at most one LockInfo per node.
     */
    Map<NodeId, LockInfo> getMapOfSessionLocks();

    /**
     * Returns a complete list of the lock tokens known to this session
     * (including session-scoped locks), filtering to only the most recent
     * version of each.
     */
    String[] getLockTokens();

    /**
     * Returns true iff the given lock token is known to this session.
     */
    boolean isLockTokenKnown(final String p_lt);

    /**
     * Adds the given locktoken to this session, or renews an existing one.
     *
     * @param p_lt the non-null locktoken
     */
    void addLockToken(final String p_lt);

    /**
     * Counterpart of addLockToken.
     */
    void removeLockToken(final String p_lt);

    /**
     * Returns a boolean indicating whether the lock on the specified lock token
     * is session scoped or not.
     */
    boolean isSessionScoped(final String p_lt) throws RepositoryException;

    void attachLockInfo(final NodeId p_nodeId, final LockInfo p_info)
            throws RepositoryException;
}
