/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/** Failure while preparing an operation; carries the underlying exceptions. */
public class PrepareException extends BridelinException {
    private static final long serialVersionUID = 1L;

    private final Exception[] m_elements;

    public PrepareException(String p_message, Exception... p_elements) {
        super(p_message, p_elements.length > 0 ? p_elements[0] : null);
        m_elements = p_elements.clone();
    }

    /** The wrapped exceptions, never null. */
    public Exception[] elements() {
        return m_elements.clone();
    }
}
