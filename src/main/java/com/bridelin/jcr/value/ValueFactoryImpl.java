package com.bridelin.jcr.value;

import com.bridelin.common.api.ClassVersionCache;

import org.apache.jackrabbit.spi.QValueFactory;
import org.apache.jackrabbit.spi.commons.conversion.NamePathResolver;
import org.apache.jackrabbit.spi.commons.value.ValueFactoryQImpl;

/**
 * The session's javax.jcr.ValueFactory: every createValue form builds a QValue with the given
 * QValueFactory and hands it out as a QValueValue, formatting and parsing names and paths with the
 * session's resolver, like the values PropertyImpl returns.
 */
public final class ValueFactoryImpl extends ValueFactoryQImpl {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/value/ValueFactoryImpl.java#1 $");
    }

    public ValueFactoryImpl(QValueFactory p_qvf, NamePathResolver p_resolver) {
        super(p_qvf, p_resolver);
    }
}
