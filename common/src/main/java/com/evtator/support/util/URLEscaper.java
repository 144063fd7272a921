package com.evtator.support.util;

import java.nio.charset.StandardCharsets;

/**
 * Escapes text for a URL query: characters other than letters, digits and the given safe
 * characters become %XX of their UTF-8 bytes (a space "%20").
 */
public class URLEscaper {

    /** Keeps letters, digits and "-_.~" (RFC 3986 unreserved). */
    public static final URLEscaper DEFAULT_ESCAPER = new URLEscaper("-_.~");

    private final String safeChars;

    public URLEscaper(String safeChars) {
        this.safeChars = safeChars;
    }

    public String encode(String s) {
        StringBuilder buf = new StringBuilder(s.length() + 16);
        // Works on UTF-8 bytes, so "é" becomes "%C3%A9".
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || (c < 0x80 && safeChars.indexOf(c) >= 0)) {
                buf.append((char) c);
            } else {
                // Hex digits are written in upper case, e.g. a space as "%20".
                buf.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return buf.toString();
    }
}
