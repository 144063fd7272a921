/*
 * Fits the AppleDouble layout into the shared logic of FileBase. Parents, children and listings
 * are rebuilt as this kind through create. Copy, move and delete carry along one companion file,
 * "._name", in the same folder. Listings hide every entry whose name starts with "._".
 */
package com.evtator.support.io;

import java.io.File;
import java.net.MalformedURLException;

/**
 * A Mac file stored AppleDouble style: resource fork and Finder info in the file "._name" beside it.
 */
public class AppleDoubleMacFile extends FileBase {

    private static final long serialVersionUID = 1L;

    public AppleDoubleMacFile(String pathname) {
        super(pathname);
    }

    public AppleDoubleMacFile(File file) {
        super(file);
    }

    public AppleDoubleMacFile(FileURL contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    public AppleDoubleMacFile(String contextFileURL, String fileURL) throws MalformedURLException {
        super(contextFileURL, fileURL);
    }

    @Override
    FileBase create(File file) {
        return new AppleDoubleMacFile(file);
    }

    @Override
    File[] getCompanionFiles() {
        return new File[] { new File(getParentFileOrg(), "._" + getName()) };
    }

    @Override
    boolean isCompanionFile(File file) {
        // Matches by prefix alone, so every "._" entry is hidden from listings, even one with no
        // main file beside it.
        return file.getName().startsWith("._");
    }
}
