package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * The jcr:versionLabels node of a version history, an nt:versionLabels node. Version labels are
 * not supported, so it never has a label property.
 */
public final class VersionLabelsNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/VersionLabelsNodeInfoImpl.java#1 $");
    }

    /**
     * @param p_path the complete path of the node, .../&lt;history id&gt;/jcr:versionLabels
     * @param p_historyJcrId the id (h-...) of the history the node belongs to
     * @throws ItemNotFoundException if that is not the history of the file
     */
    public static VersionLabelsNodeInfoImpl getInstance(Path p_path, String p_historyJcrId, FileSystemFile p_fsf)
                    throws RepositoryException {
        if (!IDMAPPER.forVersionHistory(p_fsf).equals(p_historyJcrId)) {
            throw new ItemNotFoundException(p_historyJcrId + " is not the version history of " + p_fsf.getName());
        }
        return new VersionLabelsNodeInfoImpl(p_path, p_fsf);
    }

    @Override
    public Name getNodetype() {
        return NameConstants.NT_VERSIONLABELS;
    }

    @Override
    public QItemDefinition getDefinition() {
        return QNodeTypeDefinitions.NtVersionHistory.ND_JCR_VERSIONLABELS;
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) {
        // no labels
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        return QPropertyDefinition.EMPTY_ARRAY;
    }

    @Override
    protected boolean isReadable() {
        return isReadable(m_fsf);
    }

    private static final IdMapper IDMAPPER = IdMapper.getInstance();

    private final FileSystemFile m_fsf;

    private VersionLabelsNodeInfoImpl(Path p_path, FileSystemFile p_fsf) {
        super(p_path, IDMAPPER.forVersion(p_fsf, "labels"));
        m_fsf = p_fsf;
    }
}
