package com.bridelin.jcr.spi;

import com.bridelin.jcr.annotations.CheckForNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.NodeInfo;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;

/**
 * Extends the {@link NodeInfo} interface with functionality needed by
 * backend implementations.
 */
public interface XyNodeInfo extends NodeInfo, XyItemInfo {
    /**
     * Get the child infos of this node.
     */
    Collection<ChildInfo> internalGetChildInfos() throws RepositoryException;

    /**
     * Get the LockInfo object for this node. If the lock ACL has any denial
     * in it for any reason, the lock token will be removed from the lock and a
     * null returned here.
     *
     * @return The LockInfo if one exists, or null.
     */
    @CheckForNull
    LockInfo getLockInfo(XySessionLockManager p_lockMgr) throws RepositoryException;

    /**
     * Single-valued form; the array overload below adds a multi-valued property.
     */
    void addProperty(Name p_name, QValue p_qv) throws RepositoryException;

    void addProperty(Name p_name, QValue[] p_qvs) throws RepositoryException;

    /**
     * Checks iff there are any child nodes of this node.
     */
    boolean hasChildNodes() throws RepositoryException;

    /**
     * Annotated as possibly null, overriding the package's non-null default, so callers must test
     * the result before using it.
     */
    @CheckForNull
    XyPropertyInfo getXyPropertyInfo(Name p_name) throws RepositoryException;

    NodeId checkin() throws RepositoryException;

    void checkout() throws RepositoryException;

    boolean isLocked() throws RepositoryException;

    boolean holdsLock() throws RepositoryException;

    void addVersionLabel(NodeId p_versionId, Name p_label, boolean p_move) throws RepositoryException;

    void removeVersionLabel(NodeId p_versionId, Name p_label) throws RepositoryException;

    void removeVersion(NodeId p_versionId) throws RepositoryException;

    /**
     * The flags choose whether the lock also covers descendants and whether it is session scoped
     * rather than open scoped.
     */
    LockInfo lock(final boolean p_isDeep, final boolean p_isSessionScoped) throws RepositoryException;

    /** @inheritdoc */
    @Override
    Iterator<PropertyId> getPropertyIds();

    /**
     * Add default properties as implied by the JCR mixin types and
     * the virtual JCR content node for nt:file nodes.
     *
     * @param p_l the list to add to
     */
    void addDefaultItemInfos(final List<XyItemInfo> p_l);

    void refreshLock(final XySessionLockManager p_xySessionLockMgr) throws RepositoryException;

    /**
     * @return the lock token, or null
     */
    String unlock(final XySessionLockManager p_xySessionLockMgr) throws RepositoryException;

    /**
     * Unlike its neighbours this declares no checked exception, so it can be called where
     * RepositoryException cannot propagate.
     */
    QPropertyDefinition getQPropertyDefinition(Name p_propname);

    /**
     * Single- and multi-valued forms, matching the addProperty pair above.
     */
    void setProperty(Name p_propname, QValue p_qval) throws RepositoryException;

    void setProperty(Name p_propname, QValue[] p_qvalues) throws RepositoryException;

    void removeProperty(Name p_propname) throws RepositoryException;
}
