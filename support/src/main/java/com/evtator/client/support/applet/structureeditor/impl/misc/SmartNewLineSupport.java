package com.evtator.client.support.applet.structureeditor.impl.misc;

import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.TextAction;

/**
 * This class provides support for the structure editor's "smart newline" function.
 * If the user presses the 'Enter' key inside a node marked for smart newline, the node is split and a new node
 * of the same element holding the rest of the content is inserted after it.
 * Backspace at the start or Delete at the end of such a node merges it with an adjacent node of the same element.
 */
public class SmartNewLineSupport {

    private static class InsertNewLineAction extends TextAction {

        private StructureEditPane editPane;

        public InsertNewLineAction(StructureEditPane editPane) {
            super("Insert newline");
            this.editPane = editPane;
        }

        public void actionPerformed(ActionEvent e) {

            StructureNode smartNewLineNode = getSmartNewLineNode();

            // Alt+Enter, or a caret outside any smart newline node, inserts a plain newline.
            if (smartNewLineNode == null ||(e.getModifiers() & InputEvent.ALT_MASK) != 0) {
                // classical newline
                editPane.replaceSelection("\n");
                return;
            }

            StructuredDocument doc = editPane.getStructuredDocument();
            // Run as one edit operation group so that the split is undone in a single step.
            doc.getController().invokeEditOperationGroup(new Runnable() {
                public void run() {
                    // 1. remove everything after the cursor position
                    int selectionStart = editPane.getSelectionStart();
                    int contentEndOffset = smartNewLineNode.getContentEndOffset();
                    // The tail is copied before it is removed, because it is re-inserted into the
                    // new node.
                    ElementContentNode restContent = StructuredDocumentUtil.copy(doc, selectionStart, contentEndOffset);
                    doc.getController().removeHandlingTags(selectionStart, contentEndOffset - selectionStart);

                    // 2. create the new node after the end of the node; the plain text content adds the newline
                    //    and the indentation in front of the new item
                    int offs = smartNewLineNode.getEndOffset();
                    ElementContentNode content = new ElementContentNode();
                    String text = "\n" + indentString(smartNewLineNode);
                    content.append(new PlainTextContent(text));

                    // 3. append the rest after the original node
                    ElementContentNode newItemContent = new ElementContentNode(smartNewLineNode.getElementName());
                    for (ElementContentNode restContentNode : restContent.getChildren()) {
                        newItemContent.appendChild(restContentNode);
                    }
                    content.appendChild(newItemContent);

                    doc.getController().replaceContent(content, offs, offs);

                    // now set carret correctly:
                    int newOffs = offs + text.length() + 1;
                    editPane.select(newOffs, newOffs);
                }
            });

        }

        /**
         * Returns the inner most node that is marked for smart newline handling (or null if none).
         *
         * @return the smart newline node, or null
         */
        private StructureNode getSmartNewLineNode() {

            int selStart = editPane.getSelectionStart();
            int selEnd = editPane.getSelectionEnd();

            // Check if this is an empty selection
            if (selEnd != selStart) {
                return null;
            }

            StructureNode node = StructuredDocumentUtil.getEnclosingNode(editPane.getStructuredDocument(), selStart, selEnd);

            // iterate up in the node tree until a node with the smart newline style property is found
            while (node != null && !editPane.getModel().getEditDef().getStyleSheet()
                    .getProperty(node.getElementNamePath(), StyleSheet.SMART_NEWLINE, Boolean.FALSE)) {
                node = node.getParent();
            }

            return node;
        }

