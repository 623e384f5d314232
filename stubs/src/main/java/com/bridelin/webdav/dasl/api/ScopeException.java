/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.BridelinException;

/** The scope of a DASL search cannot be searched, for example because its path does not exist. */
public class ScopeException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public ScopeException(String p_message) {
        super(p_message);
    }

    public ScopeException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
