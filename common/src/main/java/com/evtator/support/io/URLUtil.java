package com.evtator.support.io;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encoding of URL path parts and conversion between files and "file:" URLs.
 * <pre>
 * fileUrl: file:[path]
 * path:    / driveletterpath | networkpath | unixpath
 * e.g.     file:d:/dir/f.doc, file:/d:/dir/f.doc, file:///d:/dir/f.doc, file://server/share/f.doc, file:/etc/passwd
 * </pre>
 */
public class URLUtil {

    private URLUtil() {
    }

    /** UTF-8 %-encoding of one path part; a space becomes "%20", not "+". */
    public static String encodePart(String part) {
        if (part == null) {
            return null;
        }
        try {
            // URLEncoder writes a space as '+' and a literal '+' as "%2B", so every '+' in its
            // output stands for a space. E.g. "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(part, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes a %-encoded part; a '+' stays a '+'. */
    public static String decodePart(String encodedPart) {
        if (encodedPart == null) {
            return null;
        }
        try {
            // URLDecoder would turn '+' into a space; escaping it first keeps it. E.g. "a+b%20c"
            // becomes "a+b c". A bad escape such as "%zz" throws IllegalArgumentException.
            return URLDecoder.decode(encodedPart.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file of a "file:" URL (see the class comment). */
    public static File urlToFile(String fileUrl) throws MalformedURLException {
        if (fileUrl == null) {
            throw new MalformedURLException("no URL");
        }
        if (!fileUrl.startsWith("file:")) {
            throw new MalformedURLException("Illegal file URL (wrong protocol): " + fileUrl);
        }
        String path;
        try {
            // "file:" is 5 characters long; the rest is decoded before its form is checked.
            path = decodePart(fileUrl.substring(5));
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException("Illegal file URL (bad escape): " + fileUrl);
        }
        // "///d:/x" becomes "d:/x"; "///etc/x" becomes "/etc/x", because substring(2) keeps one
        // slash.
        if (path.startsWith("///")) {
            path = isDriveLetter(path, 3) ? path.substring(3) : path.substring(2);
        } else if (path.startsWith("//")) {
            // "//server/share" is a network path; only on Windows does it get backslashes.
            if (File.separatorChar == '\\') {
                path = path.replace('/', '\\');
            }
        } else if (path.startsWith("/") && isDriveLetter(path, 1)) {
            // "/d:/x" becomes "d:/x". Other paths, such as "d:/x" or "/etc/x", are used as they
            // are.
            path = path.substring(1);
        }
        return new File(path);
    }

    /** The "file:" URL of a file, the path parts encoded, e.g. "file:/C:/a%20b.txt". */
    public static String fileToUrl(File file) {
        String path = file.getPath();
        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
        }
        // "C:/a b.txt" becomes "/C:/a b.txt", so the drive lands in parts[1] and the URL reads
        // "file:/C:/a%20b.txt".
        if (isDriveLetter(path, 0)) {
            path = "/" + path;
        }
        String[] parts = path.split("/", -1);
        StringBuilder buf = new StringBuilder("file:");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                buf.append('/');
            }
            // The drive part is not encoded, since encodePart would turn ':' into "%3A".
            buf.append(i == 1 && isDriveLetter(parts[i], 0) ? parts[i] : encodePart(parts[i]));
        }
        return buf.toString();
    }

    /** Whether a drive letter ("C:") stands at the index, followed by the end or a separator. */
    public static boolean isDriveLetter(String path, int index) {
        // At least two characters are needed from the index on. This also keeps the reads below in
        // range.
        if (index > path.length() - 2) {
            return false;
        }
        char c = path.charAt(index);
        if (path.charAt(index + 1) != ':' || !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
            return false;
        }
        // "C:" must end the string or be followed by a separator; "C:foo" is not taken as a drive.
        return index + 2 == path.length() || path.charAt(index + 2) == '/'
                || path.charAt(index + 2) == File.separatorChar;
    }

    /** Whether the "file:" URL holds an absolute path ("file:/..." or "file:d:/..."). */
    public static boolean isAbsoluteFilePath(String fileUrl) {
        if (fileUrl == null) {
            return false;
        }
        return fileUrl.startsWith("file:/") || (fileUrl.startsWith("file:") && isDriveLetter(fileUrl, 5));
    }
}
