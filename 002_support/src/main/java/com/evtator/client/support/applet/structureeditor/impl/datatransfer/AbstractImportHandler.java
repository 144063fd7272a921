package com.evtator.client.support.applet.structureeditor.impl.datatransfer;

import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.Reader;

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
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try {
            int n;
            while ((n = reader.read(buf)) >= 0)
                sb.append(buf, 0, n);
        } finally {
            reader.close();
        }
        ElementContentNode content = new ElementContentNode();
        content.append(new PlainTextContent(sb.toString()));
        StructuredDocument doc = editPane.getStructuredDocument();
        if (doc.getController().getChangeTrackingHandler() != null)
            content = ChangeTrackingSupport.createPasteContent(content);
        doc.getController().replaceContent(content, editPane.getSelectionStart(), editPane.getSelectionEnd());
    }
}
