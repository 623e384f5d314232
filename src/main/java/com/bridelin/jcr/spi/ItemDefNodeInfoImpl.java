/*
 * Builds the read-only node that shows one property or child node definition. Its path is built
 * from the declaring type and the 1-based index, so the second property definition of a type
 * becomes /jcr:system/jcr:nodetypes/<type>/jcr:propertyDefinition[2]. The node has no unique id
 * and is identified by that path alone. Every typed member branches on definesNode() to choose
 * between the nt:childNodeDefinition and nt:propertyDefinition forms. The base class calls
 * collectProperties once, on first access, and keeps the list. getJcrValueConstraints is static
 * and can be used without a node, with any resolver.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;
import com.bridelin.jcr.NameConstants;
import com.bridelin.jcr.NamespaceRegistryImpl;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.spi.JcrTypes.PropType;

import java.util.List;
import java.util.Locale;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.version.OnParentVersionAction;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.QItemDefinition;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.commons.conversion.DefaultNamePathResolver;
import org.apache.jackrabbit.spi.commons.conversion.NamePathResolver;
import org.apache.jackrabbit.spi.commons.namespace.RegistryNamespaceResolver;
import org.apache.jackrabbit.spi.commons.nodetype.InvalidConstraintException;
import org.apache.jackrabbit.spi.commons.nodetype.ValueConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A property or child node definition shown as an nt:propertyDefinition or nt:childNodeDefinition
 * node at /jcr:system/jcr:nodetypes/&lt;declaring type&gt;/jcr:propertyDefinition[i] or
 * .../jcr:childNodeDefinition[i].
 */
