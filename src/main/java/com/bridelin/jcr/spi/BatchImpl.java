/*
 * Records JCR SPI write requests as a queue of small operation objects and replays them against
 * the session's node infos when submit is called. The add, move, remove and set methods only queue
 * work; addNode checks names and node types before anything is queued. A single-valued
 * JCR_ENCODING, JCR_MIMETYPE or JCR_DATA property is folded into a pending JCR_CONTENT creation.
 * Before replay, a content creation under a node created earlier in the same batch is merged into
 * that node's creation. submit applies the queue in order inside the session context, commits
 * after the last operation, and maps backend exceptions to JCR ones.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.ExceptionMapper;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.annotations.Nullable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.jackrabbit.spi.ItemId;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.QValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations are applied in the order they were queued, and each one looks up its target node only
 * when it is replayed, so a node's creation has to be queued before anything that targets it.
 */
public final class BatchImpl
    implements XyBatch
{
    private static final Logger LOG = LoggerFactory.getLogger(BatchImpl.class);

    /**
     * Each call returns a fresh batch with its own empty queue; the constructor keeps only the
     * session info.
     */
    public static XyBatch getInstance(XySessionInfo p_sessionInfo, ItemId p_itemId)
        throws RepositoryException
    {
        return new BatchImpl(p_sessionInfo, p_itemId);
    }

	/** {@inheritDoc} */
    @Override
    public void addNode(NodeId p_parentId, Name p_nodeName, Name p_nodetypeName,
                        @Nullable String p_uuid)
        throws RepositoryException
    {
        // A caller-chosen identifier can't be honoured here, so any non-null p_uuid fails before
        // anything is queued.
        if (p_uuid != null)
        {
            throw new RepositoryException("can't use the specified uuid"); 
        }
        
        // A JCR_CONTENT child of type NT_RESOURCE does not become a node of its own; it is queued
        // as a content operation that later picks up data, MIME type and encoding from the
        // addProperty calls that follow.
        if (NameConstants.JCR_CONTENT.equals(p_nodeName)
            && NameConstants.NT_RESOURCE.equals(p_nodetypeName))
        {
            // The content operation starts with null stream, MIME type and encoding;
            // optimizeContentPropertyOps fills them in.
            m_batch.add(new CreateContentNodeOperation(p_parentId));
        }
        else
        if (p_nodeName.getNamespaceURI() == null || "".equals(p_nodeName.getNamespaceURI()))
        {
            // Only names with a null or empty namespace get here; the type must be NT_FOLDER,
            // NT_FILE or pass the factory's isNodeType check against NT_FILE, otherwise a
            // ConstraintViolationException is thrown.
            if (!NameConstants.NT_FOLDER.equals(p_nodetypeName)
                && !NameConstants.NT_FILE.equals(p_nodetypeName))
            {
                QNodeTypeDefinitionFactory l_fac = m_sessionInfo.getQNodeTypeDefinitionFactory();
                if (!l_fac.isNodeType(NameConstants.NT_FILE, p_nodetypeName, new Name[0]))
                {
                    throw new ConstraintViolationException("can't create nodes of type: "
                                                           + p_nodetypeName);
                }
            }
            // CreateNodeOperation stores only the local name, which is enough because this branch
            // admits only names without a namespace.
            m_batch.add(new CreateNodeOperation(p_parentId, p_nodeName, p_nodetypeName));
        }
        else
        {
            // Names in any other namespace are rejected.
            throw new RepositoryException("name not supported: " + p_nodeName);
        }
    }

	/** {@inheritDoc} */
    @Override
    public void addProperty(NodeId p_parentId, Name p_propertyName, QValue p_value)
        throws RepositoryException
    {
        m_values.add(p_value);
        // The operation is appended before optimizeContentPropertyOps runs, because that method
        // looks only at the last element of m_batch.
        m_batch.add(new AddPropertyOperation(
                IdFactoryImpl.getInstance().createPropertyId(p_parentId, p_propertyName),
                p_value));
        // Only this single-value overload tries folding; array values are always queued as
        // ordinary property additions.
        optimizeContentPropertyOps();
    }

	/** {@inheritDoc} */
    @Override
    public void addProperty(NodeId p_parentId, Name p_propertyName, QValue[] p_values)
        throws RepositoryException
    {
        m_values.addAll(Arrays.asList(p_values));
        // The whole QValue[] is stored in the operation; submit tells the two value shapes apart
        // with instanceof.
        m_batch.add(new AddPropertyOperation(
                IdFactoryImpl.getInstance().createPropertyId(p_parentId, p_propertyName),
                p_values));
    }

	/** {@inheritDoc} */
    @Override
    public void move(NodeId p_srcNodeId, NodeId p_destParentNodeId, Name p_destName)
        throws RepositoryException
    {
        // Queued as passed; the source node and target parent are resolved only during submit.
        m_batch.add(new MoveNodeOperation(p_srcNodeId, p_destParentNodeId, p_destName));
    }

	/** {@inheritDoc} */
    @Override
    public void remove(ItemId p_itemId)
        throws RepositoryException
    {
        // denotesNode decides which cast is made, so the id must be a NodeId when it denotes a
        // node and a PropertyId otherwise.
        if (p_itemId.denotesNode())
        {
            m_batch.add(new RemoveNodeOperation((NodeId)p_itemId));
        }
        else
        {
            m_batch.add(new RemovePropertyOperation((PropertyId)p_itemId));
        }
    }

	/** {@inheritDoc} */
    @Override
    public void reorderNodes(NodeId p_parentId, NodeId p_srcNodeId, NodeId p_beforeNodeId)
        throws RepositoryException
    {
        // Reordering is always refused, whatever the arguments.
        throw new UnsupportedRepositoryOperationException("not implemented");
    }

	/** {@inheritDoc} */
    @Override
    public void setMixins(NodeId p_nodeId, Name[] p_mixinNodeTypeIds)
        throws RepositoryException
    {
        // The array is the complete desired mixin set, not a delta; submit compares it with the
        // node's current mixins to find what to add and remove.
        m_batch.add(new SetMixinsOperation(p_nodeId, p_mixinNodeTypeIds));
    }

	/** {@inheritDoc} */
    @Override
    public void setValue(PropertyId p_propertyId, QValue p_value)
        throws RepositoryException
    {
        m_values.add(p_value);
        // On replay this goes through setProperty on the node info, whereas AddPropertyOperation
        // goes through addProperty.
        m_batch.add(new SetPropertyOperation(p_propertyId, p_value));
    }

	/** {@inheritDoc} */
    @Override
    public void setValue(PropertyId p_propertyId, QValue[] p_values)
        throws RepositoryException
    {
        m_values.addAll(Arrays.asList(p_values));
        m_batch.add(new SetPropertyOperation(p_propertyId, p_values));
    }

	/** {@inheritDoc} */
    @Override
    public void submit()
        throws RepositoryException
    {
        // The session cache is invalidated both before the replay starts and again in the finally
        // block.
        m_sessionInfo.invalidateCache();

        // Starts as the immutable empty set and is replaced by a HashSet on the first node
        // creation; it holds the ids created during this submit for the mixin rules below.
        Set<NodeId> l_newNodes = Collections.emptySet();

        // Must run before the loop: it moves a JCR_CONTENT creation under a node created in this
        // batch onto that node's CreateNodeOperation and leaves a NoOperation in its slot.
        optimizeContentNodeOps();
        
        try
        {
            // The context is rolled back before the first operation, so the replay does not start
            // on top of pending context work; the commit below and the rollback in finally act on
            // the same context.
            m_sessionInfo.getContext().rollbackContext();

            // Operations run strictly in queue order; the first exception stops the loop and skips
            // both finishTransaction and the commit.
            for (Operation l_op : m_batch)
            {
                if (l_op instanceof AddPropertyOperation)
                {
                    AddPropertyOperation l_addprop = (AddPropertyOperation) l_op;
                    XyNodeInfo l_nodeInfo =
                        getXyNodeInfoByNodeId(l_addprop.m_pid.getParentId());
                    // m_value is a QValue or a QValue[], depending on which constructor built the
                    // operation.
                    if (l_addprop.m_value instanceof QValue)
                    {
                        l_nodeInfo.addProperty(l_addprop.m_pid.getName(), (QValue)l_addprop.m_value);
                    }
                    else
                    {
                        l_nodeInfo.addProperty(l_addprop.m_pid.getName(), (QValue[])l_addprop.m_value);
                    }
                }
                else if (l_op instanceof CreateContentNodeOperation)
                {
                    CreateContentNodeOperation l_mkop = (CreateContentNodeOperation) l_op;
                    XyNodeInfo l_nodeInfo = getXyNodeInfoByNodeId(l_mkop.m_parentId);
                    // Content can only be attached to an NT_FILE node backed by
                    // WfsResourceNodeInfoImpl; stream, MIME type or encoding may still be null if
                    // the matching property was never added.
                    if (l_nodeInfo.getNodetype().equals(NameConstants.NT_FILE)
                        && l_nodeInfo instanceof WfsResourceNodeInfoImpl)
                    {
                        ((WfsResourceNodeInfoImpl)l_nodeInfo).setContent(
                                l_mkop.m_stream, l_mkop.m_mimetype, l_mkop.m_encoding);
                    }
                    else
                    {
                        throw new UnsupportedRepositoryOperationException(
                                "jcr:content creation not allowed on this node (type "
                                + l_nodeInfo.getNodetype() + ")");
                    }
                }
                else if (l_op instanceof CreateNodeOperation)
                {
                    CreateNodeOperation l_mkop = (CreateNodeOperation) l_op;
                    XyNodeInfo l_nodeInfo = getXyNodeInfoByNodeId(l_mkop.m_parentId);
                    if (l_nodeInfo instanceof WfsResourceNodeInfoImpl)
                    {
                        // The create call receives any content merged in by
                        // optimizeContentNodeOps, so a new file and its data are created in one
                        // step.
                        NodeId l_newNode = ((WfsResourceNodeInfoImpl)l_nodeInfo).create(
                                l_mkop.m_name, l_mkop.m_nodetype, l_mkop.m_stream,
                                l_mkop.m_mimetype, l_mkop.m_encoding);
                        if (l_newNodes.isEmpty()) { l_newNodes = new HashSet<NodeId>(); }
                        l_newNodes.add(l_newNode);
                    }
                    else
                    {
                        throw new UnsupportedRepositoryOperationException(
                                "folder creation not allowed on this node");
                    }
                }
                else if (l_op instanceof MoveNodeOperation)
                {
                    MoveNodeOperation l_mvop = (MoveNodeOperation) l_op;
                    // Both the moved node and the target parent must resolve; a missing one
                    // surfaces as InvalidItemStateException through getXyNodeInfoByNodeId.
                    XyNodeInfo l_nodeInfo = getXyNodeInfoByNodeId(l_mvop.m_fromId);
                    XyNodeInfo l_parentTargetNodeInfo = getXyNodeInfoByNodeId(l_mvop.m_toId);
                    if (l_nodeInfo instanceof WfsResourceNodeInfoImpl)
                    {
                        ((WfsResourceNodeInfoImpl)l_nodeInfo)
                            .move(l_parentTargetNodeInfo, l_mvop.m_newName);
                    }
                    else
                    {
                        throw new UnsupportedRepositoryOperationException(
                                "folder creation not allowed on this node");
                    }
                }
                else if (l_op instanceof RemoveNodeOperation)
                {
                    RemoveNodeOperation l_rmop = (RemoveNodeOperation) l_op;
                    // Only nodes backed by WfsResourceNodeInfoImpl can be deleted; any other node
                    // info makes the whole submit fail.
                    XyNodeInfo l_nodeInfo = getXyNodeInfoByNodeId(l_rmop.m_id);
                    if (l_nodeInfo instanceof WfsResourceNodeInfoImpl)
                    {
                        ((WfsResourceNodeInfoImpl)l_nodeInfo).delete();
                    }
                    else
                    {
                        throw new UnsupportedRepositoryOperationException(
                                "folder removal not allowed on this node");
                    }
                }
                else if (l_op instanceof RemovePropertyOperation)
                {
                    RemovePropertyOperation l_rmprop = (RemovePropertyOperation) l_op;
                    // Property operations find their owning node through the parent of the
                    // property id.
                    XyNodeInfo l_nodeInfo = getXyNodeInfoByNodeId(l_rmprop.m_pid.getParentId());
                    l_nodeInfo.removeProperty(l_rmprop.m_pid.getName());
                }
                else if (l_op instanceof SetMixinsOperation)
                {
                    SetMixinsOperation l_setmixins = (SetMixinsOperation) l_op;
                    XyNodeInfo l_nodeInfo = getXyNodeInfoByNodeId(l_setmixins.m_id);
                    List<Name> l_specified =
                            Arrays.asList(l_setmixins.m_mixins);
                    List<Name> l_current =
                            Arrays.asList(l_nodeInfo.getMixins());
                    // Example: current mixins {MIX_VERSIONABLE, MIX_LOCKABLE} and specified
                    // {MIX_LOCKABLE} give l_toremove {MIX_VERSIONABLE} and l_toadd {}, so only
                    // version control is switched off.
                    List<Name> l_toremove = new ArrayList<Name>(l_current);
                    l_toremove.removeAll(l_specified);
                    List<Name> l_toadd = new ArrayList<Name>(l_specified);
                    l_toadd.removeAll(l_current);
                    // The set only holds ids returned by create earlier in this same submit, so
                    // nodes created by previous batches never count as new.
                    boolean l_isnew = l_newNodes.contains(l_nodeInfo.getId());
                    for (Name l_mixin : l_toremove)
                    {
                        // Removing MIX_VERSIONABLE switches version control off on resource nodes;
                        // MIX_LOCKABLE, MIX_REFERENCEABLE and QN_XYT_WFSRESOURCE may be dropped,
                        // with no effect, only from nodes created in this batch.
                        if (NameConstants.MIX_VERSIONABLE.equals(l_mixin)
                            && l_nodeInfo instanceof WfsResourceNodeInfoImpl)
                        {
                            ((WfsResourceNodeInfoImpl)l_nodeInfo).setVersionControl(false);
                        }
                        else if ((NameConstants.MIX_LOCKABLE.equals(l_mixin) && l_isnew)
                                    || (NameConstants.MIX_REFERENCEABLE.equals(l_mixin)
                                        && l_isnew)
                                    
                                    || (NameConstants.QN_XYT_WFSRESOURCE.equals(l_mixin)
                                        && l_isnew)
                                )
                        {
                            // silently ignore
                        }
                        else if (NameConstants.MIX_VERSIONABLE.equals(l_mixin)
                                 && l_nodeInfo instanceof WfsResourceNodeInfoImpl)
                        {
                            ((WfsResourceNodeInfoImpl)l_nodeInfo).setVersionControl(false);
                        }
                        else
                        {
                            // Any other removal, including those three mixins on a node that
                            // already existed before this submit, is refused.
                            throw new UnsupportedRepositoryOperationException(
                                "can't remove mixin " + l_mixin + " from "
                                + l_nodeInfo.getNodetype() + " node.");
                        }
                    }
                    // Additions are handled after all removals; MIX_VERSIONABLE is the only mixin
                    // that can be added, by switching version control on for a resource node.
                    for (Name l_mixin : l_toadd)
                    {
                        if (NameConstants.MIX_VERSIONABLE.equals(l_mixin)
                                && l_nodeInfo instanceof WfsResourceNodeInfoImpl)
                        {
                            ((WfsResourceNodeInfoImpl)l_nodeInfo).setVersionControl(true);
                        }
                        else
                        {
                            throw new UnsupportedRepositoryOperationException(
                                    "can't add mixin " + l_mixin + " to node of class "
                                    + l_nodeInfo.getClass());
                        }
                    }
                }
                else if (l_op instanceof SetPropertyOperation)
                {
                    SetPropertyOperation l_setprop = (SetPropertyOperation) l_op;
                    XyNodeInfo l_nodeInfo =
                        getXyNodeInfoByNodeId(l_setprop.m_pid.getParentId());
                    // Same QValue versus QValue[] dispatch as for property additions.
                    if (l_setprop.m_value instanceof QValue)
                    {
                        l_nodeInfo.setProperty(l_setprop.m_pid.getName(), (QValue)l_setprop.m_value);
                    }
                    else
                    {
                        l_nodeInfo.setProperty(l_setprop.m_pid.getName(), (QValue[])l_setprop.m_value);
                    }
                }
                else if (l_op instanceof NoOperation)
                {
                    // skip... (see: optimizeContentNodeOps())
                }
                else
                {
                    // Rejects operation classes this loop doesn't handle; the NoOperation
                    // placeholders are skipped just above.
                    throw new UnsupportedRepositoryOperationException("unexpected operation type "
                                                                      + l_op.getClass().getName());
                }
            }

            // Reached only when every operation succeeded, and always before the context is
            // committed.
            m_sessionInfo.finishTransaction();
            
            m_sessionInfo.getContext().commitContext();
        }
        catch (BridelinException ex)
        {
            // Only BridelinException is translated through ExceptionMapper; RepositoryExceptions
            // thrown inside the loop propagate unchanged.
            throw ExceptionMapper.map(ex);
        }
        finally
        {
            // Runs on success and failure alike; an exception from the rollback is only logged, so
            // it can't replace the exception the caller is already receiving.
            try
            {
                m_sessionInfo.invalidateCache();
                m_sessionInfo.getContext().rollbackContext();
            }
            catch (BridelinException ex)
            {
                LOG.error("rollback", ex);
                /* do not confuse the caller with this "distraction" */
            }
        }
    }


    /**
     * The session whose context, cache and node infos every operation works on.
     */
    private final XySessionInfo m_sessionInfo;

    /**
     * Queue of pending operations in insertion order; both optimize methods edit it in place.
     */
    private final List<Operation> m_batch = new ArrayList<Operation>();

    /**
     * Collects every QValue passed to addProperty or setValue.
     */
    private final Set<QValue> m_values = new HashSet<QValue>();

    static
    {
        // Registers this class's header string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/BatchImpl.java#39 $");
    }
    

    private BatchImpl(XySessionInfo p_sessionInfo, ItemId p_itemId)
        throws RepositoryException
    {
        m_sessionInfo = p_sessionInfo;
    }

    /**
     * Wraps the session lookup so that an id which no longer resolves is reported as
     * InvalidItemStateException instead of ItemNotFoundException; other exceptions pass through.
     */
    private XyNodeInfo getXyNodeInfoByNodeId(NodeId p_nodeId)
            throws RepositoryException
    {
        try
        {
            return m_sessionInfo.getXyNodeInfoByNodeId(p_nodeId);
        }
        catch (ItemNotFoundException ex)
        {
            // *targets* can in fact not be found
            throw new InvalidItemStateException(ex);
        }
    }


    // ----------------------------------------------------------------------
    // operations

    private static class Operation
    {
    }

    /**
     * Placeholder that optimizeContentNodeOps puts in a content operation's slot so that indices
     * stay valid while it iterates; submit skips it.
     */
    private static class NoOperation
        extends Operation
    {
        private NoOperation()
        {
        }
    }

    private static class AddPropertyOperation
        extends Operation
    {
        public final PropertyId m_pid;
        /**
         * Holds either a QValue or a QValue[], checked with instanceof on replay.
         */
        public final Object m_value;

        public AddPropertyOperation(PropertyId p_pid, QValue p_value)
        {
            m_pid = p_pid;
            m_value = p_value;
        }

        public AddPropertyOperation(PropertyId p_pid, QValue[] p_values)
        {
            m_pid = p_pid;
            m_value = p_values;
        }

        @Override
        public String toString() { return "[ add " + m_pid + " <- " + m_value + "]"; }
    }

    private static class CreateContentNodeOperation
        extends Operation
    {
        public final NodeId           m_parentId;
        /**
         * These three fields are filled by optimizeContentPropertyOps and copied onto a
         * CreateNodeOperation by optimizeContentNodeOps; each stays null if its property never
         * arrives.
         */
        @Nullable public String      m_encoding = null;
        @Nullable public String      m_mimetype = null;
        @Nullable public InputStream m_stream   = null;

        public CreateContentNodeOperation(NodeId p_parentId)
        {
            m_parentId = p_parentId;
        }
    }

    private static class CreateNodeOperation
            extends Operation
    {
        public final NodeId           m_parentId;
        public final String           m_name;
        public final Name             m_nodetype;
        /**
         * Set only when optimizeContentNodeOps merges a content operation into this creation.
         */
        @Nullable public String      m_encoding = null;
        @Nullable public String      m_mimetype = null;
        @Nullable public InputStream m_stream   = null;

        public CreateNodeOperation(NodeId p_parentId, Name p_name, Name p_nodetype)
        {
            m_parentId = p_parentId;
            // optimizeContentNodeOps rebuilds a Name from this local name with an empty namespace
            // to compute the created node's id.
            m_name = p_name.getLocalName();
            m_nodetype = p_nodetype;
        }
    }

    private static class MoveNodeOperation
            extends Operation
    {
        public final NodeId m_fromId;
        public final NodeId m_toId;
        public final Name   m_newName;

        public MoveNodeOperation(NodeId p_fromId, NodeId p_toId, Name p_newName)
        {
            m_fromId = p_fromId;
            m_toId = p_toId;
            m_newName = p_newName;
        }
    }

    private static class RemoveNodeOperation
            extends Operation
    {
        public final NodeId m_id;

        public RemoveNodeOperation(NodeId p_id)
        {
            m_id = p_id;
        }
    }

    private static class RemovePropertyOperation
            extends Operation
    {
        public final PropertyId m_pid;

        public RemovePropertyOperation(PropertyId p_pid)
        {
            m_pid = p_pid;
        }
    }

    private static class SetMixinsOperation
            extends Operation
    {
        public final NodeId m_id;
        /**
         * The desired full mixin set, kept as the array reference that was passed in.
         */
        public final Name[] m_mixins;

        public SetMixinsOperation(NodeId p_id, Name[] p_mixins)
        {
            m_id = p_id;
            m_mixins = p_mixins;
        }
    }

    private static class SetPropertyOperation
            extends Operation
    {
        public final PropertyId    m_pid;
        public final Object        m_value;

        public SetPropertyOperation(PropertyId p_pid, QValue p_value)
        {
            m_pid = p_pid;
            m_value = p_value;
        }

        public SetPropertyOperation(PropertyId p_pid, QValue[] p_values)
        {
            m_pid = p_pid;
            m_value = p_values;
        }
        
        @Override
        public String toString() { return "[ set " + m_pid + " <- " + m_value + "]"; }
    }

    /**
     * Checks only the operation just appended: if it adds a single-valued JCR_ENCODING,
     * JCR_MIMETYPE or JCR_DATA property, it searches earlier CreateContentNodeOperations for one
     * whose content child id equals the property's parent, stores the value there and removes the
     * property operation from the batch.
     */
    private void optimizeContentPropertyOps()
        throws RepositoryException
    {
        // The caller has just appended an operation, so the list is never empty here.
        Operation l_last = m_batch.get(m_batch.size()-1);
        if (!(l_last instanceof AddPropertyOperation))
        {
            return;
        }
        AddPropertyOperation l_addprop = (AddPropertyOperation) l_last;
        if (!(NameConstants.JCR_ENCODING.equals(l_addprop.m_pid.getName())
                || NameConstants.JCR_MIMETYPE.equals(l_addprop.m_pid.getName())
                || NameConstants.JCR_DATA.equals(l_addprop.m_pid.getName()))
            || !(l_addprop.m_value instanceof QValue))
        {
            // Other property names and array values stay in the batch as ordinary additions.
            return;
        }
        // The last slot is excluded because it holds the property operation being folded.
        for (int i = 0; i < m_batch.size()-1; ++i)
        {
            Operation l_op = m_batch.get(i);
            if (l_op instanceof CreateContentNodeOperation)
            {
                CreateContentNodeOperation l_cop =
                    (CreateContentNodeOperation) l_op;
                // The content child id is built from the operation's parent id and a path element
                // created by Consts.PF from JCR_CONTENT and 0.
                NodeId l_cnid = IdFactoryImpl.getInstance()
                    .createNodeId(
                        l_cop.m_parentId,
                        Consts.PF.create(NameConstants.JCR_CONTENT, 0));
                // Example: a content operation with parent id F yields the child id for
                // JCR_CONTENT under F; a JCR_MIMETYPE addition whose parent is that id sets
                // m_mimetype to the value's string, and no property operation is left in the
                // queue.
                if (!l_cnid.equals(l_addprop.m_pid.getParentId()))
                {
                    continue; // no match
                }
                if (NameConstants.JCR_ENCODING.equals(l_addprop.m_pid.getName()))
                {
                    l_cop.m_encoding =
                        ((QValue)l_addprop.m_value).getString();
                    m_batch.remove(m_batch.size()-1);
                }
                else if (NameConstants.JCR_MIMETYPE.equals(l_addprop.m_pid.getName()))
                {
                    l_cop.m_mimetype =
                        ((QValue)l_addprop.m_value).getString();
                    m_batch.remove(m_batch.size()-1);
                }
                else if (NameConstants.JCR_DATA.equals(l_addprop.m_pid.getName()))
                {
                    // JCR_DATA is kept as the value's stream, not as a string.
                    l_cop.m_stream = ((QValue)l_addprop.m_value).getStream();
                    m_batch.remove(m_batch.size()-1);
                }
            }
        }
    }

    /**
     * For each content operation, looks at earlier slots for a CreateNodeOperation whose new node
     * id, built from its parent and local name, equals the content operation's parent; on a match
     * the stream, MIME type and encoding are copied over and the content slot becomes a
     * NoOperation. Content operations under existing nodes are left for submit to apply.
     */
    private void optimizeContentNodeOps()
        throws RepositoryException
    {
        for (int i = 0; i < m_batch.size(); ++i)
        {
            Operation l_op = m_batch.get(i);
            if (l_op instanceof CreateContentNodeOperation)
            {
                CreateContentNodeOperation l_ccnop =
                        (CreateContentNodeOperation) l_op;
                // Only creations queued before the content operation are considered.
                for (int j = 0; j < i; ++j)
                {
                    Operation l_op2 = m_batch.get(j);
                    if (l_op2 instanceof CreateNodeOperation)
                    {
                        CreateNodeOperation l_cnop =
                                (CreateNodeOperation) l_op2;
                        NodeId l_nid = IdFactoryImpl.getInstance()
                                .createNodeId(
                                        l_cnop.m_parentId,
                                        Consts.PF.create(
                                        Consts.NF.create("", l_cnop.m_name), 0));
                        if (l_ccnop.m_parentId.equals(l_nid))
                        {
                            l_cnop.m_encoding = l_ccnop.m_encoding;
                            l_cnop.m_mimetype = l_ccnop.m_mimetype;
                            l_cnop.m_stream = l_ccnop.m_stream;
                            // set rather than remove keeps i and all later indices valid while
                            // this loop runs.
                            m_batch.set(i, new NoOperation());
                        }
                    }
                }
            }
        }
    }
}
