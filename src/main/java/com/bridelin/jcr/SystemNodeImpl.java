/*
 * Resolves paths in the jcr:system subtree to node objects, and represents the folder, node type,
 * item definition and user nodes found there. getInstance picks a case by path length and first
 * resolves the parent path recursively, so an invalid ancestor raises PathNotFoundException before
 * the last name is examined. Version history, version and frozen nodes are fetched from the
 * session by JCR id instead of built here. Each private constructor hands AbstractNodeImpl a
 * different node info object, and getNodes turns that info's child entries back into paths fed
 * through getInstance again.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.nodetype.XyNodeDefinition;
import com.bridelin.jcr.nodetype.XyNodeType;
import com.bridelin.jcr.nodetype.XyPropertyDefinition;
import com.bridelin.jcr.spi.ItemDefNodeInfoImpl;
import com.bridelin.jcr.spi.NodeTypeDefNodeInfoImpl;
import com.bridelin.jcr.spi.SimpleSystemNodeInfoImpl;
import com.bridelin.jcr.spi.UserNodeInfoImpl;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.version.Version;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;

/**
 * <p>SystemNodeImpl implements several types of node: the basic nodes in the
 * jcr:system hierarchy (jcr:system, jcr:nodetypes, and
 * jcr:versionStorage), the node type nodes (jcr:nodetypes/*), the property
 * and child node definition nodes of a node type, and user nodes.</p>
 */
