package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.NamespaceRegistryImpl;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.storageServer.api.classification.ClassificationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node type definitions one session sees: the builtin types of {@link QNodeTypeDefinitions}
 * and the document classes of the session's virtual server. Document classes are read from the
 * storage server on every request, so changes to them show at once.
 */
public final class QNodeTypeDefinitionFactory
{
	static
	{ ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/QNodeTypeDefinitionFactory.java#1 $"); }

	private static final Logger LOG = LoggerFactory.getLogger(QNodeTypeDefinitionFactory.class);

	/** the session the document classes are read for */
	private final XySessionInfo m_si;

	/** builtin definitions by name, in a fixed order */
	private final Map<Name, QNodeTypeDefinition> m_builtins = new LinkedHashMap<Name, QNodeTypeDefinition>();

	/**
	 * Creates the factory of a session. It also gives every namespace of the storage server's
	 * property definitions a prefix, so that the properties the session meets can be named.
	 */
	public static QNodeTypeDefinitionFactory getFactory(XySessionInfo p_si) throws RepositoryException
	{
		QNodeTypeDefinitionFactory l_fac = new QNodeTypeDefinitionFactory(p_si);
		try
		{
			NamespaceRegistryImpl.getInstance().ensurePrefixesForAllRegisteredProperties(p_si.getContext());
		}
		catch (BridelinException ex)
		{
			throw ExceptionMapper.map(ex);
		}
		return l_fac;
	}

	/**
	 * @return the definition of that name, or null if there is none (or the document classes
	 *         cannot be read, which is logged)
	 */
	@CheckForNull
	public QNodeTypeDefinition get(Name p_name)
	{
		QNodeTypeDefinition l_def = m_builtins.get(p_name);
		if (l_def != null || p_name == null)
			return l_def;
		try
		{
			if (!p_name.getNamespaceURI().equals(getDocumentClassNamespace()))
				return null;
			return QNodeTypeDefinitions.BridelinDocumentResource.getDocumentClass(m_si.getContext(),
				m_si.getVirtualServer(), p_name.getLocalName());
		}
		catch (RepositoryException ex)
		{
			LOG.warn("looking up document class " + p_name, ex);
			return null;
		}
		catch (BridelinException ex)
		{
			LOG.warn("looking up document class " + p_name, ex);
			return null;
		}
	}

	public Collection<QNodeTypeDefinition> getPrimaryNodeTypes() throws RepositoryException
	{
		return select(false);
	}

	public Collection<QNodeTypeDefinition> getMixinNodeTypes() throws RepositoryException
	{
		return select(true);
	}

	/**
	 * @param p_names the wanted types, or null for all; the types the wanted ones depend on
	 *        (supertypes, required and default child types) are added
	 * @throws NoSuchNodeTypeException if a wanted type does not exist
	 */
	public Collection<QNodeTypeDefinition> getQNodeTypeDefinitions(@Nullable Name[] p_names) throws RepositoryException
	{
		if (p_names == null)
			return getAll();

		Map<Name, QNodeTypeDefinition> l_res = new LinkedHashMap<Name, QNodeTypeDefinition>();
		for (Name l_name : p_names)
		{
			QNodeTypeDefinition l_def = get(l_name);
			if (l_def == null)
				throw new NoSuchNodeTypeException(String.valueOf(l_name));
			addWithDependencies(l_def, l_res);
		}
		return l_res.values();
	}

	/**
	 * @return true if a node of primary type <code>p_primaryType</code> with the mixins
	 *         <code>p_mixins</code> is of type <code>p_testedType</code>, directly or through
	 *         supertypes
	 */
	public boolean isNodeType(Name p_testedType, @Nullable Name p_primaryType, @Nullable Name[] p_mixins) throws RepositoryException
	{
		List<Name> l_types = new ArrayList<Name>();
		if (p_primaryType != null)
			l_types.add(p_primaryType);
		if (p_mixins != null)
			Collections.addAll(l_types, p_mixins);

		for (Name l_type : l_types)
		{
			if (isNodeType(p_testedType, l_type, new ArrayList<Name>()))
				return true;
		}
		return false;
	}

	private boolean isNodeType(Name p_testedType, Name p_type, List<Name> p_seen)
	{
		if (p_testedType.equals(p_type))
			return true;
		if (p_seen.contains(p_type))
			return false;
		p_seen.add(p_type);
		QNodeTypeDefinition l_def = get(p_type);
		if (l_def == null)
			return false;
		for (Name l_super : l_def.getSupertypes())
		{
			if (isNodeType(p_testedType, l_super, p_seen))
				return true;
		}
		return false;
	}

	private void addWithDependencies(QNodeTypeDefinition p_def, Map<Name, QNodeTypeDefinition> p_into)
	{
		if (p_into.containsKey(p_def.getName()))
			return;
		p_into.put(p_def.getName(), p_def);
		for (Object l_dep : p_def.getDependencies())
		{
			QNodeTypeDefinition l_depDef = get((Name) l_dep);
			if (l_depDef != null)
				addWithDependencies(l_depDef, p_into);
		}
	}

	private Collection<QNodeTypeDefinition> select(boolean p_mixin) throws RepositoryException
	{
		List<QNodeTypeDefinition> l_res = new ArrayList<QNodeTypeDefinition>();
		for (QNodeTypeDefinition l_def : getAll())
		{
			if (l_def.isMixin() == p_mixin)
				l_res.add(l_def);
		}
		return l_res;
	}

	private Collection<QNodeTypeDefinition> getAll() throws RepositoryException
	{
		List<QNodeTypeDefinition> l_res = new ArrayList<QNodeTypeDefinition>(m_builtins.values());
		l_res.addAll(QNodeTypeDefinitions.BridelinDocumentResource.getAllDocumentClasses(m_si.getContext(),
			m_si.getVirtualServer()));
		return l_res;
	}

	private String getDocumentClassNamespace()
	{
		return ClassificationManager.getDocumentClassPropertyNamespace(m_si.getVirtualServer());
	}

	private void add(QNodeTypeDefinition p_def)
	{
		m_builtins.put(p_def.getName(), p_def);
	}

	private QNodeTypeDefinitionFactory(XySessionInfo p_si) throws RepositoryException
	{
		m_si = p_si;
		add(QNodeTypeDefinitions.NtBase.DEFINITION);
		add(QNodeTypeDefinitions.NtChildNodeDefinition.DEFINITION);
		add(QNodeTypeDefinitions.NtFile.DEFINITION);
		add(QNodeTypeDefinitions.NtFolder.DEFINITION);
		add(QNodeTypeDefinitions.NtFrozenNode.DEFINITION);
		add(QNodeTypeDefinitions.NtHierarchyNode.DEFINITION);
		add(QNodeTypeDefinitions.NtNodeType.DEFINITION);
		add(QNodeTypeDefinitions.NtPropertyDefinition.DEFINITION);
		add(QNodeTypeDefinitions.NtResource.DEFINITION);
		add(QNodeTypeDefinitions.NtUnstructured.DEFINITION);
		add(QNodeTypeDefinitions.NtVersion.DEFINITION);
		add(QNodeTypeDefinitions.NtVersionHistory.DEFINITION);
		add(QNodeTypeDefinitions.NtVersionLabels.DEFINITION);
		add(QNodeTypeDefinitions.MixCreated.DEFINITION);
		add(QNodeTypeDefinitions.MixLastModified.DEFINITION);
		add(QNodeTypeDefinitions.MixLockable.DEFINITION);
		add(QNodeTypeDefinitions.MixTitle.DEFINITION);
		add(QNodeTypeDefinitions.MixMimeType.DEFINITION);
		add(QNodeTypeDefinitions.MixReferenceable.DEFINITION);
		add(QNodeTypeDefinitions.MixVersionable.DEFINITION);
		add(QNodeTypeDefinitions.BridelinWfsNodeTypes.DEFINITION);
		add(QNodeTypeDefinitions.BridelinWfsResource.getDefinition(p_si.getContext()));
		add(QNodeTypeDefinitions.BridelinWfsLockable.DEFINITION);
		add(QNodeTypeDefinitions.BridelinWfsRoot.DEFINITION);
		add(QNodeTypeDefinitions.BridelinWfsSystem.DEFINITION);
		add(QNodeTypeDefinitions.BridelinWfsVersionStorage.DEFINITION);
		add(QNodeTypeDefinitions.BridelinWfsUser.DEFINITION);
		add(QNodeTypeDefinitions.BridelinWfsUserStorage.DEFINITION);
	}
}
