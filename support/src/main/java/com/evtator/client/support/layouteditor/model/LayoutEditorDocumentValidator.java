package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.MessageException;

/**
 * Validate the document and asset-structure. It can be helpful to call the
 * document-validation methods prior to the document is being modified.
 */
public class LayoutEditorDocumentValidator {

    private final LayoutEditorModel model;

    LayoutEditorDocumentValidator(LayoutEditorModel model) {
        this.model = model;
    }

    /**
     * Check if text-boxes are chained across pagearea boundaries and throw a
     * MessageException if so.
     */
    public void checkPageareasOfMovedBoxes(Document document, AssetRef documentAssetRef) {
        // Only text boxes in state 4 trigger the check, but their whole chain is walked from the
        // first text box.
        for (Box box : document.getBoxes()) {
            if (box.hasState(4) && box.isTextBox()) {
                DocumentComponent parent = null;
                // The parent of the first box in the chain serves as the reference for all the
                // others.
                for (Box b = box.getFirstTextBox(); b != null; b = b.getNextTextBox()) {
                    DocumentComponent p = b.getParent();
                    if (parent == null) {
                        parent = p;
                    }
                    // Chained boxes may have different parents only if neither parent is a
                    // pagearea; any crossing into or out of a pagearea is rejected.
                    if (p != parent && (p.isPageareaBox() || parent.isPageareaBox())) {
                        throw new MessageException("error-chained-text-boxes-must-be-on-same-pagearea");
                    }
                }
            }
        }
    }
}
