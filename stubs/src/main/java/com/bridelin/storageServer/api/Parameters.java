/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.Configuration;

/** Global switches of the storage server. */
public final class Parameters {
    private Parameters() {
    }

    public static boolean isClassificationEnabled() {
        return Configuration.flag("classification.enabled");
    }
}
