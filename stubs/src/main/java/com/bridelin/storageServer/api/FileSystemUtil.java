/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/** Helpers for full names: '/'-separated absolute paths, the root being "/". */
public final class FileSystemUtil {
    private FileSystemUtil() {
    }

    /** "/a/b" -> "b"; "/" -> "". */
    public static String getBaseName(String p_fullName) {
        return p_fullName.substring(p_fullName.lastIndexOf('/') + 1);
    }

    /** "/a/b" -> "/a", "/a" -> "/"; the root has no parent (BridelinException). */
    public static String getParentFullName(String p_fullName) {
        int l_i = p_fullName.lastIndexOf('/');
        if (l_i < 0 || p_fullName.equals("/")) {
            throw new BridelinException("'" + p_fullName + "' has no parent");
        }
        return l_i == 0 ? "/" : p_fullName.substring(0, l_i);
    }

    /** "/a/b" -> {"a", "b"}; "/" -> {}. */
    public static String[] parseName(String p_fullName) {
        String l_s = p_fullName.startsWith("/") ? p_fullName.substring(1) : p_fullName;
        return l_s.isEmpty() ? new String[0] : l_s.split("/");
    }
}
