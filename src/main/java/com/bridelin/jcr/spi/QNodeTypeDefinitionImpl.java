/*
 * Holds one JCR node type definition as fixed values, built once by getInstance and read back
 * through the QNodeTypeDefinition getters. The constructor stores every argument as given, arrays
 * included, so each array getter returns the very array passed in. It also works out the
 * dependency set once, from the supertypes and the primary types named by the child node
 * definitions. isMixin and hasOrderableChildNodes turn the Mixin and Orderable flags into booleans
 * by comparing them with TRUE.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;
import com.bridelin.jcr.spi.JcrTypes.Mixin;
import com.bridelin.jcr.spi.JcrTypes.Orderable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;

/**
 * Immutable node type definition; instances are created only through getInstance.
 */
public final class QNodeTypeDefinitionImpl implements QNodeTypeDefinition
    {
    /**
     * The arrays are kept by reference. p_supportedMixinTypes is what
     * {@link #getSupportedMixinTypes()} returns.
     */
    public static QNodeTypeDefinition getInstance (Name p_name,
                                                   Mixin p_mixin,
                                                   Orderable p_orderable,
                                                   Name[] p_supertypes,
                                                   @Nullable Name p_primaryItemName,
                                                   QPropertyDefinition[] p_propertyDefs,
                                                   QNodeDefinition[] p_childNodeDefs,
                                                   @Nullable String p_description,
                                                   Name[] p_supportedMixinTypes)
        {
        // Goes straight to the private constructor; nothing is checked or copied here. A null
        // p_supertypes or p_childNodeDefs array fails with a NullPointerException when the
        // constructor walks it.
        return new QNodeTypeDefinitionImpl (p_name, p_mixin, p_orderable, p_supertypes, p_primaryItemName, p_propertyDefs, p_childNodeDefs, p_description, p_supportedMixinTypes);
        }

    @Override
    public Name getName()
        {
        return m_name;
        }

    @Override
    public Name[] getSupertypes()
        {
        return m_supertypes;
        }

    @Override
    public Name[] getSupportedMixinTypes()
        {
        return m_supportedMixinTypes;
        }

    @Override
    public boolean isMixin()
        {
        // Compared by identity, so any value other than Mixin.TRUE, null included, gives false.
        return m_mixin == Mixin.TRUE;
        }

    @Override
    public boolean hasOrderableChildNodes()
        {
        // Only Orderable.TRUE gives true; any other value, null included, gives false.
        return m_orderable == Orderable.TRUE;
        }

    @Override
    @CheckForNull
    public Name getPrimaryItemName()
        {
        return m_primaryItemName;
        }

    @Override
    public QPropertyDefinition[] getPropertyDefs()
        {
        return m_propertyDefs;
        }

    @Override
    public QNodeDefinition[] getChildNodeDefs()
        {
        return m_childNodeDefs;
        }

    /**
     * The names of the other node types this one refers to: its supertypes and the required and
     * default primary types of its child node definitions.
     */
    @Override
    public Collection<Name> getDependencies()
        {
        // The set is built once in the constructor and is unmodifiable. It holds each name once,
        // in the order first met, and never the type's own name.
        return m_dependencies;
        }

    /** the description given at creation, e.g. that of a document class; may be null */
    @CheckForNull
    public String getDescription()
        {
        return m_description;
        }

    private QNodeTypeDefinitionImpl (Name p_name,
                                     Mixin p_mixin,
                                     Orderable p_orderable,
                                     Name[] p_supertypes,
                                     @Nullable Name p_primaryItemName,
                                     QPropertyDefinition[] p_propertyDefs,
                                     QNodeDefinition[] p_childNodeDefs,
                                     @Nullable String p_description,
                                     Name[] p_supportedMixinTypes)
        {
        m_name = p_name;
        m_mixin = p_mixin;
        m_orderable = p_orderable;
        m_supertypes = p_supertypes;
        m_primaryItemName = p_primaryItemName;
        m_propertyDefs = p_propertyDefs;
        m_childNodeDefs = p_childNodeDefs;
        m_description = p_description;
        m_supportedMixinTypes = p_supportedMixinTypes;

        // A LinkedHashSet drops duplicates while keeping first-seen order. For example, supertypes
        // [A, B] and a child whose required types are [B, C] give [A, B, C].
        Set<Name> l_deps = new LinkedHashSet<Name> ();
        Collections.addAll (l_deps, p_supertypes);
        for (QNodeDefinition l_nd : p_childNodeDefs)
            {
            // A child definition may have no default primary type or no required types, so each is
            // tested for null before it is added.
            if (l_nd.getDefaultPrimaryType () != null)
                {
                l_deps.add (l_nd.getDefaultPrimaryType ());
                }
            if (l_nd.getRequiredPrimaryTypes () != null)
                {
                Collections.addAll (l_deps, l_nd.getRequiredPrimaryTypes ());
                }
            }
        // a node type that refers to itself does not depend on itself
        l_deps.remove (p_name);
        // The wrapper reads through to l_deps, which only this field refers to, so the set cannot
        // change after construction.
        m_dependencies = Collections.unmodifiableSet (l_deps);
        }

    private final Name m_name;
    private final Mixin m_mixin;
    private final Orderable m_orderable;
    /**
     * Arrays are kept, not copied, so later changes the caller makes to them show through the
     * getters.
     */
    private final Name[] m_supertypes;
    @Nullable
    private final Name m_primaryItemName;
    private final QPropertyDefinition[] m_propertyDefs;
    private final QNodeDefinition[] m_childNodeDefs;
    @Nullable
    private final String m_description;
    private final Name[] m_supportedMixinTypes;
    private final Collection<Name> m_dependencies;

    static
        {
        // Registers this class's source header with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass ("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/QNodeTypeDefinitionImpl.java#1 $");
        } // static

    } // class
