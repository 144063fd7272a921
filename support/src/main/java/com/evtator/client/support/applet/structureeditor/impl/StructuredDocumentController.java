package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.AddNodeEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.CellChangeEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.InsertStringEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.MergeWithSuccessorEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.RemoveHandlingTagsEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.RemoveNodeEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.RenameNodeEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.ReplaceContentEditOperation2;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.SetAttributeEditOperation;
import com.evtator.client.support.applet.structureeditor.impl.editoperation.SetContentEditOperation;
import com.evtator.client.support.applet.undoredo.EditOperation;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.util.MiscUtil;

import javax.swing.text.AttributeSet;

/**
 * Simplified interface to the structured document for edit operations. Every operation is invoked through the
 * undo / redo buffer.
 */
public class StructuredDocumentController {
	/**
	 * All changes go through the undo / redo buffer so that each one can be undone.
	 */
	private final StructuredDocument document;
	private final UndoRedoBuffer undoRedoManager;
    private ChangeTrackingHandler changeTrackingHandler;

    /**
	 * Creates a new structured document controller object working on given document and invoking any
     * modifications on that document through the given undo / redo buffer.
	 */
	public StructuredDocumentController(StructuredDocument document, UndoRedoBuffer undoRedoManager) {
		this.document = document;
		this.undoRedoManager = undoRedoManager;
	}

    public UndoRedoBuffer getUndoRedoManager() {
        return undoRedoManager;
    }

    /**
     * Set the change tracking handler.
     * @param cth the current change tracking handler, may be null
     */
    public void setChangeTrackingHandler(ChangeTrackingHandler cth) {
        // Only stored here; this class itself never consults it.
        changeTrackingHandler = cth;
    }

    public ChangeTrackingHandler getChangeTrackingHandler() {
        return changeTrackingHandler;
    }

    /**
	 * Sets the document's content.
     * @param allowOpenEndedNodes whether nodes open at left or right are allowed
	 */
	public void setContent(ElementContentProvider contentProvider, boolean allowOpenEndedNodes) {
        invokeEditOperation(new SetContentEditOperation(document, contentProvider, allowOpenEndedNodes));
	}

	/**
	 * Replaces the current content in the range [startOffset; endOffset] by an externally created node tree
     * specified by a content provider.
	 */
	public void replaceContent(ElementContentProvider contentProvider, int startOffset, int endOffset) {
        ReplaceContentEditOperation2 editOperation = new ReplaceContentEditOperation2(document, contentProvider, startOffset, endOffset);
        invokeEditOperation(editOperation);
	}

    public void insertString(int offs, String text, AttributeSet attributes) {
        EditOperation editOperation = new InsertStringEditOperation(document, offs, text, attributes);
        invokeEditOperation(editOperation);
    }

    /**
     * Removes content at a given interval with special tag handling. Does nothing for lengths below one.
     *
     * @param offs start offset
     * @param len length
     * @return 0 if len is not positive, otherwise the result of the removal operation
     */
    public int removeHandlingTags(int offs, int len) {
		// Zero or negative lengths are not recorded as an operation and leave the undo history
		// unchanged.
		if (len <= 0) {
			return 0;
		}
        RemoveHandlingTagsEditOperation editOperation = new RemoveHandlingTagsEditOperation(document, offs, len);
        invokeEditOperation(editOperation);
        // Read after invoke, so it holds whatever the operation set while running.
        return editOperation.invokationResult;
    }

    /**
	 * Encloses the interval [selectionStart; selectionEnd] in a new node.
	 * @param elementName name of the added node
	 * @param selectionStart start offset of the interval to be enclosed
	 * @param selectionEnd end offset of the interval to be enclosed
	 */
	public void addNode(String elementName, int selectionStart, int selectionEnd) {
        AddNodeEditOperation editOperation = new AddNodeEditOperation(document, elementName, selectionStart, selectionEnd);
        invokeEditOperation(editOperation);
	}

    /**
     * Removes the node surrounding the interval [startOffset; endOffset] with the specified name. If no enclosing node
     * can be found, does nothing.
     * @param elementName
     * @param startOffset
     * @param endOffset
     */
    public void removeNode(String elementName, int startOffset, int endOffset) {
        // Starts at the innermost node enclosing the range and moves outward to the nearest
        // ancestor with the given name.
        StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(document, startOffset, endOffset);
        while (enclosingNode != null && !elementName.equals(enclosingNode.getElementName())) {
            enclosingNode = enclosingNode.getParent();
        }
        if (enclosingNode == null) {
            return;
        }
        removeNode(enclosingNode);
	}

	/**
	 * Removes a node.
	 */
	public void removeNode(StructureNode node) {
        EditOperation editOperation = new RemoveNodeEditOperation(document, node);
        invokeEditOperation(editOperation);
	}

	/**
	 * Renames a node to the given name.
	 * @param node the node to be renamed
	 * @param newElementName the new element name
	 */
	public void renameNode(StructureNode node, String newElementName) {
        EditOperation editOperation = new RenameNodeEditOperation(document, node, newElementName);
        invokeEditOperation(editOperation);
	}

	/**
	 * Merges a node with it's successor node.
	 */
	public void mergeWithSuccessor(StructureNode node) {
        EditOperation editOperation = new MergeWithSuccessorEditOperation(document, node);
        invokeEditOperation(editOperation);
    }

    public void setCellContent(StructureNode tableNode, Object columnID, ElementContentNode cellContentNode,
                               ElementContentNode movedCellContentNode) {
        EditOperation editOperation = new CellChangeEditOperation(document, tableNode, columnID, cellContentNode,
                movedCellContentNode);
        invokeEditOperation(editOperation);
    }

    public void setAttribute(StructureNode anchor, String attrName, String value) {
        // Equal values, including null for an absent attribute, would only leave an empty undo
        // step.
        if (MiscUtil.isEqual(anchor.getAttribute(attrName), value)) {
            return;
        }
        EditOperation editOperation = new SetAttributeEditOperation(document, anchor, attrName, value);
        invokeEditOperation(editOperation);
    }

    public void invokeEditOperation(EditOperation editOperation) {
        undoRedoManager.invokeEditOperation(editOperation);
    }

    /**
     * Operations invoked inside r are grouped by the buffer, e.g. so they can be undone together.
     */
    public void invokeEditOperationGroup(Runnable r) {
        undoRedoManager.invokeEditOperationGroup(r);
    }

}
