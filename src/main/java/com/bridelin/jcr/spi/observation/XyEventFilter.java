/*
 * Adds a creation time; getEvents drops bundles older than the oldest filter.
 */
package com.bridelin.jcr.spi.observation;

import org.apache.jackrabbit.spi.EventFilter;

public interface XyEventFilter extends EventFilter
{
    long getCreationTimestamp();
}
