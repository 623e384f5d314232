/*
 * Implements a JCR session over a virtual server's file system, offering read and export
 * operations while save, move and import throw. getInstance creates the workspace, then the
 * session, then hands the session back to the workspace; the session in turn builds its session
 * info, namespace resolver, node type manager and name/path resolver. Path lookups parse a JCR
 * path and try a node first, falling back to a property of the parent. Id lookups classify the id
 * through the session info's id mapper and build the matching node, with a path under
 * /jcr:system/jcr:versionStorage where needed.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.name.NamespaceResolverImpl;
import com.bridelin.jcr.name.XyNamespaceResolver;
import com.bridelin.jcr.nodetype.NodeTypeManagerImpl;
import com.bridelin.jcr.nodetype.XyNodeTypeManager;
import com.bridelin.jcr.spi.IdFactoryImpl;
import com.bridelin.jcr.spi.QValueFactoryImpl;
import com.bridelin.jcr.spi.SessionInfoImpl;
import com.bridelin.jcr.spi.XySessionInfo;
import com.bridelin.jcr.value.ValueFactoryImpl;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jcr.Credentials;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.jackrabbit.core.xml.DocViewSAXEventGenerator;
import org.apache.jackrabbit.core.xml.SysViewSAXEventGenerator;
import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.ItemId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.commons.conversion.DefaultNamePathResolver;
import org.apache.jackrabbit.spi.commons.conversion.NamePathResolver;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public final class SessionImpl implements XySession {

    /**
     * Order matters: the workspace must exist before the constructor reads its name, and
     * setSession links it back only once the session is built. A null workspace name is passed to
     * WorkspaceImpl.getInstance as is.
     */
    public static Session getInstance (final XyRepository p_repository,
            final VirtualServer p_virtualServer, @Nullable final Credentials p_credentials,
            @Nullable final String p_workspaceName) throws RepositoryException {
        final WorkspaceImpl l_ws = WorkspaceImpl.getInstance(p_workspaceName);
        final SessionImpl l_sess = new SessionImpl (p_repository, p_virtualServer, l_ws, p_credentials);
        l_ws.setSession(l_sess);
        return l_sess;
    }

    public void addLockToken (final String p_lt) {
        // Lock tokens are held by the session info, which getLockTokens and removeLockToken also
        // use.
        m_sessionInfo.addLockToken(p_lt);
    }

    public void checkPermission (final String p_absPath, final String p_actions)
            throws RepositoryException {
        // Actions are split on commas without trimming, so "read,remove" gives two actions while
        // "read, remove" gives " remove" with a leading space.
        final String [] l_actions = p_actions.split(",");
        final IdFactory l_if = IdFactoryImpl.getInstance();

        final Path l_p = parsePath(p_absPath);
        // The node id is built from the path alone, with no unique-id part. A path that names an
        // existing property gets that property's id below its parent's.
        ItemId l_id = l_if.createNodeId((String)null, l_p);
        try {
            // Resolving the item decides between a node id and a property id. Example: if "/a/b"
            // is a property, the id becomes property "b" under the node id for "/a".
            if (!getItem(p_absPath).isNode()) {
                l_id = l_if.createPropertyId(l_if.createNodeId((String)null, l_p.getAncestor(1)), l_p.getNameElement().getName());
            }
        }
        catch (PathNotFoundException ex) {
            // no item yet: checked as a node
        }
        m_sessionInfo.checkPermissions(l_id, l_actions);
    }

    public void exportDocumentView (final String p_absPath,
            final ContentHandler p_contentHandler, final boolean p_skipBinary,
            final boolean p_noRecurse) throws RepositoryException, SAXException {
        final Item l_item = getItem(p_absPath);
        // Only nodes can be exported; a path naming a property is reported as not found rather
        // than as a type error.
        if (!l_item.isNode()) {
            throw new PathNotFoundException(p_absPath);
        }
        // The generator takes the recurse and binary flags in the reverse order of this method's
        // parameters.
        new DocViewSAXEventGenerator((Node)l_item,
                p_noRecurse, p_skipBinary, p_contentHandler).serialize();
    }

    public void exportDocumentView (final String p_absPath, final OutputStream p_out,
            final boolean p_skipBinary, final boolean p_noRecurse)
            throws IOException, RepositoryException {
        // The stream overload serializes through a JAXP TransformerHandler set to XML, UTF-8 and
        // no indentation, then reuses the ContentHandler overload. Transformer and SAX errors are
        // both wrapped in RepositoryException.
        final SAXTransformerFactory l_stf =
                (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        try {
            final TransformerHandler l_th = l_stf.newTransformerHandler();
            l_th.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
            l_th.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            l_th.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
            l_th.setResult(new StreamResult(p_out));
            exportDocumentView(p_absPath, l_th, p_skipBinary, p_noRecurse);
        }
        catch (TransformerException ex) {
            throw new RepositoryException(ex);
        }
        catch (SAXException ex) {
            throw new RepositoryException(ex);
        }
    }

    public void exportSystemView (final String p_absPath,
            final ContentHandler p_contentHandler,
            final boolean p_skipBinary, final boolean p_noRecurse)
            throws SAXException, RepositoryException {
        final Item l_item = getItem(p_absPath);
        if (!l_item.isNode()) {
            throw new PathNotFoundException(p_absPath);
        }
        new SysViewSAXEventGenerator((Node)l_item,
                p_noRecurse, p_skipBinary, p_contentHandler).serialize();
    }

    public void exportSystemView (final String p_absPath, final OutputStream p_out,
            final boolean p_skipBinary, final boolean p_noRecurse)
            throws IOException, RepositoryException {
        // Same as the document view stream export, but the events come from the system view
        // generator.
        final SAXTransformerFactory l_stf =
                (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        try {
            final TransformerHandler l_th = l_stf.newTransformerHandler();
            l_th.getTransformer().setOutputProperty(OutputKeys.METHOD, "xml");
            l_th.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            l_th.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
            l_th.setResult(new StreamResult(p_out));
            exportSystemView(p_absPath, l_th, p_skipBinary, p_noRecurse);
        }
        catch (TransformerException ex) {
            throw new RepositoryException(ex);
        }
        catch (SAXException ex) {
            throw new RepositoryException(ex);
        }
    }

    @CheckForNull
    public Object getAttribute (final String p_name) {
        // Attributes exist only for SimpleCredentials; with other credentials or none, the result
        // is null.
        final Credentials l_creds = m_sessionInfo.getCredentials();
        if (l_creds instanceof SimpleCredentials) {
            return ((SimpleCredentials)l_creds).getAttribute(p_name);
        }
        return null;
    }

    public String [] getAttributeNames () {
        final Credentials l_creds = m_sessionInfo.getCredentials();
        // Returns an empty array, not null, when no SimpleCredentials are held.
        if (l_creds instanceof SimpleCredentials) {
            return ((SimpleCredentials)l_creds).getAttributeNames();
        }
        return new String[0];
    }

    @Override
    public ContentHandler getImportContentHandler (
            final String p_parentAbsPath, final int p_uuidBehavior) throws RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    public Item getItem (final String p_absPath) throws RepositoryException {
        // The path is first read as a node. If no node is found, the last element is taken as a
        // property of the parent. Example: for "/docs/a/jcr:title" the node lookup fails, so the
        // property "jcr:title" is read from "/docs/a". Failures of the parent lookup or of
        // getProperty propagate.
        final Path l_path = parsePath(p_absPath);
        try {
            return NodeImpl.getInstance (this, null, l_path);
        }
        catch (ItemNotFoundException ex) {
            // Both kinds of not-found from the node lookup are handled the same way.
            final Node l_node = NodeImpl.getInstance (this, null, l_path.getAncestor(1));
            return l_node.getProperty(format(l_path.getNameElement().getName()));
        }
        catch (PathNotFoundException ex) {
            final Node l_node = NodeImpl.getInstance(this, null, l_path.getAncestor(1));
            return l_node.getProperty(format(l_path.getNameElement().getName()));
        }
    }

    public String [] getLockTokens () {
        return m_sessionInfo.getLockTokens();
    }

    @Override
    public String getNamespacePrefix (final String p_uri) throws RepositoryException {
        return m_nsresolver.getPrefix(p_uri);
    }

    @Override
    public String[] getNamespacePrefixes () throws RepositoryException {
        return m_nsresolver.getNamespacePrefixes();
    }

    @Override
    public String getNamespaceURI (final String p_prefix) throws RepositoryException {
        return m_nsresolver.getURI(p_prefix);
    }

    @Override
    public Node getNodeByUUID (final String p_uuid) throws RepositoryException {
        // UUIDs are taken to be this session's jcr ids.
        return getXyNodeByJcrId(p_uuid);
    }

    @Override
    public Repository getRepository () {
        return m_repository;
    }

    @Override
    public Node getRootNode () throws RepositoryException {
        // The root path comes from the shared path factory in Consts.
        return NodeImpl.getInstance (this, null, Consts.PF.getRootPath());
    }

    public String getUserID () {
        return m_sessionInfo.getUserID();
    }

    @Override
    public ValueFactory getValueFactory () throws RepositoryException {
        // A new factory is made on each call, sharing the session's name/path resolver.
        return new ValueFactoryImpl(QValueFactoryImpl.INSTANCE, m_resolver);
    }

    @Override
    public Workspace getWorkspace () {
        return m_workspace;
    }

    public boolean hasPendingChanges () throws RepositoryException {
        // Nothing is staged in the session, so there are never pending changes and refresh does
        // nothing.
        return false;
    }

    public Session impersonate (final Credentials p_credentials)
            throws RepositoryException {
        // Opens a fresh session with the new credentials on the same repository, virtual server
        // and workspace name; nothing else of this session is carried over.
        return getInstance(m_repository, m_sessionInfo.getVirtualServer(),
            p_credentials, m_workspace.getName());
    }

    public void importXML (final String p_parentAbsPath, final InputStream p_in,
            final int p_uuidBehavior) throws IOException, RepositoryException {
        throw new UnsupportedRepositoryOperationException();
    }

    @Override
    public boolean isLive () {
        return m_sessionInfo.isLive();
    }

    @Override
    public boolean itemExists (final String p_absPath) throws RepositoryException {
        // Only PathNotFoundException counts as absent; any other failure of getItem, such as
        // ItemNotFoundException from the parent lookup, propagates.
        try {
            getItem(p_absPath);
            return true;
        }
        catch (PathNotFoundException ex) {
            return false;
        }
    }

    public void logout () {
        m_sessionInfo.closeContext();
    }

    public void move (final String p_srcAbsPath, final String p_destAbsPath)
            throws RepositoryException {
        throw new UnsupportedOperationException();
    }

    public void refresh (final boolean p_keepChanges) throws RepositoryException {
    }

    public void removeLockToken (final String p_lt) {
        m_sessionInfo.removeLockToken(p_lt);
    }

    public void save () throws RepositoryException {
        throw new UnsupportedOperationException();
    }

    public void setNamespacePrefix (final String p_prefix, final String p_uri)
            throws RepositoryException {
        m_nsresolver.setNamespacePrefix(p_prefix, p_uri);
    }

    /**
     * Unlike getItem, this looks up a node only, without the property fallback.
     */
    @Override
    public XyNode getXyNodeByPath (final Path p_path) throws RepositoryException {
        return NodeImpl.getInstance(this, null, p_path);
    }

    @Override
    public XySessionInfo getSessionInfo () {
        return m_sessionInfo;
    }

    @Override
    public XyNamespaceRegistry getNamespaceRegistry () {
        return m_nsregistry;
    }

    @Override
    public XyNamespaceResolver getNamespaceResolver () {
        return m_nsresolver;
    }

    @Override
    public XyNodeTypeManager getNodeTypeManager () {
        return m_nodeTypeManager;
    }

    @Override
    public PropertyDefinition getPropertyDefinitionForQName (
            final Name p_propertyName) throws RepositoryException {
        try {
            // Names in the WFS namespace are looked up with an empty namespace, and local names
            // are XML-unescaped before the lookup. Storage errors are translated by
            // ExceptionMapper.
            final String l_ns = p_propertyName.getNamespaceURI().equals(NamespaceRegistryImpl.NS_WFS_URI)
                ? ""
                : p_propertyName.getNamespaceURI();
            final String l_name = Xml.unescapeStringForXmlElementName(p_propertyName.getLocalName());
            return PropertyDefinitionManager.findPropertyDefinition(
                l_ns, l_name, m_sessionInfo.getContext());
        }
        catch (BridelinException ex) {
            throw ExceptionMapper.map(ex);
        }
    }

    @Override
    public XyNode getXyNodeByJcrId (final String p_jcrid) throws RepositoryException {
        // The file system entry is fetched before the id is classified, and each branch below uses
        // it. Resource ids are checked first and accept any entry kind, while all later branches
        // require a FileSystemFile.
        final FileSystemEntry l_fse = m_sessionInfo.getFileSystemEntryForJcrId(p_jcrid);
        if (m_sessionInfo.getIdMapper().isResourceNode (p_jcrid)) {
            Path l_path = parsePath (NameMapper.internal2jcr(l_fse.getName()));
            return NodeImpl.getInstance(this, l_fse, l_path);
        }

        if (!(l_fse instanceof FileSystemFile)) {
            throw new ItemNotFoundException("object is not a FileSystemFile");
        }
        if (m_sessionInfo.getIdMapper().isVersionNode (p_jcrid)) {
            // Version-related paths start at the version history path:
            // /jcr:system/jcr:versionStorage/ followed by the history id for the entry. The
            // version name picks the node: "labels" gives jcr:versionLabels, "root" gives
            // jcr:rootVersion, and any other name gives a child named by the jcr id itself.
            String l_vhrpath = "/jcr:system/jcr:versionStorage/"
                + m_sessionInfo.getIdMapper().forVersionHistory(l_fse);

            String l_version = m_sessionInfo.getIdMapper().getVersionNameFromJcrId(p_jcrid);
            if ("labels".equals(l_version)) {
                String l_pathName = l_vhrpath + "/"
                    + "jcr:versionLabels";
                Path l_path = parsePath (l_pathName);
                return VersionLabelsImpl.getInstance(this, l_path, (FileSystemFile)l_fse);
            }
            if ("root".equals(l_version)) {
                String l_pathName = l_vhrpath + "/"
                    + "jcr:rootVersion";
                Path l_path = parsePath (l_pathName);
                return VersionImpl.getInstance(this, l_path, (FileSystemFile)l_fse, l_version);
            }
            else {
                String l_pathName = l_vhrpath + "/" + p_jcrid;
                Path l_path = parsePath (l_pathName);
                return VersionImpl.getInstance(this, l_path, (FileSystemFile)l_fse, l_version);
            }
        }
        if (m_sessionInfo.getIdMapper().isFrozenNode (p_jcrid)) {
            String l_version = m_sessionInfo.getIdMapper().getVersionNameFromJcrId(p_jcrid);
            // A frozen node's path uses the id of its version, so that id is resolved first:
            // storage path, history id, version id, then jcr:frozenNode.
            String l_versionuuid = m_sessionInfo.getIdMapper().forVersion(l_fse, l_version);
            String l_pathName = "/jcr:system/jcr:versionStorage/"
                + m_sessionInfo.getIdMapper().forVersionHistory(l_fse)
                + "/" + l_versionuuid
                + "/jcr:frozenNode";
            Path l_path = parsePath (l_pathName);
            return NodeImpl.getInstanceForFrozen (this, l_fse, l_path, l_version);
        }
        if (m_sessionInfo.getIdMapper().isEntityNode (p_jcrid)) {
            Path l_path = parsePath (NameMapper.internal2jcr(l_fse.getName()));
            // the content node sits below the file's own path
            return ContentNodeImpl.getInstance (this,
                    Consts.PF.create(l_path, NameConstants.JCR_CONTENT, true),
                    (FileSystemFile) l_fse, null);
        }
        // A frozen content node sits below its version's frozen node.
        if (m_sessionInfo.getIdMapper().isFrozenEntityNode(p_jcrid)) {
            String l_version = m_sessionInfo.getIdMapper().getVersionNameFromJcrId(p_jcrid);
            // Resolves the frozen node id recursively to get that node's internal path; the result
            // is cast to AbstractNodeImpl, so a node of another class there fails with
            // ClassCastException.
            Path l_path = ((AbstractNodeImpl) getXyNodeByJcrId(m_sessionInfo.getIdMapper().forFrozenNode(l_fse, l_version))).getInternalPath();
            return ContentNodeImpl.getInstance (this,
                    Consts.PF.create(l_path, NameConstants.JCR_CONTENT, true),
                    (FileSystemFile) l_fse, l_version);
        }

        // A version history node sits directly under the version storage, named by its jcr id.
        if (m_sessionInfo.getIdMapper().isVersionHistoryNode (p_jcrid)) {
            String l_pathName = "/jcr:system/jcr:versionStorage/"
                + p_jcrid;
            Path l_path = parsePath (l_pathName);
            return VersionHistoryImpl.getInstance(this, l_path, (FileSystemFile)l_fse);
        }

        // Ids matching none of the id mapper's checks end here.
        throw new RepositoryException("unexpected JcrUuid format: " + p_jcrid);
    }

    /**
     * Formatting and parsing all go through the DefaultNamePathResolver built on this session's
     * namespace resolver, the same resolver that setNamespacePrefix updates.
     */
    @Override
    public String format (final Name p_name) throws RepositoryException {
        return m_resolver.getJCRName(p_name);
    }

    @Override
    public String format (final Path p_path) throws RepositoryException {
        return m_resolver.getJCRPath(p_path);
    }

    @Override
    public Name parseName (final String p_name) throws RepositoryException {
        return m_resolver.getQName(p_name);
    }

    @Override
    public Path parsePath (final String p_path) throws RepositoryException {
        return m_resolver.getQPath(p_path);
    }

    @Override
    public NamePathResolver getNamePathResolver () {
        return m_resolver;
    }

    private SessionImpl (final XyRepository p_repository,
            final VirtualServer p_virtualServer, final Workspace p_workspace,
            @Nullable final Credentials p_credentials) throws RepositoryException {
        m_repository = p_repository;
        m_workspace = p_workspace;
        // The namespace registry comes from the repository and must be set first, because the
        // session info and the namespace resolver are built from it.
        m_nsregistry = p_repository.getNamespaceRegistry();
        m_sessionInfo = SessionInfoImpl.getInstance(
            m_nsregistry, p_virtualServer, m_workspace.getName(), p_credentials);
        m_nsresolver = NamespaceResolverImpl.getInstance(m_nsregistry);
        // The node type manager receives this session while m_resolver is still unset, so moving
        // this line changes what it can see during construction.
        m_nodeTypeManager = NodeTypeManagerImpl.getInstance(this);
        m_resolver = new DefaultNamePathResolver(m_nsresolver);
    }

    /**
     * All collaborators are final and fixed at construction; the workspace is the one getInstance
     * passes in.
     */
    private final XyRepository m_repository;
    private final Workspace m_workspace;
    private final XyNodeTypeManager m_nodeTypeManager;
    private final XySessionInfo m_sessionInfo;
    private final XyNamespaceRegistry m_nsregistry;
    private final XyNamespaceResolver m_nsresolver;
    private final NamePathResolver m_resolver;

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/SessionImpl.java#63 $");
    }
}
