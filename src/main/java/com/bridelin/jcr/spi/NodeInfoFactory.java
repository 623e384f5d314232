package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Path;

/**
 * Builds the node info for a jcr id, telling the kinds of node apart by the id's prefix (see
 * {@link IdMapper}). Every node info gets its complete absolute path: resources and content
 * nodes below the entry's path, version nodes below
 * /jcr:system/jcr:versionStorage/&lt;history id&gt;.
 */
public final class NodeInfoFactory {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/NodeInfoFactory.java#1 $");
    }

    public static NodeInfoFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param p_jcrid the id of the node
     * @param p_resourcePath the JCR path of the entry, also for ids of content and version nodes
     * @param p_fse the entry the id belongs to
     * @throws ItemNotFoundException if the id names no node of the entry
     */
    public XyNodeInfo getNodeInfo(String p_jcrid, Path p_resourcePath, FileSystemEntry p_fse) throws RepositoryException {
        if (IDMAPPER.isResourceNode(p_jcrid)) {
            return WfsResourceNodeInfoImpl.getInstance(p_jcrid, p_resourcePath, p_fse);
        }

        // every other kind of node belongs to a file
        if (!(p_fse instanceof FileSystemFile)) {
            throw new ItemNotFoundException(p_jcrid + ": " + p_fse.getName() + " is not a file");
        }
        final FileSystemFile l_fsf = (FileSystemFile)p_fse;

        if (IDMAPPER.isEntityNode(p_jcrid)) {
            return ContentNodeInfoImpl.getInstance(p_jcrid, Consts.PF.create(p_resourcePath, NameConstants.JCR_CONTENT, true), l_fsf, null);
        }
        if (IDMAPPER.isVersionHistoryNode(p_jcrid)) {
            return VersionHistoryNodeInfoImpl.getInstance(p_jcrid, l_fsf);
        }

        final String l_historyId = IDMAPPER.forVersionHistory(l_fsf);
        final Path l_historyPath = AbstractReadOnlyNodeInfoImpl.createHistoryPath(l_historyId);

        if (IDMAPPER.isVersionNode(p_jcrid)) {
            final String l_version = IDMAPPER.getVersionNameFromJcrId(p_jcrid);
            if ("labels".equals(l_version)) {
                return VersionLabelsNodeInfoImpl.getInstance(Consts.PF.create(l_historyPath, NameConstants.JCR_VERSIONLABELS, true),
                                l_historyId, l_fsf);
            }
            checkVersion(p_jcrid, l_fsf, l_version);
            return VersionNodeInfoImpl.getInstance(getVersionPath(l_historyPath, l_fsf, l_version), p_jcrid, l_fsf, l_version);
        }
        if (IDMAPPER.isFrozenNode(p_jcrid)) {
            final String l_version = IDMAPPER.getVersionNameFromJcrId(p_jcrid);
            checkVersion(p_jcrid, l_fsf, l_version);
            final Path l_path = Consts.PF.create(getVersionPath(l_historyPath, l_fsf, l_version), NameConstants.JCR_FROZENNODE, true);
            return FrozenNodeInfoImpl.getInstance(l_path, p_jcrid, l_fsf, l_version);
        }
        if (IDMAPPER.isFrozenEntityNode(p_jcrid)) {
            final String l_version = IDMAPPER.getVersionNameFromJcrId(p_jcrid);
            // the frozen node of the root version has no content
            if (WfsVersionInfo.ROOT.equals(l_version)) {
                throw new ItemNotFoundException(p_jcrid + ": the root version has no content");
            }
            checkVersion(p_jcrid, l_fsf, l_version);
            final Path l_frozen = Consts.PF.create(getVersionPath(l_historyPath, l_fsf, l_version), NameConstants.JCR_FROZENNODE, true);
            return ContentNodeInfoImpl.getInstance(p_jcrid, Consts.PF.create(l_frozen, NameConstants.JCR_CONTENT, true), l_fsf, l_version);
        }

        throw new ItemNotFoundException("unexpected jcr id: " + p_jcrid);
    }

    private static final NodeInfoFactory INSTANCE = new NodeInfoFactory();

    private static final IdMapper IDMAPPER = IdMapper.getInstance();

    private NodeInfoFactory() {
    }

    /**
     * The root version is jcr:rootVersion, any other is named by its version id.
     */
    private static Path getVersionPath(Path p_historyPath, FileSystemFile p_fsf, String p_version) throws RepositoryException {
        if (WfsVersionInfo.ROOT.equals(p_version)) {
            return Consts.PF.create(p_historyPath, NameConstants.JCR_ROOTVERSION, true);
        }
        return Consts.PF.create(p_historyPath, Consts.NF.create("", IDMAPPER.forVersion(p_fsf, p_version)), true);
    }

    /**
     * Only the root version and the frozen versions of the file are versions; the working copy
     * and deleted versions are not.
     */
    private static void checkVersion(String p_jcrid, FileSystemFile p_fsf, String p_version) throws RepositoryException {
        try {
            if (!WfsVersionInfo.getInstance(p_fsf).isVersion(p_version)) {
                throw new ItemNotFoundException(p_jcrid + ": no such version of " + p_fsf.getName());
            }
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }
}
