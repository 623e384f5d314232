/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.common.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Records the version header of each loaded class. */
public final class ClassVersionCache {
    private static final Set<String> CLASSES = ConcurrentHashMap.newKeySet();

    private ClassVersionCache() {
    }

    public static void addClass(String p_header) {
        CLASSES.add(p_header);
    }
}
