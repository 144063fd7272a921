/*
 * Wraps a span of the document in a new structure node named tagName, then selects that span. Undo
 * removes the node and restores the earlier selection.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.undoredo.EditOperation;

public class AddNodeEditOperation extends AbstractEditOperation {

	final String tagName;
	final int selectionStart;
	final int selectionEnd;

	private StructureNode node;

	public AddNodeEditOperation(StructuredDocument doc,
			String tagName, int selectionStart, int selectionEnd) {
		super(doc);
		this.tagName = tagName;
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
	}

	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public void invoke() {
		beforeInvokation();
		
		// Both positions are created before the node is inserted, so their offsets, read
		// afterwards, describe the same text once the document has changed. They are disposed once
		// the selection is set.
		Util.BiasPosition startPos = Util.createBackwardBiasPosition(document, selectionStart);
		Util.BiasPosition endPos = Util.createForwardBiasPosition(document, selectionEnd);

		// add node
		// note: We do NOT check if the parent will be allowed to contain this node.
		node = document.createStructureNode(tagName, selectionStart, selectionEnd);

		// select just added tag
		if (document.getTextComponent() != null) {
			document.getTextComponent().select(startPos.getOffset(), endPos.getOffset());
		}
		
		startPos.dispose();
		endPos.dispose();
	}

	@Override
	public void undo() {
		// node is still null if undo runs before invoke, and then only the selection is restored.
		if (node != null) {
			document.removeStructureNode(node);
		}
		afterUndo();
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		// no coalescing
		return false;
	}
}
