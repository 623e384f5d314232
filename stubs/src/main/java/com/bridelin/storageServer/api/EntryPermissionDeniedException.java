/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/** The acting context lacks the permission for the operation. */
public class EntryPermissionDeniedException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public EntryPermissionDeniedException(String p_message) {
        super(p_message);
    }

    public EntryPermissionDeniedException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
