/*
 * Sets one cell of a node's custom component to new content, and on undo sets it back to the
 * content it held before. On each invoke and undo the node is found again from its saved start
 * offset. Its element name picks the custom content handler from the model's edit definition, and
 * fireNodeChanged announces every change.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

import javax.swing.JComponent;

public class CellChangeEditOperation extends AbstractEditOperation {

	final int startOffset;
	final Object cellID;
	
	final ElementContentNode prevContent;
	final ElementContentNode newContent;
	
	public CellChangeEditOperation(StructuredDocument doc,
			StructureNode node, Object cellID, ElementContentNode prevContent, 
			ElementContentNode newContent) {
		super(doc);
		this.startOffset = node.getStartOffset();
		this.cellID = cellID;
		this.prevContent = prevContent;
		this.newContent = newContent;
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		// no coalescing
		return false;
	}

	@Override
	public void invoke() {
		beforeInvokation();

		StructureNode n = StructuredDocumentUtil.getNodeAfter(document, startOffset);
		CustomContentHandler ccHandler = document.getModel().getEditDef().getCustomContentHandler(n.getElementName());
		JComponent ccComp = StructuredDocumentUtil.getCustomComponent(n);
		// The handler writes newContent into the cell cellID. prevContent must be the cell's
		// content before this call for undo to restore it.
		ccHandler.setContent(ccComp, cellID, newContent);
		document.fireNodeChanged(n);
	}

	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public void undo() {
		// Undo repeats invoke's lookup of node, handler and component, writes prevContent, and
		// then afterUndo restores the selection recorded by beforeInvokation.
		StructureNode n = StructuredDocumentUtil.getNodeAfter(document, startOffset);
		CustomContentHandler ccHandler = document.getModel().getEditDef().getCustomContentHandler(n.getElementName());
		JComponent ccComp = StructuredDocumentUtil.getCustomComponent(n);
		ccHandler.setContent(ccComp, cellID, prevContent);
		
		document.fireNodeChanged(n);
		
		afterUndo();
	}

}
