package com.bridelin.jcr.nodetype;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.XySession;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.spi.ItemDefNodeInfoImpl;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.commons.value.ValueFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCR property definition over a {@link QPropertyDefinition}. Names, value constraints and
 * default values are shown in the session's namespace mappings.
 */
public final class PropertyDefinitionImpl extends ItemDefinitionImpl implements XyPropertyDefinition {

    /**
     * @param p_declaringType the node type that declares <code>p_def</code>
     */
    public static PropertyDefinition getInstance (final XySession p_session, final NodeType p_declaringType,
            final QPropertyDefinition p_def) {
        return new PropertyDefinitionImpl(p_session, p_declaringType, p_def);
    }

    @Override
    public QPropertyDefinition getQPropertyDefinition () {
        return m_def;
    }

    @Override
    public int getRequiredType () {
        return m_def.getRequiredType();
    }

    /**
     * Constraints in their JCR form (names and paths with the session's prefixes); one that does
     * not parse is shown as it is stored.
     */
    @Override
    @CheckForNull
    public String[] getValueConstraints () {
        return ItemDefNodeInfoImpl.getJcrValueConstraints(m_def, m_session.getNamePathResolver());
    }

    /**
     * @return the default values, or null if there are none or they cannot be converted
     */
    @Override
    @CheckForNull
    public Value[] getDefaultValues () {
        final QValue[] l_qvs = m_def.getDefaultValues();
        if (l_qvs == null) {
            return null;
        }
        try {
            final ValueFactory l_vf = m_session.getValueFactory();
            final Value[] l_res = new Value[l_qvs.length];
            for (int i = 0; i < l_qvs.length; ++i) {
                l_res[i] = ValueFormat.getJCRValue(l_qvs[i], m_session.getNamePathResolver(), l_vf);
            }
            return l_res;
        }
        catch (RepositoryException ex) {
            LOG.warn("default values of " + m_def.getName(), ex);
            return null;
        }
    }

    @Override
    public boolean isMultiple () {
        return m_def.isMultiple();
    }

    private PropertyDefinitionImpl (final XySession p_session, final NodeType p_declaringType,
            final QPropertyDefinition p_def) {
        super(p_session, p_declaringType, p_def);
        m_def = p_def;
    }

    private final QPropertyDefinition m_def;

    private static final Logger LOG = LoggerFactory.getLogger(PropertyDefinitionImpl.class);

    static {
        ClassVersionCache.addClass(
            "$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/nodetype/PropertyDefinitionImpl.java#1 $");
    }
}
