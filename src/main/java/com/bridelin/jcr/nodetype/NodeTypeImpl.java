/*
 * Presents a QNodeTypeDefinition as a JCR NodeType for one session. Most queries first build the
 * type closure, which holds this definition and then its supertypes depth first, each once, by
 * following supertype names through the session's QNodeTypeDefinitionFactory. They then scan the
 * property or child node definitions of every type in it. Names passed in as strings are parsed
 * with the session's resolver, and a name that does not parse makes every check answer false.
 * canSetProperty and canAddChildNode pick a definition by fixed preference rules, then check its
 * protected flag and, for values, conversion and value constraints.
 */
package com.bridelin.jcr.nodetype;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.XySession;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.QNodeTypeDefinitionFactory;
import com.bridelin.jcr.spi.QValueFactoryImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.NamespaceException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.commons.nodetype.ValueConstraint;
import org.apache.jackrabbit.spi.commons.value.ValueFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCR node type over a {@link QNodeTypeDefinition}. Supertypes are looked up in the session's
 * node type definition factory; names are formatted with the session's resolver.
 */
public final class NodeTypeImpl implements XyNodeType {

    public static NodeTypeImpl getInstance (final XySession p_session, final QNodeTypeDefinition p_def)
            throws RepositoryException {
        // The factory comes from the session info here; wrappers for supertypes reuse it through
        // the private constructor.
        return new NodeTypeImpl(p_session, p_session.getSessionInfo().getQNodeTypeDefinitionFactory(), p_def);
    }

    @Override
    public QNodeTypeDefinition getQNodeTypeDefinition () {
        return m_def;
    }

    @Override
    public String getName () {
        return format(m_session, m_def.getName());
    }

    @Override
    public boolean isMixin () {
        return m_def.isMixin();
    }

    @Override
    public boolean hasOrderableChildNodes () {
        return m_def.hasOrderableChildNodes();
    }

    @Override
    @CheckForNull
    public String getPrimaryItemName () {
        final Name l_name = m_def.getPrimaryItemName();
        return l_name == null ? null : format(m_session, l_name);
    }

    @Override
    public NodeType[] getSupertypes () {
        // The closure always starts with this type, so it has at least one entry, and skipping
        // index 0 leaves all direct and inherited supertypes. Example: if A extends B and B
        // extends C, the closure is [A, B, C] and B and C are returned.
        final List<QNodeTypeDefinition> l_all = getTypeClosure();
        final NodeType[] l_res = new NodeType[l_all.size() - 1];
        for (int i = 1; i < l_all.size(); ++i) {
            l_res[i - 1] = wrap(l_all.get(i));
        }
        return l_res;
    }

    @Override
    public NodeType[] getDeclaredSupertypes () {
        final List<NodeType> l_res = new ArrayList<NodeType>();
        // Only direct supertypes are returned; names the factory does not know are dropped without
        // a log entry.
        for (final Name l_name : m_def.getSupertypes()) {
            final QNodeTypeDefinition l_def = m_factory.get(l_name);
            if (l_def != null) {
                l_res.add(wrap(l_def));
            }
        }
        return l_res.toArray(new NodeType[l_res.size()]);
    }

    @Override
    public boolean isNodeType (final String p_nodeTypeName) {
        // An unparsable name answers false. Otherwise the closure is searched, and it includes the
        // type itself.
        final Name l_name = parse(p_nodeTypeName);
        return l_name != null && isNodeType(m_def, l_name);
    }

    @Override
    public PropertyDefinition[] getPropertyDefinitions () {
        final List<PropertyDefinition> l_res = new ArrayList<PropertyDefinition>();
        // Walks the closure in order, so this type's definitions come first, each wrapped with the
        // type that declares it.
        for (final QNodeTypeDefinition l_def : getTypeClosure()) {
            final NodeType l_declaring = wrap(l_def);
            for (final QPropertyDefinition l_pd : l_def.getPropertyDefs()) {
                l_res.add(PropertyDefinitionImpl.getInstance(m_session, l_declaring, l_pd));
            }
        }
        return l_res.toArray(new PropertyDefinition[l_res.size()]);
    }

    @Override
    public PropertyDefinition[] getDeclaredPropertyDefinitions () {
        final QPropertyDefinition[] l_pds = m_def.getPropertyDefs();
        final PropertyDefinition[] l_res = new PropertyDefinition[l_pds.length];
        for (int i = 0; i < l_pds.length; ++i) {
            // Every declared definition carries this object as its declaring type.
            l_res[i] = PropertyDefinitionImpl.getInstance(m_session, this, l_pds[i]);
        }
        return l_res;
    }

