/*
 * Builds PrivilegedExceptionAction objects that each capture their arguments and carry out one
 * file or SAX parsing operation only when run is called, so the caller can run it under
 * AccessController.doPrivileged. Nothing is opened or parsed when an action is created. Exceptions
 * thrown by run reach the caller of doPrivileged wrapped in a PrivilegedActionException.
 */
package com.evtator.client.support.applet.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Actions for file and parser access to be run with {@code AccessController.doPrivileged}.
 */
public class DoPrivilegedHelper {

    /**
     * Only static factories; no instances are created.
     */
    private DoPrivilegedHelper() {
    }

    public static PrivilegedExceptionAction<FileInputStream> newFileInputStreamAction(final File file) {
        return new PrivilegedExceptionAction<FileInputStream>() {
            public FileInputStream run() throws Exception {
                // The opened stream belongs to the caller, who must close it; the same holds for
                // the output stream and the zip file below.
                return new FileInputStream(file);
            }
        };
    }

    public static PrivilegedExceptionAction<FileOutputStream> newFileOutputStreamAction(final File file) {
        return new PrivilegedExceptionAction<FileOutputStream>() {
            public FileOutputStream run() throws Exception {
                return new FileOutputStream(file);
            }
        };
    }

    public static PrivilegedExceptionAction<ZipFile> newZipFileAction(final File file) {
        return new PrivilegedExceptionAction<ZipFile>() {
            public ZipFile run() throws Exception {
                return new ZipFile(file);
            }
        };
    }

    public static PrivilegedExceptionAction<URL> toURLAction(final File file) {
        return new PrivilegedExceptionAction<URL>() {
            public URL run() throws Exception {
                // Goes through toURI, which escapes characters such as spaces in the path.
                return file.toURI().toURL();
            }
        };
    }

    public static PrivilegedExceptionAction<Void> parseAction(final SAXParser parser, final DefaultHandler handler, final InputSource source) {
        return new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                // Parse events go to handler; the action returns null because its result type is
                // Void.
                parser.parse(source, handler);
                return null;
            }
        };
    }
}
