/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/** A lock already applies to the entry, or a descendant is locked. */
public class RecursiveLockException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public RecursiveLockException(String p_message) {
        super(p_message);
    }

    public RecursiveLockException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
