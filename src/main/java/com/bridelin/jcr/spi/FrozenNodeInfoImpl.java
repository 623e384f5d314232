/*
 * Builds the read-only frozen node of one version of a storage file, on top of the base class's
 * lazily computed property list. collectProperties adds jcr:uuid, a frozen primary type taken from
 * the file's document class (or nt:file), a fixed mix:versionable mixin list and the file's own
 * id. Except for the root version, it then adds every storage property the file has, each under
 * the residual definition that matches its multiplicity. getQPropertyDefinition maps a name back
 * to its storage property definition in the same way. Reading follows the file's read access, and
 * outside the root version the node has one child, jcr:content.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.NamespaceRegistryImpl;
import com.bridelin.jcr.PropertyTypeUtils;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * The jcr:frozenNode of a version, an nt:frozenNode node: the file's node type, mixins and id as
 * jcr:frozenPrimaryType, jcr:frozenMixinTypes and jcr:frozenUuid, the file's storage properties,
 * and a jcr:content child with the content of that version. The frozen node of the root version
 * has neither storage properties nor content.
 */
public final class FrozenNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/FrozenNodeInfoImpl.java#1 $");
    }

    /**
     * @param p_path the complete path of the node, .../&lt;version&gt;/jcr:frozenNode
     * @param p_jcrid the id of the node
     * @param p_version the version name: "root" or a version number
     */
    public static FrozenNodeInfoImpl getInstance(Path p_path, String p_jcrid, FileSystemFile p_fsf, String p_version)
                    throws RepositoryException {
        return new FrozenNodeInfoImpl(p_path, p_jcrid, p_fsf, p_version);
    }

    @Override
    public Name getNodetype() {
        return NameConstants.NT_FROZENNODE;
    }

    @Override
    public QItemDefinition getDefinition() {
        return QNodeTypeDefinitions.NtVersion.ND_JCR_FROZENNODE;
    }

    @Override
    public Collection<ChildInfo> internalGetChildInfos() throws RepositoryException {
        // The root version has no content, so it has no child and the base class's hasChildNodes
        // returns false for it.
        if (isRoot()) {
            return Collections.emptyList();
        }
        // The child id is derived from the file and the version name, so the same version always
        // names the same jcr:content node; its index is 1 because it is the only child of that
        // name.
        return Collections.<ChildInfo>singletonList(ChildInfoImpl.getInstance(NameConstants.JCR_CONTENT,
                        IDMAPPER.forFrozenContent(m_fsf, m_version), 1));
    }

    /**
     * Storage properties have the residual definitions of nt:frozenNode.
     */
    @Override
    @CheckForNull
    public QPropertyDefinition getQPropertyDefinition(Name p_name) {
        // The base class answers for jcr:primaryType, jcr:mixinTypes and the four own definitions;
        // only other names reach the storage lookup below.
        final QPropertyDefinition l_def = super.getQPropertyDefinition(p_name);
        // For the root version any other name has no definition, so getXyPropertyInfo throws
        // PathNotFoundException for it.
        if (l_def != null || isRoot()) {
            return l_def;
        }
        try {
            // A name in DEFAULT_NAMESPACE is looked up under the empty namespace; any other
            // namespace URI is passed on unchanged.
            final String l_ns = DEFAULT_NAMESPACE.equals(p_name.getNamespaceURI()) ? "" : p_name.getNamespaceURI();
            // The JCR local name is the XML-escaped form of the storage name, so it is unescaped
            // before the lookup.
            final String l_name = Xml.unescapeStringForXmlElementName(p_name.getLocalName());
            final PropertyDefinition l_pd = PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fsf.getContext());
            return l_pd == null ? null : getResidualDefinition(l_pd);
        } catch (BridelinException ex) {
            // A failed lookup counts as no definition, so the caller treats the name as one the
            // node cannot have.
            return null;
        }
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) throws RepositoryException {
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID, this, m_jcrid));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtFrozenNode.PD_JCR_FROZENPRIMARYTYPE, this, getFrozenPrimaryType()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtFrozenNode.PD_JCR_FROZENMIXINTYPES, this, FROZEN_MIXINS));
        // jcr:frozenUuid is the id of the file itself, while jcr:uuid above is the id of this
        // frozen node.
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtFrozenNode.PD_JCR_FROZENUUID, this, IDMAPPER.forResource(m_fsf)));
        if (isRoot()) {
            return;
        }
        try {
            // Each storage property is named after its definition and gets its JCR type and
            // multiplicity from the storage datatype; the same datatype picks the residual
            // definition, so these infos agree with getQPropertyDefinition.
            for (Property l_prop : m_fsf.getProperties(true, m_fsf.getContext())) {
                final PropertyDefinition l_pd = l_prop.getPropertyDefinition();
                final int l_datatype = l_pd.getDatatype();
                p_props.add(PropertyInfoImpl.getInstance(PropertyInfoImpl.getNameForPropertyDefinition(l_pd), getResidualDefinition(l_pd),
                                this, PropertyTypeUtils.fromWfs(l_datatype), PropertyTypeUtils.isMultipleInWfs(l_datatype), l_prop));
            }
        } catch (BridelinException ex) {
            // The base class logs this and falls back to the two base properties; m_props stays
            // unset, so the next call computes the list again.
            throw ExceptionMapper.map(ex);
        }
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        // These are the four properties collectProperties adds for every version, the root version
        // included.
        return OWN_DEFINITIONS;
    }

    @Override
    protected boolean isReadable() {
        // Any storage error while checking the file's read access counts as not readable.
        return isReadable(m_fsf);
    }

    /** the namespace JCR shows for storage properties of the default namespace */
    private static final String DEFAULT_NAMESPACE = NamespaceRegistryImpl.NS_WFS_URI;

    private static final IdMapper IDMAPPER = IdMapper.getInstance();

    /** a version is only made of a node with mix:versionable */
    private static final Name[] FROZEN_MIXINS = new Name[] { NameConstants.MIX_VERSIONABLE };

    private static final QPropertyDefinition[] OWN_DEFINITIONS = new QPropertyDefinition[] {
                    QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID, QNodeTypeDefinitions.NtFrozenNode.PD_JCR_FROZENPRIMARYTYPE,
                    QNodeTypeDefinitions.NtFrozenNode.PD_JCR_FROZENMIXINTYPES, QNodeTypeDefinitions.NtFrozenNode.PD_JCR_FROZENUUID };

    /**
     * Kept here as well because the base class's copy of the id is private.
     */
    private final String m_jcrid;
    private final FileSystemFile m_fsf;
    private final String m_version;

    private FrozenNodeInfoImpl(Path p_path, String p_jcrid, FileSystemFile p_fsf, String p_version) {
        super(p_path, p_jcrid);
        m_jcrid = p_jcrid;
        m_fsf = p_fsf;
        m_version = p_version;
    }

    private boolean isRoot() {
        // The version name "root" is compared against WfsVersionInfo.ROOT; every other name is a
        // real version with content.
        return WfsVersionInfo.ROOT.equals(m_version);
    }

    /**
     * The node type the file has: its document class, or nt:file.
     */
    private Name getFrozenPrimaryType() throws RepositoryException {
        try {
            final DocumentClass l_dc = m_fsf.getDocumentClass();
            if (l_dc != null) {
                // The type name is the document class name in the document class property
                // namespace of the file's virtual server.
                return Consts.NF.create(ClassificationManager.getDocumentClassPropertyNamespace(m_fsf.getVirtualServer()), l_dc.getName());
            }
            return NameConstants.NT_FILE;
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    private static QPropertyDefinition getResidualDefinition(PropertyDefinition p_pd) {
        // Multi-valued storage datatypes get the multi-valued residual definition; all others get
        // the single-valued one.
        return PropertyTypeUtils.isMultipleInWfs(p_pd.getDatatype()) ? QNodeTypeDefinitions.NtFrozenNode.PD_RESIDUAL_M
                        : QNodeTypeDefinitions.NtFrozenNode.PD_RESIDUAL;
    }
}
