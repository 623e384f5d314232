/*
 * Adapts one storage-server file system entry, a file or a directory, to the JCR SPI node
 * contract. It answers reads about the node's type, children, properties, locks and versioning,
 * and carries out writes through the file system API. The static factory builds each instance from
 * a JCR id, a path and the entry, and these stay fixed together with the optional version info
 * captured at construction. Every property method maps the WFS namespace to an empty native
 * namespace and XML-unescapes local names before looking up a definition, so add, set, get and
 * remove resolve the same definition. Storage exceptions are either turned into JCR exceptions
 * through ExceptionMapper or logged where a method can still return a partial or empty answer.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.JCRFileSystemWrapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.NameMapper;
import com.bridelin.jcr.NamespaceRegistryImpl;
import com.bridelin.jcr.PropertyTypeUtils;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.observation.JcrLockEvent;
import com.bridelin.jcr.spi.properties.JcrDoublePropertyDefinitionValidator;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerEventBroker;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.DocumentClass;
import com.bridelin.storageServer.properties.api.BigDecimalArrayProperty;
import com.bridelin.storageServer.properties.api.BigDecimalProperty;
import com.bridelin.storageServer.properties.api.BooleanArrayProperty;
import com.bridelin.storageServer.properties.api.BooleanProperty;
import com.bridelin.storageServer.properties.api.LongArrayProperty;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.ShortStringArrayProperty;
import com.bridelin.storageServer.properties.api.ShortStringProperty;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.properties.api.StringProperty;
import com.bridelin.storageServer.properties.api.TimestampArrayProperty;
import com.bridelin.storageServer.properties.api.TimestampProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.AccessControlException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.version.OnParentVersionAction;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.util.ISO8601;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an internal WfsObject and all its native Wfs properties
 */
public final class WfsResourceNodeInfoImpl implements XyNodeInfo {

    /**
     * Only way to build an instance. Whether the entry is version controlled is decided once in
     * the constructor, so a caller that has changed revision tracking needs a new instance to see
     * the new versioning state.
     */
    public static WfsResourceNodeInfoImpl getInstance(String p_jcrid, Path p_path, FileSystemEntry p_fse) throws RepositoryException {
        return new WfsResourceNodeInfoImpl(p_jcrid, p_path, p_fse);
    }

    // ---------------- Interfaces

    @Override
    public Iterator<ChildInfo> getChildInfos() {
        // Returns no iterator; the child list of this class is built by internalGetChildInfos.
        return null;
    }

    /**
     * Builds a node id from the stored JCR id alone, with a null path, so every call yields an
     * equal id for the same entry regardless of where it is reached from.
     */
    @Override
    public NodeId getId() {
        return IdFactoryImpl.getInstance().createNodeId(m_jcrid, null);
    }

    /**
     * The index is fixed at 1, matching the index 1 given to every child built in
     * internalGetChildInfos.
     */
    @Override
    public int getIndex() {
        return 1;
    }

    /**
     * Version-controlled entries report only mix:versionable and all others an empty list; both
     * answers are shared static arrays, so callers must not modify them.
     */
    @Override
    public Name[] getMixins() {
        return m_versionInfo != null ? MIXIN_VERSIONCONTROLLED : MIXIN_SIMPLE;
    }

    /**
     * Chooses the primary type in a fixed order: the root path gives the WFS root type, a
     * directory gives nt:folder without any document-class lookup, and a file with a document
     * class gives a name in the virtual server's document-class namespace whose local part is the
     * class name. Anything else, including a failed class lookup, gives nt:file.
     */
    @Override
    public Name getNodetype() {
        if (m_path.denotesRoot()) {
            return NameConstants.QN_XYT_WFSROOT;
        }

        // shortcut, don't even perform doccc lookup for dirs
        if (m_fse instanceof FileSystemDirectory) {
            return NameConstants.NT_FOLDER;
        }

        // check if the resource is classified
        try {
            final DocumentClass l_dc = m_fse.getDocumentClass();
            if (l_dc != null) {
                return Consts.NF.create(ClassificationManager.getDocumentClassPropertyNamespace(m_fse.getVirtualServer()),
                                m_fse.getDocumentClass().getName());
            }
        } catch (BridelinException ex) {
            // The lookup error is only logged so that reading the type still succeeds, falling
            // back to nt:file below.
            LOG.error("getting document class", ex);
        }

        return NameConstants.NT_FILE;
    }

    /**
     * The finally block registers the entry's context with ContextHousekeeping as dirty on every
     * call, whether building the id list succeeds or throws.
     */
    @Override
    public Iterator<PropertyId> getPropertyIds() {
        try {
            return internalGetPropertyIds();
        } finally {
            ContextHousekeeping.addDirtyContext(m_fse.getContext());
        }
    }

    /**
     * A version-controlled entry is referenced by exactly one property: jcr:versionableUuid on its
     * version history node, whose node id IdMapper derives from the entry. Other entries return
     * the shared empty array.
     */
    @Override
    public PropertyId[] getReferences() {
        if (m_versionInfo != null) {
            final IdFactory l_if = IdFactoryImpl.getInstance();
            return new PropertyId[] { 
                            l_if.createPropertyId(l_if.createNodeId(IDMAPPER.forVersionHistory(m_fse)), NameConstants.JCR_VERSIONABLEUUID) };
        }
        return NO_PROPERTY_IDS;
    }

    @Override
    public boolean denotesNode() {
        return true;
    }

    @Override
    public Path getPath() {
        return m_path;
    }

    // ---------------- XyNodeInfo interfaces

    @Override
    public Name getName() {
        // The node name is the last element of the stored path, so it follows the path handed to
        // the factory rather than the entry's own name.
        return m_path.getNameElement().getName();
    }

