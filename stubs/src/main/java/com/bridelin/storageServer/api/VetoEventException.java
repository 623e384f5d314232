/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/** Thrown by a listener to veto (abort) the change it is told about. */
public class VetoEventException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public VetoEventException(String p_message) {
        super(p_message);
    }

    public VetoEventException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
