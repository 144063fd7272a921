/*
 * Models one node of a segment tree: a structure node (the edit pane's root, or an embedded table
 * or text frame element), the handler that yields its cells' bounds and documents, and the ordered
 * SegmentCell children whose items are Segments or nested SegmentNodes. Screen positions are
 * resolved top-down: a DocumentRef turns the parent cell's location into this node's location, and
 * getCellBounds shifts the handler's cell rectangle by that location. After the edit pane's
 * document changes, updateSegmentNodesRec re-finds this node's structure node by index path,
 * rebuilds its handler and passes the same edit pane to each child cell.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.richtexteditor.tableeditor.TableEditor;
import com.evtator.client.support.applet.richtexteditor.textframeeditor.TextFrameEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

/**
 * This class represents a node containing some {@link Segment} objects
 */
public class SegmentNode extends SegmentCellItem {
    /**
     * Locates the document a node lives in: the root edit pane for the root node, or a position
     * inside a parent cell for nested nodes.
     */
    public static interface DocumentRef {
        /** returns the {@link StructuredDocument} that this node is mapped to */
        public StructuredDocument getDocument(SegmentNodeHandler parentHandler);
        /**
         * Maps the parent cell's UI location to the location of this node's document origin.
         */
        public Point getLocation(Point parentCellLocation);
        /** The unique identifier string, a concatenation of cell ID and indices */
        public String getIdx();
        /**
         * Returns the view coordinates of the corresponding document position
         * @see javax.swing.text.JTextComponent#modelToView(int)
         */
        public Rectangle modelToView(int pos);
    }

    /**
     * Represents this SegmentNode's document's location in the UI coordinate system
     * (with regard to the location of the parent cell containing this node)
     */
    private final DocumentRef documentRef;

    /**
     * Suffix that getIdx appends to the document ref's idx; the root node uses 0.
     */
    private final int index;
    /** Start offset in the parent document */
    private final int offset;
    /** True if this is the root node */
    private final boolean isRoot;

    /**
     * Not final: updateSegmentNodesRec replaces it with the node found at the same index path in
     * the current document.
     */
    private StructureNode node;
    /**
     * Rebuilt together with node; createHandler yields null for element names other than the table
     * and text frame markers.
     */
    private SegmentNodeHandler handler;

    private final List<SegmentCell> children = new ArrayList<SegmentCell>();

    /** Constructs a "root" segment node */
    public SegmentNode(StructureEditPane editPane) {
        // Root arguments are index 0 and offset -1, so the root's idx is "root.0" and its offset
        // range is [-1, 0).
        this(editPane, new RootDocumentRef(editPane), 0, -1, true);
    }

    public SegmentNode(SegmentCell parentCell, int index, int offset, StructureNode node, SegmentNodeHandler handler) {
        // The nested node sits at offset in the parent cell's document, and CellDocumentRef uses
        // that offset to place it.
        this(new CellDocumentRef(parentCell, offset), index, offset, false, node, handler);
    }

    private SegmentNode(StructureEditPane editPane, DocumentRef documentRef, int index, int offset, boolean isRoot) {
        // The root takes the edit pane's root structure node and a root handler bound to the same
        // DocumentRef.
        this(documentRef, index, offset, isRoot, editPane.getStructuredDocument().getRootNode(), new RootSegmentNodeHandler(documentRef, editPane));
    }

    private SegmentNode(
        DocumentRef documentRef, int index, int offset, boolean isRoot, StructureNode node, SegmentNodeHandler handler)
    {
        this.documentRef = documentRef;
        this.index = index;
        this.offset = offset;
        this.isRoot = isRoot;
        this.node = node;
        this.handler = handler;
    }

