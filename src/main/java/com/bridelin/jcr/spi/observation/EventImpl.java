package com.bridelin.jcr.spi.observation;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.NameMapper;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.IdFactoryImpl;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.api.FileSystemUtil;

import javax.jcr.PathNotFoundException;

import org.apache.jackrabbit.spi.ItemId;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.commons.conversion.MalformedPathException;
import org.apache.jackrabbit.spi.commons.name.PathBuilder;

/**
 * An immutable event built from a WFS path plus an optional child node name and an optional
 * property name. When present, the child name and then the property name are appended to the path,
 * in that order.
 */
public final class EventImpl
        implements XyEvent {
static {
    ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/observation/EventImpl.java#12 $");
}

public final static EventImpl getInstance(final int p_type,
                                          final long p_ts,
                                          final Name p_nt,
                                          final String p_path,
                                          final @Nullable Name p_childname,
                                          final @Nullable Name p_propname,
                                          final String p_userId) {
    return new EventImpl(p_type, p_ts, p_nt, p_path, p_childname, p_propname, p_userId);
}

/**
 * Implementation note: There is no interface accessor to retrieve
 * the node that an event is reported for, only the *parent* *node*.
 * Do the best we can do for <code>INTERFACE</code>.
 */
@Override
public ItemId getItemId() {
    return getParentId();
}

@Override
public Name[] getMixinTypeNames() {
    throw new RuntimeException("unsupported");
}

@Override
public NodeId getParentId() {
    try {
        final Path l_p = getPath();
        // The parent id is built from the path alone, with no UUID. On the root path
        // getAncestor(1) throws, and that is rethrown unchecked.
        return IdFactoryImpl.getInstance().createNodeId((String) null,
                                                        l_p.getAncestor(1));
    } catch (final PathNotFoundException l_pnf) {
        throw new RuntimeException(l_pnf);
    }
}

@Override
public Name getPrimaryNodeTypeName() {
    // Without a property name the event is about a node. A missing child name means a folder, or
    // the xyt root when the parent is root, and jcr:content means a file; any other child name
    // throws. Property events return the stored node type.
    if (m_propname == null) {
        if (m_childname == null) {
            return getAssociatedParentNodePath().denotesRoot() ? NameConstants.QN_XYT_WFSROOT : NameConstants.NT_FOLDER;
        } else {
            if (NameConstants.JCR_CONTENT.equals(m_childname)) {
                return NameConstants.NT_FILE;
            }
        }
        throw new RuntimeException("unexpected child node name");
    } else {
        return m_nt;
    }
}

@Override
public Path getPath() {
    try {
        final PathBuilder l_pb = new PathBuilder();
        l_pb.addRoot();
        // Each WFS segment becomes a JCR name with an empty namespace and the default index. A
        // two-segment WFS path therefore yields a root plus two elements.
        for (final String l_seg : FileSystemUtil.parseName(m_path)) {
            l_pb.addLast(Consts.NF.create("", NameMapper.internal2jcr(l_seg)), Path.INDEX_DEFAULT);
        }
        if (m_childname != null) {
            l_pb.addLast(m_childname);
        }
        if (m_propname != null) {
            l_pb.addLast(m_propname);
        }
        return l_pb.getPath();
    } catch (final MalformedPathException l_mp) {
        throw new RuntimeException(l_mp);
    }
}

@Override
public int getType()  {
    return m_type;
}

@Override
public String getUserID() {
    try {
        // Resolves the stored WFS user id through the principal manager on every call; a lookup
        // failure is rethrown unchecked.
        return PrincipalManager.findPrincipal(m_userId).getID();
    } catch (final BridelinException l_xe) {
        throw new RuntimeException(l_xe);
    }
}

/**
 * @return the API docs say {@link System#currentTimeMillis()} semantics.
 */
@Override
public long getTimestamp() {
    return m_ts;
}

/**
 * Returns a Path to the event-associated parent node of the node
 * or property on which the event occurred.
 */
@Override
public Path getAssociatedParentNodePath() {
    try {
        final PathBuilder l_pb = new PathBuilder();
        l_pb.addRoot();
        for (final String l_seg : FileSystemUtil.parseName(m_path)) {
            l_pb.addLast(Consts.NF.create("", NameMapper.internal2jcr(l_seg)), Path.INDEX_DEFAULT);
        }
        if (m_childname != null) {
            l_pb.addLast(m_childname);
        }
        final Path l_path = l_pb.getPath();
        // A node event returns the node's parent, while a property event returns the node that
        // owns the property. For example, path /a/b gives /a for a node event and /a/b for a
        // property event.
        return m_propname == null ? l_path.getAncestor(1) : l_path;
    } catch (final MalformedPathException l_mp) {
        throw new RuntimeException(l_mp);
    } catch (final PathNotFoundException l_pnf) {
        throw new RuntimeException(l_pnf);
    }
}

@Override
public Name getNodeType() {
    return m_nt;
}

@Override
public String getWfsPath() {
    return m_path;
}

@Override
public String getWfsUserId() {
    return m_userId;
}

@Override
public String toString() {
    return m_type
        + " " + m_path
        + (m_propname == null ? "" : ("/" + m_propname))
        + " " + m_userId;
}

@Override
public boolean equals(final Object p_other) {
    if (p_other instanceof EventImpl) {
        final EventImpl l_o = (EventImpl)p_other;
        // The node type is not compared; the child name is, so a node event and its synthesised
        // jcr:content node event differ.
        return m_type == l_o.m_type
           && m_path.equals(l_o.m_path)
           && (m_childname == null ? l_o.m_childname == null :
                        m_childname.equals(l_o.m_childname))
           && (m_propname == null ? l_o.m_propname == null :
                        m_propname.equals(l_o.m_propname))
           && m_userId.equals(l_o.m_userId)
           && m_ts == l_o.m_ts;
    }
    return false;
}

@Override
public int hashCode() {
    // toString uses only fields that equals also compares, so equal events always hash alike.
    return this.toString().hashCode();
}

private EventImpl(final int p_type,
                  final long p_ts,
                  final Name p_nt,
                  final String p_path,
                  final @Nullable Name p_childname,
                  final @Nullable Name p_propname,
                  final String p_userId) {
    m_type = p_type;
    m_ts = p_ts;
    m_nt = p_nt;
    m_path = p_path;
    m_childname = p_childname;
    m_propname = p_propname;
    m_userId = p_userId;
}

private final int m_type;
private final Name m_nt;
private final String m_path;
private final String m_userId;
private final long m_ts;
/**
 * Represents the Name of the node child node (usually <code>jcr:content</code>)
 * or <code>null</code> if this event is directly referring to a node.
 */
private final @Nullable Name m_childname;
/**
 * Represents the Name of the node property (e.g, <code>jcr:data</code> or
 * <code>encoding</code> or <code>lastmodified</code>) corresponding to this
 * event, or <code>null</code> if this event refers to a node.
 */
private final @Nullable Name m_propname;
}
