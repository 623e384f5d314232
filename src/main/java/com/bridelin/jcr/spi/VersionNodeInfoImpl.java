/*
 * Builds the read-only node info for one version in a file's history. Each call that needs history
 * data asks a new WfsVersionInfo for the file, so predecessors, successors, creation time and
 * references follow the file's current version numbers. The node keeps the version id, the file
 * and the version name. The name chooses between the root-version definition and the residual
 * definition, and it is the key every WfsVersionInfo lookup takes. The only child is the frozen
 * node. Store errors while gathering references are logged, while errors while collecting
 * properties are rethrown as RepositoryException.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A version of a file's history, an nt:version node: jcr:rootVersion or a node named by the
 * version's id below the history. jcr:predecessors and jcr:successors hold the version ids of its
 * neighbours in the history (typed value String[]); its only child is jcr:frozenNode.
 */
public final class VersionNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/VersionNodeInfoImpl.java#1 $");
    }

    /**
     * @param p_path the complete path of the version node
     * @param p_jcrid the version id (v-...)
     * @param p_version the version name in the id: "root" or a version number
     */
    public static VersionNodeInfoImpl getInstance(Path p_path, String p_jcrid, FileSystemFile p_fsf, String p_version)
                    throws RepositoryException {
        // The caller must pass a version name from the file's history. For a name that
        // WfsVersionInfo cannot find among the frozen versions, the predecessor and successor
        // lists come back empty.
        return new VersionNodeInfoImpl(p_path, p_jcrid, p_fsf, p_version);
    }

    @Override
    public Name getNodetype() {
        return NameConstants.NT_VERSION;
    }

    @Override
    public QItemDefinition getDefinition() {
        // The name "root" gets the jcr:rootVersion child definition of the history. Any other
        // name, such as "3", is a residual child of the history.
        return WfsVersionInfo.ROOT.equals(m_version) ? QNodeTypeDefinitions.NtVersionHistory.ND_JCR_ROOTVERSION
                        : QNodeTypeDefinitions.NtVersionHistory.ND_RESIDUAL;
    }

    /**
     * The neighbours refer to a version with jcr:predecessors and jcr:successors, the file to its
     * base version with jcr:baseVersion and jcr:predecessors.
     */
    @Override
    public PropertyId[] getReferences() {
        // Each entry pairs a node id with the property on that node that holds this version's id.
        final List<PropertyId> l_res = new ArrayList<PropertyId>();
        final IdFactory l_if = IdFactoryImpl.getInstance();
        try {
            final WfsVersionInfo l_vi = WfsVersionInfo.getInstance(m_fsf);
            // A successor lists this version in its jcr:predecessors. For a history root, 1, 2
            // with m_version "1", this adds (id of version 2, jcr:predecessors).
            for (String l_succ : l_vi.getSuccessors(m_version)) {
                l_res.add(l_if.createPropertyId(l_if.createNodeId(l_succ), NameConstants.JCR_PREDECESSORS));
            }
            // A predecessor lists this version in its jcr:successors. In the same example this
            // adds (root id, jcr:successors).
            for (String l_pred : l_vi.getPredecessors(m_version)) {
                l_res.add(l_if.createPropertyId(l_if.createNodeId(l_pred), NameConstants.JCR_SUCCESSORS));
            }
            // The file's resource node points here only when the file is revisionable and this id
            // equals the base version: the last frozen version, or root if there is none. The base
            // id comes from the same IdMapper, so a plain string comparison is enough.
            if (m_fsf.isRevisionable() && m_jcrid.equals(l_vi.getBaseVersion())) {
                final NodeId l_node = l_if.createNodeId(IDMAPPER.forResource(m_fsf));
                l_res.add(l_if.createPropertyId(l_node, NameConstants.JCR_BASEVERSION));
                l_res.add(l_if.createPropertyId(l_node, NameConstants.JCR_PREDECESSORS));
            }
        } catch (BridelinException ex) {
            // A store failure only logs. The pairs found before the failure are still returned, so
            // this method never throws.
            LOG.error("computing the references of " + getPath(), ex);
        }
        return l_res.toArray(new PropertyId[l_res.size()]);
    }

    @Override
    public Collection<ChildInfo> internalGetChildInfos() throws RepositoryException {
        // jcr:frozenNode is the only child. Its index is 1 because no sibling shares its name.
        return Collections.<ChildInfo>singletonList(ChildInfoImpl.getInstance(NameConstants.JCR_FROZENNODE,
                        IDMAPPER.forFrozenNode(m_fsf, m_version), 1));
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) throws RepositoryException {
        try {
            final WfsVersionInfo l_vi = WfsVersionInfo.getInstance(m_fsf);
            // jcr:uuid is the version id itself, so the referenceable id matches the node id given
            // to super.
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID, this, m_jcrid));
            // For root, WfsVersionInfo takes the timestamp of the file's oldest version. Reading
            // an older version briefly switches the file's version target and then restores it.
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtVersion.PD_JCR_CREATED, this,
                            PropertyInfoImpl.getCalendarForTimestamp(l_vi.getCreated(m_version).getTime())));
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtVersion.PD_JCR_PREDECESSORS, this,
                            l_vi.getPredecessors(m_version)));
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtVersion.PD_JCR_SUCCESSORS, this,
                            l_vi.getSuccessors(m_version)));
        } catch (BridelinException ex) {
            // The store exception is mapped so callers only see RepositoryException.
            throw ExceptionMapper.map(ex);
        }
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        return OWN_DEFINITIONS;
    }

    @Override
    protected boolean isReadable() {
        return isReadable(m_fsf);
    }

    private static final Logger LOG = LoggerFactory.getLogger(VersionNodeInfoImpl.class);

    private static final IdMapper IDMAPPER = IdMapper.getInstance();

    /**
     * Lists the same four definitions that collectProperties fills, one per property added.
     */
    private static final QPropertyDefinition[] OWN_DEFINITIONS = new QPropertyDefinition[] {
                    QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID, QNodeTypeDefinitions.NtVersion.PD_JCR_CREATED,
                    QNodeTypeDefinitions.NtVersion.PD_JCR_PREDECESSORS, QNodeTypeDefinitions.NtVersion.PD_JCR_SUCCESSORS };

    private final String m_jcrid;
    private final FileSystemFile m_fsf;
    private final String m_version;

    private VersionNodeInfoImpl(Path p_path, String p_jcrid, FileSystemFile p_fsf, String p_version) {
        // The version id serves as the node id as well.
        super(p_path, p_jcrid);
        m_jcrid = p_jcrid;
        m_fsf = p_fsf;
        m_version = p_version;
    }
}
