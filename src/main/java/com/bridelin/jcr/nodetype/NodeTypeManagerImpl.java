/*
 * Serves the node types of one session as JCR node type objects. Every lookup fetches the
 * definition factory from the session's session info at call time, so nothing is cached here.
 * String names are parsed into qualified names with the session's resolver and then looked up like
 * qualified names. Lists of definitions are turned into an iterator holding one NodeTypeImpl per
 * definition.
 */
package com.bridelin.jcr.nodetype;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.XySession;
import com.bridelin.jcr.spi.QNodeTypeDefinitionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;

import org.apache.jackrabbit.commons.iterator.NodeTypeIteratorAdapter;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.commons.conversion.IllegalNameException;

/**
 * The node types of one session, read from its session info's node type definition factory.
 * Names are parsed and formatted with the session's resolver.
 */
public final class NodeTypeManagerImpl implements XyNodeTypeManager {

    /**
     * The session may still be under construction: nothing is read from it here.
     */
    public static XyNodeTypeManager getInstance (final XySession p_session) {
        return new NodeTypeManagerImpl(p_session);
    }

    @Override
    public NodeType getNodeType (final Name p_name)
            throws NoSuchNodeTypeException, RepositoryException {
        // The factory returns null for an unknown name, and that null is turned into the exception
        // below. The message is String.valueOf of the name, so a null name reads as "null".
        final QNodeTypeDefinition l_def = getFactory().get(p_name);
        if (l_def == null) {
            throw new NoSuchNodeTypeException(String.valueOf(p_name));
        }
        return NodeTypeImpl.getInstance(m_session, l_def);
    }

    @Override
    public NodeType getNodeType (final String p_nodeTypeName)
            throws NoSuchNodeTypeException, RepositoryException {
        final Name l_name;
        try {
            l_name = m_session.getNamePathResolver().getQName(p_nodeTypeName);
        }
        catch (IllegalNameException ex) {
            // A malformed name and a name with an unmapped prefix are both reported as no such
            // node type, and the parse error is kept as the cause.
            throw new NoSuchNodeTypeException(p_nodeTypeName, ex);
        }
        catch (NamespaceException ex) {
            throw new NoSuchNodeTypeException(p_nodeTypeName, ex);
        }
        return getNodeType(l_name);
    }

    @Override
    public NodeTypeIterator getAllNodeTypes () throws RepositoryException {
        return toIterator(getFactory().getQNodeTypeDefinitions(null));
    }

    @Override
    public NodeTypeIterator getPrimaryNodeTypes () throws RepositoryException {
        return toIterator(getFactory().getPrimaryNodeTypes());
    }

    @Override
    public NodeTypeIterator getMixinNodeTypes () throws RepositoryException {
        return toIterator(getFactory().getMixinNodeTypes());
    }

    private NodeTypeIterator toIterator (final Collection<QNodeTypeDefinition> p_defs)
            throws RepositoryException {
        // The list is sized to the definition count, so an empty collection gives an empty
        // iterator rather than an error.
        final List<NodeType> l_types = new ArrayList<NodeType>(p_defs.size());
        for (final QNodeTypeDefinition l_def : p_defs) {
            l_types.add(NodeTypeImpl.getInstance(m_session, l_def));
        }
        return new NodeTypeIteratorAdapter(l_types);
    }

    private QNodeTypeDefinitionFactory getFactory () throws RepositoryException {
        // This is looked up on each call instead of being kept in a field, so the constructor
        // never touches the session.
        return m_session.getSessionInfo().getQNodeTypeDefinitionFactory();
    }

    private NodeTypeManagerImpl (final XySession p_session) {
        m_session = p_session;
    }

    private final XySession m_session;

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/nodetype/NodeTypeManagerImpl.java#1 $");
    }
}