        /**
         * Copies the whitespace between the paragraph start and the node start. If any
         * non-whitespace char appears there, it returns an empty string.
         */
        private String indentString(StructureNode smartNewLineNode) {
            int offset = smartNewLineNode.getStartOffset();
            int pStart = editPane.getStructuredDocument().getParagraphElement(offset).getStartOffset();
            String text = editPane.getStructuredDocument().getText(pStart, offset - pStart);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (!Character.isWhitespace(ch)) {
                    return "";
                }
                sb.append(ch);
            }
            return sb.toString();
        }
    }


    public static void install(StructureEditPane editPane) {

        editPane.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "SMART_NEWLINE",
                new InsertNewLineAction(editPane));
        editPane.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_MASK), "SMART_NEWLINE_2",
                new InsertNewLineAction(editPane));
    }


    /**
     * Returns true only when it merged the node into the previous sibling of the same element.
     * Returns false in every other case, so normal backspace handling then runs.
     */
    public static boolean handleBackspaceTyped(StructureEditPane editPane) {
        int selStart = editPane.getSelectionStart();
        int selEnd = editPane.getSelectionEnd();
        // Check if this is an empty selection
        if (selEnd != selStart) {
            return false;
        }
        StructuredDocument document = editPane.getStructuredDocument();
        StructureNode node = StructuredDocumentUtil.getEnclosingNode(document, selStart, selEnd);
        if (node == null || selStart != node.getContentStartOffset()) {
            return false;
        }
        // this is an empty selection and we are at the first position of the content of a node
        // Check smart newline status
        if (!editPane.getModel().getEditDef().getStyleSheet()
                .getProperty(node.getElementNamePath(), StyleSheet.SMART_NEWLINE, Boolean.FALSE)) {
            return false;
        }
        // this is a smart newline node
        // get the preceding node
        StructureNode precedingItemNode = getPrecedingItemNode(node);
        if (precedingItemNode == null) {
            return false;
        }
        // If there is only whitespace inbetween, the two items can be merged
        String textBetweenItems = null;
        try {
            textBetweenItems = editPane.getText(precedingItemNode.getEndOffset(),
                    node.getStartOffset() - precedingItemNode.getEndOffset());
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
        // Merging is allowed only when nothing but whitespace lies between the two items.
        if (textBetweenItems.trim().length() != 0) {
            return false;
        }
        // merge the two list items
        final int newCursorLoc = precedingItemNode.getContentEndOffset();
        mergeNodes(editPane, precedingItemNode, node);
        editPane.select(newCursorLoc, newCursorLoc);
        return true;
    }

    /**
     * This mirrors handleBackspaceTyped. With the caret at the content end, the node is merged
     * with the next sibling of the same element, and the caret stays where it was.
     */
    public static boolean handleDeleteTyped(StructureEditPane editPane) {
        int selStart = editPane.getSelectionStart();
        int selEnd = editPane.getSelectionEnd();
        // Check if this is an empty selection
        if (selEnd != selStart) {
            return false;
        }
        StructuredDocument document = editPane.getStructuredDocument();
        StructureNode node = StructuredDocumentUtil.getEnclosingNode(document, selStart, selEnd);
        if (node == null || selStart != node.getContentEndOffset()) {
            return false;
        }
        // this is an empty selection and we are at the last position of the content of a node
        // Check smart newline status
        if (!editPane.getModel().getEditDef().getStyleSheet()
                .getProperty(node.getElementNamePath(), StyleSheet.SMART_NEWLINE, Boolean.FALSE)) {
            return false;
        }
        // this is a smart newline node
        // get the following node
        StructureNode followingItemNode = getFollowingItemNode(node);
        if (followingItemNode == null) {
            return false;
        }
        // If there is only whitespace inbetween, the two items can be merged
        String textBetweenItems = null;
        try {
            textBetweenItems = editPane.getText(node.getEndOffset(),
                    followingItemNode.getStartOffset() - node.getEndOffset());
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
        if (textBetweenItems.trim().length() != 0) {
            return false;
        }
        // merge the two list items
        mergeNodes(editPane, node, followingItemNode);
        editPane.select(selStart, selStart);
        return true;
    }

    /**
     * Only a direct sibling with the same element name counts, and null is returned otherwise. The
     * parent is assumed to be non-null.
     */
    private static StructureNode getPrecedingItemNode(StructureNode node) {
        int index = node.getIndex();
        if (index == 0) {
            return null;
        }
        StructureNode precedingNode = node.getParent().getChild(index - 1);
        if (!node.getElementName().equals(precedingNode.getElementName())) {
            return null;
        }
        return precedingNode;
    }

    private static StructureNode getFollowingItemNode(StructureNode node) {
        int index = node.getIndex();
        if (index == node.getParent().getChildCount() - 1) {
            return null;
        }
        StructureNode followingNode = node.getParent().getChild(index + 1);
        if (!node.getElementName().equals(followingNode.getElementName())) {
            return null;
        }
        return followingNode;
    }

    /**
     * The inner content of the node is copied first. Then the gap and the node are deleted from
     * the preceding node's end to the node's end. Finally the copy is inserted at the preceding
     * node's content end. Running this as one group makes it undo as a single step.
     */
    private static void mergeNodes(StructureEditPane editPane, final StructureNode precedingItemNode,
                                   final StructureNode node) {
        final StructuredDocument document = editPane.getStructuredDocument();
        document.getController().invokeEditOperationGroup(new Runnable() {
            public void run() {
                ElementContentNode restContent = StructuredDocumentUtil.copy(document, node.getContentStartOffset(),
                        node.getContentEndOffset());
                document.getController().replaceContent(new ElementContentNode(), precedingItemNode.getEndOffset(), node.getEndOffset());
                document.getController().replaceContent(restContent, precedingItemNode.getContentEndOffset(), precedingItemNode.getContentEndOffset());
            }
        });
    }

}
