package com.evtator.support.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Small string and locale helpers.
 */
public class MiscUtilities {

    private MiscUtilities() {
    }

    /** Escapes the characters with a meaning in HTML (&amp; &lt; &gt; &quot; '). */
    public static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            // "&#39;" is used because "&apos;" is not defined in HTML 4.
            case '\'': buf.append("&#39;"); break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /** The escaped text between an unescaped prefix and suffix, e.g. "&lt;html&gt;". */
    public static String escapeHtml(String prefix, String text, String suffix) {
        // Prefix and suffix are not escaped. A null text becomes "", while a null prefix or suffix
        // becomes "null".
        return prefix + escapeHtml(text == null ? "" : text) + suffix;
    }

    /**
     * Parses "de", "de_DE", "de-DE" or "de_DE_variant" into a Locale; null for null or "".
     */
    public static Locale stringToLocale(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        // Limit 3 keeps further underscores in the variant: "de_DE_a_b" gives variant "a_b". Every
        // '-' is converted, including those in the variant.
        String[] parts = s.trim().replace('-', '_').split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * The candidate matching the locale best: same language, country and variant before same
     * language and country before same language; <code>defaultLocale</code> when none has the
     * locale's language.
     */
    public static Locale getBestMatchingLocale(Locale locale, Locale[] candidates, Locale defaultLocale) {
        Locale best = null;
        int bestScore = 0;
        if (locale != null && candidates != null) {
            for (Locale c : candidates) {
                if (c == null || !c.getLanguage().equals(locale.getLanguage())) {
                    continue;
                }
                // Scores are 1 for language, 2 with country, 3 with variant too. The variant
                // counts only when the country matches. On equal scores the first candidate wins.
                int score = 1;
                if (c.getCountry().equals(locale.getCountry())) {
                    score++;
                    if (c.getVariant().equals(locale.getVariant())) {
                        score++;
                    }
                }
                if (score > bestScore) {
                    best = c;
                    bestScore = score;
                }
            }
        }
        // A null locale or null candidates also give the default.
        return best != null ? best : defaultLocale;
    }

    /** Removes the trailing joker characters ('*') of a pattern, e.g. "image/*" gives "image/". */
    public static String stripJoker(String s) {
        int end = s.length();
        // Only trailing stars go: "a*b*" gives "a*b".
        while (end > 0 && s.charAt(end - 1) == '*') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Replaces the characters not allowed in file names with '_': '/', ':' and control characters,
     * on Windows also '\' '*' '?' '"' '&lt;' '&gt;' '|'.
     */
    public static String replaceCharsForbiddenInFileNames(String name, boolean isWindows) {
        if (name == null) {
            return null;
        }
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Control characters below 0x20 and DEL are replaced as well.
            if (c == '/' || c == ':' || c < 0x20 || c == 0x7F
                    || (isWindows && "\\*?\"<>|".indexOf(c) >= 0)) {
                chars[i] = '_';
            }
        }
        return new String(chars);
    }

    /** The SHA-1 hash (lower case hex) of the stream's content; the stream is closed. */
    public static String computeHashCodeForFile(InputStream in) throws IOException {
        try {
            // Every Java platform must provide SHA-1, so the catch below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                digest.update(buf, 0, n);
            }
            return HexDump.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            // The stream is closed on failure as well.
            in.close();
        }
    }

    /**
     * The path and its ancestors, shortest first, for a hierarchical path whose levels are
     * separated by '.' or '/': "root.a.b" gives "root", "root.a", "root.a.b"; a path ending with
     * its separator keeps it on each prefix ("root.a." gives "root.", "root.a."). Empty for null.
     */
    public static List<String> getHierarchicalPathPrefixes(String path) {
        List<String> result = new ArrayList<String>();
        if (path == null || path.isEmpty()) {
            return result;
        }
        boolean trailing = path.endsWith(".") || path.endsWith("/");
        // A separator at the first or last position yields no prefix of its own: "/a/b" gives
        // "/a", "/a/b". '.' and '/' may be mixed in one path.
        for (int i = 1; i < path.length() - 1; i++) {
            char c = path.charAt(i);
            if (c == '/' || c == '.') {
                result.add(path.substring(0, trailing ? i + 1 : i));
            }
        }
        result.add(path);
        return result;
    }
}
