/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/** A lock that the acting context may not bypass applies to the entry. */
public class EntryLockedException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public EntryLockedException(String p_message) {
        super(p_message);
    }

    public EntryLockedException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
