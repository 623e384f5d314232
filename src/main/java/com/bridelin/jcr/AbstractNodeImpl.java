package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.lock.LockImpl;
import com.bridelin.jcr.nodetype.NodeDefinitionImpl;
import com.bridelin.jcr.spi.XyItemInfo;
import com.bridelin.jcr.spi.XyNodeInfo;
import com.bridelin.jcr.spi.XyPropertyInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.lock.Lock;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.commons.iterator.PropertyIteratorAdapter;
import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.util.ChildrenCollectorFilter;

/**
 * Base of the nodes of the direct, read-only JCR path. Everything but the child list
 * (<code>getNodes()</code>, <code>hasNodes()</code>) is served from the node info and the session:
 * the path is the node info's, properties are the node info's property infos wrapped in
 * {@link PropertyImpl}, other nodes are looked up through the session by path or JCR id.
 * Every writing method throws <code>UnsupportedOperationException</code>, as
 * <code>SessionImpl.save</code> and <code>PropertyImpl.setValue</code> do.
 */
public abstract class AbstractNodeImpl implements XyNode {
    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/AbstractNodeImpl.java#1 $");
    }

    /**
     * @param       p_session      our session
     * @param       p_jcrId        the JCR id (UUID) of a referenceable node, else null
     * @param       p_info         the node info; its path is the node's path
     * @throws      RepositoryException        on repository exception
     */
    protected AbstractNodeImpl(XySession p_session, @Nullable String p_jcrId, XyNodeInfo p_info)
    throws RepositoryException {
        m_session = p_session;
        m_jcrId = p_jcrId;
        m_info = p_info;
    }


    protected XySession getXySession() {
        return m_session;
    }


    /**
     * @return      the absolute path of this node, as given by the node info
     */
    protected Path getInternalPath() {
        return m_info.getPath();
    }


    // XyNode, XyItem ---------------------------------------------------------

    public XyNodeInfo getXyNodeInfo() {
        return m_info;
    }


    public XyItemInfo getXyItemInfo() {
        return m_info;
    }


    public NodeId getNodeId() {
        return m_info.getId();
    }


    public Name getQName() {
        return getInternalPath().getNameElement().getName();
    }


    /**
     * @throws      PathNotFoundException      if this node has no such property
     */
    public Property getProperty(Name p_name) throws RepositoryException {
        XyPropertyInfo l_pi = getXyPropertyInfoOrNull(p_name);
        if (l_pi == null) {
            throw new PathNotFoundException(m_session.format(p_name) + " not found in " + getPath());
        }
        return PropertyImpl.getInstance(this, l_pi);
    }


    // Item -------------------------------------------------------------------

    public String getPath() throws RepositoryException {
        return m_session.format(getInternalPath());
    }


    /**
     * The root's name is the empty string.
     */
    public String getName() throws RepositoryException {
        return m_session.format(getQName());
    }


    public Item getAncestor(int p_depth) throws RepositoryException {
        int l_depth = getDepth();
        if (p_depth < 0 || p_depth > l_depth) {
            throw new ItemNotFoundException("no ancestor at depth " + p_depth + " of " + getPath());
        }
        if (p_depth == l_depth) {
            return this;
        }
        return m_session.getXyNodeByPath(getInternalPath().getAncestor(l_depth - p_depth));
    }


    public Node getParent() throws RepositoryException {
        if (getDepth() == 0) {
            throw new ItemNotFoundException("the root node has no parent");
        }
        return m_session.getXyNodeByPath(getInternalPath().getAncestor(1));
    }


    /**
     * The depth of the node's path: 0 for the root, 1 for its children (/jcr:system too).
     */
    public int getDepth() throws RepositoryException {
        return getInternalPath().getDepth();
    }


    public Session getSession() throws RepositoryException {
        return m_session;
    }


    public boolean isNode() {
        return true;
    }


    /**
     * Nothing can be written, so a node is never new or modified.
     */
    public boolean isNew() {
        return false;
    }


    public boolean isModified() {
        return false;
    }


    public boolean isSame(Item p_otherItem) throws RepositoryException {
        return equals(p_otherItem);
    }


    public void accept(ItemVisitor p_visitor) throws RepositoryException {
        p_visitor.visit(this);
    }


    /**
     * There are never pending changes to discard or keep, so this does nothing.
     */
    public void refresh(boolean p_keepChanges) throws RepositoryException {
    }


    /**
     * Two nodes are equal when they come from the same repository and have the same JCR id and the
     * same path (the current and a frozen jcr:content share their path but not their id).
     */
    @Override
    public boolean equals(Object p_other) {
        if (!(p_other instanceof AbstractNodeImpl)) {
            return false;
        }
        AbstractNodeImpl l_other = (AbstractNodeImpl)p_other;
        return (m_jcrId == null ? l_other.m_jcrId == null : m_jcrId.equals(l_other.m_jcrId))
                && getInternalPath().equals(l_other.getInternalPath())
                && m_session.getRepository().equals(l_other.m_session.getRepository());
    }


    @Override
    public int hashCode() {
        return getInternalPath().hashCode();
    }


    // Node: reading ----------------------------------------------------------

    public Node getNode(String p_relPath) throws RepositoryException {
        try {
            return m_session.getXyNodeByPath(resolve(p_relPath));
        } catch (ItemNotFoundException ex) {
            throw new PathNotFoundException(p_relPath, ex);
        }
    }


    public boolean hasNode(String p_relPath) throws RepositoryException {
        try {
            getNode(p_relPath);
            return true;
        } catch (PathNotFoundException ex) {
            return false;
        }
    }


    public NodeIterator getNodes(String p_namePattern) throws RepositoryException {
        List<Node> l_res = new ArrayList<Node>();
        for (NodeIterator l_it = getNodes(); l_it.hasNext();) {
            Node l_node = l_it.nextNode();
            if (ChildrenCollectorFilter.matches(l_node.getName(), p_namePattern)) {
                l_res.add(l_node);
            }
        }
        return new NodeIteratorAdapter(l_res);
    }


    /**
     * A relative path with more than one element (e.g. jcr:content/jcr:data) is read from the
     * node that holds the property.
     */
    public Property getProperty(String p_relPath) throws RepositoryException {
        Path l_path = resolve(p_relPath);
        Path l_parent = l_path.getAncestor(1);
        Name l_name = l_path.getNameElement().getName();
        if (l_parent.equals(getInternalPath())) {
            return getProperty(l_name);
        }
        try {
            return m_session.getXyNodeByPath(l_parent).getProperty(l_name);
        } catch (ItemNotFoundException ex) {
            throw new PathNotFoundException(p_relPath, ex);
        }
    }


    public boolean hasProperty(String p_relPath) throws RepositoryException {
        try {
            getProperty(p_relPath);
            return true;
        } catch (PathNotFoundException ex) {
            return false;
        }
    }


    /**
     * The properties the node info lists; a listed property it has no value for is left out.
     */
    public PropertyIterator getProperties() throws RepositoryException {
        List<Property> l_res = new ArrayList<Property>();
        for (Iterator<PropertyId> l_it = m_info.getPropertyIds(); l_it.hasNext();) {
            try {
                XyPropertyInfo l_pi = m_info.getXyPropertyInfo(l_it.next().getName());
                if (l_pi != null) {
                    l_res.add(PropertyImpl.getInstance(this, l_pi));
                }
            } catch (PathNotFoundException ex) {
                // not there after all
            }
        }
        return new PropertyIteratorAdapter(l_res);
    }


    public PropertyIterator getProperties(String p_namePattern) throws RepositoryException {
        List<Property> l_res = new ArrayList<Property>();
        for (PropertyIterator l_it = getProperties(); l_it.hasNext();) {
            Property l_prop = l_it.nextProperty();
            if (ChildrenCollectorFilter.matches(l_prop.getName(), p_namePattern)) {
                l_res.add(l_prop);
            }
        }
        return new PropertyIteratorAdapter(l_res);
    }


    public boolean hasProperties() throws RepositoryException {
        return m_info.getPropertyIds().hasNext();
    }


    public Item getPrimaryItem() throws RepositoryException {
        String l_name = getPrimaryNodeType().getPrimaryItemName();
        if (l_name != null) {
            if (hasProperty(l_name)) {
                return getProperty(l_name);
            }
            if (hasNode(l_name)) {
                return getNode(l_name);
            }
        }
        throw new ItemNotFoundException("no primary item in " + getPath());
    }


    /**
     * @throws      UnsupportedRepositoryOperationException    if the node has no JCR id or is not
     *                                                         mix:referenceable
     */
    public String getUUID() throws RepositoryException {
        if (m_jcrId == null || !isNodeType(NameConstants.MIX_REFERENCEABLE)) {
            throw new UnsupportedRepositoryOperationException("not referenceable: " + getPath());
        }
        return m_jcrId;
    }


    public int getIndex() throws RepositoryException {
        return m_info.getIndex();
    }


    public PropertyIterator getReferences() throws RepositoryException {
        List<Property> l_res = new ArrayList<Property>();
        for (PropertyId l_id : m_info.getReferences()) {
            l_res.add(m_session.getXyNodeByJcrId(l_id.getParentId().getUniqueID()).getProperty(l_id.getName()));
        }
        return new PropertyIteratorAdapter(l_res);
    }


    public NodeType getPrimaryNodeType() throws RepositoryException {
        return m_session.getNodeTypeManager().getNodeType(m_info.getNodetype());
    }


    public NodeType[] getMixinNodeTypes() throws RepositoryException {
        Name[] l_mixins = m_info.getMixins();
        NodeType[] l_res = new NodeType[l_mixins.length];
        for (int i = 0; i < l_res.length; i++) {
            l_res[i] = m_session.getNodeTypeManager().getNodeType(l_mixins[i]);
        }
        return l_res;
    }


    public boolean isNodeType(String p_nodeTypeName) throws RepositoryException {
        return isNodeType(m_session.parseName(p_nodeTypeName));
    }


    /**
     * Nothing can be added on the read-only path; an unknown type still throws
     * NoSuchNodeTypeException.
     */
    public boolean canAddMixin(String p_mixinName) throws RepositoryException {
        m_session.getNodeTypeManager().getNodeType(m_session.parseName(p_mixinName));
        return false;
    }


    public NodeDefinition getDefinition() throws RepositoryException {
        QNodeDefinition l_def = (QNodeDefinition)m_info.getDefinition();
        return NodeDefinitionImpl.getInstance(m_session,
                m_session.getNodeTypeManager().getNodeType(l_def.getDeclaringNodeType()), l_def);
    }


    // Node: versioning (reading) ---------------------------------------------

    /**
     * A node without jcr:isCheckedOut has the state of its nearest versionable ancestor; true if
     * there is none.
     */
    public boolean isCheckedOut() throws RepositoryException {
        XyPropertyInfo l_pi = getXyPropertyInfoOrNull(NameConstants.JCR_ISCHECKEDOUT);
        if (l_pi != null) {
            return PropertyImpl.getInstance(this, l_pi).getBoolean();
        }
        return (getDepth() == 0) || getParent().isCheckedOut();
    }


    public VersionHistory getVersionHistory() throws RepositoryException {
        return (VersionHistory)getReferencedNode(NameConstants.JCR_VERSIONHISTORY);
    }


    public Version getBaseVersion() throws RepositoryException {
        return (Version)getReferencedNode(NameConstants.JCR_BASEVERSION);
    }


    /**
     * The direct path has only the one default workspace, in which this node corresponds to
     * itself.
     */
    public String getCorrespondingNodePath(String p_workspaceName) throws RepositoryException {
        if (p_workspaceName != null && p_workspaceName.length() != 0) {
            throw new NoSuchWorkspaceException(p_workspaceName);
        }
        return getPath();
    }


    // Node: locking (reading) ------------------------------------------------

    /**
     * @throws      LockException      if no lock applies to this node
     */
    public Lock getLock() throws RepositoryException {
        LockInfo l_li = m_info.getLockInfo(m_session.getSessionInfo().getXySessionLockManager());
        if (l_li == null) {
            throw new LockException("not locked: " + getPath());
        }
        Node l_holder = l_li.getNodeId().equals(getNodeId())
                ? this
                : m_session.getXyNodeByJcrId(l_li.getNodeId().getUniqueID());
        return LockImpl.getInstance(l_li, l_holder);
    }


    public boolean isLocked() throws RepositoryException {
        return m_info.isLocked();
    }


    public boolean holdsLock() throws RepositoryException {
        return m_info.holdsLock();
    }


    // Writing: the direct path is read-only ----------------------------------

    public void save() {
        throw new UnsupportedOperationException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Node addNode(String p_relPath) {
        throw new UnsupportedOperationException();
    }

    public Node addNode(String p_relPath, String p_primaryNodeTypeName) {
        throw new UnsupportedOperationException();
    }

    public void orderBefore(String p_srcChildRelPath, String p_destChildRelPath) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, Value p_value) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, Value p_value, int p_type) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, Value[] p_values) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, Value[] p_values, int p_type) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, String[] p_values) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, String[] p_values, int p_type) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, String p_value) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, String p_value, int p_type) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, InputStream p_value) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, boolean p_value) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, double p_value) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, long p_value) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, Calendar p_value) {
        throw new UnsupportedOperationException();
    }

    public Property setProperty(String p_name, Node p_value) {
        throw new UnsupportedOperationException();
    }

    public void addMixin(String p_mixinName) {
        throw new UnsupportedOperationException();
    }

    public void removeMixin(String p_mixinName) {
        throw new UnsupportedOperationException();
    }

    public Version checkin() {
        throw new UnsupportedOperationException();
    }

    public void checkout() {
        throw new UnsupportedOperationException();
    }

    public void doneMerge(Version p_version) {
        throw new UnsupportedOperationException();
    }

    public void cancelMerge(Version p_version) {
        throw new UnsupportedOperationException();
    }

    public void update(String p_srcWorkspaceName) {
        throw new UnsupportedOperationException();
    }

    public NodeIterator merge(String p_srcWorkspace, boolean p_bestEffort) {
        throw new UnsupportedOperationException();
    }

    public void restore(String p_versionName, boolean p_removeExisting) {
        throw new UnsupportedOperationException();
    }

    public void restore(Version p_version, boolean p_removeExisting) {
        throw new UnsupportedOperationException();
    }

    public void restore(Version p_version, String p_relPath, boolean p_removeExisting) {
        throw new UnsupportedOperationException();
    }

    public void restoreByLabel(String p_versionLabel, boolean p_removeExisting) {
        throw new UnsupportedOperationException();
    }

    public Lock lock(boolean p_isDeep, boolean p_isSessionScoped) {
        throw new UnsupportedOperationException();
    }

    public void unlock() {
        throw new UnsupportedOperationException();
    }


    // private methods --------------------------------------------------------

    /**
     * @return      p_relPath taken relative to this node, absolute and normalized
     */
    private Path resolve(String p_relPath) throws RepositoryException {
        return Consts.PF.create(getInternalPath(), m_session.parsePath(p_relPath), true);
    }


    /**
     * Whether the primary type or a mixin of this node is p_name or derives from it.
     */
    private boolean isNodeType(Name p_name) throws RepositoryException {
        return m_session.getSessionInfo().getQNodeTypeDefinitionFactory()
                .isNodeType(p_name, m_info.getNodetype(), m_info.getMixins());
    }


    /**
     * A property exists when the node info lists it and has a value for it.
     */
    @CheckForNull
    private XyPropertyInfo getXyPropertyInfoOrNull(Name p_name) throws RepositoryException {
        for (Iterator<PropertyId> l_it = m_info.getPropertyIds(); l_it.hasNext();) {
            if (l_it.next().getName().equals(p_name)) {
                try {
                    return m_info.getXyPropertyInfo(p_name);
                } catch (PathNotFoundException ex) {
                    return null;
                }
            }
        }
        return null;
    }


    /**
     * The node whose JCR id is the value of the reference property p_name (jcr:versionHistory,
     * jcr:baseVersion).
     *
     * @throws      UnsupportedRepositoryOperationException    if this node has no such property,
     *                                                         i.e. is not versionable
     */
    private XyNode getReferencedNode(Name p_name) throws RepositoryException {
        XyPropertyInfo l_pi = getXyPropertyInfoOrNull(p_name);
        if (l_pi == null) {
            throw new UnsupportedRepositoryOperationException("not versionable: " + getPath());
        }
        return m_session.getXyNodeByJcrId(PropertyImpl.getInstance(this, l_pi).getString());
    }


    private final XySession m_session;
    @Nullable
    private final String m_jcrId;
    private final XyNodeInfo m_info;
}
