package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;

import javax.jcr.PropertyType;

import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * Type-safe stand-ins for the JCR property types and for the boolean attributes of item and node
 * type definitions, so that the long argument lists of the definition factories cannot mix them
 * up.
 */
public final class JcrTypes
{
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/JcrTypes.java#1 $");
    }

    /** the JCR 1.0 property types; the constant names are the JCR type names */
    public enum PropType
    {
        STRING(PropertyType.STRING),
        BINARY(PropertyType.BINARY),
        LONG(PropertyType.LONG),
        DOUBLE(PropertyType.DOUBLE),
        DATE(PropertyType.DATE),
        BOOLEAN(PropertyType.BOOLEAN),
        NAME(PropertyType.NAME),
        PATH(PropertyType.PATH),
        REFERENCE(PropertyType.REFERENCE),
        UNDEFINED(PropertyType.UNDEFINED);

        private final int m_jcrType;

        private PropType(int p_jcrType)
        {
            m_jcrType = p_jcrType;
        }

        /** the javax.jcr.PropertyType constant */
        public int getJcrType()
        {
            return m_jcrType;
        }

        /**
         * The type required by a property definition.
         *
         * @throws IllegalArgumentException if the required type is no JCR 1.0 type
         */
        public static PropType get(QPropertyDefinition p_def)
        {
            int l_type = p_def.getRequiredType();
            for (PropType l_pt : values())
            {
                if (l_pt.m_jcrType == l_type)
                {
                    return l_pt;
                }
            }
            throw new IllegalArgumentException("unknown property type " + l_type + " in definition of " + p_def.getName());
        }
    }

    public enum AutoCreated { TRUE, FALSE }

    public enum Mandatory { TRUE, FALSE }

    public enum Protected { TRUE, FALSE }

    public enum SameNameSiblings { TRUE, FALSE }

    public enum Multiple { TRUE, FALSE }

    public enum Mixin { TRUE, FALSE }

    public enum Orderable { TRUE, FALSE }

    private JcrTypes()
    {
    }
}
