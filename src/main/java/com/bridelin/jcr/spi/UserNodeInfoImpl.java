/*
 * Presents one store user as a read-only xyt:wfsuser node whose only own property is
 * xyt:homeDirectory. The node type and definition are fixed. collectProperties asks the user for
 * its home directory on the given virtual server. When there is one, it builds an absolute JCR
 * path segment by segment. Store errors and path errors both surface as RepositoryException.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.NameMapper;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.commons.conversion.MalformedPathException;
import org.apache.jackrabbit.spi.commons.name.PathBuilder;

/**
 * A user of the store shown as an xyt:wfsuser node below the user storage, named by its login id.
 * Its xyt:homeDirectory is the JCR path of the user's home directory on the virtual server, if
 * the user has one there.
 */
public final class UserNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/UserNodeInfoImpl.java#1 $");
    }

    /**
     * @param p_path /jcr:system/&lt;user storage&gt;/&lt;login id&gt;
     */
    public static UserNodeInfoImpl getInstance(Path p_path, UserBase p_user, VirtualServer p_vs) throws RepositoryException {
        // No lookup happens here; the home directory is read only when properties are collected.
        return new UserNodeInfoImpl(p_path, p_user, p_vs);
    }

    @Override
    public Name getNodetype() {
        return NameConstants.QN_XYT_WFSUSER;
    }

    @Override
    public QItemDefinition getDefinition() {
        // The residual child definition of the user storage, so the node is allowed under any
        // login id as its name.
        return QNodeTypeDefinitions.BridelinWfsUserStorage.ND_RESIDUAL;
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) throws RepositoryException {
        try {
            final String l_home = m_user.getHomeDirectory(m_vs);
            // With no home directory on this server the property is left out rather than set
            // empty.
            if (l_home != null) {
                // Starting from the root makes the path absolute. Each part that
                // FileSystemUtil.parseName yields becomes one path element through
                // NameMapper.internal2qname.
                final PathBuilder l_pb = new PathBuilder(Consts.PF);
                l_pb.addRoot();
                for (final String l_seg : FileSystemUtil.parseName(l_home)) {
                    l_pb.addLast(NameMapper.internal2qname(l_seg));
                }
                p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.BridelinWfsUser.PD_XYT_HOMEDIRECTORY, this, l_pb.getPath()));
            }
        } catch (BridelinException ex) {
            // Store errors are translated by ExceptionMapper. A path that cannot be built is
            // reported with this node's name and the cause.
            throw ExceptionMapper.map(ex);
        } catch (MalformedPathException ex) {
            throw new RepositoryException("home directory of " + getName(), ex);
        }
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        return QNodeTypeDefinitions.BridelinWfsUser.DEFINITION.getPropertyDefs();
    }

    private final UserBase m_user;
    private final VirtualServer m_vs;

    private UserNodeInfoImpl(Path p_path, UserBase p_user, VirtualServer p_vs) {
        // Passes null where the version history node passes its id, as the system container nodes
        // also do.
        super(p_path, null);
        m_user = p_user;
        m_vs = p_vs;
    }
}
