/*
 * Keeps a list of parsed byte patterns tagged with their mimetype and tests data against all of
 * them. addPattern turns a pattern string into one Pattern per alternative and raises maxLength.
 * Both getMimeType overloads hand their bytes to match, which keeps the matching pattern with the
 * most bytes. The file overload reads only maxLength bytes, the farthest end of any pattern.
 */
package com.evtator.support.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Recognizes mimetypes by the bytes a file starts with. A pattern is one or more alternatives
 * separated by '|', each "[offset:]hexbytes" with "??" for any byte, e.g. "25504446" (%PDF) or
 * "FFD8FF|8:6674797071742020". The longest matching pattern wins.
 */
public class MagicBytes {

    private static final class Pattern {
        final String name;
        final int offset;
        final int[] bytes; // -1: any byte

        Pattern(String name, int offset, int[] bytes) {
            this.name = name;
            this.offset = offset;
            this.bytes = bytes;
        }

        /**
         * Data shorter than offset plus pattern length never matches, so a short file is never
         * indexed past its read bytes; -1 entries skip the comparison.
         */
        boolean matches(byte[] data, int length) {
            if (offset + bytes.length > length) {
                return false;
            }
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] >= 0 && (data[offset + i] & 0xFF) != bytes[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    private final List<Pattern> patterns = new ArrayList<Pattern>();
    /**
     * Only ever grows, as offset plus byte count; "8:6674797071742020" gives 8 + 8 = 16, so files
     * are then read up to 16 bytes.
     */
    private int maxLength;

    /**
     * Adds the pattern of a mimetype.
     * @throws IllegalArgumentException for a malformed pattern
     */
    public void addPattern(String mimetype, String pattern) {
        // All alternatives are parsed before any is added, so a malformed alternative leaves the
        // patterns unchanged; a non-numeric offset or a non-hex pair throws NumberFormatException,
        // itself an IllegalArgumentException.
        List<Pattern> parsed = new ArrayList<Pattern>();
        for (String alt : pattern.split("\\|")) {
            String s = alt.replaceAll("\\s", "");
            int offset = 0;
            int colon = s.indexOf(':');
            if (colon >= 0) {
                offset = Integer.parseInt(s.substring(0, colon));
                s = s.substring(colon + 1);
            }
            if (s.isEmpty() || s.length() % 2 != 0 || offset < 0) {
                throw new IllegalArgumentException("malformed magic byte pattern: " + alt);
            }
            int[] bytes = new int[s.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                String hex = s.substring(2 * i, 2 * i + 2);
                bytes[i] = hex.equals("??") ? -1 : Integer.parseInt(hex, 16);
            }
            parsed.add(new Pattern(mimetype, offset, bytes));
        }
        for (Pattern p : parsed) {
            patterns.add(p);
            maxLength = Math.max(maxLength, p.offset + p.bytes.length);
        }
    }

    /** The mimetype whose pattern matches the start of the data, null if none does. */
    public String getMimeType(byte[] data) {
        return match(data, data.length);
    }

    public String getMimeType(FileBase file) throws IOException {
        // With no patterns added, maxLength is 0, so nothing is read and the result is null.
        byte[] data = new byte[maxLength];
        int n = 0;
        InputStream in = new FileInputStream(file);
        try {
            int r;
            while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
                n += r;
            }
        } finally {
            in.close();
        }
        return match(data, n);
    }

    private String match(byte[] data, int length) {
        Pattern best = null;
        for (Pattern p : patterns) {
            // Strict > keeps the first added pattern when byte counts are equal; the offset does
            // not count toward the length.
            if (p.matches(data, length) && (best == null || p.bytes.length > best.bytes.length)) {
                best = p;
            }
        }
        return best == null ? null : best.name;
    }
}
