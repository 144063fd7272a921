package com.evtator.support.io;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A Mac file on a Windows (Services for Macintosh) volume: resource fork and Finder info are the NTFS streams "AFP_Resource" and "AFP_AfpInfo" of the file.
 */
public class WinMacFile extends FileBase {

    private static final long serialVersionUID = 1L;

    public WinMacFile(String pathname) {
        super(pathname);
    }

    public WinMacFile(File file) {
        super(file);
    }

    public WinMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    public WinMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    @Override
    FileBase create(File file) {
        return new WinMacFile(file);
    }

    @Override
    File[] getCompanionFiles() {
        // A directory has no companion files. A file's NTFS streams are named by the path plus ':'
        // and the stream name, e.g. "a.doc:AFP_Resource".
        return isDirectory() ? new File[0]
                : new File[] { new File(getPath() + ":AFP_Resource"), new File(getPath() + ":AFP_AfpInfo") };
    }
}
