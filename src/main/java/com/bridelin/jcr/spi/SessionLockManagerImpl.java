package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.NodeId;

/**
 * The lock tokens one session holds, and the locks it took itself. A token is known from the
 * moment the session takes the lock or is handed the token, until it is removed again; the store
 * asks through {@link JCRSecurityManager} whether the session may change an entry under a lock.
 */
public final class SessionLockManagerImpl implements XySessionLockManager {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/SessionLockManagerImpl.java#1 $");
    }

    /**
     * One lock manager per session.
     */
    public static XySessionLockManager getInstance() {
        return new SessionLockManagerImpl();
    }

    /**
     * Returns a copy, so callers may unlock while iterating.
     */
    @Override
    public synchronized Map<NodeId, LockInfo> getMapOfSessionLocks() {
        return new HashMap<NodeId, LockInfo>(m_locks);
    }

    /**
     * Each token once, in the order the session got them.
     */
    @Override
    public synchronized String[] getLockTokens() {
        return m_tokens.toArray(new String[m_tokens.size()]);
    }

    @Override
    public synchronized boolean isLockTokenKnown(final String p_lt) {
        return p_lt != null && m_tokens.contains(p_lt);
    }

    /**
     * A token added again moves to the end of the list.
     */
    @Override
    public synchronized void addLockToken(final String p_lt) {
        m_tokens.remove(p_lt);
        m_tokens.add(p_lt);
    }

    /**
     * Also forgets the locks this session took with that token.
     */
    @Override
    public synchronized void removeLockToken(final String p_lt) {
        m_tokens.remove(p_lt);
        for (Iterator<LockInfo> l_it = m_locks.values().iterator(); l_it.hasNext();) {
            if (p_lt.equals(l_it.next().getLockToken())) {
                l_it.remove();
            }
        }
    }

    /**
     * Only locks this session took can be session scoped; a token handed over from another
     * session always belongs to an open-scoped lock.
     */
    @Override
    public synchronized boolean isSessionScoped(final String p_lt) throws RepositoryException {
        for (LockInfo l_li : m_locks.values()) {
            if (p_lt.equals(l_li.getLockToken())) {
                return l_li.isSessionScoped();
            }
        }
        return false;
    }

    /**
     * Records a lock this session has just taken and makes its token known.
     */
    @Override
    public synchronized void attachLockInfo(final NodeId p_nodeId, final LockInfo p_info) throws RepositoryException {
        final String l_token = p_info.getLockToken();
        if (l_token == null) {
            throw new RepositoryException("lock on " + p_nodeId + " has no token");
        }
        m_locks.put(p_nodeId, p_info);
        addLockToken(l_token);
    }

    private final Set<String> m_tokens = new LinkedHashSet<String>();
    private final Map<NodeId, LockInfo> m_locks = new LinkedHashMap<NodeId, LockInfo>();

    private SessionLockManagerImpl() {
    }
}
