/*
 * Wraps a StructureEditor around a given StructureModel so it can serve as an editor component.
 * The constructor builds the editor, sets the model and adds a caret listener that tells the
 * ContentSelection passed to getComponent whether text is selected. When running as an applet it
 * also applies the stored scale factor. Editing, find and action lookups are forwarded to the
 * editor's single edit pane, and undo/redo comes from the model's buffer.
 * installEditingSupportActions adds spell checking and auto-save, and dispose releases the editor
 * and detaches the selection.
 */
package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.RecurringActionSupport;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditPanePrefs;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;

import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class StructureEditorComponent extends AbstractEditorComponent {

    /**
     * Owns the model and the one edit pane that every forwarding method below uses.
     */
    private final StructureEditor structureEditor;
    private final String assetLanguage;
    /**
     * Set by getComponent and cleared by dispose; the caret listener reads it on every event, so
     * it is non-null only between those calls.
     */
    private ContentSelection contentSelection;


    /**
     * The caret listener is registered before getComponent sets contentSelection, so early caret
     * events are ignored until then.
     */
    public StructureEditorComponent(StructureEditorContext context, StructureModel structureModel, boolean readOnly, String assetLanguage) {
        structureEditor = new StructureEditor(context, readOnly);
        // getUndoRedoBuffer later reads the buffer from the editor's current model, so this model
        // supplies undo/redo unless it is replaced.
        structureEditor.setModel(structureModel);

        structureEditor.getEditPane().addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                // Also null before getComponent is first called.
                if (contentSelection == null) {
                    // ignore; disposed
                    return;
                }

                // Offsets come from the pane rather than the event; for example, start 4 and end 9
                // report a selection, while start 4 and end 4 do not.
                int selectionStart = structureEditor.getEditPane().getSelectionStart();
                int selectionEnd = structureEditor.getEditPane().getSelectionEnd();
                // Reports selected only when the range is non-empty; a bare caret counts as
                // nothing selected.
                contentSelection.setContentSelected(selectionEnd != selectionStart);
            }
        });
        this.assetLanguage = assetLanguage;
        
        // Outside an applet the scale option keeps its default.
        if (AppEnvironment.isApplet()) {
        	// only read the preference when running as applet
        	Float defaultScaleFactor = StructureEditPanePrefs.getPref(StructureEditPanePrefs.DEFAULT_SCALE_FACTOR, 1.0f);
        	// Passes 1.0f to getPref as the fallback value, then sets the result on the document's
        	// scale option.
        	structureEditor.getEditPane().getStructuredDocument().getScaleOption().setValue(defaultScaleFactor);
        }
    }

    @Override
    public JComponent getComponent(ContentSelection contentSelection) {
        // A later call replaces the target, so caret events go only to the most recently passed
        // selection.
        this.contentSelection = contentSelection;
        return structureEditor;
    }

    @Override
    public UndoRedoBuffer getUndoRedoBuffer() {
        return structureEditor.getModel().getUndoRedoBuffer();
    }

    public UndoRedoHandler getUndoRedoHandler() {
        // Returns the same buffer object; this compiles because UndoRedoBuffer is assignable to
        // UndoRedoHandler.
        return getUndoRedoBuffer();
    }

    @Override
    public void cut() {
        structureEditor.getEditPane().cut();
    }

    @Override
    public void copy() {
        structureEditor.getEditPane().copy();
    }

    @Override
    public void selectAll() {
        structureEditor.getEditPane().selectAll();
    }

    @Override
    public void paste() {
        structureEditor.getEditPane().paste();
    }

    @Override
    public StructureEditPane getEditPane() {
        return structureEditor.getEditPane();
    }

    @Override
    public List<StructureEditPane> getEditPanes() {
        // An immutable one-element list, because this component has exactly one pane.
        return Collections.singletonList(structureEditor.getEditPane());
    }

    @Override
    public Action getAction(Object key) {
        // Swing's ActionMap.get also searches the map's parent chain, so inherited pane actions
        // are found too.
        Action action = structureEditor.getEditPane().getActionMap().get(key);
        if (action != null) {
            return action;
        }

        // Returns null when the edit pane has no action for the key.
        return null;
    }

    @Override
    public void installEditingSupportActions(SpellCheckingServiceFactory spellCheckingServiceFactory, RecurringActionSupport.RecurringAction autoSaveActionOpt) {
        // nothing; this component works with a SpellCheckingService, not a factory
    }

    @Override
    public void installEditingSupportActions(SpellCheckingService spellCheckingService, RecurringActionSupport.RecurringAction autoSaveActionOpt) {
        // spellchecking
        if (assetLanguage != null && spellCheckingService != null) {
            // Skipped when either the asset language or the service is null; checking uses
            // assetLanguage for the whole pane.
            StructureEditPane editPane = structureEditor.getEditPane();
            editPane.install(
                    new SpellCheckingTextEditorService(
                            editPane, spellCheckingService, assetLanguage));
        }

        // auto-save
        if (autoSaveActionOpt != null) {
            // Installed whether or not spell checking was set up, since the two steps are
            // independent.
            RecurringActionSupport.install(autoSaveActionOpt);
        }
    }

    @Override
    public void restoreState() {
        structureEditor.setup();
        // Focus is requested after setup so it lands on the rebuilt pane.
        getEditPane().requestFocus();
    }

    @Override
    public void commitChanges() {
        // Forwards to the editor so pending pane edits reach the model.
        structureEditor.commitChanges();
    }

    @Override
    public Action getFindAction() {
        return structureEditor.getEditPane().getFindAction();
    }

    @Override
    public Action getFindNextAction() {
        return structureEditor.getEditPane().getFindNextAction();
    }

    @Override
    public Action getFindPreviousAction() {
        return structureEditor.getEditPane().getFindPreviousAction();
    }

    @Override
    public void dispose() {
        // The editor is disposed before the selection is cleared; caret events fired during
        // disposal still reach the old selection.
        structureEditor.dispose();
        // Clearing the selection makes later caret events a no-op after disposal.
        contentSelection = null;
    }
}
