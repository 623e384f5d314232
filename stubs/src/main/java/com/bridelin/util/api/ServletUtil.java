/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.util.api;

import java.nio.charset.StandardCharsets;

/** HTTP helpers. */
public final class ServletUtil {
    private ServletUtil() {
    }

    /** Percent-encodes the UTF-8 bytes of a path for a URL, keeping '/' and the unreserved characters. */
    public static String string2HttpSafe(String p_path) {
        StringBuilder l_sb = new StringBuilder();
        for (byte l_b : p_path.getBytes(StandardCharsets.UTF_8)) {
            char l_c = (char) (l_b & 0xFF);
            if ((l_c >= 'a' && l_c <= 'z') || (l_c >= 'A' && l_c <= 'Z') || (l_c >= '0' && l_c <= '9')
                    || "/-._~".indexOf(l_c) >= 0) {
                l_sb.append(l_c);
            } else {
                l_sb.append('%').append(String.format("%02X", (int) l_c));
            }
        }
        return l_sb.toString();
    }
}
