/*
 * Accepts drag-and-drop or paste data that carries a structure-editor clip and inserts it in place
 * of the target pane's selection. Both canImport and importData scan the transferable's flavors
 * for CLIP_FLAVOR. When it is found, the transfer data is cast to an ElementContentNode and passed
 * to handleClipImport. That method runs the clip through change tracking when a tracking handler
 * exists, then has the document controller replace the selection range.
 */
package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class ClipImportHandler extends AbstractImportHandler
{
    /**
     * Built with DataFlavor(Class, String), so its MIME type is Java's serialized-object type with
     * ElementContentNode as the representation class; equals compares both.
     */
    public static DataFlavor CLIP_FLAVOR;

    static
    {
        CLIP_FLAVOR = new DataFlavor(ElementContentNode.class, "Structure editor clip");
    }

    /**
     * Ignores the pane and the selection range and checks only the offered flavors.
     */
    @Override
    public boolean canImport(Transferable transferable, StructureEditPane editPane, int selStart, int selEnd)
    {
        for (DataFlavor df: transferable.getTransferDataFlavors())
        {
            if (CLIP_FLAVOR.equals(df))
                return true;
        }
        return false;
    }

    @Override
    public void importData(Transferable t, StructureEditPane editPane) throws Exception
    {
        // A transferable without CLIP_FLAVOR leaves the document unchanged and throws nothing.
        for (DataFlavor df: t.getTransferDataFlavors())
        {
            if (CLIP_FLAVOR.equals(df))
            {
                handleClipImport((ElementContentNode) t.getTransferData(df), editPane);
                return;
            }
        }
    }

    private void handleClipImport(ElementContentNode clip, StructureEditPane editPane)
    {
        // With change tracking enabled, the clip is converted into tracked paste content
        if (editPane.getStructuredDocument().getController().getChangeTrackingHandler() != null)
            clip = ChangeTrackingSupport.createPasteContent(clip);

        StructuredDocument doc = editPane.getStructuredDocument();
        // When selection start equals end, the range is empty, so the clip is inserted at the
        // caret.
        doc.getController().replaceContent(clip, editPane.getSelectionStart(), editPane.getSelectionEnd());
    }
}