    @Override
    public NodeDefinition[] getChildNodeDefinitions () {
        final List<NodeDefinition> l_res = new ArrayList<NodeDefinition>();
        for (final QNodeTypeDefinition l_def : getTypeClosure()) {
            final NodeType l_declaring = wrap(l_def);
            for (final QNodeDefinition l_nd : l_def.getChildNodeDefs()) {
                l_res.add(NodeDefinitionImpl.getInstance(m_session, l_declaring, l_nd));
            }
        }
        return l_res.toArray(new NodeDefinition[l_res.size()]);
    }

    @Override
    public NodeDefinition[] getDeclaredChildNodeDefinitions () {
        final QNodeDefinition[] l_nds = m_def.getChildNodeDefs();
        final NodeDefinition[] l_res = new NodeDefinition[l_nds.length];
        for (int i = 0; i < l_nds.length; ++i) {
            l_res[i] = NodeDefinitionImpl.getInstance(m_session, this, l_nds[i]);
        }
        return l_res;
    }

    /**
     * A null value asks whether the property may be removed.
     */
    @Override
    public boolean canSetProperty (final String p_propertyName, @Nullable final Value p_value) {
        if (p_value == null) {
            return canRemoveItem(p_propertyName);
        }
        // Single-valued case, so only definitions with isMultiple false can match.
        return canSet(p_propertyName, new Value[] { p_value }, false);
    }

    /**
     * A null array asks whether the property may be removed; null elements are ignored.
     */
    @Override
    public boolean canSetProperty (final String p_propertyName, @Nullable final Value[] p_values) {
        if (p_values == null) {
            return canRemoveItem(p_propertyName);
        }
        // Nulls are dropped before the check, so [v, null] is judged like [v]. An array of only
        // nulls becomes empty, and its type stays UNDEFINED.
        final List<Value> l_values = new ArrayList<Value>(p_values.length);
        for (final Value l_v : p_values) {
            if (l_v != null) {
                l_values.add(l_v);
            }
        }
        return canSet(p_propertyName, l_values.toArray(new Value[l_values.size()]), true);
    }

    /**
     * True if a child of that name gets its type from a definition's default primary type.
     */
    @Override
    public boolean canAddChildNode (final String p_childNodeName) {
        final Name l_name = parse(p_childNodeName);
        if (l_name == null) {
            return false;
        }
        // With no type given, only a definition that has a default primary type can match.
        final QNodeDefinition l_nd = findNodeDefinition(l_name, null);
        return l_nd != null && !l_nd.isProtected();
    }

    @Override
    public boolean canAddChildNode (final String p_childNodeName, final String p_nodeTypeName) {
        final Name l_name = parse(p_childNodeName);
        final Name l_typeName = parse(p_nodeTypeName);
        if (l_name == null || l_typeName == null) {
            return false;
        }
        // A type the factory does not know, or a mixin, is never accepted as the child's primary
        // type.
        final QNodeTypeDefinition l_type = m_factory.get(l_typeName);
        if (l_type == null || l_type.isMixin()) {
            return false;
        }
        // Needs a definition whose required primary types are all found in the closure of the
        // given type.
        final QNodeDefinition l_nd = findNodeDefinition(l_name, l_type);
        return l_nd != null && !l_nd.isProtected();
    }

