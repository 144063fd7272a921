/*
 * Offers a fixed list of files in the single Java file-list flavor, for drag and drop or the
 * clipboard; any other flavor is refused with an exception.
 */
package com.evtator.client.support.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Transfers a list of files, e.g. when dragging them to the desktop.
 */
public class FileTransferable implements Transferable {
    private final List<File> files;

    public FileTransferable(List<File> files) {
        // Copies the list, so later changes to the caller's list do not alter what gets
        // transferred.
        this.files = new ArrayList<File>(files);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.javaFileListFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        // Returns the held copy itself, so every call hands out the same list object.
        return files;
    }
}
