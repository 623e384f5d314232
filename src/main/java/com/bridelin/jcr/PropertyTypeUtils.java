/*
 * Converts property type codes between JCR, where multiplicity is a separate flag, and WFS, where
 * one integer carries both the base type and whether it is multi-valued. fromJcr packs a JCR type
 * and flag into a WFS code, and fromWfs and isMultipleInWfs each read one half back out. For the
 * paired codes the single form is odd and the multi form is the next even number, such as 3 and 4
 * for LONG. Codes 0, 9 and 10 are only read, never produced by fromJcr.
 */
package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.jcr.spi.JcrTypes;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WFS encodes whether a property is single or multi-valued in its type, while JCR keeps this apart
 */
public final class PropertyTypeUtils {

    /**
     * jcr propertytype -> wfs propertytype
     */
    public static int fromJcr (int p_jcrpropertype, boolean p_isMultiple)
        throws RepositoryException {
        // Only five JCR types are mapped; any other, such as BINARY or NAME, falls through to the
        // error. Example: LONG with p_isMultiple true returns 4.
        switch (p_jcrpropertype) {
            case PropertyType.STRING:
                return p_isMultiple ? 2 : 1;
            case PropertyType.LONG:
                return p_isMultiple ? 4 : 3;
            case PropertyType.DATE:
                return p_isMultiple ? 6 : 5;
            case PropertyType.BOOLEAN:
                return p_isMultiple ? 8 : 7;
            case PropertyType.DOUBLE:
                return p_isMultiple ? 12 : 11;
        }
        // The fresh Exception is logged only to record the caller's stack trace.
        LOG.error ("unexpected property type: "+p_jcrpropertype, new Exception());
        throw new RepositoryException("unexpected JCR propertytype: "
                + PropertyType.nameFromValue(p_jcrpropertype));
    }

    /**
     * wfs propertytype -> jcr propertytype
     */
    public static JcrTypes.PropType fromWfs (int p_xythospropertytype) {
        switch (p_xythospropertytype) {
            case 0: case 1:
            case 2: case 9:
            case 10:
                return JcrTypes.PropType.STRING;
            case 3: case 4:
                return JcrTypes.PropType.LONG;
            case 5: case 6:
                return JcrTypes.PropType.DATE;
            case 7: case 8:
                return JcrTypes.PropType.BOOLEAN;
            case 11: case 12:
                return JcrTypes.PropType.DOUBLE;
        }
        // Unknown codes yield UNDEFINED instead of an exception, so callers must check for it.
        LOG.error ("unexpected property type: "+p_xythospropertytype, new Exception());
        return JcrTypes.PropType.UNDEFINED;
    }

    /**
     * Are wfs properties of this type multi-valued?
     */
    public static boolean isMultipleInWfs (int p_xythospropertytype) {
        switch (p_xythospropertytype) {
            case 0: case 1: case 3: case 5:
            case 7: case 9: case 11:
                return false;
            case 2: case 4: case 6: case 8:
            case 10: case 12:
                return true;
        }
        // Unknown codes are treated as single-valued.
        LOG.error ("unknown property type: "+p_xythospropertytype);
        return false;
    }

    private PropertyTypeUtils () {}

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/PropertyTypeUtils.java#3 $");
    }

    private static final Logger LOG = LoggerFactory.getLogger (PropertyTypeUtils.class);
}
