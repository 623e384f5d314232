/*
 * Holds one repository session over a file system store, opened by getInstance and ended by
 * closeContext. The constructor authenticates the credentials, builds an access context and
 * installs a security manager that wraps the session lock manager. Items are resolved by jcr id or
 * by path into node and property info objects. Paths under jcr:system map to synthetic node type,
 * version, frozen node and user nodes instead of stored entries. Lookups by jcr id share a
 * one-entry cache that lives 100 ms and is cleared on lock token adds, refreshes and transaction
 * ends. Storage errors roll back the context's transaction before being mapped to repository
 * exceptions.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.IdMapper;
import com.bridelin.jcr.JCRFileSystemWrapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.NameMapper;
import com.bridelin.jcr.XyNamespaceRegistry;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.api.AdminCredentials;
import com.bridelin.jcr.api.NoPasswordCredentials;
import com.bridelin.jcr.api.UserBaseCredentials;
import com.bridelin.jcr.spi.observation.JcrSaveEvent;
import com.bridelin.jcr.spi.observation.WfsEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerEventBroker;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.jcr.Credentials;
import javax.jcr.ItemNotFoundException;
import javax.jcr.NamespaceException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.jackrabbit.spi.EventFilter;
import org.apache.jackrabbit.spi.ItemId;
import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.Subscription;
import org.apache.jackrabbit.spi.commons.conversion.NameResolver;
import org.apache.jackrabbit.spi.commons.conversion.ParsingNameResolver;
import org.apache.jackrabbit.spi.commons.conversion.ParsingPathResolver;
import org.apache.jackrabbit.spi.commons.conversion.PathResolver;
import org.apache.jackrabbit.spi.commons.namespace.NamespaceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor is private, so instances come only from getInstance, and each is registered with
 * SessionInfoTracker until closeContext removes it.
 */
public final class SessionInfoImpl implements XySessionInfo
{
	/**
	 * Creates a session info and registers it with the SessionInfoTracker.
	 *
	 */
	@SuppressWarnings("unused")
	public static SessionInfoImpl getInstance(@SuppressWarnings("hiding") XyNamespaceRegistry p_nsreg,
			VirtualServer p_vs,
			String p_workspaceName,
			@Nullable Credentials p_credentials) throws RepositoryException
	{
		// If the constructor throws (bad workspace, credentials or storage error), nothing is
		// added to the tracker.
		SessionInfoImpl l_si = new SessionInfoImpl(p_nsreg, p_vs, p_workspaceName, p_credentials);
		// This registration is paired with the SessionInfoTracker.remove in closeContext's finally
		// block.
		SessionInfoTracker.add(l_si);
		return l_si;
	}

	/* (non-Javadoc)
	 * @see org.apache.jackrabbit.spi.SessionInfo#addLockToken(java.lang.String)
	 */
	public void addLockToken(String p_lockToken)
	{
		// The cached node info and the context's open transaction are discarded before the token
		// is added, so later lookups read entries again. A failing rollback is ignored and the
		// token is still added.
		invalidateCache();
		try
		{
			m_context.rollbackContext();
		}
		catch (@SuppressWarnings("unused") BridelinException x)
		{
			// ignore
		}

		// The lock manager owns the token list; getLockTokens and removeLockToken only delegate to
		// it.
		m_slm.addLockToken(p_lockToken);
	}

	/* (non-Javadoc)
	 * @see org.apache.jackrabbit.spi.SessionInfo#getLockTokens()
	 */
	public String[] getLockTokens()
	{
		return m_slm.getLockTokens();
	}

