/*
 * Records the text component's selection before an edit runs and puts it back after that edit is
 * undone, for the structured-document edit operations that extend this class. Subclasses call
 * beforeInvokation at the start of invoke and afterUndo at the end of undo, and they share the
 * protected document field.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

import java.util.logging.Level;

import javax.swing.text.JTextComponent;

public abstract class AbstractEditOperation implements EditOperation {

	protected StructuredDocument document;

	private int selectionStartBeforeInvokation;
	private int selectionEndBeforeInvokation;

	public AbstractEditOperation(StructuredDocument doc) {
		this.document = doc;
	}

	/**
	 * Without a text component nothing is recorded. A warning with a fresh Throwable, for its
	 * stack trace, is logged only when the operation is undoable.
	 */
	protected void beforeInvokation() {
		JTextComponent textComponent = document.getTextComponent();
		if (textComponent == null) {
			if (isUndoable()) {
				StructureEditor.getLogger().log(Level.WARNING, 
						"StructuredDocument: no text component; undo/redo will work only partially!", new Throwable());
			}
			return;
		}
		selectionStartBeforeInvokation = textComponent.getSelectionStart();
		selectionEndBeforeInvokation = textComponent.getSelectionEnd();		
	}

	protected void afterUndo() {
		JTextComponent textComponent = document.getTextComponent();
		if (textComponent == null) {
			StructureEditor.getLogger().log(Level.WARNING, 
					"StructuredDocument: no text component; undo/redo will work only partially!", new Throwable());
			return;
		}
		textComponent.select(selectionStartBeforeInvokation, selectionEndBeforeInvokation);
	}
}
