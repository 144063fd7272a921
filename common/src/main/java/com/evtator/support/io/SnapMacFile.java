package com.evtator.support.io;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A Mac file on a volume that keeps only the data fork: copied, moved and deleted as its data.
 */
public class SnapMacFile extends FileBase {

    private static final long serialVersionUID = 1L;

    public SnapMacFile(String pathname) {
        super(pathname);
    }

    public SnapMacFile(File file) {
        super(file);
    }

    public SnapMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    public SnapMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    /**
     * Files made from this one through create stay SnapMacFiles, so only their data fork is ever
     * copied, moved or deleted.
     */
    @Override
    FileBase create(File file) {
        return new SnapMacFile(file);
    }
}
