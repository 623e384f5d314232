/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.common.api;

/**
 * Maps any string to a legal XML element name and back, ISO 9075 style: a character that may not
 * stand at its place becomes {@code _xHHHH_}; an underscore that starts such a pattern becomes
 * {@code _x005F_}, so the two methods are exact inverses.
 */
public final class Xml {
    private Xml() {
    }

    public static String escapeStringForXmlElementName(String p_name) {
        StringBuilder l_sb = new StringBuilder();
        for (int i = 0; i < p_name.length(); i++) {
            char l_c = p_name.charAt(i);
            boolean l_ok = i == 0 ? isNameStart(l_c) : isNameChar(l_c);
            if (!l_ok || (l_c == '_' && isHex(p_name, i + 1))) {
                l_sb.append(String.format("_x%04X_", (int) l_c));
            } else {
                l_sb.append(l_c);
            }
        }
        return l_sb.toString();
    }

    public static String unescapeStringForXmlElementName(String p_name) {
        StringBuilder l_sb = new StringBuilder();
        for (int i = 0; i < p_name.length(); i++) {
            if (isEscape(p_name, i)) {
                l_sb.append((char) Integer.parseInt(p_name.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                l_sb.append(p_name.charAt(i));
            }
        }
        return l_sb.toString();
    }

    /** Does an escape {@code _xHHHH_} start at p_i? */
    private static boolean isEscape(String p_s, int p_i) {
        return p_s.charAt(p_i) == '_' && isHex(p_s, p_i + 1) && p_i + 6 < p_s.length() && p_s.charAt(p_i + 6) == '_';
    }

    /** Does {@code xHHHH} start at p_i? */
    private static boolean isHex(String p_s, int p_i) {
        if (p_i + 5 > p_s.length() || p_s.charAt(p_i) != 'x') {
            return false;
        }
        for (int j = p_i + 1; j < p_i + 5; j++) {
            if ("0123456789abcdefABCDEF".indexOf(p_s.charAt(j)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNameStart(char p_c) {
        return p_c == '_' || Character.isLetter(p_c);
    }

    private static boolean isNameChar(char p_c) {
        return isNameStart(p_c) || p_c == '-' || p_c == '.' || (p_c >= '0' && p_c <= '9') || p_c == 0xB7
                || (p_c >= 0x80 && Character.isDigit(p_c));
    }
}
