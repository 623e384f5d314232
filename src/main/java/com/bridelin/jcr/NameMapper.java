package com.bridelin.jcr;

import com.bridelin.common.api.ClassVersionCache;

import org.apache.jackrabbit.spi.Name;

/**
 * Maps storage server names and paths to JCR names and paths and back.
 * <p>
 * Each '/'-separated segment is escaped on its own; the separators are kept. A character that
 * may not appear in an unprefixed JCR name is written as <code>%XX</code> (two upper-case hex digits) or,
 * above U+00FF, as <code>%uXXXX</code>: ':', '/', '[', ']', '*', '|', '\'', '"', whitespace other
 * than a blank, a blank at the start or end of a segment, a '{' at the start of a segment, the
 * dots of the segments "." and "..", and a '%' that would otherwise read as the start of such an
 * escape. Any other '%' stays as it is, and {@link #jcr2internal(String)} decodes only these
 * escapes, so each of the two is the exact inverse of the other.
 */
public final class NameMapper {

    static {
        ClassVersionCache.addClass("$Header: //BRIDELIN/EDM/mainline/jsr170/src/main/java/com/bridelin/jcr/NameMapper.java#1 $");
    }

    /**
     * Storage server name or full path to a JCR name or path of unprefixed names.
     */
    public static String internal2jcr(String p_internal) {
        final StringBuilder l_sb = new StringBuilder(p_internal.length() + 16);
        int l_start = 0;
        while (true) {
            final int l_slash = p_internal.indexOf('/', l_start);
            final int l_end = (l_slash < 0) ? p_internal.length() : l_slash;
            escapeSegment(p_internal, l_start, l_end, l_sb);
            if (l_slash < 0) {
                return l_sb.toString();
            }
            l_sb.append('/');
            l_start = l_slash + 1;
        }
    }

    /**
     * JCR name or path of unprefixed names to the storage server name or full path.
     */
    public static String jcr2internal(String p_jcr) {
        if (p_jcr.indexOf('%') < 0) {
            return p_jcr;
        }
        final StringBuilder l_sb = new StringBuilder(p_jcr.length());
        int l_start = 0;
        while (true) {
            final int l_slash = p_jcr.indexOf('/', l_start);
            final int l_end = (l_slash < 0) ? p_jcr.length() : l_slash;
            unescapeSegment(p_jcr, l_start, l_end, l_sb);
            if (l_slash < 0) {
                return l_sb.toString();
            }
            l_sb.append('/');
            l_start = l_slash + 1;
        }
    }

    /**
     * Storage server base name to a JCR name in the default namespace.
     */
    public static Name internal2qname(String p_baseName) {
        return Consts.NF.create("", internal2jcr(p_baseName));
    }

    private static void escapeSegment(String p_s, int p_start, int p_end, StringBuilder p_sb) {
        final int l_segLen = p_end - p_start;
        if ((l_segLen == 1 || l_segLen == 2) && p_s.startsWith(l_segLen == 1 ? "." : "..", p_start)) {
            // "." and ".." would read as the current and the parent path element
            for (int l_i = 0; l_i < l_segLen; l_i++) {
                appendEscaped('.', p_sb);
            }
            return;
        }
        for (int l_i = p_start; l_i < p_end; l_i++) {
            final char l_c = p_s.charAt(l_i);
            if (isEscaped(l_c, l_i == p_start, p_s, l_i + 1, p_end)) {
                appendEscaped(l_c, p_sb);
            } else {
                p_sb.append(l_c);
            }
        }
    }

    /**
     * Decodes only the escapes that {@link #escapeSegment} writes, so any other '%' stays as it is.
     */
    private static void unescapeSegment(String p_s, int p_start, int p_end, StringBuilder p_sb) {
        if (p_end - p_start == 6 && p_s.startsWith("%2E%2E", p_start)) {
            p_sb.append("..");
            return;
        }
        int l_i = p_start;
        while (l_i < p_end) {
            final int l_escLen = (p_s.charAt(l_i) == '%') ? escapeLength(p_s, l_i, p_end) : 0;
            if (l_escLen > 0 && isEscaped(decode(p_s, l_i, l_escLen), l_i == p_start, p_s, l_i + l_escLen, p_end)) {
                p_sb.append(decode(p_s, l_i, l_escLen));
                l_i += l_escLen;
            } else {
                p_sb.append(p_s.charAt(l_i));
                l_i++;
            }
        }
    }

    /**
     * Whether the storage server character p_c, at the start of its segment or not and followed
     * by p_s from p_next to the segment's end p_end, is written as an escape.
     */
    private static boolean isEscaped(char p_c, boolean p_atStart, String p_s, int p_next, int p_end) {
        switch (p_c) {
            case ':': case '/': case '[': case ']':
            case '*': case '|': case '\'': case '"':
                return true;
            case ' ':
                return p_atStart || p_next == p_end;
            case '{':
                return p_atStart;
            case '.':
                // the segment "." (".." is written as a whole)
                return p_atStart && p_next == p_end;
            case '%':
                // a '%' that, left as it is, would read as an escape together with what follows,
                // or would begin the segment "%2E%2E"
                final int l_escLen = escapeLength(p_s, p_next - 1, p_end);
                return l_escLen > 0 && (isEscaped(decode(p_s, p_next - 1, l_escLen), p_atStart, p_s, p_next - 1 + l_escLen, p_end)
                        || (p_atStart && p_next + 5 == p_end && p_s.startsWith("2E%2E", p_next)));
            default:
                return Character.isWhitespace(p_c);
        }
    }

    private static char decode(String p_s, int p_pos, int p_escLen) {
        return (char) Integer.parseInt(p_s.substring(p_pos + p_escLen - ((p_escLen == 3) ? 2 : 4), p_pos + p_escLen), 16);
    }

    private static void appendEscaped(char p_c, StringBuilder p_sb) {
        p_sb.append('%');
        if (p_c > 0xFF) {
            p_sb.append('u');
            appendHex(p_c >> 8, p_sb);
        }
        appendHex(p_c & 0xFF, p_sb);
    }

    private static void appendHex(int p_byte, StringBuilder p_sb) {
        p_sb.append(HEX[(p_byte >> 4) & 0xF]).append(HEX[p_byte & 0xF]);
    }

    /**
     * Length of the escape starting with the '%' at p_pos (3 for %XX, 6 for %uXXXX above U+00FF), 0 if none.
     */
    private static int escapeLength(String p_s, int p_pos, int p_end) {
        if (p_pos + 2 < p_end && isHex(p_s.charAt(p_pos + 1)) && isHex(p_s.charAt(p_pos + 2))) {
            return 3;
        }
        if (p_pos + 5 < p_end && p_s.charAt(p_pos + 1) == 'u' && isHex(p_s.charAt(p_pos + 2))
                && isHex(p_s.charAt(p_pos + 3)) && isHex(p_s.charAt(p_pos + 4)) && isHex(p_s.charAt(p_pos + 5))
                && decode(p_s, p_pos, 6) > 0xFF) {
            return 6;
        }
        return 0;
    }

    private static boolean isHex(char p_c) {
        return (p_c >= '0' && p_c <= '9') || (p_c >= 'A' && p_c <= 'F');
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private NameMapper() {
    }
}
