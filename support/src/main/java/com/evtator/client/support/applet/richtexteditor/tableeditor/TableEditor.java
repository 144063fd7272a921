/*
 * Displays a table node from a structured document as a grid of rendered cell previews. setup
 * discards all child components and rebuilds them from the model: one CellComponent per non-null
 * cell, placed by a TableLayoutManager sized to the model's column and row counts, with word and
 * character totals summed along the way. When the table is not read-only, double-clicking a cell
 * opens an EditCellDialog, and a confirmed result goes to the document controller with the
 * previous content. setCellContent updates a model cell and rebuilds, while commitContent() writes
 * the whole model back over the node's range in the document. The selected cell is tracked in
 * selectedCellComponent.
 */
package com.evtator.client.support.applet.richtexteditor.tableeditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.structureeditor.impl.ComponentViewHints;
import com.evtator.client.support.applet.structureeditor.impl.DocumentStatistics;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class TableEditor extends JPanel implements StatisticsInfo, ComponentViewHints, TableEditorInterface {

    /**
     * OUTER_PAD is the empty border around the whole table. CELL_PAD is the padding inside each
     * cell preview, which getCellBounds subtracts again.
     */
    private static final int OUTER_PAD = 2;
    private static final int CELL_PAD = 2;
    private static final Color FOCUS_COLOR = new Color(0x86b1da);

    /**
     * Not final, because setModelWithoutSetup can replace it.
     */
    private TableEditorModel model;
    private final StructureNode node;
    private final StructuredDocument document;
    private final boolean readOnly;
    private final float scale;
    private final boolean showSpecialChars;

    private CellComponent selectedCellComponent;
    private RichTextEditorUtil.PreviewEngine previewEngine;

    /**
     * Totals over all cells, reset and recomputed on every setup.
     */
    private int charCount;
    private int wordCount;

    public TableEditor(TableEditorModel model, StructureNode node, StructuredDocument document, boolean readOnly, float scale, boolean showSpecialChars) {
        this.model = model;
        this.node = node;
        this.document = document;
        this.readOnly = readOnly;
        this.scale = scale;
        this.showSpecialChars = showSpecialChars;

        init();
    }

    @Override
    public TableEditorModel getModel() {
        return model;
    }

    /**
     * Swaps the model without rebuilding, so the components keep showing the old model until setup
     * runs.
     */
    public void setModelWithoutSetup(TableEditorModel model) {
        this.model = model;
    }

    /**
     * Wraps the model's content in a new parent node, replaces the document range from the node's
     * start offset to its end offset, then rebuilds the cells.
     */
    public void commitContent() {
        ElementContentNode n = new ElementContentNode();
        n.appendChild(model.getContent(document, node));
        document.replaceContent(n, node.getStartOffset(), node.getEndOffset(), false);
        setup();
    }

    /**
     * Passes the old and new content to the document controller instead of changing the model
     * directly.
     */
    public void commitContent(Integer cellID, ElementContentNode prevContent, ElementContentNode newContent) {
        document.getController().setCellContent(node, cellID, prevContent, newContent);
    }

    @Override
    public void setCellContent(Integer cellID, ElementContentNode cellContent) {
        // cellID indexes getCellList; an index out of range or a null entry makes this fail.
        TableEditorModel.Cell cell = model.getCellList().get(cellID);
        cell.content = cellContent;
        setup();
    }

    private void init() {
        // One preview engine is shared by all cells. It must exist before setup, because each
        // CellComponent renders through it.
        previewEngine = new RichTextEditorUtil.PreviewEngine(model.getRichTextEditorDef(), document.getModel().getContentLocaleOpt(), document.getModel().getPrefsOpt(), scale);

        setBorder(BorderFactory.createEmptyBorder(OUTER_PAD, OUTER_PAD, OUTER_PAD, OUTER_PAD));
        setCursor(Cursor.getDefaultCursor());
        setOpaque(false);
        // Focusable so that a mouse release on a cell can move focus to the table.
        setFocusable(true);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The selection is cleared only when focus moves to the enclosing text pane; focus
                // moving elsewhere, such as to the cell dialog, keeps it.
                if (e.getOppositeComponent() == getEnclosingEditPane()) {
                    setSelectedCellComponent(null);
                }
            }
        });
        setup();
    }

    /**
     * Returns the nearest JTextPane ancestor, or null if there is none.
     */
    private JTextPane getEnclosingEditPane() {
        for (Component c = getParent(); c != null; c = c.getParent()) {
            if (c instanceof JTextPane) {
                return (JTextPane) c;
            }
        }
        return null;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // Draws the bottom and right edge lines from the preferred size, inside the insets.
        Dimension d = getPreferredSize();
        g.setColor(Colors.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.DARK_GRAY);
        Insets insets = getInsets();
        g.drawLine(insets.left, d.height - insets.bottom, d.width - insets.right, d.height - insets.bottom);
        g.drawLine(d.width - insets.right, insets.left, d.width - insets.right, d.height - insets.bottom);
    }

    public void setup() {
        removeAll();
        // A new layout is made on each rebuild, because the column and row counts may have
        // changed.
        TableLayoutManager layout = new TableLayoutManager(model.getColumnList().size(), model.getRowList().size());
        setLayout(layout);

        wordCount = 0;
        charCount = 0;

        // i advances for every list entry, null or not, so each cellID equals the cell's index in
        // getCellList.
        int i = 0;
        for (TableEditorModel.Cell cell : model.getCellList()) {
            // A null entry (cell with a span of zero or less) has no component; its index is kept.
            if (cell == null) {
                i++;
                continue;
            }
            CellComponent comp = createCellComponent(cell, i);
            add(comp);

            wordCount += comp.wordCount;
            charCount += comp.charCount;

            i++;
        }

        // Revalidated because all child components were replaced.
        revalidate();
        repaint();
    }

    private CellComponent createCellComponent(TableEditorModel.Cell cell, Integer cellID) {
        return new CellComponent(cell, cellID);
    }

    private class CellComponent extends JPanel implements CellInterface {

        public final TableEditorModel.Cell cell;
        public final Integer cellID;

        private boolean isSelected;

        public int wordCount;
        public int charCount;

        private int cellWidth;
        private int cellHeight;

        public CellComponent(TableEditorModel.Cell cell, Integer cellID) {
            // TODO do we need to replicated attributes of original text node?
            super(new BorderLayout());
            this.cell = cell;
            this.cellID = cellID;
            init();
        }

        private void init() {
            // create preview of cell content
            RichTextEditorUtil.PreviewInfo previewInfo = previewEngine.createPreviewInfo(cell.content, TableEditor.this.getCellWidth(cell), CELL_PAD, scale);
            cellWidth = previewInfo.preview.getIconWidth();
            cellHeight = previewInfo.preview.getIconHeight();

            add(new RichTextEditorUtil.PreviewComponent(previewInfo.preview));
            // Read-only tables get no mouse listener, so cells can be neither selected nor edited.
            if (!readOnly) {
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseReleased(MouseEvent e) {
                        // give focus to the table editor and select this cell component
                        TableEditor.this.requestFocusInWindow();
                        setSelectedCellComponent(CellComponent.this);

                        // Any release selects the cell; only a left-button double-click opens the
                        // editor.
                        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                            editCell(cell, cellID);
                        }
                    }
                });
            }
            setOpaque(false);

            StructuredDocument d = previewInfo.document;
            // Word and character counts come from the preview's document and are added into the
            // table totals by setup.
            DocumentStatistics si = new DocumentStatistics(d);
            wordCount = si.getWordCount();
            charCount = si.getCharCount();
        }

        public void setSelected(boolean f) {
            isSelected = f;
            repaint();
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (isSelected) {
                g.setColor(FOCUS_COLOR);
                // Two nested rectangles form a 2-pixel focus frame.
                g.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
                g.drawRect(2, 2, getWidth() - 4, getHeight() - 4);
            }
        }

        @Override
        public int col() {
            return cell.col;
        }

        @Override
        public int row() {
            return cell.row;
        }

        @Override
        public int colSpan() {
            return cell.colSpan;
        }

        @Override
        public int rowSpan() {
            return cell.rowSpan;
        }

        @Override
        public int getCellWidth() {
            return cellWidth;
        }

        @Override
        public int getCellHeight() {
            return cellHeight;
        }
    }

    /**
     * Sums the SingleColumnWidth attribute (default 100) of each spanned column, enforces a
     * minimum of 20, then scales and rounds. Example: widths 80 and 60 at scale 1.5 give 140 * 1.5
     * + 0.5 = 210.5, which rounds to 211.
     */
    private int getCellWidth(TableEditorModel.Cell cell) {
        List<ElementContentNode> columnList = model.getColumnList();

        float w = 0;
        for (int col = cell.col; col < cell.col + cell.colSpan; col++) {
            w += columnList.get(col).getAttrFloat("SingleColumnWidth", 100.0f);
        }
        w = Math.max(20.0f, w);

        return Math.round(scale * w + 0.5f);
    }

    private void editCell(TableEditorModel.Cell cell, Integer cellID) {
        ElementContentNode prevContent = cell.content;
        ChangeTrackingHandler cth = document.getController().getChangeTrackingHandler();
        // Changes are tracked only when a handler exists and is enabled.
        boolean trackChanges = cth != null && cth.isEnabled();
        // TODO do we need to replicated attributes of original text node?
        ElementContentNode newContent = showTableCellEditor(SwingUtilities.getWindowAncestor(this), model, cell, trackChanges, document.getModel().getContentLocaleOpt(), document.getModel().getPrefsOpt());
        // A null result means the dialog was cancelled or closed, and nothing changes.
        if (newContent != null) {
            commitContent(cellID, prevContent, newContent);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        // The size comes entirely from the TableLayoutManager.
        return getLayout().preferredLayoutSize(this);
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Unmarks the old selection if it differs, then marks the new one. Passing null clears the
     * selection.
     */
    public void setSelectedCellComponent(CellComponent cellComponent) {
        // update selected cell component
        if (selectedCellComponent != null && selectedCellComponent != cellComponent) {
            selectedCellComponent.setSelected(false);
        }
        if (cellComponent != null && selectedCellComponent != cellComponent) {
            cellComponent.setSelected(true);
        }
        selectedCellComponent = cellComponent;
    }

    public ElementContentNode showTableCellEditor(Window owner, TableEditorModel tableEditorModel, TableEditorModel.Cell cell, boolean trackChanges, Locale contentLocaleOpt, ElementTreeNode prefsOpt) {

        RichTextEditorDef editDef = tableEditorModel.getRichTextEditorDef();

        EditCellDialog dialog = EditCellDialog.create(owner, editDef, scale, showSpecialChars, cell.content, trackChanges, contentLocaleOpt, prefsOpt);
        dialog.pack();
        // A dialog wider than its owner is narrowed to the owner's width, and its height is kept.
        if (owner.getWidth() < dialog.getWidth()) {
            dialog.setSize(owner.getWidth(), dialog.getHeight());
        }
        dialog.setLocationRelativeTo(owner);
        // Blocks here until the modal dialog is hidden.
        dialog.setVisible(true);
        ElementContentNode newContent = dialog.getResult();
        return newContent;
    }

    /**
     * Matches by identity against the model cell and returns null when no component shows it.
     */
    private CellComponent findCellComponent(TableEditorModel.Cell cell) {
        CellComponent cellComponent = null;
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof CellComponent && ((CellComponent) c).cell == cell) {
                cellComponent = (CellComponent) c;
                break;
            }
        }
        return cellComponent;
    }

    /**
     * Shrinks the component bounds by CELL_PAD on each side. For example, (10,5) 100x40 becomes
     * (12,7) 96x36.
     */
    public Rectangle getCellBounds(int cellIndex) {
        TableEditorModel.Cell cell = model.getCellList().get(cellIndex);
        CellComponent cellComponent = findCellComponent(cell);
        if (cellComponent == null) {
            throw new RuntimeException("CellComponent not found for cell at " + cell.col + "/" + cell.row);
        }
        Rectangle cellBounds = cellComponent.getBounds();
        cellBounds.x += CELL_PAD;
        cellBounds.y += CELL_PAD;
        cellBounds.width -= 2 * CELL_PAD;
        cellBounds.height -= 2 * CELL_PAD;
        return cellBounds;
    }

    /**
     * The component lookup only checks that the cell is shown. The bounds themselves come from the
     * preview engine, laid out at getCellWidth for this cell.
     */
    public Pair<Rectangle, Rectangle> getRangeBounds(int cellIndex, int rangeStart, int rangeEnd) {
        TableEditorModel.Cell cell = model.getCellList().get(cellIndex);
        Component cellComponent = findCellComponent(cell);
        if (cellComponent == null) {
            throw new RuntimeException("cell component not found for cell " + cell.col + "/" + cell.row);
        }

        int cellWidth = getCellWidth(cell);
        Pair<Rectangle, Rectangle> rangeBounds = previewEngine.getRangeBounds(cell.content, rangeStart, rangeEnd, cellWidth, CELL_PAD, scale);

        return rangeBounds;
    }

    @Override
    public int getWordCount() {
        return wordCount;
    }

    @Override
    public int getCharCount() {
        return charCount;
    }

    @Override
    public boolean forceLineBreak() {
        return true;
    }

    @Override
    public float baselineOffset() {
        return -1.0f;
    }
}
