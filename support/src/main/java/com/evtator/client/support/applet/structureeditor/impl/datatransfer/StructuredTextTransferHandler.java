/*
 * Swing TransferHandler for StructureEditPane covering drag-and-drop and clipboard transfer in
 * both directions. On export, createTransferable records the source pane and selection range in
 * fields and snapshots the range as a StructuredTextTransferable. exportDone then deletes that
 * range after a move, unless importData found the drop inside the dragged range and cleared
 * shouldRemove. On import, the handler chain built from the custom and default lists is asked in
 * turn, and the first handler whose canImport accepts does the import. Custom handlers are
 * registered through addCustomImportHandler.
 */
package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.ElementContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.ConcIterable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.im.InputContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

public class StructuredTextTransferHandler extends TransferHandler
{
    private final List<ImportHandler> defaultImportHandlers = new ArrayList<ImportHandler>();
    private final List<ImportHandler> customImportHandlers = new ArrayList<ImportHandler>();
    /**
     * Built over both lists, with the custom list passed first. Handlers added later through
     * addCustomImportHandler are visible through it, because it holds the lists themselves.
     */
    private final Iterable<ImportHandler> importHandlers = new ConcIterable<ImportHandler>(customImportHandlers, defaultImportHandlers);

    /**
     * Declared without a class parameter, so its representation class is InputStream;
     * getTransferData returns a stream of UTF-8 bytes to match.
     */
    private static DataFlavor PLAIN_TEXT_FLAVOR = new DataFlavor("text/plain;charset=utf-8", "Plain text");

    /**
     * Export state: set in createTransferable, read by importData and exportDone, and reset to
     * null in exportDone.
     */
    private StructureEditPane exportComp;
    private boolean shouldRemove;
    private int dragStart;
    private int dragEnd;

    public StructuredTextTransferHandler()
    {
        // Order matters. A structured clip is tried before plain text, and plain text before
        // stringFlavor, so a transfer from this class's transferable arrives with its structure.
        defaultImportHandlers.add(new ClipImportHandler());
        defaultImportHandlers.add(new PlainTextImportHandler());
        defaultImportHandlers.add(new StringImportHandler());
    }

    public void addCustomImportHandler(ImportHandler importHandler)
    {
        customImportHandlers.add(importHandler);
    }

    private ImportHandler getImportHandler(StructureEditPane editPane, Transferable t, int selStart, int selEnd)
    {
        for (ImportHandler handler: importHandlers)
        {
            if (handler.canImport(t, editPane, selStart, selEnd))
                return handler;
        }
        return null;
    }

   public int getSourceActions(JComponent c)
    {
        // A read-only pane offers only COPY, so exportDone never receives MOVE for it and its text
        // is never deleted. The cast requires a JTextComponent.
        return ((JTextComponent) c).isEditable() ? COPY_OR_MOVE : COPY;
    }

    protected Transferable createTransferable(JComponent comp)
    {
        exportComp = (StructureEditPane) comp;
        // Reset for every export, so an earlier drop-into-self does not suppress deletion for a
        // later move.
        shouldRemove = true;
        dragStart = exportComp.getSelectionStart();
        dragEnd = exportComp.getSelectionEnd();
        // An empty selection yields null, so no transfer is started. For example, a selection from
        // 5 to 12 is exported as that 7-character range.
        return (dragStart != dragEnd) ? new StructuredTextTransferable(exportComp, dragStart, dragEnd) : null;
    }

    protected void exportDone(JComponent source, Transferable data, int action)
    {
        // Only a MOVE deletes source text. COPY and cancelled drags leave the document untouched.
        // The cast relies on data being the transferable returned by createTransferable.
        if (shouldRemove && (action == MOVE))
        {
            StructuredTextTransferable t = (StructuredTextTransferable) data;
            t.removeText();
        }
        exportComp = null;
    }

