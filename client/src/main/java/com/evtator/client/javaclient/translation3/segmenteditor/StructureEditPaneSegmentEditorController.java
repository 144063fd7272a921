/*
 * Keeps one segment editor's structured document and a panel content var in step. Model to
 * document happens in update, which the binding calls when the var changes, and it resets the undo
 * state so fresh content is not dirty. Document to model happens only when the panel model
 * dispatches a CommitMessage, and never for read-only editors. The disabled flag guards both
 * directions so a write in one direction is not echoed back. Editable editors also get the
 * completion list.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelModel;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelModel.CommitMessage;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

/**
 * Connects a {@link SegmentEditor}, its main model {@link Var} and its {@link StructuredDocument}.
 * Keeps the values in sync and maintains the dirty state.
 *
 */
class StructureEditPaneSegmentEditorController implements Updater {

    private final Var<ElementContentNode> contentModel;
    private final StructuredDocument document;
    /**
     * Re-entry guard that is true while either direction is writing.
     */
    private boolean disabled;

    public StructureEditPaneSegmentEditorController(TranslationPanelModel model,
                                   Var<ElementContentNode> contentModel,
                                   SegmentEditor segmentEditor,
                                   StructureEditPane editPane,
                                   final boolean readOnly,
                                   Translation3Window window) {

        this.contentModel = contentModel;
        document = editPane.getStructuredDocument();

        // Commits only when no update is in progress and the editor is editable.
        model.addHandler(CommitMessage.class, new Handler<CommitMessage>() {
            @Override public void handle(CommitMessage o) {
                if (!disabled && !readOnly) {
                    // If setting the var notifies update at once, this flag makes update return
                    // early. The committed content is then not written back into the document, and
                    // the undo state is not reset by the commit.
                    disabled = true;
                    try {
                        StructureEditPaneSegmentEditorController.this.contentModel.setValue(
                            StructuredDocumentUtil.getElementContent(document));
                    } finally {
                        // The flag is cleared in finally, so a failed commit does not block later
                        // syncing.
                        disabled = false;
                    }
                }
            }
        });

        // Binds this controller so update runs when the content var changes.
        Binding.bind(contentModel, this);

        if (!readOnly) {
            SegmentEditorUtil.installCompletionListAction(segmentEditor, window);
        }
    }

    @Override public void update() {
        if (disabled) {
            return;
        }
        disabled = true;
        try {
            // An empty node is the fallback when the var holds null.
            document.setContentImpl(contentModel.getValue(new ElementContentNode()), false);
            // for correct dirty state (i.e. UndoManager states)
            document.getController().getUndoRedoManager().reset();
        } finally {
            disabled = false;
        }
    }
}
