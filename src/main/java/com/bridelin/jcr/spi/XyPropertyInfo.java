package com.bridelin.jcr.spi;

import org.apache.jackrabbit.spi.PropertyInfo;

/**
 * Extends the {@link PropertyInfo} interface with functionality needed by
 * backend implementations.
 */
public interface XyPropertyInfo extends PropertyInfo, XyItemInfo {
    /**
     * Fetch cached datatyped value of this property.
     * <p/>
     * For instance, a property value of "yes" or "no" will usually be
     * represented as String, while the typed value might be a Boolean instance.
     */
    Object getTypedValue();
}