public final class ItemDefNodeInfoImpl extends AbstractReadOnlyNodeInfoImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/ItemDefNodeInfoImpl.java#1 $");
    }

    /**
     * @param p_def a QPropertyDefinition or a QNodeDefinition
     * @param p_index the 1-based position of the definition among the declaring type's property or
     *        child node definitions
     */
    public static ItemDefNodeInfoImpl getInstance(QItemDefinition p_def, int p_index) throws RepositoryException {
        return new ItemDefNodeInfoImpl(p_def, p_index);
    }

    @Override
    public Name getNodetype() {
        return m_def.definesNode() ? NameConstants.NT_CHILDNODEDEFINITION : NameConstants.NT_PROPERTYDEFINITION;
    }

    @Override
    public QItemDefinition getDefinition() {
        return m_def.definesNode() ? QNodeTypeDefinitions.NtNodeType.ND_JCR_CHILDNODEDEFINITION
                        : QNodeTypeDefinitions.NtNodeType.ND_JCR_PROPERTYDEFINITION;
    }

    @Override
    protected void collectProperties(List<XyPropertyInfo> p_props) throws RepositoryException {
        if (m_def.definesNode()) {
            // The cast follows the contract of getInstance, under which a definition that defines
            // a node is a QNodeDefinition.
            collectNodeDefProperties((QNodeDefinition)m_def, p_props);
        } else {
            collectPropertyDefProperties((QPropertyDefinition)m_def, p_props);
        }
    }

    @Override
    protected QPropertyDefinition[] getOwnPropertyDefinitions() {
        // Because these are the built-in definitions of the node type, a listed property the node
        // lacks at the moment, such as jcr:defaultValues or jcr:name, yields null from
        // getXyPropertyInfo instead of PathNotFoundException.
        return m_def.definesNode() ? QNodeTypeDefinitions.NtChildNodeDefinition.DEFINITION.getPropertyDefs()
                        : QNodeTypeDefinitions.NtPropertyDefinition.DEFINITION.getPropertyDefs();
    }

    /**
     * The value constraints of the definition in their JCR form (names and paths with the
     * resolver's prefixes), null if it has none; one that does not parse is given as it is stored.
     */
    @CheckForNull
    public static String[] getJcrValueConstraints(QPropertyDefinition p_def, NamePathResolver p_resolver) {
        final String[] l_qualified = p_def.getValueConstraints();
        // Null means the definition has no constraints at all; an empty array gives an empty
        // result.
        if (l_qualified == null) {
            return null;
        }
        final String[] l_res = new String[l_qualified.length];
        for (int i = 0; i < l_qualified.length; ++i) {
            try {
                // ValueConstraint parses the stored qualified form for the required type, and
                // getDefinition writes it back using p_resolver's prefixes.
                l_res[i] = ValueConstraint.create(p_def.getRequiredType(), l_qualified[i]).getDefinition(p_resolver);
            }
            catch (InvalidConstraintException ex) {
                LOG.warn("value constraint " + l_qualified[i] + " of " + p_def.getName(), ex);
                // The stored form is kept so that one constraint that does not parse does not drop
                // the others.
                l_res[i] = l_qualified[i];
            }
            catch (IllegalArgumentException ex) {
                // no constraint syntax for the required type (UNDEFINED)
                l_res[i] = l_qualified[i];
            }
        }
        return l_res;
    }

    private final QItemDefinition m_def;

    /**
     * Prefixes come from the namespace registry, not from any session, so every node built here
     * shows the same constraint text.
     */
    private static final NamePathResolver RESOLVER =
                    new DefaultNamePathResolver(new RegistryNamespaceResolver(NamespaceRegistryImpl.getInstance()));

    private static final Logger LOG = LoggerFactory.getLogger(ItemDefNodeInfoImpl.class);

    private ItemDefNodeInfoImpl(QItemDefinition p_def, int p_index) throws RepositoryException {
        // A null id makes the base class identify the node by its path.
        super(createPath(p_def, p_index), null);
        m_def = p_def;
    }

    private static Path createPath(QItemDefinition p_def, int p_index) throws RepositoryException {
        // The declaring type's name is a single path element under /jcr:system/jcr:nodetypes.
        final Path l_type = createPath(NameConstants.JCR_SYSTEM, NameConstants.JCR_NODETYPES, p_def.getDeclaringNodeType());
        // The index is set explicitly, so definitions of one type become same-name siblings that
        // differ only by index.
        return Consts.PF.create(l_type, p_def.definesNode() ? NameConstants.JCR_CHILDNODEDEFINITION
                        : NameConstants.JCR_PROPERTYDEFINITION, p_index, true);
    }

    private void collectPropertyDefProperties(QPropertyDefinition p_def, List<XyPropertyInfo> p_props) throws RepositoryException {
        // A residual definition, or one without a name, gets no jcr:name property.
        if (!p_def.definesResidual() && p_def.getName() != null) {
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_NAME, this, p_def.getName()));
        }
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_AUTOCREATED, this,
                        p_def.isAutoCreated()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_MANDATORY, this,
                        p_def.isMandatory()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_ONPARENTVERSION, this,
                        OnParentVersionAction.nameFromValue(p_def.getOnParentVersion())));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_PROTECTED, this,
                        p_def.isProtected()));
        // nameFromValue returns the mixed-case type name, for example "String" for
        // PropertyType.STRING, which becomes "STRING" here.
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_REQUIREDTYPE, this,
                        PropertyType.nameFromValue(p_def.getRequiredType()).toUpperCase(Locale.ENGLISH)));
        // the constraints in their JCR form, with the namespace registry's prefixes
        final String[] l_constraints = getJcrValueConstraints(p_def, RESOLVER);
        // With no constraints the property is still present, with an empty array of values.
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_VALUECONSTRAINTS, this,
                        l_constraints == null ? new String[0] : l_constraints));
        final QValue[] l_defaults = p_def.getDefaultValues();
        // jcr:defaultValues is only added when there is at least one default; otherwise the
        // property is absent.
        if (l_defaults != null && l_defaults.length > 0) {
            p_props.add(getDefaultValuesInfo(l_defaults));
        }
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_MULTIPLE, this,
                        p_def.isMultiple()));
    }

    private void collectNodeDefProperties(QNodeDefinition p_def, List<XyPropertyInfo> p_props) {
        if (!p_def.definesResidual() && p_def.getName() != null) {
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_NAME, this, p_def.getName()));
        }
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_AUTOCREATED, this,
                        p_def.isAutoCreated()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_MANDATORY, this,
                        p_def.isMandatory()));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_ONPARENTVERSION, this,
                        OnParentVersionAction.nameFromValue(p_def.getOnParentVersion())));
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_PROTECTED, this,
                        p_def.isProtected()));
        final Name[] l_required = p_def.getRequiredPrimaryTypes();
        // A null list of required types is shown as an empty array, so the property is always
        // present.
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_REQUIREDPRIMARYTYPES, this,
                        l_required == null ? NameConstants.EMPTY_ARRAY : l_required));
        // jcr:defaultPrimaryType is only added when the definition names a default type.
        if (p_def.getDefaultPrimaryType() != null) {
            p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_DEFAULTPRIMARYTYPE, this,
                            p_def.getDefaultPrimaryType()));
        }
        p_props.add(PropertyInfoImpl.getInstance(QNodeTypeDefinitions.NtChildNodeDefinition.PD_JCR_SAMENAMESIBLINGS, this,
                        p_def.allowsSameNameSiblings()));
    }

    /**
     * jcr:defaultValues keeps the values' own type where the property infos can carry it
     * (BOOLEAN, DOUBLE, LONG, NAME, STRING); values of other types are shown as strings.
     */
    private XyPropertyInfo getDefaultValuesInfo(QValue[] p_defaults) throws RepositoryException {
        // The first value's type decides the type of the whole property, so all default values are
        // expected to share one type.
        final int l_type = p_defaults[0].getType();
        PropType l_pt = null;
        // For example, LONG defaults match PropType.LONG and keep their values, while DATE
        // defaults match no candidate and are converted below.
        for (PropType l_candidate : new PropType[] { PropType.BOOLEAN, PropType.DOUBLE, PropType.LONG, PropType.NAME, PropType.STRING }) {
            if (l_candidate.getJcrType() == l_type) {
                l_pt = l_candidate;
            }
        }
        QValue[] l_values = p_defaults;
        if (l_pt == null) {
            l_pt = PropType.STRING;
            l_values = new QValue[p_defaults.length];
            for (int i = 0; i < l_values.length; i++) {
                // Each value is rewritten through its string form as a STRING value.
                l_values[i] = QValueFactoryImpl.INSTANCE.create(p_defaults[i].getString(), PropertyType.STRING);
            }
        }
        // The property is always multi-valued, even when there is a single default value.
        return PropertyInfoImpl.getInstance(NameConstants.JCR_DEFAULTVALUES, QNodeTypeDefinitions.NtPropertyDefinition.PD_JCR_DEFAULTVALUES,
                        this, l_pt, true, l_values);
    }
}