    /**
     * False if a definition of that exact name is mandatory or protected.
     */
    @Override
    public boolean canRemoveItem (final String p_itemName) {
        final Name l_name = parse(p_itemName);
        if (l_name == null) {
            return false;
        }
        // Only definitions named exactly like the item count. Residual definitions never block a
        // removal, and an item that no definition names is removable.
        for (final QNodeTypeDefinition l_def : getTypeClosure()) {
            for (final QPropertyDefinition l_pd : l_def.getPropertyDefs()) {
                if (l_name.equals(l_pd.getName()) && (l_pd.isMandatory() || l_pd.isProtected())) {
                    return false;
                }
            }
            for (final QNodeDefinition l_nd : l_def.getChildNodeDefs()) {
                if (l_name.equals(l_nd.getName()) && (l_nd.isMandatory() || l_nd.isProtected())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString () {
        return getName();
    }

    /**
     * Formats a name for the session; a name whose namespace has no prefix is shown as
     * <code>{uri}local</code>.
     */
    static String format (final XySession p_session, final Name p_name) {
        try {
            // Package-level so that ItemDefinitionImpl formats definition names the same way as
            // node type names.
            return p_session.getNamePathResolver().getJCRName(p_name);
        }
        catch (NamespaceException ex) {
            LOG.warn("cannot format " + p_name, ex);
            return p_name.toString();
        }
    }

    private boolean canSet (final String p_propertyName, final Value[] p_values, final boolean p_multiple) {
        final Name l_name = parse(p_propertyName);
        if (l_name == null) {
            return false;
        }
        // The first value's type becomes the reference, and with no values it stays UNDEFINED,
        // which matchPropertyDefinition treats as a wildcard. Example: a STRING followed by a LONG
        // fails here even if a definition could take both as strings.
        int l_type = PropertyType.UNDEFINED;
        for (final Value l_v : p_values) {
            if (l_type == PropertyType.UNDEFINED) {
                l_type = l_v.getType();
            }
            else if (l_type != l_v.getType()) {
                // the values of a property all have one type
                return false;
            }
        }
        final QPropertyDefinition l_pd = findPropertyDefinition(l_name, l_type, p_multiple);
        // A protected definition answers false even when the values would fit.
        if (l_pd == null || l_pd.isProtected()) {
            return false;
        }
        try {
            final int l_target = l_pd.getRequiredType();
            final QValue[] l_qvs = new QValue[p_values.length];
            for (int i = 0; i < p_values.length; ++i) {
                // Values already of the required type, or any value when the target is UNDEFINED,
                // are converted as they are. Others are read as strings and parsed to the target
                // type, so a STRING "42" can satisfy a LONG definition, while "x" throws and
                // yields false.
                if (l_target == PropertyType.UNDEFINED || l_target == p_values[i].getType()) {
                    l_qvs[i] = ValueFormat.getQValue(p_values[i], m_session.getNamePathResolver(), QValueFactoryImpl.INSTANCE);
                }
                else {
                    l_qvs[i] = ValueFormat.getQValue(p_values[i].getString(), l_target,
                        m_session.getNamePathResolver(), QValueFactoryImpl.INSTANCE);
                }
            }
            // Checks the definition's value constraints against the converted values; a violation
            // throws and is caught below.
            ValueConstraint.checkValueConstraints(l_pd, l_qvs);
            return true;
        }
        catch (RepositoryException ex) {
            // not convertible to the required type, or a constraint is violated
            LOG.debug("cannot set " + p_propertyName, ex);
            return false;
        }
    }

    /**
     * Named definitions before residual ones; within them an exact type, then UNDEFINED on either
     * side, then a type the values can be converted to.
     */
    @CheckForNull
    private QPropertyDefinition findPropertyDefinition (final Name p_name, final int p_type, final boolean p_multiple) {
        // Residual definitions are tried only if none of the named ones match. For example, a
        // named multi-valued definition is passed over for a single value, and a single-valued
        // residual one is used instead.
        final List<QPropertyDefinition> l_named = new ArrayList<QPropertyDefinition>();
        final List<QPropertyDefinition> l_residual = new ArrayList<QPropertyDefinition>();
        for (final QNodeTypeDefinition l_def : getTypeClosure()) {
            for (final QPropertyDefinition l_pd : l_def.getPropertyDefs()) {
                if (l_pd.definesResidual()) {
                    l_residual.add(l_pd);
                }
                else if (p_name.equals(l_pd.getName())) {
                    l_named.add(l_pd);
                }
            }
        }
        final QPropertyDefinition l_res = matchPropertyDefinition(l_named, p_type, p_multiple);
        return l_res != null ? l_res : matchPropertyDefinition(l_residual, p_type, p_multiple);
    }

    @CheckForNull
    private static QPropertyDefinition matchPropertyDefinition (final List<QPropertyDefinition> p_defs,
            final int p_type, final boolean p_multiple) {
        QPropertyDefinition l_undefined = null;
        QPropertyDefinition l_convertible = null;
        for (final QPropertyDefinition l_pd : p_defs) {
            // A multiple definition never matches a single value, and vice versa, whatever the
            // types.
            if (l_pd.isMultiple() != p_multiple) {
                continue;
            }
            final int l_required = l_pd.getRequiredType();
            // An exact type match ends the search at once; the other two kinds only remember their
            // first candidate.
            if (l_required == p_type) {
                return l_pd;
            }
            if (l_required == PropertyType.UNDEFINED || p_type == PropertyType.UNDEFINED) {
                if (l_undefined == null) {
                    l_undefined = l_pd;
                }
            }
            else if (l_convertible == null) {
                l_convertible = l_pd;
            }
        }
        // Example: definitions [LONG, UNDEFINED] for a STRING value give the UNDEFINED one, even
        // though LONG came first.
        return l_undefined != null ? l_undefined : l_convertible;
    }

    /**
     * @param p_type the child's primary type, or null to accept a definition with a default
     *        primary type
     */
    @CheckForNull
    private QNodeDefinition findNodeDefinition (final Name p_name, @Nullable final QNodeTypeDefinition p_type) {
        final List<QNodeDefinition> l_named = new ArrayList<QNodeDefinition>();
        final List<QNodeDefinition> l_residual = new ArrayList<QNodeDefinition>();
        for (final QNodeTypeDefinition l_def : getTypeClosure()) {
            for (final QNodeDefinition l_nd : l_def.getChildNodeDefs()) {
                if (l_nd.definesResidual()) {
                    l_residual.add(l_nd);
                }
                else if (p_name.equals(l_nd.getName())) {
                    l_named.add(l_nd);
                }
            }
        }
        // Residual definitions are appended after the named ones, so a matching named definition
        // always wins.
        l_named.addAll(l_residual);
        for (final QNodeDefinition l_nd : l_named) {
            if (p_type == null) {
                // Only a definition with a default type can decide the child's type when none is
                // given.
                if (l_nd.getDefaultPrimaryType() != null) {
                    return l_nd;
                }
            }
            else if (satisfies(p_type, l_nd.getRequiredPrimaryTypes())) {
                return l_nd;
            }
        }
        return null;
    }

    private boolean satisfies (final QNodeTypeDefinition p_type, @Nullable final Name[] p_required) {
        // A null array means no required types, so any primary type is accepted.
        if (p_required != null) {
            for (final Name l_required : p_required) {
                if (!isNodeType(p_type, l_required)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isNodeType (final QNodeTypeDefinition p_type, final Name p_tested) {
        // Builds a fresh closure for each test, so a type counts as being of itself and of every
        // supertype the factory knows.
        return collectTypes(p_type, new LinkedHashMap<Name, QNodeTypeDefinition>()).containsKey(p_tested);
    }

    /**
     * @return this type's definition first, then all its supertypes' (each once)
     */
    private List<QNodeTypeDefinition> getTypeClosure () {
        // Recomputed on every call, so each public query walks the factory again.
        return new ArrayList<QNodeTypeDefinition>(
            collectTypes(m_def, new LinkedHashMap<Name, QNodeTypeDefinition>()).values());
    }

    private Map<Name, QNodeTypeDefinition> collectTypes (final QNodeTypeDefinition p_def,
            final Map<Name, QNodeTypeDefinition> p_into) {
        // A name already in the map ends the recursion. A shared supertype in diamond inheritance
        // is therefore listed once, and a cycle of supertype names cannot loop forever.
        if (p_into.containsKey(p_def.getName())) {
            return p_into;
        }
        // Put before the supertypes are visited, so insertion order is depth first with this type
        // first, and LinkedHashMap keeps that order. Example: if A extends B and C and both extend
        // D, the order is A, B, D, C.
        p_into.put(p_def.getName(), p_def);
        for (final Name l_super : p_def.getSupertypes()) {
            final QNodeTypeDefinition l_superDef = m_factory.get(l_super);
            // An unknown supertype is logged and left out, and its own supertypes are then missing
            // too.
            if (l_superDef == null) {
                LOG.warn("unknown supertype " + l_super + " of " + p_def.getName());
            }
            else {
                collectTypes(l_superDef, p_into);
            }
        }
        return p_into;
    }

    @CheckForNull
    private Name parse (final String p_name) {
        try {
            // Turns a prefixed JCR name into a qualified name using the session's mappings. Any
            // failure is logged at debug level and gives null, which callers treat as no match.
            return m_session.getNamePathResolver().getQName(p_name);
        }
        catch (RepositoryException ex) {
            LOG.debug("not a name: " + p_name, ex);
            return null;
        }
    }

    private NodeType wrap (final QNodeTypeDefinition p_def) {
        // Identity check on the definition: this type's own definition maps back to this, and
        // every other definition gets a new wrapper sharing the session and factory.
        return p_def == m_def ? this : new NodeTypeImpl(m_session, m_factory, p_def);
    }

    private NodeTypeImpl (final XySession p_session, final QNodeTypeDefinitionFactory p_factory,
            final QNodeTypeDefinition p_def) {
        m_session = p_session;
        m_factory = p_factory;
        m_def = p_def;
    }

    private final XySession m_session;
    /**
     * Supplies supertype definitions by name and is shared with every wrapper this object creates.
     */
    private final QNodeTypeDefinitionFactory m_factory;
    private final QNodeTypeDefinition m_def;

    private static final Logger LOG = LoggerFactory.getLogger(NodeTypeImpl.class);

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/nodetype/NodeTypeImpl.java#1 $");
    }
}
