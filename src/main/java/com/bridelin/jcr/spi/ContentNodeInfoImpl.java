/*
 * Presents a stored file's content as a JCR SPI node of type nt:resource named jcr:content, backed
 * by one FileSystemFile and optionally pinned to a numbered file version. Property reads and
 * writes map onto that file: jcr:data to its stream, jcr:mimeType and jcr:encoding to its content
 * type and charset parameter, and jcr:lastModified to its update timestamp. getEncoding parses the
 * charset once and caches it; setting jcr:encoding clears the cache. Lock information comes from
 * the file's locks, and getLockRoot walks up parent directories to find the entry that carries the
 * lock. Versioning, locking, unlocking and property removal requests throw.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.LockEntry;

import java.security.AccessControlException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPI node for child nodes of nt:file with name <code>jcr:content</code>. The nodetype is always
 * nt:resource. Read access is checked on the underlying file.
 *
 */
public final class ContentNodeInfoImpl implements XyNodeInfo
{

    /**
     * Create a ContentNodeInfoImpl instance for resource nodes. <code>p_version</code> is
     * <code>null</code> for the current version of the file.
     */

    public static ContentNodeInfoImpl getInstance(String p_jcrid, Path p_path,
                                                  FileSystemFile p_fsf,
                                                  @Nullable String p_version)
        throws RepositoryException
    {
        // Rejection of unusable version strings and the version selection on the file both happen
        // in the constructor, so a failure there surfaces as an unchecked exception from this
        // factory.
        return new ContentNodeInfoImpl(p_path, p_jcrid, p_fsf, p_version);
    }

    public Iterator<ChildInfo> getChildInfos()
    {
        // Returns null rather than an iterator; callers that need an empty collection use
        // internalGetChildInfos.
        return null;
    }


    public NodeId getId()
    {
        // A new NodeId is built from the stored jcr identifier on each call, so ids from separate
        // calls are equal by value, not by identity.
        return IdFactoryImpl.getInstance().createNodeId(m_jcrid);
    }


    public int getIndex()
    {
        return 1;
    }


    public Name[] getMixins()
    {
        // The shared MIXIN_SIMPLE array is returned directly.
        return MIXIN_SIMPLE;
    }


    public Name getNodetype()
    {
        return NameConstants.NT_RESOURCE;
    }


    public Path getPath()
    {
        return m_path;
    }