    /**
     * Adds the three properties every entry carries, primary type, mixins and uuid, then, for
     * files only, the info for the jcr:content child node. That child gets its id from
     * IdMapper.forContent and the path of this node extended by jcr:content.
     */
    @Override
    public void addDefaultItemInfos(List<XyItemInfo> p_infos) {
        p_infos.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES, this, getMixins()));
        p_infos.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_PRIMARYTYPE, this, getNodetype()));
        p_infos.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID, this, m_jcrid));

        // A RepositoryException while building the content info is swallowed, so the three
        // properties already added stay in the list and the caller just gets no content node.
        try {
            if (m_fse instanceof FileSystemFile) {
                final XyNodeInfo l_content =
                                ContentNodeInfoImpl.getInstance(IDMAPPER.forContent(m_fse),
                                                Consts.PF.create(m_path, NameConstants.JCR_CONTENT, true), (FileSystemFile)m_fse, null);
                p_infos.add(l_content);
            }
        } catch (RepositoryException ex) {
            // ignored on purpose...
        }
    }

    /**
     * Adds one single-valued native property, first creating its definition when none exists under
     * the mapped namespace and name. If the entry already holds the property, the call turns into
     * setProperty. Otherwise the add method is chosen by the definition's datatype code together
     * with the value's JCR type, and any pairing not listed throws ConstraintViolationException.
     */
    @Override
    public void addProperty(Name p_propname, QValue p_value) throws RepositoryException {
        try {
            // The WFS namespace URI is stored as the empty native namespace and any other URI is
            // kept as given. Example: a name in the WFS namespace with local name title is looked
            // up as namespace "" and name title.
            final String l_ns =
                            p_propname.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI) ? "" : p_propname.getNamespaceURI();
            // Local names are unescaped from their XML element form before lookup, the same step
            // getQPropertyDefinition, setProperty and removeProperty take, so all of them find the
            // same definition.
            final String l_name = Xml.unescapeStringForXmlElementName(p_propname.getLocalName());

            PropertyDefinition l_pd;
            l_pd = PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fse.getContext());

            if (null == l_pd) {
                final int l_jcrtype = p_value.getType();
                // Passing false asks fromJcr for the single-valued native datatype matching the
                // JCR type of the value.
                final int l_wfstype = PropertyTypeUtils.fromJcr(l_jcrtype, false);

                // The new definition is created enabled, first class, visible to user and group,
                // excluded from search and without a template, within the entry's context.
                l_pd =
                                PropertyDefinitionManager.createPropertyDefinition(l_ns, l_name, l_wfstype, /*enabled*/
                                                                true, /*firstclass*/
                                                                true, /*inUser*/
                                                                true, /*inGroup*/
                                                                true, /*inSearch*/
                                                                false, /*templateName*/
                                                                null, m_fse.getContext());

                // Definitions created for DOUBLE values additionally get
                // JcrDoublePropertyDefinitionValidator attached by class name; an existing
                // definition is left as it is.
                if (l_jcrtype == PropertyType.DOUBLE) {
                    l_pd.setPropertyDefinitionValidator2(JcrDoublePropertyDefinitionValidator.class.getName(), m_fse.getContext());
                }
            }

            // The existence check here uses the same getProperty call as setProperty and
            // removeProperty, so all three judge whether the property is present in the same way.
            final Property l_prop = m_fse.getProperty(l_pd, true, m_fse.getContext());
            if (null != l_prop) {
                /* always set if the property already exists */
                setProperty(p_propname, p_value);
                return;
            }

            // Datatype code 11 stores through addBigDecimalProperty and accepts DOUBLE or STRING
            // values; both are read through getDouble before conversion, so a STRING value must
            // hold a number.
            if (l_pd.getDatatype() == 11
                            && (p_value.getType() == PropertyType.DOUBLE || p_value.getType() == PropertyType.STRING)) {
                final BigDecimal l_v = new BigDecimal(p_value.getDouble());
                m_fse.addBigDecimalProperty(l_pd, l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 7
                            && (p_value.getType() == PropertyType.BOOLEAN || p_value.getType() == PropertyType.STRING)) {
                // Only the exact text true yields TRUE; any other text, such as TRUE or 1, stores
                // FALSE.
                final Boolean l_v = p_value.getString().equals("true") ? Boolean.TRUE : Boolean.FALSE;
                m_fse.addBooleanProperty(l_pd, l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 3 && (p_value.getType() == PropertyType.LONG || p_value.getType() == PropertyType.STRING)) {
                m_fse.addLongProperty(l_pd, p_value.getLong(), true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 9 && p_value.getType() == PropertyType.STRING) {
                // Codes 9 and 1 both accept only STRING values and differ only in the add method
                // used, short string versus string.
                m_fse.addShortStringProperty(l_pd, p_value.getString(), true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 1 && p_value.getType() == PropertyType.STRING) {
                m_fse.addStringProperty(l_pd, p_value.getString(), true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 5
                            && (p_value.getType() == PropertyType.DATE || p_value.getType() == PropertyType.STRING)) {
                // Dates are read as ISO 8601 text, even for DATE values, and stored as a Timestamp
                // of the same millisecond instant.
                final Timestamp l_ts = new Timestamp(ISO8601.parse(p_value.getString()).getTimeInMillis());
                m_fse.addTimestampProperty(l_pd, l_ts, true, m_fse.getContext());
            } else {
                // Any other datatype code, or a value type the matched code does not accept, ends
                // here; for example a LONG value against a definition with code 9.
                throw new ConstraintViolationException("unexpected property type " + PropertyType.nameFromValue(p_value.getType())
                                + " for property named " + p_propname);
            }
        } catch (BridelinException ex) {
            // Storage errors are translated into JCR exceptions by ExceptionMapper, as in every
            // method of this class that catches BridelinException and rethrows.
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Multivalued counterpart of addProperty. The common JCR type of all values is derived first,
     * so mixed types fail before any definition is looked up or created. A missing definition is
     * created from the first value's type, or as STRING when the array is empty.
     */
    @Override
    public void addProperty(Name p_propname, QValue[] p_values) throws RepositoryException {
        try {
            final int l_type = extractPropertyType(p_values);

            final String l_ns =
                            p_propname.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI) ? "" : p_propname.getNamespaceURI();
            final String l_name = Xml.unescapeStringForXmlElementName(p_propname.getLocalName());

            PropertyDefinition l_pd;
            l_pd = PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fse.getContext());

            if (null == l_pd) {
                final int l_jcrtype = p_values.length > 0 ? p_values[0].getType() : PropertyType.STRING;
                // Passing true selects the multivalued native datatype for the JCR type.
                final int l_wfstype = PropertyTypeUtils.fromJcr(l_jcrtype, true);

                // Unlike the single-valued path, no validator is attached to the new definition
                // here, even for DOUBLE values.
                l_pd =
                                PropertyDefinitionManager.createPropertyDefinition(l_ns, l_name, l_wfstype, /*enabled*/
                                                                true, /*firstclass*/
                                                                true, /*inUser*/
                                                                true, /*inGroup*/
                                                                true, /*inSearch*/
                                                                false, /*templateName*/
                                                                null, m_fse.getContext());
            }

            // An existing property is overwritten through the multivalued setProperty, which
            // applies its own datatype and type checks.
            final Property l_prop = m_fse.getProperty(l_pd, true, m_fse.getContext());
            if (null != l_prop) {
                /* always set if the property already exists */
                LOG.debug("property " + p_propname + " already exists on node " + getPath() + ", setting the property instead of adding it");
                setProperty(p_propname, p_values);
                return;
            }

            // Code 12 accepts DOUBLE or STRING but not UNDEFINED, so an empty array against a
            // code-12 definition reaches the exception below; each element is parsed from its
            // string form by toBigDecimalArray.
            if (l_pd.getDatatype() == 12
                            && (l_type == PropertyType.DOUBLE || l_type == PropertyType.STRING)) {
                final BigDecimal[] l_v = toBigDecimalArray(p_values);
                m_fse.addBigDecimalArrayProperty(l_pd, l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 8
                            && (l_type == PropertyType.BOOLEAN || l_type == PropertyType.UNDEFINED)) {
                // Boolean elements follow the exact-text rule of toBooleanArray, so only true maps
                // to TRUE.
                final Boolean[] l_v = toBooleanArray(p_values);
                m_fse.addBooleanArrayProperty(l_pd, l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 10
                            && (l_type == PropertyType.STRING || l_type == PropertyType.UNDEFINED)) {
                // Codes 10 and 2 both store through addStringArrayProperty with the same string
                // conversion.
                final String[] l_v = toStringArray(p_values);
                m_fse.addStringArrayProperty(l_pd, l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 2 && (l_type == PropertyType.STRING || l_type == PropertyType.UNDEFINED)) {
                final String[] l_v = toStringArray(p_values);
                m_fse.addStringArrayProperty(l_pd, l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 4 && (l_type == PropertyType.LONG || l_type == PropertyType.UNDEFINED)) {
                // Long elements are parsed with Long.valueOf from their string form.
                final Long[] l_v = toLongArray(p_values); // array
                m_fse.addLongArrayProperty(l_pd, l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 6 && (l_type == PropertyType.DATE || l_type == PropertyType.UNDEFINED)) {
                // Date elements are parsed one by one as ISO 8601 text.
                final Timestamp[] l_v = toTimestampArray(p_values);
                m_fse.addTimestampArrayProperty(l_pd, l_v, true, m_fse.getContext());
            } else {
                // The message names only the derived JCR type; for an empty array that type is
                // UNDEFINED.
                throw new RepositoryException("unexpected property type: " + PropertyType.nameFromValue(l_type));
            }
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Version labels belong to version history nodes, so a resource node rejects this call every
     * time.
     */
    @Override
    public void addVersionLabel(final NodeId p_nodeId, final Name p_label, final boolean p_move) throws RepositoryException {
        // should only be called for version history nodes.
        throw new UnsupportedRepositoryOperationException("not a version history node");
    }

    /**
     * Checks in a version-controlled file in place and returns the id of its base version. When
     * setVersionControl checked the file out earlier, it stored the prior version number as an
     * auto-delete property; that property is removed before the check-in and the version it names
     * is deleted after it.
     */
    @Override
    public NodeId checkin() throws RepositoryException {
        if (m_versionInfo != null && m_fse instanceof FileSystemFile) {
            FileSystemFile l_fsf = (FileSystemFile)m_fse;
            WfsVersionInfo l_vi = WfsVersionInfo.getInstance(l_fsf);

            // A failure to read the auto-delete property is only logged; the check-in then goes
            // ahead without deleting any version.
            LongProperty l_autoDelVersion = null;
            try {
                l_autoDelVersion = l_vi.getAutoDelProp();
            } catch (BridelinException ex) {
                LOG.debug("couldn't obtain autodel property", ex);
            }

            try {
                if (null != l_autoDelVersion) {
                    /* dissolve the link between version and delete property, if any */
                    l_fsf.deleteProperty(l_autoDelVersion, false, l_fsf.getContext());
                }

                l_fsf.doCheckInInPlace();

                // Deleting a version works by pointing the file's version target at it: the
                // current version number is saved, the target is moved to the stored number, that
                // version is deleted, and the target is set back. Example: stored 3 and current 4
                // after check-in; the target goes to 3, version 3 is deleted, and the target
                // returns to 4.
                if (null != l_autoDelVersion) {
                    // The stored long is narrowed to int to serve as a version target.
                    final int l_todelete = l_autoDelVersion.getLongValue().intValue();
                    final int l_current = l_fsf.getFileVersion();
                    l_fsf.setFileVersionTarget(l_todelete);
                    l_fsf.deleteFileVersion();
                    l_fsf.setFileVersionTarget(l_current);
                }

                // The base version id comes from the version info captured at construction and
                // becomes a node id with a null path.
                final String l_base = m_versionInfo.getBaseVersion();
                return IdFactoryImpl.getInstance().createNodeId(l_base, null);
            } catch (BridelinException ex) {
                throw ExceptionMapper.map(ex);
            }
        } else {
            // Directories, and files that were not under version control when this instance was
            // built, are rejected.
            throw new UnsupportedRepositoryOperationException();
        }
    }

    /**
     * Only the presence of version info is checked; since it is only set for files, the cast below
     * holds.
     */
    @Override
    public void checkout() throws RepositoryException {
        if (m_versionInfo == null) {
            throw new UnsupportedRepositoryOperationException();
        }
        try {
            ((FileSystemFile)m_fse).doCheckOutInPlace();
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Builds the child list. A directory yields one child per readable entry, named by its base
     * name mapped to a JCR name and identified through IdMapper, plus a jcr:system child with no
     * id at the root; a file yields its single jcr:content child; anything else an empty list.
     */
    @Override
    public Collection<ChildInfo> internalGetChildInfos() throws RepositoryException {
        final Collection<ChildInfo> l_res = new ArrayList<ChildInfo>();

        if (m_fse instanceof FileSystemDirectory) {

            try {
                final FileSystemDirectory l_dir = (FileSystemDirectory)m_fse;

                for (FileSystemEntry l_entry : l_dir.getReadableDirectoryContents(false)) {
                    // Each child entry is handed to JCRFileSystemWrapper.cache before its info is
                    // built.
                    JCRFileSystemWrapper.cache(l_entry);
                    l_res.add(ChildInfoImpl.getInstance(NameMapper.internal2qname(FileSystemUtil.getBaseName(l_entry.getName())),
                                    IDMAPPER.forResource(l_entry), 1));
                }

                if (m_path.denotesRoot()) {
                    // add dummy jcr:system node entry
                    l_res.add(ChildInfoImpl.getInstance(NameConstants.JCR_SYSTEM, null, 1));
                }
            } catch (BridelinException ex) {
                // A storage error is logged and the children collected so far are returned, so the
                // list may be partial or empty instead of the call failing.
                LOG.error("unexpected exception", ex);
            }
        } else if (m_fse instanceof FileSystemFile) {
            l_res.add(ChildInfoImpl.getInstance(NameConstants.JCR_CONTENT, IDMAPPER.forContent(m_fse), 1));
        }
        return l_res;
    }

    /**
     * Collects every requested right that is missing into one comma-separated message instead of
     * stopping at the first. Adding a node and setting a property both test write access. Example:
     * add and read requested with neither granted throws with missing permissions: add_node, read.
     */
    @Override
    public void checkPermission(final boolean p_checkAddNode, final boolean p_checkReadAction, final boolean p_checkRemoveAction,
                    final boolean p_checkSetPropertyAction) throws AccessControlException {

        String l_missingPermissions = "";

        if (p_checkAddNode && !isWriteable()) {
            // The separator is added only once the list is non-empty, so the message never starts
            // with a comma.
            if (l_missingPermissions.length() != 0) {
                l_missingPermissions += ", ";
            }
            l_missingPermissions += "add_node";
        }

        if (p_checkReadAction && !isReadable()) {
            if (l_missingPermissions.length() != 0) {
                l_missingPermissions += ", ";
            }
            l_missingPermissions += "read";
        }

        if (p_checkRemoveAction && !isDeletable()) {
            if (l_missingPermissions.length() != 0) {
                l_missingPermissions += ", ";
            }
            l_missingPermissions += "remove";
        }

        if (p_checkSetPropertyAction && !isWriteable()) {
            if (l_missingPermissions.length() != 0) {
                l_missingPermissions += ", ";
            }
            l_missingPermissions += "set_property";
        }

        // An empty list means every requested right is granted and the method returns normally;
        // with all four flags false it always returns.
        if (!"".equals(l_missingPermissions)) {
            throw new AccessControlException("missing permissions: " + l_missingPermissions);
        }
    }

    /**
     * The definition depends only on path depth. Depth 0 (the root) gets the WFS root type, depth 1
     * gets the residual child definition of the WFS root, and anything deeper gets the nt:folder
     * residual definition.
     */
    @Override
    public QItemDefinition getDefinition() {
        // The root definition is built afresh on each call, while deeper levels reuse shared
        // constant definitions.
        if (m_path.getDepth() == 0) {
            return QNodeDefinitionImpl.getInstance(NameConstants.NT_BASE, NameConstants.QN_XYT_WFSROOT, JcrTypes.AutoCreated.TRUE, // FIXME: auto created?
                            JcrTypes.Mandatory.TRUE, JcrTypes.Protected.FALSE, OnParentVersionAction.IGNORE, JcrTypes.SameNameSiblings.FALSE,
                            NameConstants.NT_BASE, null);
        } else if (m_path.getDepth() == 1) {
            return QNodeTypeDefinitions.BridelinWfsRoot.ND_RESIDUAL;
        } else {
            return QNodeTypeDefinitions.NtFolder.ND_RESIDUAL;
        }
    }

    /**
     * Describes the first lock on the entry, or returns null when there is none. The lock's node
     * is the topmost ancestor holding the same lock id, found by getLockRoot. The token is exposed
     * only if the session lock manager knows it, and the lock counts as deep when its depth code
     * is 2 or the entry is a file, matching lock(), which refuses shallow locks on files.
     */
    @Override
    @CheckForNull
    public LockInfo getLockInfo(XySessionLockManager p_slm) throws RepositoryException {

        try {
            LockEntry l_le = null;

            // Locks are read only after hasExistingLocks reports some; a null or empty array is
            // treated the same as no lock.
            if (m_fse.hasExistingLocks()) {
                final LockEntry[] l_locks = m_fse.getLocks();
                if (l_locks != null && l_locks.length > 0) {
                    l_le = l_locks[0];
                }
            }

            if (null == l_le) {
                return null;
            }

            // The owner is reported as the principal ID found for the lock's owner principal.
            final String l_owner = PrincipalManager.findPrincipal(l_le.getLockOwnerPrincipalID()).getID();

            final String l_root = getLockRoot(l_le);
            // getLockRoot returns null only when a storage lookup fails; that is reported as a
            // RepositoryException instead of as a missing lock.
            if (null == l_root) {
                throw new RepositoryException("Can not determine root path of lock entry.");
            }

            return LockInfoImpl.getInstance(IdFactoryImpl.getInstance().createNodeId(IDMAPPER.forResource(l_root), null),
                            p_slm.isLockTokenKnown(l_le.getID()) ? l_le.getID() : null, l_owner,
                            l_le.getDepth() == 2 || m_fse instanceof FileSystemFile, p_slm.isSessionScoped(l_le.getID()));
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Looks up the definition of a built-in property or of a native WFS property; returns <code>null</code> if none
     * is found.
     */
    @Override
    @CheckForNull
    public QPropertyDefinition getQPropertyDefinition(Name p_name) {

        // Built-in names are matched first and return shared constant definitions, without
        // checking whether the entry is versioned or locked; jcr:createdBy and jcr:description are
        // matched but answer null.
        if (p_name.equals(NameConstants.JCR_PRIMARYTYPE)) {
            return QNodeTypeDefinitions.NtBase.PD_JCR_PRIMARYTYPE;
        } else if (p_name.equals(NameConstants.JCR_MIXINTYPES)) {
            return QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES;
        } else if (p_name.equals(NameConstants.JCR_BASEVERSION)) {
            return QNodeTypeDefinitions.MixVersionable.PD_JCR_BASEVERSION;
        } else if (p_name.equals(NameConstants.JCR_CREATED)) {
            return QNodeTypeDefinitions.NtHierarchyNode.PD_JCR_CREATED;
        } else if (p_name.equals(QNodeTypeDefinitions.MixCreated.PD_JCR_CREATEDBY.getName())) {
            return null;
        } else if (p_name.equals(QNodeTypeDefinitions.MixTitle.PD_JCR_DESCRIPTION.getName())) {
            return null;
        } else if (p_name.equals(NameConstants.JCR_ISCHECKEDOUT)) {
            return QNodeTypeDefinitions.MixVersionable.PD_JCR_ISCHECKEDOUT;
        } else if (p_name.equals(NameConstants.JCR_LOCKISDEEP)) {
            return QNodeTypeDefinitions.MixLockable.PD_JCR_LOCKISDEEP;
        } else if (p_name.equals(NameConstants.JCR_LOCKOWNER)) {
            return QNodeTypeDefinitions.MixLockable.PD_JCR_LOCKOWNER;
        } else if (p_name.equals(NameConstants.JCR_PREDECESSORS)) {
            return QNodeTypeDefinitions.MixVersionable.PD_JCR_PREDECESSORS;
        } else if (p_name.equals(NameConstants.JCR_UUID)) {
            return QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID;
        } else if (p_name.equals(NameConstants.JCR_VERSIONHISTORY)) {
            return QNodeTypeDefinitions.MixVersionable.PD_JCR_VERSIONHISTORY;
        } else if (p_name.equals(NameConstants.QN_XYT_LOCKREFRESHED)) {
            return QNodeTypeDefinitions.BridelinWfsLockable.PD_XYT_LOCKREFRESHED;
        } else if (p_name.equals(NameConstants.QN_XYT_LOCKTIMEOUT)) {
            return QNodeTypeDefinitions.BridelinWfsLockable.PD_XYT_LOCKTIMEOUT;
        }

        // Any other name is mapped as in addProperty and resolved to a native definition; a lookup
        // error is treated like a missing definition and yields null rather than an exception.
        try {
            final String l_ns =
                            p_name.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI) ? "" : p_name.getNamespaceURI();
            final String l_name = Xml.unescapeStringForXmlElementName(p_name.getLocalName());

            final PropertyDefinition l_pd =
                            PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fse.getContext());

            if (null == l_pd) {
                return null;
            }

            return QNodeTypeDefinitions.BridelinWfsResource.getDefinition(l_pd);
        } catch (BridelinException ex) {
            return null;
        }
    }

    /**
     * Reads one property. The name must first have a definition from getQPropertyDefinition,
     * otherwise PathNotFoundException. Built-in names are computed from the entry, its version
     * info or its direct lock, and a null result means the property is absent for this node.
     * Versioning names are served only when version info exists; any other name is read as a
     * native property that must exist on the entry.
     */
    @Override
    @CheckForNull
    public XyPropertyInfo getXyPropertyInfo(Name p_name) throws RepositoryException {
        final QPropertyDefinition l_qp = getQPropertyDefinition(p_name);
        if (null == l_qp) {
            throw new PathNotFoundException("for property: " + p_name);
        }

        try {
            if (p_name.equals(NameConstants.JCR_PRIMARYTYPE)) {
                return PropertyInfoImpl.getInstance(l_qp, this, getNodetype());
            } else if (p_name.equals(NameConstants.JCR_MIXINTYPES)) {
                return PropertyInfoImpl.getInstance(l_qp, this, getMixins());
            } else if (p_name.equals(NameConstants.JCR_BASEVERSION) && m_versionInfo != null) {
                final String l_base = m_versionInfo.getBaseVersion();
                return PropertyInfoImpl.getInstance(l_qp, this, l_base);
            } else if (p_name.equals(NameConstants.JCR_CREATED)) {
                final Calendar l_c = getCreated();
                if (null == l_c) {
                    return null;
                }
                return PropertyInfoImpl.getInstance(l_qp, this, l_c);
            } else if (p_name.equals(QNodeTypeDefinitions.MixCreated.PD_JCR_CREATEDBY.getName())) {
                final String l_by = getCreatedBy();
                if (null == l_by) {
                    return null;
                }
                return PropertyInfoImpl.getInstance(l_qp, this, l_by);
            } else if (p_name.equals(QNodeTypeDefinitions.MixTitle.PD_JCR_DESCRIPTION.getName())) {
                final String l_desc = getDescription();
                if (null == l_desc) {
                    return null;
                }
                return PropertyInfoImpl.getInstance(l_qp, this, l_desc);
            } else if (p_name.equals(NameConstants.JCR_ISCHECKEDOUT) && m_versionInfo != null) {
                // The cast holds because version info only exists for files.
                final boolean l_co = ((FileSystemFile)m_fse).isCheckedOut();
                return PropertyInfoImpl.getInstance(l_qp, this, l_co);
            } else if (p_name.equals(NameConstants.JCR_LOCKISDEEP)) {
                // Only a lock held directly counts, so an inherited lock leaves the lock
                // properties absent. Depth 0 reads as shallow and any other depth as deep.
                final LockEntry l_lock = getDirectLock();
                if (null != l_lock) {
                    return PropertyInfoImpl.getInstance(l_qp, this, l_lock.getDepth() != 0);
                } else {
                    return null;
                }
            } else if (p_name.equals(NameConstants.JCR_LOCKOWNER)) {
                final LockEntry l_lock = getDirectLock();
                if (null == l_lock) {
                    return null;
                }

                // A failed principal lookup makes the owner absent rather than failing the read.
                try {
                    final Principal l_p = PrincipalManager.findPrincipal(l_lock.getLockOwnerPrincipalID());
                    return PropertyInfoImpl.getInstance(l_qp, this, l_p.getID());
                } catch (BridelinException ex) {
                    return null;
                }
            } else if (p_name.equals(NameConstants.JCR_PREDECESSORS) && m_versionInfo != null) {
                final String[] l_preds = m_versionInfo.getPredecessorsOfLatest();
                return PropertyInfoImpl.getInstance(l_qp, this, l_preds);
            } else if (p_name.equals(NameConstants.JCR_UUID)) {
                return PropertyInfoImpl.getInstance(l_qp, this, m_jcrid);
            } else if (p_name.equals(NameConstants.JCR_VERSIONHISTORY) && m_versionInfo != null) {
                return PropertyInfoImpl.getInstance(l_qp, this, IDMAPPER.forVersionHistory(m_fse));
            } else if (p_name.equals(NameConstants.QN_XYT_LOCKREFRESHED)) {
                final LockEntry l_lock = getDirectLock();
                if (null != l_lock) {
                    // The lock-refreshed value is the lock's creation timestamp.
                    return PropertyInfoImpl.getInstance(l_qp, this, l_lock.getCreationTimestamp());
                } else {
                    return null;
                }
            } else if (p_name.equals(NameConstants.QN_XYT_LOCKTIMEOUT)) {
                final LockEntry l_lock = getDirectLock();
                if (null != l_lock) {
                    // The timeout is the lock's span in whole seconds: expiration minus creation
                    // in milliseconds, divided by 1000 with integer division. Example: created at
                    // 1,000 ms and expiring at 601,500 ms gives 600,500 / 1000 = 600 seconds.
                    final long l_timeout = l_lock.getExpirationDate().getTime() - l_lock.getCreationTimestamp().getTime();
                    return PropertyInfoImpl.getInstance(l_qp, this, l_timeout / 1000);
                } else {
                    return null;
                }
            }

            final String l_ns =
                            p_name.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI) ? "" : p_name.getNamespaceURI();

            final String l_name = Xml.unescapeStringForXmlElementName(p_name.getLocalName());

            final PropertyDefinition l_pd =
                            PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fse.getContext());

            // A name that has a definition but no value on this entry is reported as not found.
            final Property l_prop = m_fse.getProperty(l_pd, true, m_fse.getContext());
            if (null == l_prop) {
                throw new PathNotFoundException("not found: " + p_name);
            }

            // Both the multivalued flag and the JCR type come from the native datatype of the
            // stored property's own definition.
            final boolean l_multivalued = PropertyTypeUtils.isMultipleInWfs(l_prop.getPropertyDefinition().getDatatype());

            return PropertyInfoImpl.getInstance(p_name,
                            QNodeTypeDefinitions.BridelinWfsResource.getDefinition(l_prop.getPropertyDefinition()), this,
                            PropertyTypeUtils.fromWfs(l_prop.getPropertyDefinition().getDatatype()), l_multivalued, l_prop);
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Builds the whole child list to answer, so a directory reads its contents each time; at the
     * root the jcr:system entry alone makes the answer true.
     */
    @Override
    public boolean hasChildNodes() throws RepositoryException {
        return !internalGetChildInfos().isEmpty();
    }

    /**
     * True only for a lock placed on this entry itself, as found by getDirectLock; isLocked
     * instead asks the entry whether any lock exists.
     */
    @Override
    public boolean holdsLock() throws RepositoryException {
        return getDirectLock() != null;
    }

    @Override
    public boolean isLocked() throws RepositoryException {
        try {
            return m_fse.hasExistingLocks();
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Files accept only deep locks. The lock is taken with depth code 2 for deep and 0 for
     * shallow, then a JcrLockEvent marking the lock is dispatched in the entry's context. The
     * returned info carries the new lock's token and owner principal ID with the requested deep
     * and session-scope flags.
     */
    @Override
    public LockInfo lock(boolean p_deep, boolean p_sessionScoped) throws RepositoryException {

        if (m_fse instanceof FileSystemFile && !p_deep) {
            throw new RepositoryException("Node type " + getNodetype() + " only supports deep locks");
        }

        try {
            final LockEntry l_lock = m_fse.lock(1, p_deep ? 2 : 0);
            StorageServerEventBroker.dispatchCustomEvent(JcrLockEvent.getInstance(m_fse, true), m_fse.getContext());

            final Principal l_p = PrincipalManager.findPrincipal(l_lock.getLockOwnerPrincipalID());

            return LockInfoImpl.getInstance(getId(), l_lock.getID(), l_p.getID(), p_deep, p_sessionScoped);

        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Finds a lock on the entry whose token the session knows, the last match in getLocks order
     * winning, and renews it for the same number of seconds as its current span between creation
     * and expiration.
     */
    @Override
    public void refreshLock(final XySessionLockManager p_slm) throws RepositoryException {
        try {
            LockEntry l_lock = null;

            // This first read of the locks is kept only for the error message; the loop reads them
            // again.
            final LockEntry[] l_locks = m_fse.getLocks();

            for (LockEntry l_lockEntry : m_fse.getLocks()) {
                if (p_slm.isLockTokenKnown(l_lockEntry.getID())) {
                    l_lock = l_lockEntry;
                }
            }

            if (l_lock == null) {
                // An entry with no locks gives not locked; locks without a known token give lock
                // token missing.
                throw new LockException(l_locks.length == 0 ? "not locked" : "lock token missing");
            }

            // Example: created at 0 ms and expiring at 300,000 ms gives 300 seconds, narrowed to
            // int for renewLock.
            final long l_timeout = (l_lock.getExpirationDate().getTime() - l_lock.getCreationTimestamp().getTime()) / 1000;
            m_fse.renewLock(l_lock, (int)l_timeout);
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Two paths: setting jcr:primaryType changes the entry's document class; any other name
     * overwrites an existing native property, chosen by the definition's datatype code with the
     * value read in the form that code needs. Unlike addProperty, the value's JCR type is not
     * checked here.
     */
    @Override
    public void setProperty(Name p_propname, QValue p_value) throws RepositoryException {

        try {
            if (NameConstants.JCR_PRIMARYTYPE.equals(p_propname)) { // change document class if thats supported
                final Context l_ctx = m_fse.getContext();
                final VirtualServer l_vs = m_fse.getVirtualServer();
                DocumentClass l_docClass = null;
                // Classification counts as on only when both the global parameter and the virtual
                // server enable it.
                final boolean l_hasClassification = Parameters.isClassificationEnabled()
                                && ClassificationManager.isClassificationEnabled(l_vs);

                // check if we're just resetting ntFile as the primary type, ntFolder is
                // not allowed to be set anyway
                if (NameConstants.NT_FILE.equals(p_value.getName())) {
                    // Resetting to nt:file clears the document class when classification is on and
                    // changes nothing otherwise.
                    if (l_hasClassification) {
                        m_fse.setDocumentClass(null);
                    }
                } else if (!l_hasClassification
                                || !ClassificationManager.getDocumentClassPropertyNamespace(l_vs).equals(p_value.getName().getNamespaceURI())) {
                    // Any other type must be a name in the virtual server's document-class
                    // namespace with classification on; everything else, nt:folder included, is
                    // rejected.
                    throw new ConstraintViolationException("unsupported primary type " + p_value.getString());
                } else {
                    // The local part of the type name is looked up as a document class in the
                    // virtual server and applied to the entry.
                    l_docClass =
                                    ClassificationManager.findDocumentClass(p_value.getName().getLocalName(), l_vs, l_ctx);
                    m_fse.setDocumentClass(l_docClass);
                }
            } else {
                final String l_ns =
                                p_propname.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI) ? ""
                                                : p_propname.getNamespaceURI();
                final String l_name = Xml.unescapeStringForXmlElementName(p_propname.getLocalName());

                final PropertyDefinition l_pd =
                                PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fse.getContext());

                // The property must already be present; adding a new one has to go through
                // addProperty.
                final Property l_prop = m_fse.getProperty(l_pd, true, m_fse.getContext());

                if (null == l_prop) {
                    throw new RepositoryException("property does not exist on node: " + p_propname);
                }

                // Boolean values follow the same exact-text rule as addProperty: only true is
                // TRUE.
                if (l_pd.getDatatype() == 7) {
                    final Boolean l_v = p_value.getString().equals("true") ? Boolean.TRUE : Boolean.FALSE;
                    ((BooleanProperty)l_prop).setBooleanValue(l_v, true, m_fse.getContext());
                } else if (l_pd.getDatatype() == 9) {
                    ((ShortStringProperty)l_prop).setPropertyValue(p_value.getString(), true, m_fse.getContext());
                } else if (l_pd.getDatatype() == 1) {
                    ((StringProperty)l_prop).setPropertyValue(p_value.getString(), true, m_fse.getContext());
                } else if (l_pd.getDatatype() == 3) {
                    ((LongProperty)l_prop).setLongValue(p_value.getLong(), true, m_fse.getContext());
                } else if (l_pd.getDatatype() == 11) {
                    // Code 11 values are read through getDouble before conversion, so STRING
                    // values must hold a number.
                    final BigDecimal l_v = new BigDecimal(p_value.getDouble());
                    ((BigDecimalProperty)l_prop).setBigDecimalValue(l_v, true, m_fse.getContext());
                } else if (l_pd.getDatatype() == 5) {
                    // Code 5 values are parsed as ISO 8601 text and stored at millisecond
                    // precision.
                    final Timestamp l_ts = new Timestamp(ISO8601.parse(p_value.getString()).getTimeInMillis());
                    ((TimestampProperty)l_prop).setTimestampValue(l_ts, true, m_fse.getContext());
                } else {
                    // The message gives both the native datatype code and the JCR type so the
                    // failing pairing can be seen.
                    throw new RepositoryException("unexpected property type: " + l_pd.getDatatype() + " (bridelin) " + PropertyType.nameFromValue(p_value.getType())
                                    + " (jcr)");
                }
            }

        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Overwrites an existing multivalued property. The values must share one JCR type or be empty,
     * which yields UNDEFINED, and every branch here accepts UNDEFINED. Each branch casts the
     * stored property to the array type that matches its datatype code.
     */
    @Override
    public void setProperty(Name p_propname, QValue[] p_values) throws RepositoryException {
        try {
            final int l_type = extractPropertyType(p_values);

            final String l_ns =
                            p_propname.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI) ? ""
                                            : p_propname.getNamespaceURI();
            final String l_name = Xml.unescapeStringForXmlElementName(p_propname.getLocalName());

            final PropertyDefinition l_pd = PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fse.getContext());

            final Property l_prop = m_fse.getProperty(l_pd, true, m_fse.getContext());
            if (null == l_prop) {
                throw new RepositoryException("property does not exist on node: " + p_propname);
            }

            if (l_pd.getDatatype() == 8
                            && (l_type == PropertyType.BOOLEAN || l_type == PropertyType.UNDEFINED)) {
                final Boolean[] l_v = toBooleanArray(p_values); // array
                ((BooleanArrayProperty)l_prop).setBooleanValues(l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 10
                            && (l_type == PropertyType.STRING || l_type == PropertyType.UNDEFINED)) {
                // Code 10 is written as a short-string array and code 2 as a string array, though
                // both use the same string conversion.
                final String[] l_v = toStringArray(p_values);
                ((ShortStringArrayProperty)l_prop).setStringValues(l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 2 && (l_type == PropertyType.STRING || l_type == PropertyType.UNDEFINED)) {
                final String[] l_v = toStringArray(p_values);
                ((StringArrayProperty)l_prop).setStringValues(l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 4 && (l_type == PropertyType.LONG || l_type == PropertyType.UNDEFINED)) {
                final Long[] l_v = toLongArray(p_values); // array
                ((LongArrayProperty)l_prop).setLongValues(l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 12
                            && (l_type == PropertyType.DOUBLE || l_type == PropertyType.UNDEFINED)) {
                // Code 12 here accepts DOUBLE or UNDEFINED but not STRING, unlike addProperty;
                // elements are still parsed from their string form.
                final BigDecimal[] l_v = toBigDecimalArray(p_values); // array
                ((BigDecimalArrayProperty)l_prop).setBigDecimalValues(l_v, true, m_fse.getContext());
            } else if (l_pd.getDatatype() == 6 && (l_type == PropertyType.DATE || l_type == PropertyType.UNDEFINED)) {
                final Timestamp[] l_v = toTimestampArray(p_values); // array
                ((TimestampArrayProperty)l_prop).setTimestampValues(l_v, true, m_fse.getContext());
            } else {
                throw new RepositoryException("unexpected property type");
            }

        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Resolves the name as the other property methods do and deletes the property from the entry;
     * a property the entry does not hold is reported as a RepositoryException instead of being
     * ignored.
     */
    @Override
    public void removeProperty(final Name p_propname) throws RepositoryException {
        try {
            final String l_ns =
                            p_propname.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI) ? ""
                                            : p_propname.getNamespaceURI();
            final String l_name = Xml.unescapeStringForXmlElementName(p_propname.getLocalName());

            final PropertyDefinition l_pd =
                            PropertyDefinitionManager.findPropertyDefinition(l_ns, l_name, m_fse.getContext());

            final Property l_prop = m_fse.getProperty(l_pd, true, m_fse.getContext());
            if (null == l_prop) {
                throw new RepositoryException("property does not exist on node: " + p_propname);
            }

            m_fse.deleteProperty(l_prop, true, m_fse.getContext());

        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Versions belong to version history nodes, so this always throws for a resource node.
     */
    @Override
    public void removeVersion(NodeId p_nodeid) throws RepositoryException {
        // should only be called for version history nodes.
        throw new RepositoryException("not a version history node");
    }

    /**
     * Version labels belong to version history nodes, so this always throws for a resource node.
     */
    @Override
    public void removeVersionLabel(final NodeId p_nodeId, final Name p_label) throws RepositoryException {
        // should only be called for version history nodes.
        throw new RepositoryException("not a version history node");
    }

    /**
     * Removes the lock whose token the session knows, the last match winning as in refreshLock,
     * dispatches a JcrLockEvent marking the unlock and returns the removed lock's token. The event
     * follows the delete, so it is not sent when deleting fails.
     */
    @Override
    public String unlock(XySessionLockManager p_slm) throws RepositoryException {
        try {
            LockEntry l_lock = null;

            final LockEntry[] l_locks = m_fse.getLocks();

            for (LockEntry l_lockEntry : l_locks) {
                if (p_slm.isLockTokenKnown(l_lockEntry.getID())) {
                    l_lock = l_lockEntry;
                }
            }

            if (l_lock == null) {
                throw new LockException(l_locks.length == 0 ? "not locked" : "lock token missing");
            }

            m_fse.deleteLock(l_lock);
            StorageServerEventBroker.dispatchCustomEvent(JcrLockEvent.getInstance(m_fse, false), m_fse.getContext());

            return l_lock.getID();
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Copies this entry into another resource folder under a new name. The name must carry no
     * namespace, so jcr: and other prefixed names are refused, and the target parent must wrap a
     * directory. The local name is mapped to its internal form and the copy is made in the
     * target's virtual server, owned by the context user's principal.
     */
    public void copy(XyNodeInfo p_parentTarget, Name p_newname) throws RepositoryException {
        if (p_newname.getNamespaceURI() != null && !"".equals(p_newname.getNamespaceURI())) { // Prevent jcr: and other namespaces
            throw new ConstraintViolationException("not an allowed node name");
        }

        try {
            if (!(p_parentTarget instanceof WfsResourceNodeInfoImpl)) {
                throw new RepositoryException("unsupported node type for target's parent");
            }

            final WfsResourceNodeInfoImpl l_parent = (WfsResourceNodeInfoImpl)p_parentTarget;
            final FileSystemEntry l_pf = l_parent.m_fse;

            if (!(l_pf instanceof FileSystemDirectory)) {
                throw new ConstraintViolationException("target is not a folder: " + l_pf.getName());
            }

            m_fse.copyToLocal(-1, l_pf.getVirtualServer(), l_pf.getName(), NameMapper.jcr2internal(p_newname.getLocalName()),
                            m_fse.getContext().getContextUser().getPrincipalID(), false);
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Creates a child folder or file under this entry and returns its new node id. A type other
     * than nt:folder or nt:file must name a document class in the virtual server's document-class
     * namespace and then creates an nt:file with that class attached. Folders at the root become
     * top-level directories in the first listed document store; files cannot be created at the
     * root.
     */
    public NodeId create(final String p_name, final Name p_nodetype, final @Nullable InputStream p_is,
                    final @Nullable String p_mimetype, final @Nullable String p_encoding) throws RepositoryException {
        try {
            Name l_toCreate = p_nodetype;
            FileSystemEntry l_fse = null;
            final String l_name = NameMapper.jcr2internal(p_name);

            final Context l_ctx = m_fse.getContext();
            final VirtualServer l_vs = m_fse.getVirtualServer();
            DocumentClass l_docClass = null;

            if (!NameConstants.NT_FOLDER.equals(p_nodetype) && !NameConstants.NT_FILE.equals(p_nodetype)) {
                // not folder or file, check if a document class type was requested
                if (ClassificationManager.getDocumentClassPropertyNamespace(l_vs).equals(
                                p_nodetype.getNamespaceURI())) {
                    l_docClass = ClassificationManager.findDocumentClass(p_nodetype.getLocalName(), l_vs, l_ctx);
                    l_toCreate = NameConstants.NT_FILE;
                }

                // A type outside the document-class namespace, or a class name the lookup does not
                // find, leaves l_docClass null and is rejected here.
                if (null == l_docClass) {
                    throw new ConstraintViolationException("unsupported node type " + p_nodetype);
                }
            }

            if (NameConstants.NT_FOLDER.equals(l_toCreate)) {
                if (getPath().denotesRoot()) { // top-level directory
                    // An empty or null store list is refused before anything is created.
                    final String[] l_stores = DocumentStore.getAllDocumentStoreNames(l_ctx);
                    if (null == l_stores || l_stores.length == 0) {
                        throw new ConstraintViolationException("no document stores found for this virtual server");
                    }
                    // The top-level path is the mapped name after a slash; for example an internal
                    // name reports gives /reports.
                    final CreateTopLevelDirectoryData l_data =
                                    new CreateTopLevelDirectoryData(l_vs, "/" + l_name, l_stores[0],
                                                    l_ctx.getContextUser().getPrincipalID());
                    // The new top-level entry is read back as a directory to get the entry used
                    // for the returned id.
                    l_fse = FileSystem.createTopLevelDirectory(l_data, l_ctx).getFileSystemDirectory(false, l_ctx);
                } else {
                    // A nested folder is created under this entry's full name, owned by the
                    // context user's principal.
                    final CreateDirectoryData l_data = new CreateDirectoryData(l_vs, m_fse.getName(), l_name, l_ctx.getContextUser().getPrincipalID());
                    l_fse = FileSystem.createDirectory(l_data, l_ctx);
                }
            } else if (NameConstants.NT_FILE.equals(l_toCreate)) {
                if (getPath().denotesRoot()) {
                    throw new ConstraintViolationException("can't create nodes of type nt:file in root");
                }

                // The MIME type is the given type with a charset parameter appended only when an
                // encoding is also given; an encoding without a type is dropped. Example:
                // text/plain and UTF-8 give text/plain; charset="UTF-8".
                final StringBuffer l_mimetype = new StringBuffer();
                if (null != p_mimetype) {
                    l_mimetype.append(p_mimetype);
                    if (null != p_encoding) {
                        l_mimetype.append("; " + "charset=\"" + p_encoding + "\"");
                    }
                }

                // A null stream is replaced by an empty one, so the file is created with no
                // content.
                final CreateFileData l_data =
                                new CreateFileData(l_vs, m_fse.getName(), l_name, l_mimetype.toString(), l_ctx.getContextUser().getPrincipalID(),
                                                null == p_is ? new ByteArrayInputStream(new byte[0]) : p_is);
                if (null != l_docClass) {
                    l_data.setDocumentClass(l_docClass);
                }

                l_fse = FileSystem.createFile(l_data, l_ctx);
            } else {
                throw new ConstraintViolationException("unsupported node type " + p_nodetype);
            }

            // The returned node id is built from the new entry's JCR id alone.
            final String l_jcrid = IDMAPPER.forResource(l_fse);
            return IdFactoryImpl.getInstance().createNodeId(l_jcrid);

        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Replaces the file's content by creating the same file again at its own parent and base name
     * with the overwrite flag set. MIME type and null-stream handling match create.
     */
    public void setContent(@Nullable InputStream p_is, String p_mimetype, String p_encoding) throws RepositoryException {
        try {
            final StringBuffer l_mimetype = new StringBuffer();
            if (null != p_mimetype) {
                l_mimetype.append(p_mimetype);
                if (null != p_encoding) {
                    l_mimetype.append("; " + "charset=\"" + p_encoding + "\"");
                }
            }

            final CreateFileData l_data =
                            new CreateFileData(m_fse.getVirtualServer(), FileSystemUtil.getParentFullName(m_fse.getName()),
                                            FileSystemUtil.getBaseName(m_fse.getName()), l_mimetype.toString(),
                                            m_fse.getContext().getContextUser().getPrincipalID(),
                                            null == p_is ? new ByteArrayInputStream(new byte[0]) : p_is);
            l_data.setOverwriteFlag(true);

            FileSystem.createFile(l_data, m_fse.getContext());
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }

    }

    /**
     * Moves this entry into another resource folder under a new name, with the same name and
     * target checks as copy, through the entry's own move with the target folder's full name and
     * the mapped local name.
     */
    public void move(XyNodeInfo p_parentTarget, Name p_newname) throws RepositoryException {
        if (p_newname.getNamespaceURI() != null && !"".equals(p_newname.getNamespaceURI())) { // Prevent jcr: and other namespaces
            throw new ConstraintViolationException("not an allowed node name");
        }

        try {
            if (!(p_parentTarget instanceof WfsResourceNodeInfoImpl)) {
                throw new RepositoryException("unsupported node type for target's parent");
            }

            final WfsResourceNodeInfoImpl l_parent = (WfsResourceNodeInfoImpl)p_parentTarget;
            final FileSystemEntry l_pf = l_parent.m_fse;

            if (!(l_pf instanceof FileSystemDirectory)) {
                throw new ConstraintViolationException("target is not a folder: " + l_pf.getName());
            }

            m_fse.move(l_pf.getName(), NameMapper.jcr2internal(p_newname.getLocalName()), false);
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Deletes the wrapped entry; storage errors surface as JCR exceptions.
     */
    public void delete() throws RepositoryException {

        try {
            m_fse.delete(true);
        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    /**
     * Turns revision tracking on or off for a file and refuses folders. When enabling on a file
     * that is not checked out, the current version number is recorded, the file is checked out,
     * and the number is stored as the auto-delete property that checkin later reads. Example: at
     * version 5 it stores 5, and a later checkin removes the property, checks in and deletes
     * version 5.
     */
    public void setVersionControl(boolean p_enable) throws RepositoryException {
        try {
            if (!(m_fse instanceof FileSystemFile)) {
                throw new ConstraintViolationException("version control not supported for nt:folder");
            }
            final FileSystemFile l_fsf = (FileSystemFile)m_fse;

            l_fsf.setFileRevisionable(p_enable);
            if (p_enable && !l_fsf.isCheckedOut()) {
                // The number is read before doCheckOutInPlace so that the version recorded is the
                // one from before the checkout.
                final int l_before = l_fsf.getFileVersion();
                l_fsf.doCheckOutInPlace();

                final WfsVersionInfo l_vi = WfsVersionInfo.getInstance(l_fsf);
                l_vi.setAutoDelProp(l_before);
            }

        } catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    // ---------------- Private

    private static final Logger LOG = LoggerFactory.getLogger(WfsResourceNodeInfoImpl.class);

    /**
     * The wrapped entry; every storage call, permission check and context lookup in this class
     * goes through it.
     */
    private final FileSystemEntry m_fse;
    /**
     * Path given by the factory caller; it alone decides the node name, root detection and the
     * definition depth.
     */
    private final Path m_path;
    /**
     * JCR identifier used for getId, jcr:uuid and every node id built for this node.
     */
    private final String m_jcrid;

    /**
     * Set only for files that were revisionable at construction; a non-null value is what every
     * versioning branch in this class tests.
     */
    @Nullable
    private final WfsVersionInfo m_versionInfo;

    /**
     * Stores the three inputs and captures version info once, for revisionable files only; later
     * changes to revision tracking are not seen by this instance.
     */
    private WfsResourceNodeInfoImpl(final String p_jcrid, final Path p_path, final FileSystemEntry p_fse) {
        m_fse = p_fse;
        m_jcrid = p_jcrid;
        m_path = p_path;

        final boolean l_isVersionControlled = p_fse instanceof FileSystemFile && ((FileSystemFile)p_fse).isRevisionable();
        m_versionInfo = l_isVersionControlled ? WfsVersionInfo.getInstance((FileSystemFile)p_fse) : null;
    }

    /**
     * Derives the single JCR type shared by all values of a multivalued property, or throws if the
     * values mix types. An empty array returns PropertyType.UNDEFINED. That is why most multivalued
     * branches in addProperty and setProperty also accept UNDEFINED: an empty array can then be stored
     * against any existing definition of that datatype.
     */
    private int extractPropertyType(final QValue[] p_values) throws RepositoryException {

        int l_type = PropertyType.UNDEFINED;
        for (QValue l_value : p_values) {
            // UNDEFINED means no value has been seen yet, so the first value sets the type and
            // every later value must match it.
            if (l_type == PropertyType.UNDEFINED) {
                l_type = l_value.getType();
            } else if (l_type != l_value.getType()) {
                throw new RepositoryException("unexpected mix of types in multivalued property value");
            }
        }
        // Example: LONG, LONG gives LONG; LONG, STRING throws at the second value; no values gives
        // UNDEFINED.
        return l_type;
    }

    /**
     * Lists property ids in a fixed order: primary type, mixins and uuid always; the four
     * versioning ids when version info exists; the four lock ids only for a direct lock; created,
     * created-by and description when they have values; then one id per native property on the
     * entry.
     */
    private Iterator<PropertyId> internalGetPropertyIds() {
        final List<PropertyId> l_res = new ArrayList<PropertyId>();

        // now create a list of all properties for our node.
        final IdFactory l_if = IdFactoryImpl.getInstance();
        final NodeId l_myself = getId();

        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_PRIMARYTYPE));
        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_MIXINTYPES));
        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_UUID));
        if (null != m_versionInfo) {
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_BASEVERSION));
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_ISCHECKEDOUT));
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_PREDECESSORS));
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_VERSIONHISTORY));
        }

        // Lock properties follow getDirectLock, so a lock inherited from the parent adds none of
        // them.
        if (null != getDirectLock()) {
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_LOCKOWNER));
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_LOCKISDEEP));
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.QN_XYT_LOCKREFRESHED));
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.QN_XYT_LOCKTIMEOUT));
        }

        if (null != getCreated()) {
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_CREATED));
        }

        if (null != getCreatedBy()) {
            l_res.add(l_if.createPropertyId(l_myself, QNodeTypeDefinitions.MixCreated.PD_JCR_CREATEDBY.getName()));
        }

        if (null != getDescription()) {
            l_res.add(l_if.createPropertyId(l_myself, QNodeTypeDefinitions.MixTitle.PD_JCR_DESCRIPTION.getName()));
        }

        // A storage error while listing native properties is logged, and the built-in ids
        // collected so far are still returned.
        try {
            for (Property l_prop : m_fse.getProperties(true, m_fse.getContext())) {
                // Each native property's JCR name comes from its definition through
                // PropertyInfoImpl.
                final Name l_qn = PropertyInfoImpl.getNameForPropertyDefinition(l_prop.getPropertyDefinition());
                l_res.add(l_if.createPropertyId(l_myself, l_qn));
            }
        } catch (BridelinException ex) {
            LOG.error("unexpected exception", ex);
        }

        return l_res.iterator();
    }

    /**
     * Returns the first lock on the entry when it was placed on the entry itself. The immediate
     * parent is fetched, and if it holds a lock with the same id the lock counts as inherited and
     * null is returned. Any storage error also gives null, so callers treat failures as having no
     * direct lock.
     */
    @CheckForNull
    private LockEntry getDirectLock() {
        try {
            final LockEntry[] l_locks = m_fse.getLocks();

            if (l_locks != null && l_locks.length > 0) {
                final LockEntry l_res = l_locks[0];

                // if immediate parent has same lock assume it is indirect
                final FileSystemEntry l_parent = FileSystem.getEntry(m_fse.getVirtualServer(), FileSystemUtil.getParentFullName(m_fse.getName()), false, m_fse.getContext());

                if (l_parent.getLock(l_res.getID()) != null) {
                    return null;
                }

                return l_res;
            }

            return null;
        } catch (BridelinException ex) {
            return null;
        }
    }

    /**
     * Finds the topmost entry holding the given lock by stepping to the parent while the parent
     * holds a lock with the same id, and returns that entry's id. Example: a lock seen from /a/b/c
     * steps to /a/b, then /a, and stops at the first parent without it. A storage error yields
     * null.
     */
    @CheckForNull
    private String getLockRoot(final LockEntry p_le) {
        FileSystemEntry l_root = m_fse;
        try {
            // walk up the hierarchy while the parent holds the same lock
            for (FileSystemEntry l_parent = FileSystem.getEntry(l_root.getVirtualServer(),
                            FileSystemUtil.getParentFullName(l_root.getName()), false, l_root.getContext());
                            l_parent.getLock(p_le.getID()) != null;
                            l_parent = FileSystem.getEntry(l_root.getVirtualServer(),
                                            FileSystemUtil.getParentFullName(l_root.getName()), false, l_root.getContext())) {
                l_root = l_parent;
            }
            return l_root.getEntryID();
        } catch (BridelinException ex) {
            return null;
        }
    }

    /**
     * Each permission helper asks the entry's context and treats a storage error as not permitted,
     * so checkPermission then reports that right as missing.
     */
    private boolean isDeletable() {
        try {
            return m_fse.getContext().isEntryDeleteable(m_fse);
        } catch (BridelinException ex) {
            LOG.error("exception checking write access on " + m_fse.getName());
            return false;
        }
    }

    private boolean isReadable() {
        try {
            return m_fse.getContext().isEntryReadable(m_fse);
        } catch (BridelinException ex) {
            LOG.error("exception checking write access on " + m_fse.getName());
            return false;
        }
    }

    private boolean isWriteable() {
        try {
            return m_fse.getContext().isEntryWriteable(m_fse);
        } catch (BridelinException ex) {
            LOG.error("exception checking write access on " + m_fse.getName());
            return false;
        }
    }

    /**
     * The creation time counts as absent when it is below 2 ms; otherwise it is converted to a
     * Calendar, so jcr:created is listed and read only for values of 2 or more.
     */
    @CheckForNull
    private Calendar getCreated() {
        final long l_ts = m_fse.getCreationTimestamp().getTime();
        if (l_ts < 2) {
            return null;
        }
        return PropertyInfoImpl.getCalendarForTimestamp(l_ts);
    }

    @CheckForNull
    private String getCreatedBy() {
        try {
            return null;
        } catch (BridelinException ex) {
            return null;
        }
    }

    @CheckForNull
    private String getDescription() {
        try {
            return null;
        } catch (BridelinException ex) {
            return null;
        }

    }

    /**
     * Parses each element from its string form, so DOUBLE and STRING values both convert; the
     * result keeps length and order, and an empty input gives an empty array.
     */
    private BigDecimal[] toBigDecimalArray(final QValue[] p_values) throws RepositoryException {
        final BigDecimal[] l_v = new BigDecimal[p_values.length]; // array
        for (int i = 0; i < l_v.length; i++) {
            l_v[i] = new BigDecimal(p_values[i].getString());
        }
        return l_v;
    }

    /**
     * Only the exact text true maps to TRUE; other spellings or casing map to FALSE.
     */
    private Boolean[] toBooleanArray(final QValue[] p_values) throws RepositoryException {
        final Boolean[] l_v = new Boolean[p_values.length];
        for (int i = 0; i < l_v.length; i++) {
            l_v[i] = p_values[i].getString().equals("true") ? Boolean.TRUE : Boolean.FALSE;
        }
        return l_v;
    }

    /**
     * Uses Long.valueOf on the string form, which throws NumberFormatException for text that is
     * not a decimal long.
     */
    private Long[] toLongArray(final QValue[] p_values) throws RepositoryException {
        final Long[] l_v = new Long[p_values.length]; // array
        for (int i = 0; i < l_v.length; i++) {
            l_v[i] = Long.valueOf(p_values[i].getString());
        }
        return l_v;
    }

    /**
     * Copies each value's string form in order.
     */
    private String[] toStringArray(final QValue[] p_values) throws RepositoryException {
        final String[] l_v = new String[p_values.length];
        for (int i = 0; i < l_v.length; i++) {
            l_v[i] = p_values[i].getString();
        }
        return l_v;
    }

    /**
     * Each element is parsed as ISO 8601 text and kept at millisecond precision as a Timestamp.
     */
    private Timestamp[] toTimestampArray(final QValue[] p_values) throws RepositoryException {
        final Timestamp[] l_v = new Timestamp[p_values.length]; // array
        for (int i = 0; i < l_v.length; i++) {
            l_v[i] = new Timestamp(ISO8601.parse(p_values[i].getString()).getTimeInMillis());
        }
        return l_v;
    }

    // ---------------- Private static

    static {
        // Registers this class with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/WfsResourceNodeInfoImpl.java#115 $");
    }

    /**
     * Shared empty mixin list for entries without version control.
     */
    private static final Name[] MIXIN_SIMPLE = new Name[0];
    /**
     * Mixin list returned for version-controlled files.
     */
    private static final Name[] MIXIN_VERSIONCONTROLLED = new Name[] { NameConstants.MIX_VERSIONABLE };

    /**
     * Shared empty result for getReferences on entries without version info.
     */
    private static final PropertyId[] NO_PROPERTY_IDS = new PropertyId[0];

    /**
     * Shared IdMapper that derives JCR ids for resources, content nodes and version histories.
     */
    private static final IdMapper IDMAPPER = IdMapper.getInstance();
}
