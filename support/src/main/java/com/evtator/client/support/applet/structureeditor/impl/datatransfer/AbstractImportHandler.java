package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Base of the import handlers; imports text read from a transferable as plain text.
 */
public abstract class AbstractImportHandler implements ImportHandler
{
    /**
     * Reads the whole text and puts it in place of the pane's selection (at the caret if there is none).
     */
    protected void handleReaderImport(DataFlavor flavor, Reader reader, StructureEditPane editPane) throws IOException
    {
        String text;
        // The reader is always closed here, even when reading fails, so callers must not use it
        // afterwards.
        try {
            // The whole text is read into memory before anything is inserted.
            text = IOUtils.toString(reader);
        } finally {
            reader.close();
        }
        ElementContentNode content = new ElementContentNode();
        content.append(new PlainTextContent(text));
        StructuredDocument doc = editPane.getStructuredDocument();
        // With change tracking on, the content is passed through
        // ChangeTrackingSupport.createPasteContent before it replaces the selection.
        if (doc.getController().getChangeTrackingHandler() != null)
            content = ChangeTrackingSupport.createPasteContent(content);
        // An equal start and end means there is no selection, and the text goes in at the caret.
        doc.getController().replaceContent(content, editPane.getSelectionStart(), editPane.getSelectionEnd());
    }
}
