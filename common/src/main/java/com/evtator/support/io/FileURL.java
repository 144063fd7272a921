package com.evtator.support.io;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A local file named by a "file:" URL. {@link #toString()} gives the URL (see {@link URLUtil}),
 * e.g. "file:/data/a%20b.txt", or "file:12/34/x.jpg" for a relative path; a relative URL is
 * resolved against a context URL naming a folder.
 */
public class FileURL extends File {

    private static final long serialVersionUID = 1L;

    public FileURL(String pathname) {
        super(pathname);
    }

    public FileURL(File file) {
        // Copies only the path, so a FileBase of another kind becomes a plain FileURL.
        super(file.getPath());
    }

    /**
     * @param contextFileURL the folder a relative URL is resolved against; null or "" for none
     * @param fileURL        a "file:" URL, absolute or relative, or a plain path
     * @throws MalformedURLException if a URL is not a file URL or is badly escaped
     */
    public FileURL(String contextFileURL, String fileURL) throws MalformedURLException {
        // An empty context counts as none; a context that is not a file URL or path throws.
        super(resolve(contextFileURL == null || contextFileURL.isEmpty() ? null : toFile(contextFileURL), fileURL));
    }

    /** As {@link #FileURL(String, String)} with the context folder given as a file. */
    public FileURL(FileURL context, String fileURL) throws MalformedURLException {
        super(resolve(context, fileURL));
    }

    /** The absolute "file:" URL of this file. */
    public String toURLString() {
        return URLUtil.fileToUrl(getAbsoluteFile());
    }

    /** The "file:" URL of this file as it is named: relative for a relative path ("file:a/b"). */
    @Override
    public String toString() {
        return URLUtil.fileToUrl(this);
    }

    /** The extension of a file name with its dot, e.g. ".pdf"; "" if there is none. */
    public static String getFileExtension(String fileName) {
        // Both '/' and the platform separator end a folder name, so a dot in a folder is not
        // taken; e.g. "a.b/c" gives "", "x.tar.gz" gives ".gz".
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar));
        int dot = fileName.lastIndexOf('.');
        // A dot that starts the name is no extension, e.g. ".profile" gives "".
        return dot > slash + 1 ? fileName.substring(dot) : "";
    }

    /** The file system path of a file URL resolved against the context URL (may be null). */
    public static String getPathFromFileURL(String contextFileURL, String fileURL) throws MalformedURLException {
        return new FileURL(contextFileURL, fileURL).getPath();
    }

    private static File toFile(String urlOrPath) throws MalformedURLException {
        if (urlOrPath.startsWith("file:")) {
            return URLUtil.urlToFile(urlOrPath);
        }
        if (hasOtherScheme(urlOrPath)) {
            throw new MalformedURLException("not a file URL: " + urlOrPath);
        }
        return new File(urlOrPath);
    }

    private static String resolve(File context, String fileURL) throws MalformedURLException {
        if (fileURL == null) {
            // Without a URL the context names the file itself.
            if (context != null) {
                return context.getPath();
            }
            throw new MalformedURLException("no URL");
        }
        File file;
        // A relative "file:" URL such as "file:12/34/x.jpg" is decoded after the 5 characters of
        // "file:" and stays relative, so it can be joined to the context.
        if (fileURL.startsWith("file:") && !URLUtil.isAbsoluteFilePath(fileURL)) {
            try {
                file = new File(URLUtil.decodePart(fileURL.substring(5)));
            } catch (IllegalArgumentException e) {
                throw new MalformedURLException("Illegal file URL (bad escape): " + fileURL);
            }
        } else {
            file = toFile(fileURL);
        }
        // A path with a drive letter is not joined to the context even when it is not absolute.
        if (context != null && !file.isAbsolute() && !URLUtil.isDriveLetter(file.getPath(), 0)) {
            file = new File(context, file.getPath());
        }
        return file.getPath();
    }

    /** Whether the string starts with a scheme other than "file:" ("http:", not "C:"). */
    private static boolean hasOtherScheme(String s) {
        int colon = s.indexOf(':');
        // One letter before the colon is a drive letter ("C:"), not a scheme; a colon at the start
        // is no scheme either.
        if (colon < 2) {
            return false;
        }
        for (int i = 0; i < colon; i++) {
            char c = s.charAt(i);
            // Only letters, digits, '+', '-' and '.' can make up a scheme, so "a b:c" is taken as
            // a path.
            if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }
}
