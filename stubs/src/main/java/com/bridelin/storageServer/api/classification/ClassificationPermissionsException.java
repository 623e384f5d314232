/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.BridelinException;

/** The acting context may not use or change the document class. */
public class ClassificationPermissionsException extends BridelinException {
    private static final long serialVersionUID = 1L;

    public ClassificationPermissionsException(String p_message) {
        super(p_message);
    }

    public ClassificationPermissionsException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
