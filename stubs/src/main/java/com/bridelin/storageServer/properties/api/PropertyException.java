/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.api.BridelinException;

/** Failure in the property layer, e.g. a value rejected by a validator. */
public class PropertyException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public PropertyException(String p_message) {
        super(p_message);
    }

    public PropertyException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }

    /** The wrapped BridelinException that caused this one, or null. */
    public BridelinException getCausingException() {
        return getCause() instanceof BridelinException ? (BridelinException) getCause() : null;
    }
}
