/*
 * Imports transferables that offer Java's string flavor. The string is read through a Reader and
 * handed to the inherited handleReaderImport. canImport ignores the pane and the selection and
 * looks only at the flavor list.
 */
package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Reader;

public class StringImportHandler extends AbstractImportHandler
{
    @Override
    public boolean canImport(Transferable transferable, StructureEditPane editPane, int selStart, int selEnd)
    {
        for (DataFlavor df: transferable.getTransferDataFlavors())
        {
            // Exact flavor equality, unlike the plain-text handler, which matches any text/plain
            // MIME type.
            if (DataFlavor.stringFlavor.equals(df))
                return true;
        }
        return false;
    }

    @Override
    public void importData(Transferable t, StructureEditPane editPane) throws Exception
    {
        for (DataFlavor df: t.getTransferDataFlavors())
        {
            if (DataFlavor.stringFlavor.equals(df))
            {
                // For stringFlavor, whose representation class is String, getReaderForText returns
                // a StringReader over the transferred string.
                Reader r = df.getReaderForText(t);
                handleReaderImport(df, r, editPane);
                return;
            }
        }
    }
}
