package com.evtator.support.io;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A Mac file on an EtherShare volume: the resource fork is the file of the same name in the folder ".rsrc" beside it.
 */
public class EtherShareMacFile extends FileBase {

    private static final long serialVersionUID = 1L;

    public EtherShareMacFile(String pathname) {
        super(pathname);
    }

    public EtherShareMacFile(File file) {
        super(file);
    }

    public EtherShareMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    public EtherShareMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    /**
     * Keeps the kind, so parents, children and listings reached from this file are also EtherShare
     * files.
     */
    @Override
    FileBase create(File file) {
        return new EtherShareMacFile(file);
    }

    @Override
    File[] getCompanionFiles() {
        // One ".rsrc" folder serves all files of a folder, e.g. "/x/a.pdf" gives "/x/.rsrc/a.pdf".
        return new File[] { new File(new File(getParentFileOrg(), ".rsrc"), getName()) };
    }

    @Override
    boolean isCompanionFile(File file) {
        // The whole ".rsrc" folder is left out of listings, so a folder copy never copies it as a
        // child; each file copies its own fork instead.
        return file.getName().equals(".rsrc");
    }
}
