/*
 * Renames the node found at a content start offset to a new element name, and on undo renames it
 * back, firing fireNodeChanged after each rename. The old name is captured at invoke, not in the
 * constructor.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

public class RenameNodeEditOperation extends AbstractEditOperation {

	int contentStartOffset;
	final String tagName;
	
	String oldTagName;
	
	public RenameNodeEditOperation(StructuredDocument doc, StructureNode node, 
			String tagName) {
		super(doc);
		this.contentStartOffset = node.getContentStartOffset();
		this.tagName = tagName;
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
		
		// save old tag name for undo
		oldTagName = node.getElementName();
		// Saving the content start of the node that was actually found means undo, which repeats
		// the deepest-node lookup, reaches that same node even if the constructor's offset
		// differed.
		this.contentStartOffset = node.getContentStartOffset();
		
		document.renameNode(node, tagName);
        document.fireNodeChanged(node);
	}

	@Override
	public void undo() {
		StructureNode rootNode = document.getRootNode();
		StructureNode node = StructuredDocumentUtil.getDeepestNodeAt(rootNode, contentStartOffset);
		
		// oldTagName is null if undo runs before invoke.
		document.renameNode(node, oldTagName);
        document.fireNodeChanged(node);
		
		afterUndo();
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		// no coalescing
		return false;
	}
}
