/*
 * Imports any transferable offering a text/plain flavor, regardless of charset or representation
 * class. The flavor's text is read through a Reader and passed to the inherited
 * handleReaderImport.
 */
package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Reader;

public class PlainTextImportHandler extends AbstractImportHandler
{
    @Override
    public boolean canImport(Transferable t, StructureEditPane editPane, int selStart, int selEnd)
    {
        for (DataFlavor df: t.getTransferDataFlavors())
        {
            // Built from primary and subtype only, so parameters such as charset are dropped. For
            // example, "text/plain;charset=utf-8" still compares as "text/plain".
            String mime = df.getPrimaryType() + "/" + df.getSubType();
            if ("text/plain".equals(mime))
                return true;
        }
        return false;
    }

    @Override
    public void importData(Transferable t, StructureEditPane editPane) throws Exception
    {
        for (DataFlavor df: t.getTransferDataFlavors())
        {
            String mime = df.getPrimaryType() + "/" + df.getSubType();
            if ("text/plain".equals(mime))
            {
                // getReaderForText decodes the flavor's representation using the charset named in
                // that flavor. Only the first matching flavor, in the transferable's order, is
                // read.
                Reader r = df.getReaderForText(t);
                handleReaderImport(df, r, editPane);
                return;
            }
        }
    }
}
