/*
 * A FileBase kind that adds only constructors and the create factory.
 */
package com.evtator.support.io;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A file that is only its data (no companion data).
 */
public class PlainFile extends FileBase {

    private static final long serialVersionUID = 1L;

    public PlainFile(String pathname) {
        super(pathname);
    }

    public PlainFile(File file) {
        super(file);
    }

    public PlainFile(String contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    /**
     * Returns a new PlainFile for the given file, so files made through create keep this kind.
     */
    @Override
    FileBase create(File file) {
        return new PlainFile(file);
    }
}
