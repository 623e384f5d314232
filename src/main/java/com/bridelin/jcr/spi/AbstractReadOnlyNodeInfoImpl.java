package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.storageServer.api.FileSystemFile;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of the read-only node infos of the jcr:system tree: nodes that are computed from
 * node type definitions, users or file versions and that can be read but not written, locked or
 * versioned. A subclass names its node type and definition, supplies its properties beyond
 * jcr:primaryType and jcr:mixinTypes and, where it has any, its children.
 */
abstract class AbstractReadOnlyNodeInfoImpl implements XyNodeInfo {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/AbstractReadOnlyNodeInfoImpl.java#1 $");
    }

    // ---------------- for the subclasses

    /**
     * @param p_path the complete absolute path of the node
     * @param p_jcrid the unique id, or null for a node identified by its path
     */
    protected AbstractReadOnlyNodeInfoImpl(Path p_path, @Nullable String p_jcrid) {
        m_path = p_path;
        m_jcrid = p_jcrid;
    }

    /**
     * Adds the node's properties other than jcr:primaryType and jcr:mixinTypes.
     */
    protected abstract void collectProperties(List<XyPropertyInfo> p_props) throws RepositoryException;

    /**
     * The named definitions of all properties the node can have other than jcr:primaryType and
     * jcr:mixinTypes, including those it does not have at the moment.
     */
    protected abstract QPropertyDefinition[] getOwnPropertyDefinitions();

    /**
     * Whether the session may read this node; the nodes of the system tree are readable unless
     * a subclass depends on an entry of the store.
     */
    protected boolean isReadable() {
        return true;
    }

    /**
     * Whether the file's context may read the file; any error counts as no.
     */
    protected static boolean isReadable(FileSystemFile p_fsf) {
        try {
            return p_fsf.getContext().isEntryReadable(p_fsf);
        } catch (BridelinException ex) {
            LOG.error("exception checking read access on " + p_fsf.getName(), ex);
            return false;
        }
    }

    /**
     * Builds an absolute path from the root and the given names.
     */
    protected static Path createPath(Name... p_names) throws RepositoryException {
        Path l_path = Consts.PF.getRootPath();
        for (Name l_name : p_names) {
            l_path = Consts.PF.create(l_path, l_name, true);
        }
        return l_path;
    }

    /**
     * /jcr:system/jcr:versionStorage/&lt;history id&gt;
     */
    protected static Path createHistoryPath(String p_historyJcrId) throws RepositoryException {
        return createPath(NameConstants.JCR_SYSTEM, NameConstants.JCR_VERSIONSTORAGE, Consts.NF.create("", p_historyJcrId));
    }

    // ---------------- ItemInfo, NodeInfo

    @Override
    public Iterator<ChildInfo> getChildInfos() {
        return null;
    }

    @Override
    public NodeId getId() {
        final IdFactory l_if = IdFactoryImpl.getInstance();
        return m_jcrid != null ? l_if.createNodeId(m_jcrid) : l_if.createNodeId((String)null, m_path);
    }

    @Override
    public int getIndex() {
        return m_path.getNameElement().getNormalizedIndex();
    }

    @Override
    public Name[] getMixins() {
        return NameConstants.EMPTY_ARRAY;
    }

    @Override
    public PropertyId[] getReferences() {
        return NO_PROPERTY_IDS;
    }

    /**
     * If the properties cannot be computed, the error is logged and only jcr:primaryType and
     * jcr:mixinTypes are listed.
     */
    @Override
    public Iterator<PropertyId> getPropertyIds() {
        final List<PropertyId> l_res = new ArrayList<PropertyId>();
        for (XyItemInfo l_info : getPropertyInfosOrDefaults()) {
            l_res.add(((XyPropertyInfo)l_info).getId());
        }
        return l_res.iterator();
    }

    @Override
    public boolean denotesNode() {
        return true;
    }

    @Override
    public Path getPath() {
        return m_path;
    }

    // ---------------- XyItemInfo, XyNodeInfo

    @Override
    public Name getName() {
        return m_path.getNameElement().getName();
    }

    /**
     * Adds all properties of the node; they are cheap to compute.
     */
    @Override
    public void addDefaultItemInfos(List<XyItemInfo> p_infos) {
        p_infos.addAll(getPropertyInfosOrDefaults());
    }

    /**
     * Nothing in the system tree may be added, removed or set; reading depends on
     * {@link #isReadable()}.
     */
    @Override
    public void checkPermission(boolean p_checkAddNode, boolean p_checkReadAction, boolean p_checkRemoveAction,
                    boolean p_checkSetPropertyAction) throws AccessControlException {
        final StringBuilder l_missing = new StringBuilder();
        if (p_checkAddNode) {
            appendPermission(l_missing, "add_node");
        }
        if (p_checkReadAction && !isReadable()) {
            appendPermission(l_missing, "read");
        }
        if (p_checkRemoveAction) {
            appendPermission(l_missing, "remove");
        }
        if (p_checkSetPropertyAction) {
            appendPermission(l_missing, "set_property");
        }
        if (l_missing.length() != 0) {
            throw new AccessControlException("missing permissions: " + l_missing);
        }
    }

    @Override
    public Collection<ChildInfo> internalGetChildInfos() throws RepositoryException {
        return Collections.emptyList();
    }

    @Override
    public boolean hasChildNodes() throws RepositoryException {
        return !internalGetChildInfos().isEmpty();
    }

    /**
     * Returns null for a property the node can have but does not have now, and throws
     * PathNotFoundException for a name it cannot have.
     */
    @Override
    @CheckForNull
    public XyPropertyInfo getXyPropertyInfo(Name p_name) throws RepositoryException {
        for (XyPropertyInfo l_info : getPropertyInfos()) {
            if (l_info.getName().equals(p_name)) {
                return l_info;
            }
        }
        if (getQPropertyDefinition(p_name) != null) {
            return null;
        }
        throw new PathNotFoundException("for property: " + p_name);
    }

    @Override
    @CheckForNull
    public QPropertyDefinition getQPropertyDefinition(Name p_name) {
        if (p_name.equals(NameConstants.JCR_PRIMARYTYPE)) {
            return QNodeTypeDefinitions.NtBase.PD_JCR_PRIMARYTYPE;
        } else if (p_name.equals(NameConstants.JCR_MIXINTYPES)) {
            return QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES;
        }
        for (QPropertyDefinition l_def : getOwnPropertyDefinitions()) {
            if (p_name.equals(l_def.getName())) {
                return l_def;
            }
        }
        return null;
    }

    @Override
    @CheckForNull
    public LockInfo getLockInfo(XySessionLockManager p_lockMgr) throws RepositoryException {
        return null;
    }

    @Override
    public boolean isLocked() throws RepositoryException {
        return false;
    }

    @Override
    public boolean holdsLock() throws RepositoryException {
        return false;
    }

    @Override
    public LockInfo lock(boolean p_isDeep, boolean p_isSessionScoped) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("not lockable");
    }

    @Override
    public void refreshLock(XySessionLockManager p_xySessionLockMgr) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("not lockable");
    }

    @Override
    public String unlock(XySessionLockManager p_xySessionLockMgr) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("not lockable");
    }

    @Override
    public NodeId checkin() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("node not version-controlled");
    }

    @Override
    public void checkout() throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("node not version-controlled");
    }

    @Override
    public void addVersionLabel(NodeId p_versionId, Name p_label, boolean p_move) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException("not a version history node");
    }

    @Override
    public void removeVersionLabel(NodeId p_versionId, Name p_label) throws RepositoryException {
        throw new RepositoryException("not a version history node");
    }

    @Override
    public void removeVersion(NodeId p_versionId) throws RepositoryException {
        throw new RepositoryException("not a version history node");
    }

    @Override
    public void addProperty(Name p_name, QValue p_qv) throws RepositoryException {
        throw new ConstraintViolationException("read-only node: " + m_path);
    }

    @Override
    public void addProperty(Name p_name, QValue[] p_qvs) throws RepositoryException {
        throw new ConstraintViolationException("read-only node: " + m_path);
    }

    @Override
    public void setProperty(Name p_propname, QValue p_qval) throws RepositoryException {
        throw new ConstraintViolationException("read-only node: " + m_path);
    }

    @Override
    public void setProperty(Name p_propname, QValue[] p_qvalues) throws RepositoryException {
        throw new ConstraintViolationException("read-only node: " + m_path);
    }

    @Override
    public void removeProperty(Name p_propname) throws RepositoryException {
        throw new ConstraintViolationException("read-only node: " + m_path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + m_path + ")";
    }

    // ---------------- Private

    private static final Logger LOG = LoggerFactory.getLogger(AbstractReadOnlyNodeInfoImpl.class);

    private static final PropertyId[] NO_PROPERTY_IDS = new PropertyId[0];

    private final Path m_path;
    @Nullable
    private final String m_jcrid;

    /** the properties, computed on first use */
    @Nullable
    private List<XyPropertyInfo> m_props;

    /**
     * jcr:primaryType and jcr:mixinTypes first, then the subclass's properties.
     */
    private synchronized List<XyPropertyInfo> getPropertyInfos() throws RepositoryException {
        if (m_props == null) {
            final List<XyPropertyInfo> l_props = new ArrayList<XyPropertyInfo>();
            l_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_PRIMARYTYPE, this, getNodetype()));
            l_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES, this, getMixins()));
            collectProperties(l_props);
            m_props = l_props;
        }
        return m_props;
    }

    /**
     * For the callers that cannot throw: on failure only the two base properties.
     */
    private List<XyItemInfo> getPropertyInfosOrDefaults() {
        final List<XyItemInfo> l_res = new ArrayList<XyItemInfo>();
        try {
            l_res.addAll(getPropertyInfos());
        } catch (RepositoryException ex) {
            LOG.error("computing the properties of " + m_path, ex);
            l_res.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_PRIMARYTYPE, this, getNodetype()));
            l_res.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES, this, getMixins()));
        }
        return l_res;
    }

    private static void appendPermission(StringBuilder p_sb, String p_permission) {
        if (p_sb.length() != 0) {
            p_sb.append(", ");
        }
        p_sb.append(p_permission);
    }
}
