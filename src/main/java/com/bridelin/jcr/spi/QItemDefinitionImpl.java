/*
 * Holds the attributes common to JCR item definitions: declaring node type, name, auto-created,
 * mandatory, protected and on-parent-version. They are fixed at construction and read through
 * final getters that subclasses cannot override. The three flags are stored as JcrTypes enums and
 * report true only when they equal their TRUE constant, and a null name marks a residual
 * definition.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.JcrTypes.AutoCreated;
import com.bridelin.jcr.spi.JcrTypes.Mandatory;
import com.bridelin.jcr.spi.JcrTypes.Protected;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QItemDefinition;

public abstract class QItemDefinitionImpl implements QItemDefinition
    {
    @Override
    final public boolean definesResidual()
        {
        // A residual definition applies to items of any name, so callers must expect getName() to
        // return null exactly when this is true.
        return m_name == null;
        }

    @Override
    final public Name getDeclaringNodeType()
        {
        return m_declaringNodeTypeName;
        }

    @Override
    final public int getOnParentVersion()
        {
        return m_onParentVersion;
        }

    @Override
    final public Name getName()
        {
        return m_name;
        }

    @Override
    final public boolean isAutoCreated()
        {
        // Any value other than AutoCreated.TRUE, including null, reads as false; the mandatory and
        // protected flags below follow the same rule.
        return m_autoCreated == AutoCreated.TRUE;
        }

    @Override
    final public boolean isMandatory()
        {
        return m_mandatory == Mandatory.TRUE;
        }

    @Override
    final public boolean isProtected()
        {
        return m_protected == Protected.TRUE;
        }

    private final Name m_declaringNodeTypeName;
    private final AutoCreated m_autoCreated;
    private final Mandatory m_mandatory;
    /**
     * Kept as the raw int passed to the constructor; no range check is made.
     */
    private final int m_onParentVersion;
    private final Protected m_protected;
    @Nullable
    private final Name m_name;

    static
        {
        ClassVersionCache.addClass ("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/QItemDefinitionImpl.java#7 $");
        } // static

    public QItemDefinitionImpl (Name p_declaringNodeTypeName,
                                @Nullable Name p_name,
                                AutoCreated p_autoCreated,
                                Mandatory p_mandatory,
                                Protected p_protected,
                                int p_onParentVersion)
        {
        m_declaringNodeTypeName = p_declaringNodeTypeName;
        m_name = p_name;
        m_autoCreated = p_autoCreated;
        m_mandatory = p_mandatory;
        m_protected = p_protected;
        m_onParentVersion = p_onParentVersion;
        }

    } // class
