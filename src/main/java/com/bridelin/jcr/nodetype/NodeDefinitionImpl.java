/*
 * Presents a QNodeDefinition as a JCR NodeDefinition for one session. The name and flags come from
 * the shared base class. The required and default primary types are stored as qualified names and
 * are turned into NodeType objects through the session's node type manager on each call. Unknown
 * types are logged and dropped.
 */
package com.bridelin.jcr.nodetype;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.XySession;
import com.bridelin.jcr.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCR child node definition over a {@link QNodeDefinition}. Node types are looked up through the
 * session's node type manager when asked for.
 */
public final class NodeDefinitionImpl extends ItemDefinitionImpl implements XyNodeDefinition {

    /**
     * @param p_declaringType the node type that declares <code>p_def</code>
     */
    public static NodeDefinition getInstance (final XySession p_session, final NodeType p_declaringType,
            final QNodeDefinition p_def) {
        // Makes a new wrapper on every call; nothing is cached.
        return new NodeDefinitionImpl(p_session, p_declaringType, p_def);
    }

    @Override
    public QNodeDefinition getQNodeDefinition () {
        return m_def;
    }

    /**
     * Required types the session does not know are left out (and logged).
     */
    @Override
    public NodeType[] getRequiredPrimaryTypes () {
        final List<NodeType> l_res = new ArrayList<NodeType>();
        // A null array from the definition is treated like an empty one and gives an empty result.
        final Name[] l_names = m_def.getRequiredPrimaryTypes();
        if (l_names != null) {
            for (final Name l_name : l_names) {
                final NodeType l_nt = lookup(l_name);
                // A type that the manager cannot supply is skipped, so the result may be shorter
                // than the required list. With one of two types unknown, the array has one
                // element.
                if (l_nt != null) {
                    l_res.add(l_nt);
                }
            }
        }
        return l_res.toArray(new NodeType[l_res.size()]);
    }

    @Override
    @CheckForNull
    public NodeType getDefaultPrimaryType () {
        final Name l_name = m_def.getDefaultPrimaryType();
        // Null when the definition has no default type and also when the lookup fails.
        return l_name == null ? null : lookup(l_name);
    }

    @Override
    public boolean allowsSameNameSiblings () {
        return m_def.allowsSameNameSiblings();
    }

    @CheckForNull
    private NodeType lookup (final Name p_name) {
        try {
            return m_session.getNodeTypeManager().getNodeType(p_name);
        }
        catch (RepositoryException ex) {
            // The failure is logged at warn level and turned into null, so callers get a partial
            // answer rather than an exception.
            LOG.warn("node type " + p_name + " of child node definition " + m_def.getName(), ex);
            return null;
        }
    }

    private NodeDefinitionImpl (final XySession p_session, final NodeType p_declaringType,
            final QNodeDefinition p_def) {
        super(p_session, p_declaringType, p_def);
        // The same object as the base class's item definition, kept under its narrower type for
        // the node-specific getters.
        m_def = p_def;
    }

    private final QNodeDefinition m_def;

    private static final Logger LOG = LoggerFactory.getLogger(NodeDefinitionImpl.class);

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/nodetype/NodeDefinitionImpl.java#1 $");
    }
}
