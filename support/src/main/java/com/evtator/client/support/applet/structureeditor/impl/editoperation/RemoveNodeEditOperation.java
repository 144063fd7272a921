/*
 * Removes the structure node found at a saved content start offset. On undo it creates a node with
 * the same element name again, from offsets saved during invoke.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

public class RemoveNodeEditOperation extends AbstractEditOperation {

	final int contentStartOffset;
	final String tagName;
	
	int startOffset;
	int endOffset;
	
	public RemoveNodeEditOperation(StructuredDocument doc, StructureNode node) {
		super(doc);
		this.contentStartOffset = node.getContentStartOffset();
		this.tagName = node.getElementName();
	}

	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public void invoke() {
		beforeInvokation();

		StructureNode rootNode = document.getRootNode();
		StructureNode node = StructuredDocumentUtil.getDeepestNodeAt(rootNode, contentStartOffset);
		
		// save start/end offset for undo
		startOffset = node.getStartOffset();
		endOffset = node.getEndOffset();
		
		document.removeStructureNode(node);
	}

	@Override
	public void undo() {
		// tagName was captured in the constructor, so undo recreates the node under the name it
		// had then.
		document.createStructureNode(tagName, startOffset, endOffset-2);
		afterUndo();
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		// no coalescing
		return false;
	}
}
