/*
 * Describes a JCR child node definition, adding three things to the shared item attributes:
 * whether same-name siblings are allowed, a default primary type and the required primary types.
 * Instances are created only through getInstance, since the constructor is private, and every
 * field is final. definesNode always reports true, which marks these as node definitions rather
 * than property definitions.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.JcrTypes.AutoCreated;
import com.bridelin.jcr.spi.JcrTypes.Mandatory;
import com.bridelin.jcr.spi.JcrTypes.Protected;
import com.bridelin.jcr.spi.JcrTypes.SameNameSiblings;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeDefinition;

public final class QNodeDefinitionImpl extends QItemDefinitionImpl implements QNodeDefinition
    {
    /**
     * A null p_name makes the definition residual through the base class; both primary-type
     * arguments may also be null.
     */
    public static QNodeDefinitionImpl getInstance (Name p_declaringNodeTypeName,
                                                   Name p_name,
                                                   AutoCreated p_autoCreated,
                                                   Mandatory p_mandatory,
                                                   Protected p_protected,
                                                   int p_onParentVersion,
                                                   SameNameSiblings p_sameNameSiblings,
                                                   @Nullable Name p_defaultPrimaryType,
                                                   @Nullable Name[] p_requiredPrimaryTypes)
        {
        return new QNodeDefinitionImpl (p_declaringNodeTypeName, p_name, p_autoCreated, p_mandatory, p_protected, p_onParentVersion, p_sameNameSiblings, p_defaultPrimaryType, p_requiredPrimaryTypes);
        }

    @Override
    public boolean definesNode()
        {
        return true;
        }

    @Override
    public boolean allowsSameNameSiblings()
        {
        // Only SameNameSiblings.TRUE allows siblings; any other value, including null, reads as
        // false.
        return m_sameNameSiblings == SameNameSiblings.TRUE;
        }

    @Override
    @CheckForNull
    public Name getDefaultPrimaryType()
        {
        // Null when none was given to getInstance.
        return m_defaultPrimaryType;
        }

    @Override
    public Name[] getRequiredPrimaryTypes()
        {
        // Returns the stored array itself, possibly null, so a caller that modifies it also
        // changes this definition.
        return m_requiredPrimaryTypes;
        }

    private QNodeDefinitionImpl (Name p_declaringNodeTypeName,
                                 Name p_name,
                                 AutoCreated p_autoCreated,
                                 Mandatory p_mandatory,
                                 Protected p_protected,
                                 int p_onParentVersion,
                                 SameNameSiblings p_sameNameSiblings,
                                 @Nullable Name p_defaultPrimaryType,
                                 @Nullable Name[] p_requiredPrimaryTypes)
        {
        super (p_declaringNodeTypeName, p_name, p_autoCreated, p_mandatory, p_protected, p_onParentVersion);

        m_sameNameSiblings = p_sameNameSiblings;
        m_defaultPrimaryType = p_defaultPrimaryType;
        m_requiredPrimaryTypes = p_requiredPrimaryTypes;
        }

    private final SameNameSiblings m_sameNameSiblings;
    @Nullable
    private final Name m_defaultPrimaryType;
    @Nullable
    private final Name[] m_requiredPrimaryTypes;

    static
        {
        ClassVersionCache.addClass ("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/QNodeDefinitionImpl.java#7 $");
        } // static

    } // class
