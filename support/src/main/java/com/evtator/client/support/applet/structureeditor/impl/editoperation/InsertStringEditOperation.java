/*
 * Inserts a string at an offset. It goes through the controller's change-tracking handler when
 * that handler exists and is enabled, and straight into the document otherwise. invoke records
 * which path it took so that undo reverses the insertion the same way. Coalescing lets consecutive
 * typing become one undo step.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

import javax.swing.text.AttributeSet;

public class InsertStringEditOperation extends AbstractEditOperation {

	private final int offs;
	private String str;
	private final AttributeSet attributes;
	private boolean invokedWithChangeTracking;

	public InsertStringEditOperation(StructuredDocument doc, int offs, 
			String str, AttributeSet attributes) {
		super(doc);
		this.offs = offs;
		this.str = str;
		this.attributes = attributes;
	}

	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public void invoke() {
		beforeInvokation();

		ChangeTrackingHandler changeTrackingHandler = document.getController().getChangeTrackingHandler();
		if (changeTrackingHandler != null && changeTrackingHandler.isEnabled()) {
			changeTrackingHandler.insertText(document, offs, str, attributes);
			invokedWithChangeTracking = true;
		} else {
			document.insertText(offs, str, attributes, false);
			invokedWithChangeTracking = false;
		}
	}

	@Override
	public void undo() {
		// str.length() includes any text appended by coalescing, so one undo removes the whole
		// run.
		if (invokedWithChangeTracking) {
			ChangeTrackingHandler changeTrackingHandler = document.getController().getChangeTrackingHandler();
			changeTrackingHandler.undoInsert(document, offs, str.length());
		} else {
			document.removeRange(offs, str.length());
		}
		afterUndo();
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		if (!(editOperation instanceof InsertStringEditOperation)) {
			return false;
		}
		
		InsertStringEditOperation iseo = (InsertStringEditOperation) editOperation;
		// Only an insertion that starts exactly where this text ends is merged. With "ab" at 10,
		// an insert of "c" at 12 gives "abc" at 10, while an insert at 11 is refused.
		if (iseo.offs != offs + str.length()) {
			return false;
		}
		
		this.str += iseo.str;
		return true;
	}
}