	/* (non-Javadoc)
	 * @see org.apache.jackrabbit.spi.SessionInfo#getUserID()
	 */
	@CheckForNull
	public String getUserID()
	{
		try
		{
			// A failure to read the context user is logged at debug level and turned into null,
			// hence @CheckForNull.
			return m_context.getContextUser().getID();
		}
		catch (BridelinException ex)
		{
			LOG.debug("exception getting the user ID", ex);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.jackrabbit.spi.SessionInfo#getWorkspaceName()
	 */
	public String getWorkspaceName()
	{
		return m_workspaceName;
	}

	/* (non-Javadoc)
	 * @see org.apache.jackrabbit.spi.SessionInfo#removeLockToken(java.lang.String)
	 */
	public void removeLockToken(String p_lockToken)
	{
		m_slm.removeLockToken(p_lockToken);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#checkPermissions(org.apache.jackrabbit.spi.ItemId, java.lang.String[])
	 */
	public void checkPermissions(ItemId p_itemId,
			String[] p_actions) throws RepositoryException
	{
		// Each flag records whether an action was requested, so repeated actions are checked once.
		// For example {"read","remove","read"} sets two flags and leads to one checkPermission
		// call with read and remove set. An unknown action throws before any check runs.
		boolean l_checkRead = false;
		boolean l_checkAddNode = false;
		boolean l_checkSetProperty = false;
		boolean l_checkRemove = false;

		for (int i = 0; i < p_actions.length; i++)
		{
			if ("read".equals(p_actions[i]))
				l_checkRead = true;
			else if ("add_node".equals(p_actions[i]))
				l_checkAddNode = true;
			else if ("set_property".equals(p_actions[i]))
				l_checkSetProperty = true;
			else if ("remove".equals(p_actions[i]))
				l_checkRemove = true;
			else
				throw new RepositoryException("permission '" + p_actions[i] + "' unknown.");
		}

		// Adding a node or setting a property is checked on the parent, since the item being
		// created may not exist yet.
		if (l_checkAddNode || l_checkSetProperty)
		{
			XyItemInfo l_parentInfo = null;
			// Three forms are handled. A unique id with no path means the node itself, and its
			// parent is checked. A unique id plus one name means the id's node is the parent. A
			// path alone means the path's parent is checked.
			if (p_itemId.getUniqueID() != null)
			{
				// task: find parent, check permissions there
				Path l_relPath = p_itemId.getPath();
				XyItemInfo l_xi = getXyNodeInfoByJcrId(p_itemId.getUniqueID());
				if (l_relPath == null) // no relative path: the id denotes the node itself
				{
					l_parentInfo = getXyNodeInfoByPath(l_xi.getPath().getAncestor(1));
				}
				else
				{
					// Only a single name below the identified node is accepted; deeper relative
					// paths raise a RuntimeException, not a RepositoryException.
					if (l_relPath.getElements().length != 1)
						throw new RuntimeException("ItemId " + p_itemId + " not supported here (must be absolute path or UUID + one name)");

					l_parentInfo = l_xi;
				}
			}
			else
			{
				l_parentInfo = getXyNodeInfoByPath(p_itemId.getPath().getAncestor(1));
			}

			// Only the first and last flag positions are used here, the same order as the call
			// below, which fills the middle two.
			l_parentInfo.checkPermission(l_checkAddNode, false, false, l_checkSetProperty);
		}

		if (l_checkRead || l_checkRemove)
		{
			// Read and remove are checked on the item itself, so a missing item surfaces as
			// ItemNotFoundException from getXyItemInfo.
			XyItemInfo l_itemInfo = getXyItemInfo(p_itemId);
			l_itemInfo.checkPermission(false, l_checkRead, l_checkRemove, false);
		}
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#closeContext()
	 */
	@SuppressWarnings("boxing")
	public void closeContext()
	{
		// Listeners are stopped on every call, even when the context is already gone.
		removeEventListeners();

		// A null context marks a closed session, so a second call, such as the one from finalize
		// after an explicit close, only repeats the listener step.
		if (m_context != null)
		{
			// unlock everything in m_slm that is session scoped.
			for (Map.Entry<NodeId, LockInfo> l_entry : m_slm.getMapOfSessionLocks().entrySet())
			{
				NodeId l_nid = l_entry.getKey();
				LockInfo l_li = l_entry.getValue();
				// Only session-scoped locks are released here. A failed unlock is logged and
				// skipped, so the remaining locks and the commit still run.
				if (l_li.isSessionScoped())
				{
					try
					{
						XyNodeInfo l_xni = getXyNodeInfoByNodeId(l_nid);
						l_xni.unlock(m_slm);
					}
					catch (Exception ex)
					{
						LOG.debug("exception unlocking " + l_li.getLockToken(), ex);
						// swallow it.
					}
				}
			}

			try
			{
				// Commits the context's transaction, including the unlocks made just above.
				m_context.commitContext();
			}
			catch (BridelinException ex)
			{
				// a failed commit is only logged; the context is released anyway.
				LOG.debug("exception comitting the context", ex);
			}
			finally
			{
				// The release steps run whether or not the commit succeeded. Once m_context is
				// null, isLive returns false and getContext throws.
				ContextHousekeeping.removeContext(m_context);
				JCRFileSystemWrapper.invalidateCache(m_context);
				m_context = null;
				SessionInfoTracker.remove(this);
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#copy(org.apache.jackrabbit.spi.NodeId, org.apache.jackrabbit.spi.NodeId, org.apache.jackrabbit.spi.Name)
	 */
	public void copy(NodeId p_from,
			NodeId p_parentOfTarget,
			Name p_newName) throws RepositoryException
	{
		// Both ends are resolved before the type test, so a missing source or target parent gives
		// ItemNotFoundException rather than ConstraintViolationException.
		XyNodeInfo l_src = getXyNodeInfoByNodeId(p_from);
		XyNodeInfo l_dst = getXyNodeInfoByNodeId(p_parentOfTarget);
		// Only resource nodes can be copied. System, version, definition and user nodes are
		// rejected.
		if (l_src instanceof WfsResourceNodeInfoImpl)
		{
			((WfsResourceNodeInfoImpl)l_src).copy(l_dst, p_newName);
		}
		else
			throw new ConstraintViolationException("copy not supported on this node type");
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getContext()
	 */
	public Context getContext() throws RepositoryException
	{
		// Guards against use after closeContext has set the context to null.
		if (m_context == null)
			throw new RepositoryException("SessionInfo not valid anymore");
		return m_context;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getCredentials()
	 */
	public Credentials getCredentials()
	{
		return m_credentials;

	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getIdMapper()
	 */
	public IdMapper getIdMapper()
	{
		// The mapper is static, so every session uses the same one.
		return SessionInfoImpl.IDMAPPER;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getVirtualServer()
	 */
	public VirtualServer getVirtualServer()
	{
		return m_vs;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getFileSystemEntryForJcrId(java.lang.String)
	 */
	public FileSystemEntry getFileSystemEntryForJcrId(String p_jcrid) throws RepositoryException
	{
		// Two steps: the jcr id is mapped to a storage entry id, which is then looked up. An
		// unknown entry id ends in ItemNotFoundException.
		String l_entryid = SessionInfoImpl.IDMAPPER.getFileSystemEntryIdForJcrId(p_jcrid);
		return getFileSystemEntryForBridelinId(l_entryid);
	}


	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getFileSystemEntry(java.lang.String)
	 */
	public FileSystemEntry getFileSystemEntry(String p_path) throws RepositoryException
	{
		try
		{
			// A missing entry becomes PathNotFoundException. A storage exception first rolls back
			// the context's current transaction and is then mapped.
			FileSystemEntry l_fse = JCRFileSystemWrapper.findEntry(m_vs, p_path, false, m_context);
			if (l_fse == null) throw new PathNotFoundException(p_path);
			return l_fse;
		}
		catch (BridelinException ex)
		{
			resetContext();
			throw ExceptionMapper.map(ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getXyNodeInfoByJcrId(java.lang.String)
	 */
	public XyNodeInfo getXyNodeInfoByJcrId(String p_jcrid) throws RepositoryException
	{
		// A hit needs the same id as the last cached lookup, made less than 100 ms ago; anything
		// else goes to storage.
		XyNodeInfo l_result = getCache(p_jcrid);
		if (l_result != null) return l_result;

		FileSystemEntry l_fse = getFileSystemEntryForJcrId(p_jcrid);
		if (l_fse == null) throw new ItemNotFoundException();

		NodeInfoFactory l_nif = NodeInfoFactory.getInstance();
		// The entry name is the entry's full path, so the node info's path is complete.
		Path l_path = PR.getQPath(NameMapper.internal2jcr(l_fse.getName()));
		// The factory picks the kind of node info from the jcr id and the entry.
		l_result = l_nif.getNodeInfo(p_jcrid, l_path, l_fse);

		// The cache holds only this latest result, replacing whatever was there.
		putCache(p_jcrid, l_result);
		return l_result;
	}


	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getXyNodeInfoByNodeId(org.apache.jackrabbit.spi.NodeId)
	 */
	public XyNodeInfo getXyNodeInfoByNodeId(NodeId p_id) throws RepositoryException
	{
		if (p_id.getUniqueID() != null)
		{
			// "refreshme" is a reserved unique id. It performs no lookup: it clears the cache,
			// rolls back the context and always throws ItemNotFoundException, so it is used only
			// for that side effect.
			if ("refreshme".equals(p_id.getUniqueID()))
			{
				try
				{
					invalidateCache();
					m_context.rollbackContext();
				}
				catch (@SuppressWarnings("unused") BridelinException x)
				{
					// ignore
				}
				throw new ItemNotFoundException("does not exist");
			}
			Path l_relpath = p_id.getPath();

			XyNodeInfo l_xni = getXyNodeInfoByJcrId(p_id.getUniqueID());
			if (l_relpath != null)
			{
				// The relative part is appended to the identified node's path and resolved by
				// path. For example, the id of /a/b with relative path c/d resolves /a/b/c/d.
				Path l_abspath = Consts.PF.create(l_xni.getPath(), l_relpath, true);
				l_xni = getXyNodeInfoByPath(l_abspath);
			}
			return l_xni;
		}
		else
			return getXyNodeInfoByPath(p_id.getPath());
	}

	/**
	 * Resolves the node info for an absolute path, including the nodes below jcr:system.
	 *
	 */
	public XyNodeInfo getXyNodeInfoByPath(Path p_path) throws RepositoryException
	{
		// Element 0 of an absolute path is the root, so element 1 is the first real name.
		// /jcr:system/x is a system path, while /docs/x and / are not.
		boolean l_inSystem = !p_path.denotesRoot() && NameConstants.JCR_SYSTEM.equals(p_path.getElements()[1].getName());
		// check for underlying storage.
		if (!l_inSystem)
		{
			try
			{
				// a jcr:content node is resolved through its parent resource
				boolean l_isContentNode = p_path.getNameElement().getName().equals(NameConstants.JCR_CONTENT);
				// For /docs/report.txt/jcr:content, the entry /docs/report.txt is fetched and
				// given a content id. /docs/report.txt itself gets a resource id for the same
				// entry.
				Path l_realPath = l_isContentNode ? p_path.getAncestor(1) : p_path;

				// PR accepts only names in the empty namespace, so jcr:content must be stripped
				// first. Any other prefixed element throws NamespaceException, which becomes
				// ItemNotFoundException below.
				String l_path = PR.getJCRPath(l_realPath);

				// Path lookups go straight to storage and never use the jcr id cache.
				FileSystemEntry l_fse = getFileSystemEntry(NameMapper.jcr2internal(l_path));
				NodeInfoFactory l_nif = NodeInfoFactory.getInstance();
				String l_jcrid = l_isContentNode ? SessionInfoImpl.IDMAPPER.forContent(l_fse) : SessionInfoImpl.IDMAPPER
						.forResource(l_fse);
				return l_nif.getNodeInfo(l_jcrid, l_realPath, l_fse);
			}
			catch (NamespaceException ex)
			{
				// prevents the search for /jcr:something to blow up.
				throw new ItemNotFoundException();
			}
		}

		// Nodes below jcr:system are resolved by depth: 1 is /jcr:system, 2 is jcr:nodetypes,
		// jcr:versionStorage or xyt:userStorage, 3 is a node type definition, a version history or a
		// user, 4 is an item definition or a version, 5 is a frozen node and 6 is its jcr:content.
		// Any other combination ends in ItemNotFoundException.
		int l_depth = p_path.getDepth();
		// Depth counts the elements below the root, so /jcr:system has depth 1.
		Name l_name = p_path.getNameElement().getName();
		int l_index = p_path.getNameElement().getIndex();
		// With this default, /jcr:system and /jcr:system[1] match the same cases below.
		if (l_index == Path.INDEX_UNDEFINED) l_index = Path.INDEX_DEFAULT; // no index means the first sibling

		switch (l_depth)
		{
		case 1: // support /jcr:system
			if (NameConstants.JCR_SYSTEM.equals(l_name) && l_index == Path.INDEX_DEFAULT)
				return SimpleSystemNodeInfoImpl.getInstance(p_path, null);
			break;
		case 2:
			// only jcr:nodetypes, jcr:versionStorage and xyt:userStorage are supported here
			if (NameConstants.JCR_NODETYPES.equals(l_name) && l_index == Path.INDEX_DEFAULT)
			{
				// Primary and mixin definitions are merged into one set, which drops duplicates.
				Set<QNodeTypeDefinition> l_defs = new HashSet<QNodeTypeDefinition>();
				l_defs.addAll(m_qntdfac.getPrimaryNodeTypes());
				l_defs.addAll(m_qntdfac.getMixinNodeTypes());
				return SimpleSystemNodeInfoImpl.getInstance(p_path, l_defs);
			}
			if ((NameConstants.JCR_VERSIONSTORAGE.equals(l_name) || NameConstants.XYT_USERSTORAGE.equals(l_name)) && l_index == Path.INDEX_DEFAULT)
				return SimpleSystemNodeInfoImpl.getInstance(p_path, null);
			break;
		case 3:
			// Depths 3 to 6 first resolve their parent by recursion, so a depth 6 lookup walks
			// through every ancestor. A missing ancestor ends the chain with
			// ItemNotFoundException.
			XyNodeInfo l_parent = getXyNodeInfoByPath(p_path.getAncestor(1));
			// The parent's node type selects the branch. Under the node types node, an unknown
			// type name breaks out to the final throw.
			if (NameConstants.QN_XYT_WFSNODETYPES.equals(l_parent.getNodetype()) && l_index == Path.INDEX_DEFAULT)
			{
				QNodeTypeDefinition l_def = m_qntdfac.get(l_name);
				if (l_def == null) break;
				return NodeTypeDefNodeInfoImpl.getInstance(l_def);
			}
			else if (NameConstants.QN_XYT_WFSVERSIONSTORAGE.equals(l_parent.getNodetype())
					&& (l_name.getNamespaceURI() == null || l_name.getNamespaceURI().equals("")))
			{
				// version history node.
				String l_jcrid = l_name.getLocalName();
				// Only file entries get a version history node; any other name falls through to
				// ItemNotFoundException.
				if (SessionInfoImpl.IDMAPPER.isVersionHistoryNode(l_jcrid))
				{
					FileSystemEntry l_fse = getFileSystemEntryForJcrId(l_jcrid);
					if (l_fse instanceof FileSystemFile)
					{
						return VersionHistoryNodeInfoImpl.getInstance(l_jcrid, (FileSystemFile)l_fse);
					}
				}
			}
			else if (NameConstants.QN_XYT_WFSUSERSTORAGE.equals(l_parent.getNodetype())
					&& (l_name.getNamespaceURI() == null || l_name.getNamespaceURI().equals("")))
			{
				// a user, by login id
				try
				{
					// A user node is named by login id. If no user is found, this falls through to
					// the final throw; a lookup error is mapped instead.
					UserBase l_user = PrincipalManager.findUserFromLoginID(l_name.getLocalName(), null);
					if (l_user != null) return UserNodeInfoImpl.getInstance(p_path, l_user, getVirtualServer());
				}
				catch (BridelinException ex)
				{
					throw ExceptionMapper.map(ex);
				}
			}
			break;
		case 4:
			XyNodeInfo l_parent4 = getXyNodeInfoByPath(p_path.getAncestor(1));

			// below a node type definition: property and child node definitions
			if (l_parent4 instanceof NodeTypeDefNodeInfoImpl)
			{
				QNodeTypeDefinition l_def = ((NodeTypeDefNodeInfoImpl)l_parent4).getQNodeTypeDefinition();
				if (NameConstants.JCR_PROPERTYDEFINITION.equals(l_name))
				{
					QPropertyDefinition[] l_pd = l_def.getPropertyDefs();
					// The sibling index is 1-based: jcr:propertyDefinition[2] maps to l_pd[1]. An
					// index past the array end breaks to the final throw.
					if (l_index <= l_pd.length)
						return ItemDefNodeInfoImpl.getInstance(l_pd[l_index - 1], l_index);
				}
				else if (NameConstants.JCR_CHILDNODEDEFINITION.equals(l_name))
				{
					QNodeDefinition[] l_nd = l_def.getChildNodeDefs();
					if (l_index <= l_nd.length)
						return ItemDefNodeInfoImpl.getInstance(l_nd[l_index - 1], l_index);
				}

			}
			else if (l_parent4 instanceof VersionHistoryNodeInfoImpl)
			{
				// A version history node is named by its jcr id, which leads back to the versioned
				// file.
				String l_vhrjcrid = l_parent4.getName().getLocalName();
				// making a strong assumption that the resource itself always exists
				FileSystemEntry l_fse = getFileSystemEntryForJcrId(l_vhrjcrid);
				if (l_fse instanceof FileSystemFile)
				{
					if (NameConstants.JCR_ROOTVERSION.equals(l_name))
					{
						// The root version always uses the fixed version name "root".
						String l_jcrid = SessionInfoImpl.IDMAPPER.forVersion(l_fse, "root");
						return VersionNodeInfoImpl.getInstance(p_path, l_jcrid, (FileSystemFile)l_fse, "root");
					}
					if (NameConstants.JCR_VERSIONLABELS.equals(l_name))
					{
						return VersionLabelsNodeInfoImpl.getInstance(p_path, l_vhrjcrid, (FileSystemFile)l_fse);
					}
					if ((l_name.getNamespaceURI() == null || l_name.getNamespaceURI().equals(""))
							&& SessionInfoImpl.IDMAPPER.isVersionNode(l_name.getLocalName()))
					{
						// ensure the hash part and the resource are the same as the one represented here
						String l_version = SessionInfoImpl.IDMAPPER.getVersionNameFromJcrId(l_name.getLocalName());
						String l_fsid = SessionInfoImpl.IDMAPPER.getFileSystemEntryIdForJcrId(l_name.getLocalName());
						// The entry id inside the version's jcr id must match this history's file.
						// A version id of another file is not served here, and a mismatch ends in
						// ItemNotFoundException.
						if (l_fsid.equals(l_fse.getEntryID()))
						{
							String l_jcrid = SessionInfoImpl.IDMAPPER.forVersion(l_fse, l_version);
							return VersionNodeInfoImpl.getInstance(p_path, l_jcrid, (FileSystemFile)l_fse, l_version);
						}
					}
				}
			}
			break;
		case 5:
			XyNodeInfo l_parent5 = getXyNodeInfoByPath(p_path.getAncestor(1));

			if (l_parent5 instanceof VersionNodeInfoImpl)
			{
				// The version node's unique id carries both the file and the version name, and the
				// mapper extracts each one.
				String l_vjcrid = l_parent5.getId().getUniqueID();
				FileSystemEntry l_fse = getFileSystemEntryForJcrId(l_vjcrid);

				if (NameConstants.JCR_FROZENNODE.equals(l_name) && (l_fse instanceof FileSystemFile))
				{
					String l_version = SessionInfoImpl.IDMAPPER.getVersionNameFromJcrId(l_vjcrid);
					String l_jcrid = SessionInfoImpl.IDMAPPER.forFrozenNode(l_fse, l_version);
					return FrozenNodeInfoImpl.getInstance(p_path, l_jcrid, (FileSystemFile)l_fse, l_version);
				}
			}
			break;
		case 6:
			XyNodeInfo l_parent6 = getXyNodeInfoByPath(p_path.getAncestor(1));

			if (l_parent6 instanceof FrozenNodeInfoImpl)
			{
				// make sure that the frozen node I'm creating belongs to the right version
				Name l_versionName = l_parent6.getPath().getAncestor(1).getNameElement().getName();
				// the root version has no frozen content
				if (!l_versionName.equals(NameConstants.JCR_ROOTVERSION))
				{
					String l_vjcrid = l_versionName.getLocalName();
					FileSystemEntry l_fse = getFileSystemEntryForJcrId(l_vjcrid);

					if (NameConstants.JCR_CONTENT.equals(l_name))
					{
						String l_version = SessionInfoImpl.IDMAPPER.getVersionNameFromJcrId(l_vjcrid);
						String l_jcrid = SessionInfoImpl.IDMAPPER.forFrozenContent(l_fse, l_version);
						return ContentNodeInfoImpl.getInstance(l_jcrid, p_path, (FileSystemFile)l_fse, l_version);
					}
				}
			}
			break;
		default:
			break;
		}

		// Every unmatched system path ends here; the message includes the path and its depth.
		throw new ItemNotFoundException(p_path + " (depth " + l_depth + ")");
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getQNodeTypeDefinitionFactory()
	 */
	public QNodeTypeDefinitionFactory getQNodeTypeDefinitionFactory() throws RepositoryException
	{
		return m_qntdfac;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getXySessionLockManager()
	 */
	public XySessionLockManager getXySessionLockManager()
	{
		return m_slm;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#move(org.apache.jackrabbit.spi.NodeId, org.apache.jackrabbit.spi.NodeId, org.apache.jackrabbit.spi.Name)
	 */
	public void move(NodeId p_from,
			NodeId p_parentOfTarget,
			Name p_newName) throws RepositoryException
	{
		// Works exactly like copy: both ends are resolved first, and only resource nodes are
		// accepted.
		XyNodeInfo l_src = getXyNodeInfoByNodeId(p_from);
		XyNodeInfo l_dst = getXyNodeInfoByNodeId(p_parentOfTarget);
		if (l_src instanceof WfsResourceNodeInfoImpl)
		{
			((WfsResourceNodeInfoImpl)l_src).move(l_dst, p_newName);
		}
		else
			throw new ConstraintViolationException("move not supported on this node type");
	}

	/**
	 * get the WFS-normalized java.text.DateFormat.
	 * It encapsulates:<ol>
	 * <li>All times in GMT (<code>TimeZone.getTimeZone("GMT")</code>)
	 * <li>Date format pattern <code>yyyy-MM-dd'T'HH:mm:ss'Z'</code>
	 * </ol>
	 */
	public DateFormat getDavDateFormat()
	{
		// The format is created lazily, once per session, by internalGetDavDateFormat.
		return internalGetDavDateFormat();
	}

	/**
	 * Returns true as long as the context of this session has not been closed.
	 *
	 */
	public boolean isLive()
	{
		// Stays true from construction until closeContext sets the context to null.
		return m_context != null;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#createSubscription(org.apache.jackrabbit.spi.EventFilter[])
	 */

	public Subscription createSubscription(EventFilter[] p_filters) throws RepositoryException
	{
		// The listener joins the set before it starts, so closeContext also stops one whose start
		// threw.
		WfsEventListener l_listener = WfsEventListener.getInstance(this, p_filters);
		m_eventListeners.add(l_listener);

		l_listener.startListener();

		return l_listener;
	}

	public void deleteSubscription(WfsEventListener p_listener)
	{
		// The listener is stopped before being dropped from the set, so closeContext will not stop
		// it again.
		p_listener.stopListener();
		m_eventListeners.remove(p_listener);
	}

	/**
	 * increment the internal commit counter and store it in the context properties.
	 */
	public synchronized void incrementCommitCounter()
	{
		// The counter is synchronized and stored in the context as hex; for example, the 26th
		// commit stores "1a".
		m_commitcnt++;

		m_context.getProperties().setProperty(CTX_PROPERTY_TX_CNT, Long.toHexString(m_commitcnt));
	}

	/**
	 * Invalidates the cached node info at the end of a transaction, and dispatches the save event
	 * that releases this transaction's events to the listeners.
	 */
	public void finishTransaction()
	{
		invalidateCache();
		// The cache is cleared before the save event goes out with this session's context.
		StorageServerEventBroker.dispatchCustomEvent(JcrSaveEvent.getInstance(), m_context);
	}


	/** Finalizer that ensures that we are indeed closing this context. */
	@Override
	protected void finalize() throws Throwable
	{
		// An error is logged only for a session that was never closed; the message includes the
		// construction stack when one exists.
		if (m_context != null)
		{
			if (m_calledFrom == null)
			{
				LOG.error("finalize occurs on open Session");
			}
			else
			{
				LOG.error("finalize occurs on open Session, calling stack is...:", m_calledFrom);
			}
		}
		// Safe to repeat after an explicit close: only the listeners are stopped again.
		closeContext();
	}

	/**
	 * returns the stack that constructed this thing.
	 *
	 */
	@CheckForNull
	public Exception getCallingStack()
	{
		// The exception is never thrown; its stack trace records the call that created this
		// session.
		return m_calledFrom;
	}

	private static final Logger LOG = LoggerFactory.getLogger(SessionInfoImpl.class);

	/** the access context we impersonate */
	@Nullable
	private Context m_context;

	/** commit counter */
	private long m_commitcnt = 0L;

	private final VirtualServer m_vs;
	private final String m_workspaceName;
	private final Credentials m_credentials;
	private final XySessionLockManager m_slm;
	/**
	 * Wraps the context's previous file system security manager together with the lock manager.
	 */
	private final JCRSecurityManager m_sm;
	@Nullable private final Exception m_calledFrom;
	/**
	 * Static, so every session shares it.
	 */
	private static final IdMapper IDMAPPER = IdMapper.getInstance();
	private final QNodeTypeDefinitionFactory m_qntdfac;
	/**
	 * Filled by createSubscription, and emptied only by deleteSubscription.
	 */
	private final Set<WfsEventListener> m_eventListeners = new HashSet<WfsEventListener>();

	/**
	 * Constructor.
	 *
	 * @throws RepositoryException
	 */
	private SessionInfoImpl(XyNamespaceRegistry p_nsreg,
			VirtualServer p_vs,
			@Nullable /* means default ⇒ p_workspaceName=""*/ String p_workspaceName,
			@Nullable Credentials p_credentials) throws RepositoryException
	{
		// Only the default workspace is accepted, either null or "". Any other name, such as
		// "ws1", throws before authentication.
		if (p_workspaceName != null && !"".equals(p_workspaceName)) throw new NoSuchWorkspaceException();
		try
		{
			UserBase l_user;
			// The type of the credentials selects the user. Admin credentials leave it null,
			// because their context comes from AdminUtil instead.
			if (p_credentials instanceof SimpleCredentials)
			{
				SimpleCredentials l_c = (SimpleCredentials)p_credentials;

				l_user = PrincipalManager.findUserFromLoginID(l_c.getUserID(), null);
				// The password characters become a String, then UTF-8 bytes for validation. An
				// UnsupportedEncodingException is wrapped further down.
				l_user.validateAuthenticator(new String(l_c.getPassword()).getBytes("UTF-8"));
			}
			else if (p_credentials instanceof NoPasswordCredentials)
			{
				NoPasswordCredentials l_c = (NoPasswordCredentials)p_credentials;
				l_user = PrincipalManager.findUserFromLoginID(l_c.getUserID(), null);

			}
			else if (p_credentials instanceof UserBaseCredentials)
			{

				UserBaseCredentials l_c = (UserBaseCredentials)p_credentials;
				l_user = l_c.getUserBase();

			}
			else if (p_credentials instanceof AdminCredentials)
			{
				l_user = null;
			}
			else
			{
				// Null credentials also end here, since instanceof is false for null.
				LOG.debug("unsupported Credentials class: " + p_credentials);
				throw new RepositoryException("unsupported Credentials class: " + p_credentials);
			}

			// kept so that finalize() can report where an unclosed session was opened.
			m_calledFrom = new Exception();
			m_vs = p_vs;

			Properties l_p = new Properties();
			// These properties are handed to ContextFactory for non-admin users.
			l_p.setProperty("from", "SessionInfoImpl");
			if (p_credentials instanceof AdminCredentials)
			{
				// The admin context is built only from the log IP address carried by the
				// credentials.
				m_context = AdminUtil.getContextForAdmin(((AdminCredentials)p_credentials)
						.getLogIPAddress());
			}
			else
			{
				m_context = ContextFactory.create(l_user, l_p);
			}

			// Each session gets a random UUID, stored as a context property.
			m_context.getProperties().setProperty(XySessionInfo.CTX_PROPERTY_SESSION_ID,
					UUID.randomUUID().toString());

			m_slm = SessionLockManagerImpl.getInstance();
			// The new security manager is created from the context's current one and then
			// installed back into the context, so file system checks pass through it.
			m_sm = JCRSecurityManager.getInstance(m_context.getContextFileSystemSecurityManager6(), m_slm);
			m_context.setFileSystemSecurityManager6(m_sm);

			// null means the default workspace "", which jcr2spi reads back as the workspace name.
			m_workspaceName = p_workspaceName == null ? "" : p_workspaceName;
			m_credentials = p_credentials;

			// The factory receives this session while it is still being constructed, so it comes
			// after the context and lock manager are set.
			m_qntdfac = QNodeTypeDefinitionFactory.getFactory(this);

			try
			{
				// Makes sure namespace prefixes exist for the virtual server's document classes;
				// failures are mapped.
				p_nsreg.ensurePrefixesForDocumentClasses(m_vs);
			}
			catch (BridelinException ex)
			{
				throw ExceptionMapper.map(ex);
			}
		}
		catch (BridelinException ex)
		{
			throw ExceptionMapper.map(ex);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new RepositoryException(ex);
		}
		finally
		{
			// Runs on success and failure alike, so a new session starts with no open transaction.
			// It does nothing if the context was never created.
			resetContext();
		}
	}

	// rolls back the current transaction of the context, if any.
	private void resetContext()
	{
		try
		{
			// The null check covers both closed sessions and a constructor that failed before
			// creating the context.
			if (m_context != null) m_context.rollbackContext();
		}
		catch (@SuppressWarnings("unused") BridelinException ex)
		{
			LOG.error("can't rollback", ex);
			// swallow it.
		}
	}


	private void removeEventListeners()
	{
		// Only stops the listeners; the set keeps its entries.
		for (WfsEventListener l_listener : m_eventListeners)
		{
			l_listener.stopListener();
		}
	}



	private FileSystemEntry internalGetFileSystemEntryById(String p_id) throws RepositoryException
	{
		try
		{
			// An entry id that fails numeric parsing is reported as not found. A null result or a
			// storage error also ends in an exception, so a null is never returned.
			FileSystemEntry l_fse = JCRFileSystemWrapper.findEntryFromEntryID(m_vs, p_id, m_context);
			if (l_fse == null) throw new ItemNotFoundException("no item found for entry id: " + p_id);
			return l_fse;
		}
		catch (NumberFormatException ex)
		{
			throw new ItemNotFoundException("no item found for entry id: " + p_id, ex);
		}
		catch (BridelinException ex)
		{
			resetContext();
			throw ExceptionMapper.map(ex);
		}
	}

	private FileSystemEntry getFileSystemEntryForBridelinId(String p_entryId)
			throws RepositoryException
	{
		return internalGetFileSystemEntryById(p_entryId);
	}

	/**
	 * Find a XyItemInfo for the given 170 ItemId, throw if not found.
	 *
	 */
	private XyItemInfo getXyItemInfo(ItemId p_id) throws RepositoryException
	{
		// Nodes and properties are told apart by denotesNode and then resolved separately.
		if (p_id.denotesNode()) return getXyNodeInfoByNodeId((NodeId)p_id);
		else return getXyPropertyInfoByPropertyId((PropertyId)p_id);
	}

	/* (non-Javadoc)
	 * @see com.bridelin.jcr.spi.XySessionInfo#getXyPropertyInfoByPropertyId(org.apache.jackrabbit.spi.PropertyId)
	 */
	public XyPropertyInfo getXyPropertyInfoByPropertyId(PropertyId p_id) throws RepositoryException
	{
		// A property is found through its parent node. If absent, the message has the form
		// parentPath/@name.
		XyNodeInfo l_xni = getXyNodeInfoByNodeId(p_id.getParentId());
		XyPropertyInfo l_xpi = l_xni.getXyPropertyInfo(p_id.getName());
		if (l_xpi == null) // not found,throw
		{
			throw new ItemNotFoundException(l_xni.getPath() + "/@" + p_id.getName());
		}
		return l_xpi;
	}


	/**
	 * A NamespaceResolver for the namespaces of xytID (not allowed here).
	 *
	 */
	private static class NoNamespaceResolver implements NamespaceResolver
	{
		public NoNamespaceResolver()
		{
		}

		/**
		 * {@inheritDoc}
		 */
		public String getJCRName(Name p_qName) throws NamespaceException
		{
			// Only names in the null or empty namespace convert; for example, the local name "abc"
			// becomes "abc".
			if (null == p_qName.getNamespaceURI()
					|| "".equals(p_qName.getNamespaceURI())) return p_qName.getLocalName();
			throw new NamespaceException("prefixes not supported here");
		}

		/**
		 * {@inheritDoc}
		 */
		public String getPrefix(String p_uri) throws NamespaceException
		{
			if (null == p_uri || "".equals(p_uri)) return "";
			throw new NamespaceException(p_uri);
		}

		/**
		 * {@inheritDoc}
		 */
		public Name getName(String p_jcrName) throws NamespaceException
		{
			// "abc" becomes a Name in the empty namespace, while "x:abc" throws.
			if (p_jcrName.indexOf(':') >= 0) throw new NamespaceException("prefixed names not allowed here");
			return Consts.NF.create("", p_jcrName);
		}


		/**
		 * {@inheritDoc}
		 */
		public String getURI(String p_prefix) throws NamespaceException
		{
			// Only the empty prefix maps to a namespace, the empty URI.
			if (null == p_prefix || "".equals(p_prefix)) return "";
			throw new NamespaceException();
		}
	}

	/**
	 * a NamespaceResolver that accepts only the empty namespace.
	 */
	private static final NamespaceResolver NONSRESOLVER = new NoNamespaceResolver();
	/**
	 * Name and path resolvers built on NONSRESOLVER, so they reject every prefixed name.
	 */
	private static final NameResolver NR = new ParsingNameResolver(Consts.NF, NONSRESOLVER);
	/**
	 * Converts between jcr path strings and Path objects for storage lookups and jcr id paths.
	 */
	private static final PathResolver PR = new ParsingPathResolver(Consts.PF, NR);

	/**
	 * Created on first use by internalGetDavDateFormat.
	 */
	@Nullable private DateFormat m_davDateFormat = null;

	static
	{
		// Records this class's version string with ClassVersionCache when the class loads.
		ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/SessionInfoImpl.java#83 $");
	}

	private DateFormat internalGetDavDateFormat()
	{
		// Built once per session and then reused on every later call.
		if (m_davDateFormat == null)
		{
			m_davDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// With the zone fixed to GMT, the literal Z at the end of the pattern matches the
			// printed times.
			m_davDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return m_davDateFormat;
	}

	/**
	 * Null means the cache is empty; getCache then always misses.
	 */
	@Nullable private String m_cacheLastId;

	private XyNodeInfo m_cacheLastNi;

	/**
	 * Set when the entry is stored, not when it is read.
	 */
	private long m_cacheLastMs;

	public void invalidateCache()
	{
		// Clearing the id is enough, since getCache compares ids before anything else. The old
		// node info object stays referenced.
		m_cacheLastId = null;
	}

	private void putCache(String p_id, XyNodeInfo p_ni)
	{
		m_cacheLastId = p_id;
		m_cacheLastNi = p_ni;
		// Hits do not refresh this timestamp, so an entry lives 100 ms after it is stored, however
		// often it is read.
		m_cacheLastMs = System.currentTimeMillis();
	}

	// the last resolved node info is reused for 100 ms
	@SuppressWarnings("boxing")
	@CheckForNull
	private XyNodeInfo getCache(String p_id)
	{
		// A null cached id never equals a real id, so an empty cache always misses.
		if (!p_id.equals(m_cacheLastId)) return null;
		// Example: an entry cached at time t is returned at t+99 ms and missed at t+100 ms.
		if (System.currentTimeMillis() - m_cacheLastMs < 100L) return m_cacheLastNi;
		else return null;
	}
}
