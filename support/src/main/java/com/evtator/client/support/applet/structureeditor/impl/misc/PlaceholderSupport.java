/*
 * Lets the user jump between nodes whose element name is "$placeholder$" and selects the node that
 * is found. Alt+Up searches forward from the selection end and Alt+Down searches backward from the
 * selection start. Each search begins at the deepest node at the offset, looks through that node's
 * children on the far side of the offset and their descendants, and then climbs to the parent.
 * When nothing is found before the document edge, the search starts again from the opposite end.
 */
package com.evtator.client.support.applet.structureeditor.impl.misc;

import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.TextAction;

public class PlaceholderSupport {

    private static class SelectNextPlaceholderAction extends TextAction {

        private final StructureEditPane editPane;
        private final boolean backward;

        public SelectNextPlaceholderAction(StructureEditPane editPane, boolean backward) {
            super("Go to next placeholder");
            this.editPane = editPane;
            this.backward = backward;
        }

        public void actionPerformed(ActionEvent e) {
            if(!backward) {
                // Searching from the selection end means a placeholder that is already selected is
                // not found again, so repeated key presses move on to the next one.
                StructureNode pn = PlaceholderSupport.findPlaceHolderNodeWrappingForward(editPane.getStructuredDocument(), editPane.getSelectionEnd());
                if(pn != null) {
                    // The whole placeholder node is selected, including its start and end, so that
                    // typing replaces it.
                    editPane.select(pn.getStartOffset(), pn.getEndOffset());
                }
            } else {
                // Searching from the selection start means only placeholders that end at or before
                // the current selection are candidates.
                StructureNode pn = PlaceholderSupport.findPlaceHolderNodeWrappingBackward(editPane.getStructuredDocument(), editPane.getSelectionStart());
                if(pn != null) {
                    editPane.select(pn.getStartOffset(), pn.getEndOffset());
                }
            }
        }
    }


    public static void installKeyboardAction(StructureEditPane editPane) {
        editPane.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK), "SELECT_NEXT_PLACEHOLDER_FORWARD", new SelectNextPlaceholderAction(editPane, false));
        editPane.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK), "SELECT_NEXT_PLACEHOLDER_BACKWARD", new SelectNextPlaceholderAction(editPane, true));
    }

    private static StructureNode findPlaceHolderNodeWrappingForward(StructuredDocument document, int offset) {
        StructureNode placeHolderNode = findPlaceHolderNodeForward(document, offset);
        if(placeHolderNode != null) {
            return placeHolderNode;
        }
        // If nothing follows the offset, the search wraps around and starts again from offset 0.
        return findPlaceHolderNodeForward(document, 0);
    }

    private static StructureNode findPlaceHolderNodeWrappingBackward(StructuredDocument document, int offset) {
        StructureNode placeHolderNode = findPlaceHolderNodeBackward(document, offset);
        if(placeHolderNode != null) {
            return placeHolderNode;
        }
        // If nothing precedes the offset, the search wraps around and starts again from the end of
        // the root node's content.
        return findPlaceHolderNodeBackward(document, document.getRootNode().getContentEndOffset());
    }


    public static StructureNode findPlaceHolderNodeForward(StructuredDocument document, int offset) {
        // The search starts in the deepest node containing the offset and is allowed to climb
        // toward the root.
        StructureNode enclosingNode = StructuredDocumentUtil.getDeepestNodeAt(document.getRootNode(), offset);
        return findPlaceHolderNodeForward(document, enclosingNode, offset, true);
    }

    private static StructureNode findPlaceHolderNodeBackward(StructuredDocument document, int offset) {
        StructureNode enclosingNode = StructuredDocumentUtil.getDeepestNodeAt(document.getRootNode(), offset);
        return findPlaceHolderNodeBackward(document, enclosingNode, offset, true);
    }

    private static StructureNode findPlaceHolderNodeForward(StructuredDocument document, StructureNode enclosingNode, int offset, boolean goUp) {
        if(enclosingNode == null) {
            return null;
        }
        // Children are visited in document order, and only those starting at or after the offset
        // are considered, so the first placeholder reached is the nearest one after the offset.
        for (int i = 0; i < enclosingNode.getChildCount(); i++) {
            StructureNode child = enclosingNode.getChild(i);
            if(child.getStartOffset() >= offset) {
                if("$placeholder$".equals(child.getElementName())) {
                    return child;
                }
                // A child that is not a placeholder is searched from its own content start without
                // climbing, so every node inside it counts as following the offset.
                StructureNode placeHolderNode = findPlaceHolderNodeForward(document, child, child.getContentStartOffset(), false);
                if(placeHolderNode != null) {
                    return placeHolderNode;
                }
            }
        }
        if(!goUp) {
            return null;
        }
        // Climbs to the parent and continues from the end of the current node. For example, if a
        // search inside a paragraph finds nothing, the paragraph's later siblings are searched
        // next. A null parent above the root ends the search with null.
        return findPlaceHolderNodeForward(document, enclosingNode.getParent(), enclosingNode.getEndOffset(), goUp);
    }

    private static StructureNode findPlaceHolderNodeBackward(StructuredDocument document, StructureNode enclosingNode, int offset, boolean goUp) {
        if(enclosingNode == null) {
            return null;
        }
        // Children are visited from last to first, and only those ending at or before the offset
        // are considered, so the nearest preceding placeholder is found first.
        for (int i = enclosingNode.getChildCount() - 1; i >= 0; i--) {
            StructureNode child = enclosingNode.getChild(i);
            if(child.getEndOffset() <= offset) {
                if("$placeholder$".equals(child.getElementName())) {
                    return child;
                }
                // The child ends at or before the offset, so using that same offset inside it
                // keeps every one of its descendants eligible.
                StructureNode placeHolderNode = findPlaceHolderNodeBackward(document, child, offset, false);
                if(placeHolderNode != null) {
                    return placeHolderNode;
                }
            }
        }
        if(!goUp) {
            return null;
        }
        // Climbs to the parent and continues from the start of the current node, so the siblings
        // before it are searched next.
        return findPlaceHolderNodeBackward(document, enclosingNode.getParent(), enclosingNode.getStartOffset(), goUp);
    }

}