public final class SystemNodeImpl extends AbstractNodeImpl
{
	static
	{ ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/SystemNodeImpl.java#66 $"); }

	/** the node type represented by a jcr:nodetypes child node, null for other nodes */
	@Nullable private final NodeType m_nodeType;

	/**
	 *
	 * @param p_session the session this item will be part of
	 * @param p_path the path of the item to be represented
	 * @return the item
	 * @throws PathNotFoundException if <code>p_path</code> is not valid
	 * @throws RepositoryException if some other problem is reported
	 */
	public static XyNode getInstance(XySession p_session, Path p_path) throws RepositoryException
	{
		// The path length (depth + 1) picks the level within the jcr:system tree; length 2 is
		// jcr:system itself and deeper levels nest below it.
		int l_length = p_path.getLength();
		Name l_name = p_path.getNameElement().getName();
		// Lengths outside 2 to 6, such as the root path or anything deeper than a frozen node,
		// reach the default branch and end in PathNotFoundException.
		switch (l_length)
		{
			case 2:
				// jcr:system
				if (l_name.equals(NameConstants.JCR_SYSTEM))
					return new SystemNodeImpl(p_session, p_path,
							NameConstants.JCR_SYSTEM);
				break;

			// The result of the parent lookup is ignored; it is made only so that a path such as
			// /other/jcr:nodetypes fails, because its length-2 ancestor is not jcr:system.
			case 3:
				// jcr:nodetypes, jcr:versionStorage, or the user storage
				getInstance(p_session, p_path.getAncestor(1));

				if (l_name.equals(NameConstants.JCR_NODETYPES))
					return new SystemNodeImpl(p_session, p_path, NameConstants.JCR_NODETYPES);

				if (l_name.equals(NameConstants.JCR_VERSIONSTORAGE))
					return new SystemNodeImpl(p_session, p_path, NameConstants.JCR_VERSIONSTORAGE);

				if (l_name.equals(NameConstants.XYT_USERSTORAGE))
					return new SystemNodeImpl(p_session, p_path, NameConstants.XYT_USERSTORAGE);
				break;

			// The resolved parent's node info name decides which kind of child to look for; if no
			// branch returns, the break leads to PathNotFoundException.
			case 4:
				// /jcr:system/jcr:nodetypes/blah:xyz, or /jcr:system/jcr:versionStorage/uuid, or a user below the user storage

				Name l_parentName = getInstance(p_session, p_path.getAncestor(1)).getXyNodeInfo().getName();

				// /jcr:system/jcr:nodetypes/blah:xyz
				if (l_parentName.equals(NameConstants.JCR_NODETYPES))
				{
					try
					{
						NodeType l_nt = p_session.getNodeTypeManager().getNodeType(l_name);
						return new SystemNodeImpl(p_session, p_path, l_nt);
					}
					catch (NoSuchNodeTypeException ex)
					{
						// An unknown node type name is reported as a missing path rather than as a
						// node type error.
						throw new PathNotFoundException(ex);
					}
				}

				// /jcr:system/jcr:versionStorage/uuid
				if (l_parentName.equals(NameConstants.JCR_VERSIONSTORAGE))
				{
					String l_ns = l_name.getNamespaceURI();
					String l_uuid = l_name.getLocalName();
					// Version history children are addressed by a bare JCR id in the empty
					// namespace; any other name falls through, fails the user storage test and
					// ends in PathNotFoundException.
					if ((l_ns == null || l_ns.length() == 0) &&
						p_session.getSessionInfo().getIdMapper().isVersionHistoryNode(l_uuid))
					{
						return p_session.getXyNodeByJcrId(l_uuid);
					}
				}

				// username
				if (l_parentName.equals(NameConstants.XYT_USERSTORAGE))
				{
					if (l_name.getNamespaceURI() == null || l_name.getNamespaceURI().equals(""))
					{
						String l_username = l_name.getLocalName();
						try
						{
							UserBase l_user = PrincipalManager.findUserFromLoginID(l_username, null);
							// An unknown login id leaves the switch and gives
							// PathNotFoundException; a BridelinException from the lookup is
							// translated by ExceptionMapper.
							if (l_user == null)
								break;

							return new SystemNodeImpl(p_session, p_path, l_user);
						}
						catch (BridelinException ex)
						{
							throw ExceptionMapper.map(ex);
						}
					}
				}
				break;

			case 5:
				// /jcr:system/jcr:versionStorage/uuid/node, or /jcr:system/jcr:nodetypes/blah:xyz/node

				XyNode l_parent = getInstance(p_session, p_path.getAncestor(1));

				// Below a version history, jcr:rootVersion and jcr:versionLabels are mapped
				// through the IdMapper from the history's file system entry id with the markers
				// "root" and "labels"; VersionHistoryImpl.getRootVersion builds the same root
				// version id from its file.
				if (l_parent instanceof VersionHistoryImpl)
				{
					if (NameConstants.JCR_ROOTVERSION.equals(l_name))
					{
						String l_vhuuid = l_parent.getUUID();
						return p_session.getXyNodeByJcrId(p_session.getSessionInfo().getIdMapper().forVersion(
							p_session.getSessionInfo().getIdMapper().getFileSystemEntryIdForJcrId(l_vhuuid), "root"));
					}
					if (NameConstants.JCR_VERSIONLABELS.equals(l_name))
					{
						String l_vhuuid = l_parent.getUUID();
						return p_session.getXyNodeByJcrId(p_session.getSessionInfo().getIdMapper().forVersion(
							p_session.getSessionInfo().getIdMapper().getFileSystemEntryIdForJcrId(l_vhuuid), "labels"));
					}

					String l_ns = l_name.getNamespaceURI();
					String l_uuid = l_name.getLocalName();
					// Any other child must be a namespace-less version id whose file system entry
					// matches that of the parent history, so a version of another file cannot be
					// reached under this history even if its id is valid.
					if ((l_ns == null || l_ns.length() == 0) &&
						p_session.getSessionInfo().getIdMapper().isVersionNode(l_uuid) &&
						p_session.getSessionInfo().getIdMapper().getFileSystemEntryIdForJcrId(l_parent.getUUID()).equals(
						p_session.getSessionInfo().getIdMapper().getFileSystemEntryIdForJcrId(l_uuid)))
					{
						return p_session.getXyNodeByJcrId(l_uuid);
					}
					throw new PathNotFoundException(l_name + " not found in " + l_parent.getPath());
				}

				// /jcr:system/jcr:nodetypes/blah:xyz/jcr:propertyDefinition, or /jcr:system/jcr:nodetypes/blah:xyz/jcr:childNodeDefinition
				if (l_name.equals(NameConstants.JCR_PROPERTYDEFINITION))
				{
					PropertyDefinition[] l_pd =
						((SystemNodeImpl) l_parent).m_nodeType.getDeclaredPropertyDefinitions();
					int l_index = p_path.getNameElement().getIndex();
					// Path.INDEX_UNDEFINED is 0, so a name without an index becomes 1; the 1-based
					// index maps to the 0-based array, so jcr:propertyDefinition[2] selects
					// l_pd[1] and jcr:propertyDefinition alone selects l_pd[0].
					if (l_index == Path.INDEX_UNDEFINED) // no index means the first one
						l_index++;
					// An index past the declared definitions, such as [4] when three exist, skips
					// the return and reaches the PathNotFoundException below; the child node
					// definition branch keeps the same rules.
					if (l_index <= l_pd.length)
					{
						return new SystemNodeImpl(p_session, p_path, l_pd[l_index - 1], l_index);
					}
				}
				else if (l_name.equals(NameConstants.JCR_CHILDNODEDEFINITION))
				{
					NodeDefinition[] l_nd =
						((SystemNodeImpl) l_parent).m_nodeType.getDeclaredChildNodeDefinitions();
					int l_index = p_path.getNameElement().getIndex();
					if (l_index == Path.INDEX_UNDEFINED) // no index means the first one
						l_index++;
					if (l_index <= l_nd.length)
					{
						return new SystemNodeImpl(p_session, p_path, l_nd[l_index - 1], l_index);
					}
				}
				throw new PathNotFoundException(p_path.toString());

			case 6:
				// /jcr:system/jcr:versionStorage/uuid/version/jcr:frozenNode

				l_parent = getInstance(p_session, p_path.getAncestor(1));

				// Only jcr:frozenNode is valid below a version; its id is built from the version's
				// file system entry id and the version name read back from the version's own JCR
				// id.
				if (l_parent instanceof Version && NameConstants.JCR_FROZENNODE.equals(l_name))
				{
					String l_vuuid = l_parent.getUUID();
					String l_version = p_session.getSessionInfo().getIdMapper().getVersionNameFromJcrId(l_vuuid);
					return p_session.getXyNodeByJcrId(p_session.getSessionInfo().getIdMapper().forFrozenNode(
						p_session.getSessionInfo().getIdMapper().getFileSystemEntryIdForJcrId(l_vuuid), l_version));
				}

				throw new PathNotFoundException(p_path.toString());

			default:
				// others are not here
				break;
		}

		throw new PathNotFoundException();
	}

	/**
	 * @see javax.jcr.Node#getNodes()
	 */
	@Override
	public NodeIterator getNodes() throws RepositoryException
	{
		// Nodes without child entries get an iterator over the shared empty list, so no ArrayList
		// is allocated.
		List<XyNode> l_res = Collections.emptyList();

		Collection<ChildInfo> l_children = super.getXyNodeInfo().internalGetChildInfos();
		if (!l_children.isEmpty())
		{
			l_res = new ArrayList<XyNode>();
			for (ChildInfo l_ci : l_children)
			{
				// Each child path is rebuilt from the entry's name and same-name index and
				// resolved through getInstance, so children pass the same checks as a direct path
				// lookup; an entry that getInstance rejects makes the whole call throw.
				Path l_p = Consts.PF.create(
					getInternalPath(), l_ci.getName(), l_ci.getIndex(), true);
				l_res.add(getInstance(super.getXySession(), l_p));
			}
		}
		return new NodeIteratorAdapter(l_res);
	}

	/**
	 * @see javax.jcr.Node#hasNodes()
	 */
	public boolean hasNodes() throws RepositoryException
	{
		// The answer comes from the node info alone, without resolving any child as getNodes does.
		return super.getXyNodeInfo().hasChildNodes();
	}

	private SystemNodeImpl(XySession p_session, Path p_path, Name p_folderName) throws RepositoryException
	{
		// Like every constructor here, no id is passed; only the jcr:nodetypes folder receives the
		// node type definitions from the session's factory, and the other folders get null.
		super(p_session,
			null, // id
			SimpleSystemNodeInfoImpl.getInstance(
				p_path,
				NameConstants.JCR_NODETYPES.equals(p_folderName) ?
					p_session.getSessionInfo().getQNodeTypeDefinitionFactory()
					.getQNodeTypeDefinitions(null)
					: null
					)
			);
		m_nodeType = null;
	}

	private SystemNodeImpl(XySession p_session, Path p_path, NodeType p_nodeType) throws RepositoryException
	{
		// The node info is built from the internal definition, so the NodeType must be an
		// XyNodeType; the type is also kept in m_nodeType so getInstance can list its declared
		// definitions for child paths.
		super(p_session,
			null, // id
			NodeTypeDefNodeInfoImpl.getInstance(
				((XyNodeType) p_nodeType).getQNodeTypeDefinition()));
		m_nodeType = p_nodeType;
	}

	private SystemNodeImpl(XySession p_session, Path p_path, UserBase p_user) throws RepositoryException
	{
		// User nodes take their info from the path, the user record and the session's virtual
		// server.
		super(p_session,
			null, // id
			UserNodeInfoImpl.getInstance(p_path, p_user, p_session.getSessionInfo().getVirtualServer()));
		m_nodeType = null;
	}

	private SystemNodeImpl(XySession p_session, Path p_path, PropertyDefinition p_propertyDefinition, int p_index) throws RepositoryException
	{
		// The index stored with the definition is the 1-based sibling position computed in
		// getInstance.
		super(p_session,
			null, // id
			ItemDefNodeInfoImpl.getInstance(
				((XyPropertyDefinition) p_propertyDefinition).getQPropertyDefinition(),
				p_index)
			);
		m_nodeType = null;
	}
	
	private SystemNodeImpl(XySession p_session, Path p_path, NodeDefinition p_childNodeDefinition, int p_index) throws RepositoryException
	{
		super(p_session, 
			null, // id
			ItemDefNodeInfoImpl.getInstance(
				((XyNodeDefinition) p_childNodeDefinition).getQNodeDefinition(),
				p_index)
			);
		m_nodeType = null;
	}
}
