package com.bridelin.jcr.spi;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.spi.observation.WfsEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.text.DateFormat;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.EventFilter;
import org.apache.jackrabbit.spi.ItemId;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.SessionInfo;
import org.apache.jackrabbit.spi.Subscription;

/**
 * Extends the {@link SessionInfo} interface with functionality needed by
 * backend implementations.
 */
public interface XySessionInfo extends SessionInfo {
    /**
     * Places a copy of the source node under the destination parent with the given name; the
     * source node stays where it is.
     */
    void copy(NodeId p_srcNodeId, NodeId p_destParentNodeId, Name p_destName) throws RepositoryException;

    /**
     * Takes the same arguments in the same order as copy, but relocates the source node instead of
     * duplicating it.
     */
    void move(NodeId p_srcNodeId, NodeId p_destParentNodeId, Name p_destName) throws RepositoryException;

    /**
     * Get the VirtualServer object for the virtual server
     *
     * @return VirtualServer object
     */
    VirtualServer getVirtualServer();

    /**
     * Get the Context object for this session.
     *
     * @return Context object for this session, or null if no context available.
     */
    Context getContext() throws RepositoryException;

    /**
     * Close (and potentially discard) the context associated with this session.
     */
    void closeContext();

    /**
     * Get the XyNodeInfo of the specified node.
     *
     * @param p_nodeId the node id whose info is to be retrieved
     */
    XyNodeInfo getXyNodeInfoByNodeId(final NodeId p_nodeId)
            throws RepositoryException;

    /**
     * Get the XyNodeInfo of the specified node.
     *
     * @param p_path the JCR path to the node to be retrieved
     */
    XyNodeInfo getXyNodeInfoByPath(final Path p_path)
            throws RepositoryException;

    /**
     * Get the XyNodeInfo for the node given by the Id.
     *
     * @param p_id the (virtual) JCR id, as made by {@link IdMapper}.
     */
    XyNodeInfo getXyNodeInfoByJcrId(final String p_id)
            throws RepositoryException;

    /**
     * Check if the principal associated with this session is allowed to perform
     * the listed actions.
     * <p/>
     * Note, that the underlying WFS Context/Session is used for this check.
     *
     * @param p_actions specified actions as defined by JSR 283 5.5.2.2
     * @throws RepositoryException if not all actions are allowed.
     */
    void checkPermissions(final ItemId p_id, String[] p_actions) throws RepositoryException;

    /**
     * Get the access controlled WFS filesystem entry that corresponds
     * the the JCR id (i.e. its UUID).
     *
     * @return a FileSystemEntry or <code>null</code> if none was found.
     */
    FileSystemEntry getFileSystemEntryForJcrId(final String p_id) throws RepositoryException;

    /**
     * Cheesy wrapper for {@link FileSystem#getEntry(com.bridelin.common.api.VirtualServer, String, boolean, com.bridelin.security.api.Context)}.
     *
     * @return a FileSystemEntry object
     */
    FileSystemEntry getFileSystemEntry(final String p_fullName) throws RepositoryException;

    QNodeTypeDefinitionFactory getQNodeTypeDefinitionFactory() throws RepositoryException;

    /**
     * Get the <code>XyPropertyInfo</code> with the given property identifier.
     * This is a <code>null</code>-returning wrapper for {@link org.apache.jackrabbit.spi.NodeInfo#getPropertyInfo(Name)}
     * that also knows what to return for things like <code>.../jcr:content/jcr:data</code> and
     * the other canned ones.
     *
     * @param p_propertyId id of the property
     * @throws RepositoryException if an error occurs.
     */
    XyPropertyInfo getXyPropertyInfoByPropertyId(final PropertyId p_propertyId) throws RepositoryException;

    /**
     * Get the lock manager associated with this SessionInfo. This manages both
     * session-scoped and WFS system-wide locks.
     */
    XySessionLockManager getXySessionLockManager();

    /**
     * Get the ID mapper associated with this session.
     */
    IdMapper getIdMapper();

    /**
     * Get the credentials provided during the construction of this session.
     *
     * @return the credentials
     */
    Credentials getCredentials();

    /**
     * Get the date format for use in the context of this session object.
     */
    DateFormat getDavDateFormat();

    boolean isLive();

    /**
     * Called from {@link org.apache.jackrabbit.spi.RepositoryService#createSubscription}.
     */
    Subscription createSubscription(final EventFilter[] p_filters)
            throws RepositoryException;

    /**
     * Delete the specified WfsEventListener. Called from
     * {@link org.apache.jackrabbit.spi.RepositoryService#dispose(Subscription)}.
     */
    void deleteSubscription(final WfsEventListener p_listener);

    /**
     * Increment the JCR transaction/commit counter.
     */
    void incrementCommitCounter();

    /**
     * Pairs with incrementCommitCounter above; both act on the same transaction state of this
     * session.
     */
    void finishTransaction();

    void invalidateCache();

    /**
     * Context property keys are prefixed with this interface's fully qualified name so they cannot
     * collide with keys set by other classes. For example, this one is
     * com.bridelin.jcr.spi.XySessionInfo.session-id.
     */
    String CTX_PROPERTY_SESSION_ID = XySessionInfo.class.getName() + ".session-id";
    /**
     * Built the same way, giving com.bridelin.jcr.spi.XySessionInfo.tx-cnt. Code that reads or
     * writes these context properties must use these constants rather than literal strings, so a
     * rename of the interface cannot silently split the keys.
     */
    String CTX_PROPERTY_TX_CNT = XySessionInfo.class.getName() + ".tx-cnt";
}
