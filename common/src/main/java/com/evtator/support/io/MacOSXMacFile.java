package com.evtator.support.io;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A Mac file on Mac OS X: the resource fork is the named fork "..namedfork/rsrc" of the file.
 */
public class MacOSXMacFile extends FileBase {

    private static final long serialVersionUID = 1L;

    public MacOSXMacFile(String pathname) {
        super(pathname);
    }

    public MacOSXMacFile(File file) {
        super(file);
    }

    public MacOSXMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    public MacOSXMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    @Override
    FileBase create(File file) {
        return new MacOSXMacFile(file);
    }

    @Override
    File[] getCompanionFiles() {
        // A folder has no resource fork; on Mac OS X a file's fork is reached at
        // "file/..namedfork/rsrc", which is not a folder entry, so listings hide nothing.
        return isDirectory() ? new File[0] : new File[] { new File(getPath() + "/..namedfork/rsrc") };
    }
}
