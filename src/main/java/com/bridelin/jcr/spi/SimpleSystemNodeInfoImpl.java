package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * The fixed container nodes of the system tree, told apart by their name: jcr:system
 * (xyt:wfssystem), jcr:nodetypes (xyt:wfsnodetypes), jcr:versionStorage (xyt:wfsversionstorage)
 * and the user storage (xyt:wfsuserstorage). They have no unique id.
 * <p>
 * The children of jcr:system are the named child node definitions of xyt:wfssystem; those of
 * jcr:nodetypes are the node types given to the factory. Version histories and users are found by
 * name only and are not listed.
 */
public final class SimpleSystemNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/SimpleSystemNodeInfoImpl.java#1 $");
    }

    /**
     * @param p_path the path of the node; its last name decides the kind of node
     * @param p_defs for jcr:nodetypes the node types to list as children, otherwise ignored
     * @throws ItemNotFoundException if the name is none of the system container names
     */
    public static SimpleSystemNodeInfoImpl getInstance(Path p_path, @Nullable Collection<QNodeTypeDefinition> p_defs)
                    throws RepositoryException {
        final Name l_name = p_path.getNameElement().getName();
        if (NameConstants.JCR_SYSTEM.equals(l_name)) {
            return new SimpleSystemNodeInfoImpl(p_path, NameConstants.QN_XYT_WFSSYSTEM,
                            QNodeTypeDefinitions.BridelinWfsRoot.ND_JCR_SYSTEM, null);
        } else if (NameConstants.JCR_NODETYPES.equals(l_name)) {
            return new SimpleSystemNodeInfoImpl(p_path, NameConstants.QN_XYT_WFSNODETYPES,
                            QNodeTypeDefinitions.BridelinWfsSystem.ND_JCR_NODETYPES, p_defs);
        } else if (NameConstants.JCR_VERSIONSTORAGE.equals(l_name)) {
            return new SimpleSystemNodeInfoImpl(p_path, NameConstants.QN_XYT_WFSVERSIONSTORAGE,
                            QNodeTypeDefinitions.BridelinWfsSystem.ND_JCR_VERSIONSTORAGE, null);
        } else if (NameConstants.XYT_USERSTORAGE.equals(l_name)) {
            return new SimpleSystemNodeInfoImpl(p_path, NameConstants.QN_XYT_WFSUSERSTORAGE,
                            QNodeTypeDefinitions.BridelinWfsSystem.ND_XYT_USERSTORAGE, null);
        }
        throw new ItemNotFoundException("no system node: " + p_path);
    }

    @Override
    public Name getNodetype() {
        return m_nodetype;
    }

    @Override
    public QItemDefinition getDefinition() {
        return m_definition;
    }

    @Override
    public Collection<ChildInfo> internalGetChildInfos() throws RepositoryException {
        final List<ChildInfo> l_res = new ArrayList<ChildInfo>();
        if (NameConstants.QN_XYT_WFSSYSTEM.equals(m_nodetype)) {
            for (QNodeDefinition l_def : QNodeTypeDefinitions.BridelinWfsSystem.DEFINITION.getChildNodeDefs()) {
                if (!l_def.definesResidual()) {
                    l_res.add(ChildInfoImpl.getInstance(l_def.getName(), null, 1));
                }
            }
        } else if (m_defs != null) {
            for (QNodeTypeDefinition l_def : m_defs) {
                l_res.add(ChildInfoImpl.getInstance(l_def.getName(), null, 1));
            }
        }
        return l_res;
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) {
        // only jcr:primaryType and jcr:mixinTypes
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        return QPropertyDefinition.EMPTY_ARRAY;
    }

    private final Name m_nodetype;
    private final QNodeDefinition m_definition;

    /** the listed node types, sorted by name; null unless this is jcr:nodetypes */
    @Nullable
    private final List<QNodeTypeDefinition> m_defs;

    private SimpleSystemNodeInfoImpl(Path p_path, Name p_nodetype, QNodeDefinition p_definition,
                    @Nullable Collection<QNodeTypeDefinition> p_defs) {
        super(p_path, null);
        m_nodetype = p_nodetype;
        m_definition = p_definition;
        if (p_defs == null) {
            m_defs = null;
        } else {
            final List<QNodeTypeDefinition> l_defs = new ArrayList<QNodeTypeDefinition>(p_defs);
            Collections.sort(l_defs, BY_NAME);
            m_defs = l_defs;
        }
    }

    private static final Comparator<QNodeTypeDefinition> BY_NAME = new Comparator<QNodeTypeDefinition>() {
        @Override
        public int compare(QNodeTypeDefinition p_a, QNodeTypeDefinition p_b) {
            return p_a.getName().toString().compareTo(p_b.getName().toString());
        }
    };
}
