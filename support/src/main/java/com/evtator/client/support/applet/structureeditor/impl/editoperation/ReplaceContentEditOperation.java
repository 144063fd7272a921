/*
 * invoke copies the enclosing node's content and records its content bounds twice, before and
 * after document.replaceContent. Undo replaces the post-change bounds with that copy. It then
 * looks up the enclosing node again and throws IllegalStateException if its bounds differ from the
 * pre-change ones.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

/**
 * This class implements an edit operation to replace the content between a
 * start and an end offset with arbitrary content.
 * 
 * For undo, the content of the node enclosing both the start offset and the
 * end offset is saved before the replacement and restored afterwards.
 */
@Deprecated
public class ReplaceContentEditOperation extends AbstractEditOperation {

	/**
	 * content is read only by invoke; undo works from the saved copy instead.
	 */
	final ElementContentProvider content;
	
	final int startOffset;
	final int endOffset;
	
	ElementContentNode enclosingNodeContentBeforeOperation;

	/**
	 * Content bounds of the enclosing node after the replacement, which is the range that undo
	 * overwrites.
	 */
	int enclosingNodeContentStart;
	int enclosingNodeContentEnd;
	
	// these variables are just for consistency checks
	int enclosingNodeContentStartBefore;
	int enclosingNodeContentEndBefore;

	public ReplaceContentEditOperation(StructuredDocument doc,
			ElementContentProvider content, int startOffset, int endOffset) {
		super(doc);
		this.content = content;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	@Override
	public boolean isUndoable() {
		return true;
	}

	@Override
	public void invoke() {
		beforeInvokation();
		
		StructureNode rootNode = document.getRootNode();
		StructureNode n1 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, startOffset);
		StructureNode n2 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, endOffset);
		// The enclosing node contains the deepest nodes at both offsets, so both ends of the
		// replaced range lie within the content copied below.
		StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(n1, n2);
		
		enclosingNodeContentStartBefore = enclosingNode.getContentStartOffset();
		enclosingNodeContentEndBefore = enclosingNode.getContentEndOffset();

		enclosingNodeContentBeforeOperation = StructuredDocumentUtil.getElementContent(document, enclosingNode);
		document.replaceContent(content, startOffset, endOffset, false);
		
		// The bounds are read again from the same node object after replaceContent, giving the
		// range that undo must overwrite.
		enclosingNodeContentStart = enclosingNode.getContentStartOffset();
		enclosingNodeContentEnd = enclosingNode.getContentEndOffset();
	}

	@Override
	public void undo() {
		document.replaceContent(enclosingNodeContentBeforeOperation, enclosingNodeContentStart, enclosingNodeContentEnd, false);
	
		// ensure consistent content
		StructureNode rootNode = document.getRootNode();
		// Undo looks up the enclosing node again from the original offsets. A mismatch with the
		// bounds recorded before invoke means the restore did not reproduce the old structure, so
		// the operation fails with an exception rather than carrying on silently.
		StructureNode n1 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, startOffset);
		StructureNode n2 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, endOffset);
		StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(n1, n2);
		if (enclosingNode.getContentStartOffset() != enclosingNodeContentStartBefore || 
				enclosingNode.getContentEndOffset() != enclosingNodeContentEndBefore) {
			throw new IllegalStateException("Inconsistent undo");
		}

		// Clearing drops the reference to the saved content once it has been restored.
		enclosingNodeContentBeforeOperation = null;
		enclosingNodeContentStart = 0;
		enclosingNodeContentEnd = 0;
		
		afterUndo();
	}

	@Override
	public boolean coalesceIfPossible(EditOperation editOperation) {
		// no coalescing
		return false;
	}
}
