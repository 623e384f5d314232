/*
 * Immutable value describing one child node for the JCR SPI: its name, same-name index and
 * optional unique identifier, all fixed at construction.
 */
package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.annotations.CheckForNull;
import com.bridelin.jcr.annotations.Nullable;

import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.Name;

/**
 * Implementation for the JCR SPI.
 */
public final class ChildInfoImpl
    implements ChildInfo
{
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/ChildInfoImpl.java#5 $");
    }


    /**
     * Returns a new instance on each call; p_jcrid may be null, and getUniqueID then returns null.
     */
    public static ChildInfoImpl getInstance(Name p_qname, @Nullable String p_jcrid, int p_index)
    {
        return new ChildInfoImpl(p_qname, p_jcrid, p_index);
    }

	/** {@inheritDoc} */
    @Override
    public int getIndex() { return m_index; }

	/** {@inheritDoc} */
    @Override
    public Name getName() { return m_name; }

	/** {@inheritDoc} */
    @Override
    @CheckForNull
    public String getUniqueID() { return m_jcrid; }

    /**
     * Shows name and index only, so a name N with index 1 prints as (N[1]).
     */
    @Override
    public String toString() { return "(" + m_name + "[" + m_index + "])"; }


    private final int m_index;
    private final Name m_name;
    /**
     * Null when no identifier was supplied.
     */
    @Nullable private final String m_jcrid;


    private ChildInfoImpl(Name p_qname, @Nullable String p_jcrid, int p_index)
    {
        m_name = p_qname;
        m_jcrid = p_jcrid;
        m_index = p_index;
    }
}
