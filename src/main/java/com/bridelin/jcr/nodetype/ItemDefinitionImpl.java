/*
 * Holds the session, the declaring node type and the underlying QItemDefinition shared by child
 * node and property definitions. It answers the common JCR questions by delegating to that
 * definition. Only getName does more: it formats the qualified name into a session-prefixed string
 * through NodeTypeImpl.format.
 */
package com.bridelin.jcr.nodetype;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.XySession;

import javax.jcr.nodetype.ItemDefinition;
import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.spi.QItemDefinition;

/**
 * The item definition part shared by {@link NodeDefinitionImpl} and {@link PropertyDefinitionImpl}.
 */
abstract class ItemDefinitionImpl implements ItemDefinition {

    @Override
    public NodeType getDeclaringNodeType () {
        return m_declaringType;
    }

    /**
     * @return the formatted name, or "*" for a residual definition
     */
    @Override
    public String getName () {
        // Uses the session's resolver, so the same definition shows different prefixes in sessions
        // that remapped its namespace.
        return m_itemDef.definesResidual() ? "*" : NodeTypeImpl.format(m_session, m_itemDef.getName());
    }

    @Override
    public boolean isAutoCreated () {
        return m_itemDef.isAutoCreated();
    }

    @Override
    public boolean isMandatory () {
        return m_itemDef.isMandatory();
    }

    @Override
    public int getOnParentVersion () {
        return m_itemDef.getOnParentVersion();
    }

    @Override
    public boolean isProtected () {
        return m_itemDef.isProtected();
    }

    protected ItemDefinitionImpl (final XySession p_session, final NodeType p_declaringType,
            final QItemDefinition p_def) {
        m_session = p_session;
        m_declaringType = p_declaringType;
        m_itemDef = p_def;
    }

    /**
     * Protected so subclasses can use the session, as NodeDefinitionImpl does to look up node
     * types.
     */
    protected final XySession m_session;
    private final NodeType m_declaringType;
    private final QItemDefinition m_itemDef;

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/nodetype/ItemDefinitionImpl.java#1 $");
    }
}