    public Iterator<PropertyId> getPropertyIds()
    {
        // The list built here must agree with getXyPropertyInfo: a property that is listed must be
        // resolvable there, so the optional entries below use the same tests that decide whether
        // that method returns a value.
        List<PropertyId> l_res = new ArrayList<PropertyId>();
        IdFactory l_if = IdFactoryImpl.getInstance();
        NodeId l_myself = getId();

        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_PRIMARYTYPE));
        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_MIXINTYPES));
        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_UUID));

        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_DATA));
        // getEncoding returns "" when the file has no usable charset, and getXyPropertyInfo throws
        // PathNotFoundException for jcr:encoding in that case, so the id is only listed when an
        // encoding exists.
        if (!"".equals(getEncoding())) {
            l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_ENCODING));
        }
        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_LASTMODIFIED));
        // jcr:lastModifiedBy is listed only when getLastModifiedBy yields a value.
        if (getLastModifiedBy() != null) {
            l_res.add(l_if.createPropertyId(l_myself,
                                            QNodeTypeDefinitions.MixLastModified.PD_JCR_LASTMODIFIEDBY.
                                            getName()));
        }

        l_res.add(l_if.createPropertyId(l_myself, NameConstants.JCR_MIMETYPE));
        return l_res.iterator();
    }


    public PropertyId[] getReferences()
    {
        return new PropertyId[0];
    }


    public boolean denotesNode()
    {
        return true;
    }


    public Name getName()
    {
        return NameConstants.JCR_CONTENT;
    }

    public void addDefaultItemInfos(List<XyItemInfo> p_infos)
    {
        // Only properties that are cheap or always present are pre-filled here: the two type
        // properties, jcr:uuid, jcr:data and jcr:mimeType. Encoding and last-modified are left to
        // be fetched on demand through getXyPropertyInfo.
        p_infos.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES,
                                                 this, getMixins()));
        p_infos.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtBase.PD_JCR_PRIMARYTYPE,
                                                 this, getNodetype()));
        p_infos.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID,
                                                 this, m_jcrid));

        p_infos.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtResource.PD_JCR_DATA,
                                                 this, m_fsf));
        // A failure reading the mime type only drops that one property, so the other default infos
        // already added are still returned.
        try {
            p_infos.add(PropertyInfoImpl.getInstance(getQPropertyDefinition(NameConstants.JCR_MIMETYPE),
                                                     this, m_fsf.getFileMimeType()));
        }
        catch (BridelinException ex) {

            // the mime type property is left out then
        }
    }

    public void addProperty(Name p_propname, QValue p_value)
        throws RepositoryException
    {
        // Adding a property is treated exactly like setting it, so only the names that setProperty
        // accepts can be added.
        setProperty(p_propname, p_value);
    }


    public void addProperty(Name p_propname, QValue[] p_values)
        throws RepositoryException
    {
        setProperty(p_propname, p_values);
    }


    public void addVersionLabel(NodeId p_nodeId, Name p_label, boolean p_move)
        throws RepositoryException
    {
        throw new UnsupportedRepositoryOperationException("not a version history node");
    }


    public NodeId checkin()
        throws RepositoryException
    {
        throw new UnsupportedRepositoryOperationException("node not version-controlled");
    }


    public void checkout()
        throws RepositoryException
    {
        throw new UnsupportedRepositoryOperationException("node not version-controlled");
    }


    public void checkPermission(boolean p_checkAddNode, boolean p_checkReadAction,
                                boolean p_checkRemoveAction, boolean p_checkSetPropertyAction)
        throws AccessControlException
    {
        String l_missingPermissions = "";

        // Only the read flag is evaluated; add-node, remove and set-property requests always pass.
        // For example, checkPermission(true, true, true, true) on an unreadable file throws with
        // the message "missing permissions: read".
        if (p_checkReadAction && !isReadable()) {
            if (l_missingPermissions.length() != 0) {
                l_missingPermissions+=", ";
            }
            l_missingPermissions+="read";
        }
        if (!"".equals(l_missingPermissions)) {
            throw new AccessControlException("missing permissions: "+l_missingPermissions);
        }
    }


    public Collection<ChildInfo> internalGetChildInfos()
        throws RepositoryException
    {
        return Collections.emptySet();
    }


    public QItemDefinition getDefinition()
    {
        // The current file is defined as the jcr:content child of nt:file. A node pinned to a
        // version is presented as a residual child of a frozen node instead.
        return
            (m_version == null) ?
            QNodeTypeDefinitions.NtFile.ND_JCR_CONTENT :
            QNodeTypeDefinitions.NtFrozenNode.ND_RESIDUAL;
    }


    @CheckForNull
    public LockInfo getLockInfo(XySessionLockManager p_slm)
        throws RepositoryException
    {
        try {
            LockEntry l_le = null;
            // Only the first lock entry of the file is reported; any further entries are ignored.
            if (m_fsf.hasExistingLocks()) {
                LockEntry[] l_locks = m_fsf.getLocks();
                if (l_locks != null && l_locks.length > 0) {
                    l_le = l_locks[0];
                }
            }
            if (l_le == null) {
                return null;
            }
            // The lock entry stores a principal id, which is resolved through PrincipalManager to
            // the owner id that is reported.
            String l_owner = PrincipalManager.findPrincipal(l_le.getLockOwnerPrincipalID()).getID();

            // The lock may have been placed on an ancestor directory, so the lock node id is that
            // of the topmost entry holding the same lock, not this file.
            String l_root = getLockRoot(l_le);
            if (l_root == null) {
                throw new RepositoryException("Can not determine root path of lock entry.");
            }
            // The lock token is handed out only when the session already knows it; otherwise it is
            // null. The lock is always reported as deep, and its session scope comes from the
            // session lock manager.
            return LockInfoImpl.getInstance(
                IdFactoryImpl.getInstance().createNodeId(IdMapper.getInstance().forResource(l_root), null),
                p_slm.isLockTokenKnown(l_le.getID()) ? l_le.getID() : null,
                l_owner,
                true, p_slm.isSessionScoped(l_le.getID()));
        }
        catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }


    @CheckForNull
    public QPropertyDefinition getQPropertyDefinition(Name p_name)
    {
        // Seven names are mapped to fixed definitions, and any other name returns null.
        // getXyPropertyInfo relies on that null to report an unknown property.
        if (p_name.equals(NameConstants.JCR_PRIMARYTYPE)) {
            return QNodeTypeDefinitions.NtBase.PD_JCR_PRIMARYTYPE;

        } else if (p_name.equals(NameConstants.JCR_MIXINTYPES)) {
            return QNodeTypeDefinitions.NtBase.PD_JCR_MIXINTYPES;

        } else if (p_name.equals(NameConstants.JCR_DATA)) {
            return QNodeTypeDefinitions.NtResource.PD_JCR_DATA;

        } else if (p_name.equals(NameConstants.JCR_ENCODING)) {
            return QNodeTypeDefinitions.NtResource.PD_JCR_ENCODING;

        } else if (p_name.equals(NameConstants.JCR_LASTMODIFIED)) {
            return QNodeTypeDefinitions.NtResource.PD_JCR_LASTMODIFIED;

        } else if (p_name.equals(NameConstants.JCR_MIMETYPE)) {
            return QNodeTypeDefinitions.NtResource.PD_JCR_MIMETYPE;

        } else if (p_name.equals(NameConstants.JCR_UUID)) {
            return QNodeTypeDefinitions.MixReferenceable.PD_JCR_UUID;

        } else {
            return null;
        }
    }


    @CheckForNull
    public XyPropertyInfo getXyPropertyInfo(Name p_name)
        throws RepositoryException
    {
        QPropertyDefinition l_qp = getQPropertyDefinition(p_name);
        if (l_qp == null) {
            // Names without a definition are reported as a missing path, which JCR treats as the
            // property not existing.
            throw new PathNotFoundException("for property: "+p_name);
        }

        if (p_name.equals(NameConstants.JCR_PRIMARYTYPE)) {
            return PropertyInfoImpl.getInstance(l_qp, this, getNodetype());

        } else if (p_name.equals(NameConstants.JCR_MIXINTYPES)) {
            return PropertyInfoImpl.getInstance(l_qp, this, getMixins());
        } else if (p_name.equals(NameConstants.JCR_DATA)) {
            return PropertyInfoImpl.getInstance(l_qp, this, m_fsf);

        } else if (p_name.equals(NameConstants.JCR_ENCODING)) {
            String l_enc = getEncoding();

            // An empty encoding means the file has no charset parameter, so the property is
            // treated as absent rather than returned as an empty string.
            if ("".equals(l_enc)) {
                throw new PathNotFoundException("for property: "+p_name);
            }

            return PropertyInfoImpl.getInstance(l_qp, this, l_enc);

        } else if (p_name.equals(NameConstants.JCR_LASTMODIFIED)) {
            // The file's update Timestamp is converted via its epoch milliseconds into a Calendar,
            // which is the form used for DATE values.
            Calendar l_c = PropertyInfoImpl.getCalendarForTimestamp(m_fsf.getLastUpdateTimestamp().getTime());

            return PropertyInfoImpl.getInstance(l_qp, this, l_c);
        } else if (p_name.equals(QNodeTypeDefinitions.MixLastModified.PD_JCR_LASTMODIFIEDBY.
                                 getName())) {
            String l_lmb = getLastModifiedBy();
            if (l_lmb != null) {
                return PropertyInfoImpl.getInstance(l_qp, this, l_lmb);
            } else {
                return null;
            }

        } else if (p_name.equals(NameConstants.JCR_MIMETYPE)) {
            try {
                // Here a failure reading the mime type is mapped and thrown, unlike
                // addDefaultItemInfos, which silently omits the property.
                String l_mt = m_fsf.getFileMimeType();

                return PropertyInfoImpl.getInstance(l_qp, this, l_mt);
            }
            catch (BridelinException ex) {
                throw ExceptionMapper.map(ex);
            }

        } else if (p_name.equals(NameConstants.JCR_UUID)) {
            return PropertyInfoImpl.getInstance(l_qp, this, m_jcrid);

        }
        else {
            throw new PathNotFoundException("for property: "+p_name);
        }

    }


    public boolean hasChildNodes()
        throws RepositoryException
    {
        return false;
    }


    public boolean holdsLock()
        throws RepositoryException
    {
        return false;
    }


    public boolean isLocked()
        throws RepositoryException
    {
        try {
            // A node pinned to a version is never reported as locked, even when the underlying
            // file has locks.
            return (m_version == null && m_fsf.hasExistingLocks());
        }
        catch (BridelinException ex) {
            throw new RepositoryException(ex);
        }
    }


    public LockInfo lock(boolean p_deep, boolean p_sessionScoped)
        throws RepositoryException
    {
        throw new UnsupportedRepositoryOperationException("not lockable");
    }


    public void refreshLock(XySessionLockManager p_slm)
        throws RepositoryException
    {
        throw new UnsupportedRepositoryOperationException();
    }


    public void removeProperty(Name p_propname)
        throws RepositoryException
    {
        throw new UnsupportedRepositoryOperationException();
    }


    public void removeVersion(NodeId p_nodeid)
        throws RepositoryException
    {
        throw new RepositoryException("not a version history node");
    }


    public void removeVersionLabel(NodeId p_nodeId, Name p_label)
        throws RepositoryException
    {
        throw new RepositoryException("not a version history node");
    }


    public void setProperty(Name p_propname, QValue p_value)
        throws RepositoryException
    {
        try {
            if (NameConstants.JCR_DATA.equals(p_propname)) {

                // Writing jcr:data replaces the whole file. The current mime type and encoding are
                // carried into the new content type so they survive the write. For example, mime
                // "text/plain" with encoding "UTF-8" gives text/plain; charset="UTF-8", while an
                // empty encoding leaves "text/plain" unchanged.
                String l_encoding = getEncoding();
                CreateFileData l_data = new CreateFileData(m_fsf.getVirtualServer(),
                                                           FileSystemUtil.getParentFullName(m_fsf.
                                                                                            getName()),
                                                           FileSystemUtil.getBaseName(m_fsf.getName()),
                                                           m_fsf.getFileMimeType() +
                                                            (("".equals(l_encoding)) ?
                                                             "" :
                                                             "; charset=\"" + l_encoding + "\""),
                                                           m_fsf.getContext().getContextUser().getPrincipalID(),
                                                           p_value.getStream());
                // Without the overwrite flag, creating a file under an existing name would not
                // replace the existing content.
                l_data.setOverwriteFlag(true);
                FileSystem.createFile(l_data, m_fsf.getContext());

            }
            else if (NameConstants.JCR_MIMETYPE.equals(p_propname)) {
                String l_encoding = getEncoding();
                // The existing charset is re-appended so that changing the mime type does not drop
                // the encoding. The encoding cache stays valid because the charset itself is
                // unchanged.
                m_fsf.setFileContentType(p_value.getString() + (("".equals(l_encoding)) ?
                                                                "" :
                                                                "; charset=\"" + l_encoding +
                                                    "\""));
            }
            else if (NameConstants.JCR_ENCODING.equals(p_propname)) {
                // The cached encoding is cleared before the content type changes, so the next
                // getEncoding call parses the new charset instead of returning the stale value.
                m_encoding = null;
                String l_mimetype = m_fsf.getFileMimeType();
                // The new content type is the current mime type plus the given charset. For
                // example, "text/html" with "ISO-8859-1" becomes text/html; charset="ISO-8859-1".
                m_fsf.setFileContentType(l_mimetype + "; charset=\"" + p_value.getString() + "\"");

            }
            else if (NameConstants.JCR_LASTMODIFIED.equals(p_propname)) {
                // Only DATE values are accepted. The Calendar is converted through epoch
                // milliseconds into a Timestamp for the file system.
                if (p_value.getType() == PropertyType.DATE) {
                    m_fsf.changeLastUpdateTimestamp(new Timestamp(p_value.getCalendar().
                        getTime().getTime()));
                }
                else {
                    throw new UnsupportedRepositoryOperationException("unsupported for: " + p_propname);
                }
            }
            else {
                throw new UnsupportedRepositoryOperationException("unsupported for: "+p_propname);
            }
        }
        catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }


    public void setProperty(Name p_propname, QValue[] p_values)
        throws RepositoryException
    {
        // Multi-valued writes are rejected for every name, since all properties of this node that
        // can be written hold a single value.
        throw new UnsupportedRepositoryOperationException("read-only node");
    }


    public String unlock(XySessionLockManager p_slm)
        throws RepositoryException
    {
        throw new UnsupportedRepositoryOperationException();
    }