    public boolean importData(JComponent comp, Transferable t)
    {
        StructureEditPane editPane = (StructureEditPane) comp;
        // Dropped back into the dragged range of the same pane: nothing to import, keep the source text
        if (editPane == exportComp && editPane.getCaretPosition() >= dragStart
                    && editPane.getCaretPosition() <= dragEnd)
        {
            shouldRemove = false;
            return true;
        }

        for (ImportHandler handler: importHandlers)
        {
            if (handler.canImport(t, editPane, editPane.getSelectionStart(), editPane.getSelectionEnd()))
            {
                // Ends any active input-method composition before the document is changed.
                InputContext ic = editPane.getInputContext();
                if (ic != null)
                    ic.endComposition();

                try
                {
                    handler.importData(t, editPane);
                    return true;
                }
                catch (Exception e)
                {
                    // An import failure is shown to the user, and false is returned so Swing
                    // treats the transfer as not done.
                    AppletUtil.showErrorDialog(editPane, e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Ignores the flavor array and checks AppletUtil.currentTransferable against the pane's
     * current selection.
     */
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
    {
        StructureEditPane editPane = (StructureEditPane) comp;
        return canImport(editPane, AppletUtil.currentTransferable, editPane.getSelectionStart(), editPane.getSelectionEnd());
    }

    public boolean canImport(StructureEditPane editPane, Transferable t, int selStart, int selEnd)
    {
        // Disabled or non-editable panes reject every transfer before any handler is asked.
        if (editPane.isEditable() && editPane.isEnabled())
            return getImportHandler(editPane, t, selStart, selEnd) != null;
        else
            return false;
    }

    /**
     * Snapshot of one exported range. The clip is copied once, at construction. Document positions
     * track the range so removeText can delete it even after edits elsewhere.
     */
    static class StructuredTextTransferable implements Transferable
    {
        /**
         * The clip is listed before plain text, so receivers that take the first flavor they
         * understand prefer the structured form.
         */
        private static DataFlavor[] FLAVORS = {
                ClipImportHandler.CLIP_FLAVOR,
                PLAIN_TEXT_FLAVOR,
        };
        private StructureEditPane editPane;
        private Position startPosition;
        private Position endPosition;
        private ElementContentNode clip;

        public StructuredTextTransferable(StructureEditPane editPane, int start, int end)
        {
            this.editPane = editPane;
            StructuredDocument doc = editPane.getStructuredDocument();
            // Positions shift with later edits. For example, if a range at 10 to 15 is dropped at
            // offset 2 and inserts 5 characters, the positions move to 15 and 20, and removeText
            // deletes the original text.
            startPosition = doc.createPosition(start);
            endPosition = doc.createPosition(end);
            clip = StructuredDocumentUtil.copy(doc, start, end);
            StructureEditor.getLogger().info("Transferable: clip: " + clip);
        }

        void removeText()
        {
            // Skips the deletion when the tracked range has collapsed to zero length, for example
            // because its text was already deleted.
            if (startPosition != null && endPosition != null &&
                        startPosition.getOffset() != endPosition.getOffset())
            {
                editPane.delete(startPosition.getOffset(), endPosition.getOffset());
            }
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return FLAVORS;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            for (DataFlavor supportedFlavor: FLAVORS)
            {
                if (supportedFlavor.equals(flavor))
                    return true;
            }
            return false;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            if (ClipImportHandler.CLIP_FLAVOR.equals(flavor))
                return clip;
            else if (PLAIN_TEXT_FLAVOR.equals(flavor))
            {
                StringBuilder sb = new StringBuilder();
                // Rebuilt on every request from the snapshot clip, not from the live document.
                addPlainText(clip, sb);
                return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            else
                throw new UnsupportedFlavorException(flavor);
        }

        /**
         * Collects only text content. Element start and end events append nothing, so no separator
         * is added between elements.
         */
        private void addPlainText(ElementContentProvider provider, final StringBuilder sb)
        {
            provider.provideContent(new ElementContentHandler()
            {
                @Override
                public void handleText(TextContent text)
                {
                    sb.append(text.getPlainText());
                }

                @Override
                public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft)
                {
                }

                @Override
                public void handleElementStart(String elementName, Map<String, String> attributes, boolean openAtLeft, Style paragraphStyle,
                        Style characterStyle)
                {
                }

                @Override
                public void handleElementEnd(boolean openAtRight)
                {
                }
            });
        }
    }

}