    /**
     * Chooses the handler by element name, casting the node's custom component to the matching
     * editor type; any other element name returns null.
     */
    public static SegmentNodeHandler createHandler(StructureNode node) {
        if ("$table$".equals(node.getElementName())) {
            final TableEditor tableEditor = (TableEditor) StructuredDocumentUtil.getCustomComponent(node);
            return new TableSegmentNodeHandler(tableEditor);
        } else if ("$textframe$".equals(node.getElementName())) {
            final TextFrameEditor textFrameEditor = (TextFrameEditor) StructuredDocumentUtil.getCustomComponent(node);
            return new TextFrameSegmentNodeHandler(textFrameEditor);
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void append(SegmentCell cellSegmentContainer) {
        children.add(cellSegmentContainer);
    }

    public List<SegmentCell> getChildren() {
        return children;
    }

    /**
     * For example, the root's document ref idx "root" and index 0 give "root.0"; nested nodes
     * start with their parent cell's idx.
     */
    public String getIdx() {
        return documentRef.getIdx() + "." + index;
    }

    public Point getLocation(Point parentCellLocation) {
        return documentRef.getLocation(parentCellLocation);
    }

    /**
     * nodeLocation is normally the result of getLocation; the handler's rectangle is shifted in
     * place, so cell bounds at (5, 8) with node location (100, 40) become (105, 48).
     */
    public Rectangle getCellBounds(Object cellID, Point nodeLocation) {
        SegmentNodeHandler handler = getHandler();
        Rectangle cellBounds = handler.getCellBounds(cellID);
        cellBounds.x += nodeLocation.x;
        cellBounds.y += nodeLocation.y;
        return cellBounds;
    }

    public SegmentNodeHandler getHandler() {
        return handler;
    }

    @Override
    public void updateSegmentNodesRec(StructureEditPane editPane) {
        // The structure node must be re-resolved before the handler, because createHandler reads
        // the custom component of the new node.
        node = editPane.getStructuredDocument().getRootNode().getDescendant(node.getIdxPath());
        this.handler = this.isRoot ? new RootSegmentNodeHandler(documentRef, editPane) : SegmentNode.createHandler(node);
        for (SegmentCell cell : children) {
            cell.updateSegmentNodesRec(editPane);
        }
    }

    @Override
    public int getStartOffset() {
        return offset;
    }

    @Override
    public int getEndOffset() {
        // A node occupies a single position in its parent document: offset 12 gives the range [12,
        // 13).
        return offset + 1;
    }

    /**
     * The root document sits at the edit pane's origin, so its location ignores the parent
     * location and its idx is the fixed string "root".
     */
    private static class RootDocumentRef implements DocumentRef {
        private final StructureEditPane editPane;

        public RootDocumentRef(StructureEditPane editPane) {
            this.editPane = editPane;
        }

        @Override
        public StructuredDocument getDocument(SegmentNodeHandler parentSegmentNodeHandler) {
            return editPane.getStructuredDocument();
        }

        @Override
        public String getIdx() {
            return "root";
        }

        @Override
        public Point getLocation(Point parentCellLocation) {
            return new Point(0, 0);
        }

        @Override
        public Rectangle modelToView(int pos) {
            try {
                return editPane.modelToView(pos);
            } catch (BadLocationException e) {
                // The checked BadLocationException is rethrown unchecked because the interface
                // method declares none.
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Places a nested node inside its parent cell, using the cell's range bounds at the node's
     * offset in the parent document.
     */
    private static class CellDocumentRef implements DocumentRef {
        private final SegmentCell cell;
        private final int offsetInParentDocument;

        public CellDocumentRef(SegmentCell cell, int offsetInParentDocument) {
            this.cell = cell;
            this.offsetInParentDocument = offsetInParentDocument;
        }

        @Override
        public StructuredDocument getDocument(SegmentNodeHandler parentSegmentNodeHandler) {
            return cell.getDocument(parentSegmentNodeHandler);
        }

        @Override
        public String getIdx() {
            return cell.getIdx();
        }

        @Override
        public Point getLocation(Point parentCellLocation) {
            // Example: range bounds at (30, 12) inside a parent cell at (100, 200) give the
            // location (130, 212).
            Point location = modelToView(offsetInParentDocument).getLocation();
            location.x += parentCellLocation.x;
            location.y += parentCellLocation.y;
            return location;
        }

        @Override
        public Rectangle modelToView(int pos) {
            // An empty range [pos, pos] is queried, and the first rectangle of the pair, the
            // bounds for the start offset, is used.
            return cell.getRangeBounds(pos, pos).first;
        }
    };

    /**
     * Appends an indented debug dump: each cell is indented two spaces deeper than its node, and
     * each cell's items two spaces deeper than the cell.
     */
    public void dbg(StringBuilder sb, String linePrefix) {
        sb.append(linePrefix).append("Segment node '").append(node.getElementName()).append("'\n");
        for (SegmentCell child : children) {
            String linePrefix2 = linePrefix + "  ";
            sb.append(linePrefix2).append("Cell '" + child.cellID +"'\n");
            for (SegmentCellItem item : child.getItemList()) {
                String linePrefix3 = linePrefix2 + "  ";
                if (item instanceof SegmentNode) {
                    ((SegmentNode) item).dbg(sb, linePrefix3);
                } else {
                    // Any item that is not a SegmentNode is cast to Segment.
                    Segment s = (Segment) item;
                    sb.append(linePrefix3).append("Segment ").append(s.getIdx()).append("\n");
                }
            }
        }
    }
}