////// Internal things
    /**
     * For logging
     */
    private final static Logger LOG = LoggerFactory.getLogger(ContentNodeInfoImpl.class);

    /**
     * The path of this node.
     */
    private final Path m_path;

    /**
     * The jcr identifier of this node.
     */
    private final String m_jcrid;

    /**
     * The version (if any) this node represents
     */
    @Nullable private final String m_version;

    /**
     * FSF corresponding to this node
     */
    private final FileSystemFile m_fsf;

    /**
     * Construction - hidden
     */
    private ContentNodeInfoImpl(Path p_path, String p_jcrid, FileSystemFile p_fsf,
                                @Nullable String p_version)
    {
        // Every field is assigned before the version is checked.
        m_path = p_path;
        m_fsf = p_fsf;
        m_jcrid = p_jcrid;
        m_version = p_version;
        // A null version means the current file, and no version target is set on it.
        if (m_version != null) {
            // The root version and the "labels" pseudo-version have no file content behind them,
            // so they are rejected as frozen nodes.
            if (WfsVersionInfo.ROOT.equals(m_version)) {
                throw new RuntimeException("there is no frozen node for the root version");
            } else if ("labels".equals(m_version)) {
                throw new RuntimeException("there is no frozen node for the labels version");
            }
            try {
                // Any other version string must be a decimal integer; a non-numeric string throws
                // NumberFormatException from parseInt. The number is set as the file's version
                // target before any property of this node is read.
                m_fsf.setFileVersionTarget(Integer.parseInt(m_version));
            }
            catch (BridelinException ex) {
                throw new RuntimeException("setting version number", ex);
            }
        }
    }
    /**
     * The node has exactly one mixin, mix:referenceable, which is why jcr:uuid is listed and
     * served from the jcr identifier.
     */
    private final static Name[] MIXIN_SIMPLE = new Name[] { NameConstants.MIX_REFERENCEABLE };

    static
    {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/ContentNodeInfoImpl.java#63 $");
    }

    /**
     * Cached mime encoding, <code>null</code> if not yet determined
     */
    @Nullable private String m_encoding = null;

    /**
     * Obtain mime encoding from the file charset
     */
    private String getEncoding()
    {
        // m_encoding is set to "" before parsing, so a file without a charset, or a failed lookup,
        // is cached as "no encoding" and not retried until setProperty clears the cache for
        // jcr:encoding.
        if (m_encoding == null) {
            m_encoding = "";
            try {
                // A file with an empty mime type is treated as having no encoding, without its
                // charset being consulted.
                if (!"".equals(m_fsf.getFileMimeType())) {
                    String l_charset = m_fsf.getFileCharset();
                    if (l_charset != null) {
                        // The value is taken after the first "charset=" and one pair of matching
                        // quotes is stripped. For example, text/plain; charset="UTF-8" gives UTF-8
                        // and charset='ISO-8859-1' gives ISO-8859-1, while an unquoted value is
                        // kept as it is.
                        int l_pos = l_charset.indexOf("charset=");
                        if (l_pos >= 0) {
                            l_charset = l_charset.substring(l_pos + "charset=".length());
                            if (l_charset.startsWith("\"") && l_charset.endsWith("\"") ||
                                l_charset.startsWith("'") && l_charset.endsWith("'")) {
                                l_charset = l_charset.substring(1, l_charset.length() - 1);
                            }
                            m_encoding = l_charset;
                        }
                    }
                }
            }
            catch (BridelinException ex) {

                // The failure is only logged at debug level, and the encoding stays cached as "".
                LOG.debug("obtaining file charset", ex);
            }
        }
        return m_encoding;
    }

    /**
     * Are we readable?
     */
    private boolean isReadable()
    {
        try {
            // Any BridelinException counts as not readable, so checkPermission then reports missing
            // read permission.
            return m_fsf.getContext().isEntryReadable(m_fsf);
        }
        catch (BridelinException ex) {
            // Returning false makes checkPermission report the read permission as missing.
            LOG.error("exception checking write access on "+m_fsf.getName());
            return false;
        }
    }

    /**
     * Find root path of <code>p_le</code>.
     * Locks for a resource are kept in the parent nodes, it is
     * possible that directly locked directories are contained in
     * other directories.
     */
    @CheckForNull
    private String getLockRoot(LockEntry p_le)
    {
        // The walk starts at the file itself. If no parent directory carries the same lock id, the
        // file's own entry id is returned.
        FileSystemEntry l_this = m_fsf;
        try {
            FileSystemEntry l_parent = FileSystem.getEntry(
                l_this.getVirtualServer(),
                FileSystemUtil.getParentFullName(l_this.getName()), false,
                l_this.getContext());
            // The walk climbs while the parent holds the same lock id. For example, with the lock
            // placed on /a, a file at /a/b/f.txt moves up to /a/b and then to /a, stops because /
            // lacks the lock, and returns the id of /a.
            while (l_parent.getLock(p_le.getID()) != null) {
                l_this = l_parent;
                l_parent =
                    FileSystem.getEntry(l_this.getVirtualServer(),
                                        FileSystemUtil.getParentFullName(l_this.getName()),
                                        false, l_this.getContext());
            }
            return l_this.getEntryID();
        }
        catch (BridelinException ex) {
            // Any file system failure yields null, which getLockInfo turns into a
            // RepositoryException.
            return null;
        }
    }

    /**
     * Obtain last modified by info, if available
     */
    private @CheckForNull String getLastModifiedBy()
    {
        try {
            // Currently no last-modifier is available, so jcr:lastModifiedBy is neither listed nor
            // served.
            return null;
        }
        catch (BridelinException ex) {
            return null;
        }
    }
}
