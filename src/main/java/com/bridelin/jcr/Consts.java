package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;

import org.apache.jackrabbit.spi.NameFactory;
import org.apache.jackrabbit.spi.PathFactory;
import org.apache.jackrabbit.spi.commons.name.NameFactoryImpl;
import org.apache.jackrabbit.spi.commons.name.PathFactoryImpl;

/**
 * The name and path factories shared by the whole library (Jackrabbit's, so paths behave as
 * jcr2spi expects: root has depth 0, normalisation, ancestors).
 */
public final class Consts {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/Consts.java#1 $");
    }

    public static final NameFactory NF = NameFactoryImpl.getInstance();

    public static final PathFactory PF = PathFactoryImpl.getInstance();

    private Consts() {
    }
}
