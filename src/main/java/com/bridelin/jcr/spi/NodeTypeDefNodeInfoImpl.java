/*
 * Presents one node type definition as a read-only nt:nodeType node whose path is fixed once, at
 * construction, from the type's name. Its child infos carry only names and indexes, counted from
 * the definition's property and child node definition arrays. Its properties are read from the
 * definition, each paired with a property definition of nt:nodeType, and those same nt:nodeType
 * definitions are reported as the node's own.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.NameConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * A node type shown as an nt:nodeType node at /jcr:system/jcr:nodetypes/&lt;type name&gt;, with one
 * jcr:propertyDefinition and one jcr:childNodeDefinition child per declared definition.
 */
public final class NodeTypeDefNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/NodeTypeDefNodeInfoImpl.java#1 $");
    }

    public static NodeTypeDefNodeInfoImpl getInstance(QNodeTypeDefinition p_def) throws RepositoryException {
        return new NodeTypeDefNodeInfoImpl(p_def);
    }

    /**
     * The node type this node shows.
     */
    public QNodeTypeDefinition getQNodeTypeDefinition() {
        return m_def;
    }

    @Override
    public Name getNodetype() {
        return NameConstants.NT_NODETYPE;
    }

    @Override
    public QItemDefinition getDefinition() {
        // A residual definition matches any child name, which fits a node named after whatever
        // type it shows.
        return QNodeTypeDefinitions.BridelinWfsNodeTypes.ND_RESIDUAL;
    }

    /**
     * Same-name siblings numbered from 1 in declaration order, property definitions first.
     */
    @Override
    public Collection<ChildInfo> internalGetChildInfos() throws RepositoryException {
        // For a type with two property definitions and one child node definition this yields
        // jcr:propertyDefinition[1], jcr:propertyDefinition[2] and jcr:childNodeDefinition[1]; a
        // type that declares none yields an empty list.
        final List<ChildInfo> l_res = new ArrayList<ChildInfo>();
        final int l_props = m_def.getPropertyDefs().length;
        for (int i = 1; i <= l_props; i++) {
            l_res.add(ChildInfoImpl.getInstance(NameConstants.JCR_PROPERTYDEFINITION, null, i));
        }
        final int l_nodes = m_def.getChildNodeDefs().length;
        for (int i = 1; i <= l_nodes; i++) {
            l_res.add(ChildInfoImpl.getInstance(NameConstants.JCR_CHILDNODEDEFINITION, null, i));
        }
        return l_res;
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) {
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtNodeType.PD_JCR_NODETYPENAME, this, m_def.getName()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtNodeType.PD_JCR_SUPERTYPES, this, m_def.getSupertypes()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtNodeType.PD_JCR_ISMIXIN, this, m_def.isMixin()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtNodeType.PD_JCR_HASORDERABLECHILDNODES, this,
                        m_def.hasOrderableChildNodes()));
        // Only a type that declares a primary item gets jcr:primaryItemName, so the property is
        // left out rather than given a null value.
        if (m_def.getPrimaryItemName() != null) {
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtNodeType.PD_JCR_PRIMARYITEMNAME, this,
                            m_def.getPrimaryItemName()));
        }
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        // These must stay in step with the definitions used in collectProperties, since both come
        // from nt:nodeType.
        return QNodeTypeDefinitions.NtNodeType.DEFINITION.getPropertyDefs();
    }

    private final QNodeTypeDefinition m_def;

    private NodeTypeDefNodeInfoImpl(QNodeTypeDefinition p_def) throws RepositoryException {
        // The path is built from the parameter because super runs before m_def is set; nt:file,
        // for example, gives /jcr:system/jcr:nodetypes/nt:file.
        super(createPath(NameConstants.JCR_SYSTEM, NameConstants.JCR_NODETYPES, p_def.getName()), null);
        m_def = p_def;
    }
}
