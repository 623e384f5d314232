/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/** Authentication or security failure, e.g. a wrong password. */
public class WFSSecurityException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public WFSSecurityException(String p_message) {
        super(p_message);
    }

    public WFSSecurityException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
