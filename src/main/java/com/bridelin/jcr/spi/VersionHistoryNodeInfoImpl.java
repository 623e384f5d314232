/*
 * Shows the version history of one file as a read-only nt:versionHistory node, identified by its
 * history id. Its children come from the file: jcr:rootVersion, jcr:versionLabels and each later
 * version name that WfsVersionInfo returns. Its properties are jcr:uuid and jcr:versionableUuid,
 * and for a revisionable file the file's jcr:versionHistory is reported as a reference to it.
 * Label changes always fail. removeVersion checks that the id belongs to this file and is neither
 * the root nor the base version. It then deletes that version by pointing the file at it and
 * restoring the earlier target.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.version.VersionException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * The version history of a file, an nt:versionHistory node at
 * /jcr:system/jcr:versionStorage/&lt;history id&gt;. Its children are jcr:rootVersion,
 * jcr:versionLabels and one node per version, named by the version's id (see
 * {@link WfsVersionInfo}). Versions can be removed; version labels are not supported.
 */
public final class VersionHistoryNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/VersionHistoryNodeInfoImpl.java#1 $");
    }

    /**
     * @param p_jcrid the history id (h-...) of the file
     */
    public static VersionHistoryNodeInfoImpl getInstance(String p_jcrid, FileSystemFile p_fsf) throws RepositoryException {
        // The path is built from p_jcrid alone by createHistoryPath. p_fsf supplies the children,
        // properties and readability.
        return new VersionHistoryNodeInfoImpl(p_jcrid, p_fsf);
    }

    @Override
    public Name getNodetype() {
        return NameConstants.NT_VERSIONHISTORY;
    }

    @Override
    public QItemDefinition getDefinition() {
        return QNodeTypeDefinitions.BridelinWfsVersionStorage.ND_RESIDUAL;
    }

    /**
     * A file under version control refers to its history with jcr:versionHistory.
     */
    @Override
    public PropertyId[] getReferences() {
        // Only a revisionable file carries jcr:versionHistory pointing here; otherwise the
        // superclass answer is returned.
        if (m_fsf.isRevisionable()) {
            final IdFactory l_if = IdFactoryImpl.getInstance();
            // The referring property is jcr:versionHistory on the file's node, whose id comes from
            // IdMapper.forResource.
            return new PropertyId[] { l_if.createPropertyId(l_if.createNodeId(IDMAPPER.forResource(m_fsf)), NameConstants.JCR_VERSIONHISTORY) };
        }
        return super.getReferences();
    }

    @Override
    public Collection<ChildInfo> internalGetChildInfos() throws RepositoryException {
        final List<ChildInfo> l_res = new ArrayList<ChildInfo>();
        // The root version and labels nodes come first, with ids from IdMapper.forVersion. The
        // labels node uses the fixed version name "labels" for its id.
        l_res.add(ChildInfoImpl.getInstance(NameConstants.JCR_ROOTVERSION, IDMAPPER.forVersion(m_fsf, WfsVersionInfo.ROOT), 1));
        l_res.add(ChildInfoImpl.getInstance(NameConstants.JCR_VERSIONLABELS, IDMAPPER.forVersion(m_fsf, "labels"), 1));
        try {
            final String[] l_versions = WfsVersionInfo.getInstance(m_fsf).getAllVersions();
            // element 0 is the root version, listed above under its own name
            for (int i = 1; i < l_versions.length; i++) {
                // Each version name serves as both the child's name, in the empty namespace, and
                // its id. Three entries thus add children for the second and third only.
                l_res.add(ChildInfoImpl.getInstance(Consts.NF.create("", l_versions[i]), l_versions[i], 1));
            }
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
        return l_res;
    }

    /**
     * Labels cannot be stored: the history never has any.
     */
    @Override
    public void addVersionLabel(NodeId p_versionId, Name p_label, boolean p_move) throws RepositoryException {
        // Always throws, before any argument is looked at.
        throw new UnsupportedRepositoryOperationException("version labels not supported");
    }

    /**
     * As no version has a label, there is none to remove.
     */
    @Override
    public void removeVersionLabel(NodeId p_versionId, Name p_label) throws RepositoryException {
        // Always throws the error for a missing label, since no label can exist.
        throw new VersionException("version label " + p_label + " does not exist");
    }

    /**
     * Deletes that version of the file. The root version and the base version (referred to by the
     * file's jcr:baseVersion) cannot be removed.
     */
    @Override
    public void removeVersion(NodeId p_versionId) throws RepositoryException {
        final String l_vid = p_versionId.getUniqueID();
        // Rejects a missing unique id, a path-based id, a non-version id, or a version of another
        // file's entry, all with the same VersionException. The null test comes first so the
        // mapper is never given null.
        if (l_vid == null || p_versionId.getPath() != null || !IDMAPPER.isVersionNode(l_vid)
                        || !IDMAPPER.getFileSystemEntryIdForJcrId(l_vid).equals(m_fsf.getEntryID())) {
            throw new VersionException(p_versionId + " is no version of " + getName());
        }
        final String l_version = IDMAPPER.getVersionNameFromJcrId(l_vid);
        // The root version is refused before the store is asked.
        if (WfsVersionInfo.ROOT.equals(l_version)) {
            throw new VersionException("the root version cannot be removed");
        }
        try {
            final WfsVersionInfo l_vi = WfsVersionInfo.getInstance(m_fsf);
            // An id that passes the mapper's checks must still name a version in the file's list.
            if (!l_vi.isVersion(l_version)) {
                throw new VersionException(l_vid + " is no version of " + getName());
            }
            // The whole jcr id is compared with the base version id. Removing the base version is
            // reported as a referential integrity error.
            if (l_vid.equals(l_vi.getBaseVersion())) {
                throw new ReferentialIntegrityException(l_vid + " is the base version of its node");
            }
            // deleteFileVersion works on the file's current target. So the target is moved to the
            // version to delete and restored in finally even if the delete fails. A non-numeric
            // version name throws NumberFormatException before the target changes.
            final int l_target = m_fsf.getFileVersion();
            m_fsf.setFileVersionTarget(Integer.parseInt(l_version));
            try {
                m_fsf.deleteFileVersion();
            } finally {
                m_fsf.setFileVersionTarget(l_target);
            }
        } catch (BridelinException ex) {
            // Store errors from reading versions or deleting are translated by ExceptionMapper.
            throw ExceptionMapper.map(ex);
        }
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) {
        // jcr:uuid is the history id itself. jcr:versionableUuid is the file's resource id, the
        // same id getReferences uses for the file node.
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID, this, m_jcrid));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtVersionHistory.PD_JCR_VERSIONABLEUUID, this,
                        IDMAPPER.forResource(m_fsf)));
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        // The two definitions of the properties collectProperties adds, in the same order.
        return OWN_DEFINITIONS;
    }

    @Override
    protected boolean isReadable() {
        // Readable exactly when the superclass check finds the file readable.
        return isReadable(m_fsf);
    }

    /**
     * One mapper shared by all instances, fetched once at class load.
     */
    private static final IdMapper IDMAPPER = IdMapper.getInstance();

    private static final QPropertyDefinition[] OWN_DEFINITIONS = new QPropertyDefinition[] {
                    QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID, QNodeTypeDefinitions.NtVersionHistory.PD_JCR_VERSIONABLEUUID };

    private final String m_jcrid;
    private final FileSystemFile m_fsf;

    private VersionHistoryNodeInfoImpl(String p_jcrid, FileSystemFile p_fsf) throws RepositoryException {
        // The path is derived from the id alone, and the id is also handed to the superclass.
        super(createHistoryPath(p_jcrid), p_jcrid);
        m_jcrid = p_jcrid;
        m_fsf = p_fsf;
    }
}
