/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.common.api;

/** Base of every storage-server exception; unchecked. */
public class BridelinException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BridelinException(String p_message) {
        super(p_message);
    }

    public BridelinException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
