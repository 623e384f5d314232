/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/** The requested file version does not exist. */
public class RevisionNotFoundException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public RevisionNotFoundException(String p_message) {
        super(p_message);
    }

    public RevisionNotFoundException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
