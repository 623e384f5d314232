package com.bridelin.jcr.spi;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.Consts;

import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.PathFactory;
import org.apache.jackrabbit.spi.commons.identifier.AbstractIdFactory;

/**
 * The one SPI id factory of the library. Its node and property ids compare by value (unique id,
 * path, property name), with paths built by {@link Consts#PF}.
 */
public final class IdFactoryImpl extends AbstractIdFactory
{
    static
    {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/spi/IdFactoryImpl.java#1 $");
    }

    private static final IdFactory INSTANCE = new IdFactoryImpl();

    public static IdFactory getInstance()
    {
        return INSTANCE;
    }

    @Override
    protected PathFactory getPathFactory()
    {
        return Consts.PF;
    }

    private IdFactoryImpl()
    {
    }
}
