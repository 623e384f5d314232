/*
 * Presents the version history of one FileSystemFile as a JCR VersionHistory node. Its id comes
 * from the session's IdMapper for the file; its children are a jcr:versionLabels node followed by
 * every version, each fetched from the session by a JCR id that WfsVersionInfo lists for the file.
 * Labels are not supported: label queries return empty arrays or false, getVersionByLabel throws
 * VersionException, and adding or removing labels or versions throws
 * UnsupportedRepositoryOperationException.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.spi.VersionHistoryNodeInfoImpl;
import com.bridelin.jcr.spi.WfsVersionInfo;
import com.bridelin.storageServer.api.FileSystemFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.apache.jackrabbit.commons.iterator.NodeIteratorAdapter;
import org.apache.jackrabbit.spi.Path;

/**
 * VersionHistoryImpl represents a versionHistory node.
 *
 *
 */
public final class VersionHistoryImpl extends AbstractNodeImpl implements VersionHistory
{
	static
	{ ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/VersionHistoryImpl.java#40 $"); }

	/**
	 * Lets a collection of version nodes be returned as a VersionIterator; nextVersion casts each
	 * element to Version, so every element must be one.
	 */
	private static class VersionIteratorAdapter
		extends NodeIteratorAdapter
		implements VersionIterator
	{
		public VersionIteratorAdapter(Collection<XyNode> p_c)
		{
			super(p_c);
		}

		@Override
		public Version nextVersion()
		{
			return (Version) super.nextNode();
		}
	}

	/**
	 * The file whose versions this node lists; every id computed in this class is derived from it.
	 */
	private final FileSystemFile m_file;

	/**
	 * Creates the version history node of the given file.
	 */
	public static VersionHistoryImpl getInstance(XySession p_session, Path p_path, FileSystemFile p_file) throws RepositoryException
	{
		return new VersionHistoryImpl(p_session, p_path, p_file);
	}

	/* ========== XyNode methods =========== */

	/**
	 * @see javax.jcr.Node#getNodes()
	 */
	@Override
	public NodeIterator getNodes() throws RepositoryException
	{
		List<Node> l_result = new ArrayList<Node>();

		// The labels child is built directly from a path under this node rather than looked up by
		// id.
		Path l_path = Consts.PF.create(getInternalPath(), NameConstants.JCR_VERSIONLABELS, true);
		l_result.add(VersionLabelsImpl.getInstance(super.getXySession(), l_path, m_file));

		// add versions
		VersionIterator l_vit = getAllVersions();
		while (l_vit.hasNext())
		{
			l_result.add( l_vit.nextVersion() );
		}

		return new NodeIteratorAdapter(l_result);
	}

	/**
	 * @see javax.jcr.Node#hasNodes()
	 */
	public boolean hasNodes() throws RepositoryException
	{
		// Always true because getNodes always adds the jcr:versionLabels node, even for a file
		// without versions.
		return true;
	}

	/* ========== VersionHistory methods =========== */

	public void addVersionLabel(String p_versionName, String p_label, boolean p_moveLabel)
			throws RepositoryException
	{
		throw new UnsupportedRepositoryOperationException();
	}

	/**
	 * @see javax.jcr.version.VersionHistory#getAllVersions()
	 */
	public VersionIterator getAllVersions() throws RepositoryException
	{
		try
		{
			// Versions are gathered in a HashSet, so the iterator's order is not the order of the
			// ids from WfsVersionInfo, and nodes the set treats as equal appear once.
			Set<XyNode> l_result = new HashSet<XyNode>();

			String[] l_versions = WfsVersionInfo.getInstance(m_file).getAllVersions();
			for (int i = 0; i < l_versions.length; i++)
			{
				l_result.add( super.getXySession().getXyNodeByJcrId( l_versions[i] ));
			}

			return new VersionIteratorAdapter(l_result);
		}
		catch (BridelinException ex)
		{
			// Storage errors from WfsVersionInfo are translated into RepositoryException by
			// ExceptionMapper.
			throw ExceptionMapper.map(ex);
		}
	}

	/**
	 * @see javax.jcr.version.VersionHistory#getRootVersion()
	 */
	@Override
	public Version getRootVersion() throws RepositoryException
	{
		// The root version's id uses the same "root" marker through IdMapper.forVersion that
		// SystemNodeImpl uses for jcr:rootVersion, so both reach the same node.
		return (Version) super.getXySession().getXyNodeByJcrId(
			super.getXySession().getSessionInfo().getIdMapper().forVersion(m_file, "root"));
	}

	/**
	 * @see javax.jcr.version.VersionHistory#getVersion(String)
	 */
	@Override
	public Version getVersion(String p_name) throws RepositoryException
	{
		try
		{
			// A version is found as a child node by name; a missing name is reported as
			// VersionException, as VersionHistory.getVersion requires.
			return (Version) getNode(p_name);
		}
		catch (PathNotFoundException ex)
		{
			throw new VersionException(ex);
		}
	}

	@Override
	public Version getVersionByLabel(String p_label) throws RepositoryException
	{
		throw new VersionException("version labels not supported");
	}

	public String[] getVersionLabels() throws RepositoryException
	{
		return new String[0];
	}

	public String[] getVersionLabels(Version p_version) throws RepositoryException
	{
		// ignore p_version
		return new String[0];
	}

	/**
	 * @see javax.jcr.version.VersionHistory#getVersionableUUID()
	 */
	public String getVersionableUUID() throws RepositoryException
	{
		// The versionable node's id is the IdMapper id of the file itself.
		return super.getXySession().getSessionInfo().getIdMapper().forResource(m_file);
	}

	public boolean hasVersionLabel(String p_label) throws RepositoryException
	{
		return false;
	}

	public boolean hasVersionLabel(Version p_version, String p_label) throws RepositoryException
	{
		return false;
	}

	public void removeVersion(String p_versionName) throws RepositoryException
	{
		throw new UnsupportedRepositoryOperationException();
	}

	public void removeVersionLabel(String p_label) throws RepositoryException
	{
		throw new UnsupportedRepositoryOperationException();
	}

	/**
	 *
	 * @param p_session the session this item will be part of
	 * @param p_path the path of the version history node
	 * @param p_file the file whose version history is represented
	 */
	private VersionHistoryImpl(XySession p_session, Path p_path, FileSystemFile p_file) throws RepositoryException
	{
		// The id given to AbstractNodeImpl and the id inside the node info come from the same
		// forVersionHistory call on the same file.
		super(p_session,
			p_session.getSessionInfo().getIdMapper().forVersionHistory(p_file),
			VersionHistoryNodeInfoImpl.getInstance(
				p_session.getSessionInfo().getIdMapper().forVersionHistory(p_file), p_file));

		m_file = p_file;
	}
}
