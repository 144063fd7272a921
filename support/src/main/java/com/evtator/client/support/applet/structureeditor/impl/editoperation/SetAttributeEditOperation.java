/*
 * Sets or removes one attribute on the structure node that begins at a given offset, and puts back
 * the earlier value on undo. The node is looked up again by its start offset in both invoke and
 * undo, and each change is followed by a node-changed event.
 */
package com.evtator.client.support.applet.structureeditor.impl.editoperation;

import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.undoredo.EditOperation;

public class SetAttributeEditOperation extends AbstractEditOperation {

    /**
     * Only the start offset is kept, not the node, so invoke and undo act on whichever node
     * getNodeAfter finds at that offset at the time.
     */
    private final int startOffset;
    private final String attrName;
    private final String value;

    // value before invoke, restored on undo
    private String oldValue;

    public SetAttributeEditOperation(StructuredDocument document, StructureNode node,
                                     String attrName, String value) {
        super(document);
        this.startOffset = node.getStartOffset();
        this.attrName = attrName;
        this.value = value;
    }

    public boolean coalesceIfPossible(EditOperation obj) {
        return false;
    }

    @Override
    public void invoke() {
        beforeInvokation();
        StructureNode node = StructuredDocumentUtil.getNodeAfter(document, startOffset);
        // The old value is captured on every invoke, so undo puts back the value that existed just
        // before the most recent change.
        oldValue = node.getAttribute(attrName);

        // A null value removes the attribute instead of setting it.
        if(value == null) {
            node.removeAttribute(attrName);
        } else {
            node.setAttribute(attrName, value);
        }

        document.fireNodeChanged(node);
    }

    public boolean isUndoable() {
        return true;
    }

    public void undo() {
        StructureNode node = StructuredDocumentUtil.getNodeAfter(document, startOffset);
        // The event is fired after restoring so that listeners see the old value.
        node.setAttribute(attrName, oldValue);
        document.fireNodeChanged(node);
        afterUndo();
    }
}
