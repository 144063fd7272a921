/*
 * Merges the node found at a saved content start offset with its successor through the document's
 * mergeWithSuccessor. It reports itself as not undoable, so beforeInvokation does not warn when
 * there is no text component, and undo only puts back the recorded selection.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

public class MergeWithSuccessorEditOperation extends AbstractEditOperation {

	final int contentStartOffset;

	public MergeWithSuccessorEditOperation(StructuredDocument doc, StructureNode node) {
		super(doc);

		contentStartOffset = node.getContentStartOffset();
	}

	@Override
	public boolean isUndoable() {
		// currently not undoable
		return false;
	}

	@Override
	public void invoke() {
		beforeInvokation();

		// call merge method
		StructureNode rootNode = document.getRootNode();
		// The node is resolved at invoke time as the deepest node at the offset taken from the
		// constructor's node.
		StructureNode node = StructuredDocumentUtil.getDeepestNodeAt(rootNode, contentStartOffset);
		document.mergeWithSuccessor(node);
		node = null;
	}

	@Override
	public void undo() {
		// not undoable at the moment; only the selection is restored
		afterUndo();
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		// no coalescing
		return false;
	}
}
