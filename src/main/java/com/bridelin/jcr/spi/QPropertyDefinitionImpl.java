/*
 * Holds one JCR property definition as fixed values, built only through getInstance. The
 * item-level parts (declaring node type, name, auto-created, mandatory, protected and
 * on-parent-version) go to the QItemDefinitionImpl superclass. This class keeps the required type,
 * default values, value constraints and multiple flag. Arrays are stored and returned by
 * reference, and getRequiredType turns the PropType into the JCR integer type through getJcrType.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.JcrTypes.AutoCreated;
import com.bridelin.jcr.spi.JcrTypes.Mandatory;
import com.bridelin.jcr.spi.JcrTypes.Multiple;
import com.bridelin.jcr.spi.JcrTypes.PropType;
import com.bridelin.jcr.spi.JcrTypes.Protected;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;

/**
 * Immutable property definition; instances are created only through getInstance.
 */
public final class QPropertyDefinitionImpl extends QItemDefinitionImpl implements QPropertyDefinition
    {
    /**
     * A null p_name gives a residual definition; p_defaultValues may be null (no default
     * values). The arrays are kept by reference.
     */
    public static QPropertyDefinition getInstance (Name p_declaringNodeTypeName,
                                                   @Nullable Name p_name,
                                                   AutoCreated p_autoCreated,
                                                   Mandatory p_mandatory,
                                                   Protected p_protected,
                                                   int p_onParentVersion,
                                                   PropType p_requiredType,
                                                   @Nullable QValue[] p_defaultValues,
                                                   String[] p_valueConstraints,
                                                   Multiple p_multiple)
        {
        // No checks or copies here; the constructor hands the item-level arguments to the
        // superclass first.
        return new QPropertyDefinitionImpl (p_declaringNodeTypeName, p_name, p_autoCreated, p_mandatory, p_protected, p_onParentVersion, p_requiredType, p_defaultValues, p_valueConstraints, p_multiple);
        }

    @Override
    public boolean definesNode()
        {
        // Always false, which tells property definitions apart from node definitions.
        return false;
        }

    @Override
    public int getRequiredType()
        {
        // The enum is mapped on each call, so the int returned always matches the PropType given
        // at creation.
        return m_requiredType.getJcrType();
        }

    @Override
    public String[] getValueConstraints()
        {
        // Returns the array given at creation, not a copy.
        return m_valueConstraints;
        }

    @Override
    @CheckForNull
    public QValue[] getDefaultValues()
        {
        // Null when the definition has no default values.
        return m_defaultValues;
        }

    @Override
    public boolean isMultiple()
        {
        // Only Multiple.TRUE counts; any other value gives a single-valued definition.
        return m_multiple == Multiple.TRUE;
        }

    private QPropertyDefinitionImpl (Name p_declaringNodeTypeName,
                                     @Nullable Name p_name,
                                     AutoCreated p_autoCreated,
                                     Mandatory p_mandatory,
                                     Protected p_protected,
                                     int p_onParentVersion,
                                     PropType p_requiredType,
                                     @Nullable QValue[] p_defaultValues,
                                     String[] p_valueConstraints,
                                     Multiple p_multiple)
        {
        // Java requires the superclass call first; it takes the parts property and node
        // definitions share.
        super (p_declaringNodeTypeName, p_name, p_autoCreated, p_mandatory, p_protected, p_onParentVersion);

        m_requiredType = p_requiredType;
        // May stay null; getDefaultValues then returns null rather than an empty array.
        m_defaultValues = p_defaultValues;
        m_valueConstraints = p_valueConstraints;
        m_multiple = p_multiple;
        }

    private final PropType m_requiredType;
    @Nullable
    private final QValue[] m_defaultValues;
    private final String[] m_valueConstraints;
    private final Multiple m_multiple;

    static
        {
        // Registers this class's source header with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass ("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/QPropertyDefinitionImpl.java#1 $");
        } // static

    } // class
