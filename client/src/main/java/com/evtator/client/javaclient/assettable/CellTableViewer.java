/*
 * Shows the nodes of an asset table model as a grid or a single row of cells inside a
 * CellTablePane, and keeps its cells, selection and sizes in step with the model. A listener
 * registered in the constructor rebuilds the cell array when the subtree or tree state changes,
 * and repaints a single cell on a node change. Rebuilding reuses the pane's existing Cell for a
 * node and creates new ones only for nodes new to the view. Selection lives in the model's
 * AssetTreeState, and each change goes through selectionChanged, which updates the model's asset
 * selection, notifies the optional event handler and repaints. The dispose method stops all
 * rebuilding and detaches the listener.
 */
package com.evtator.client.javaclient.assettable;

import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.uisupport.application.FocusManager;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.CellItemDef;
import com.evtator.support.util.dialogdef.GalleryDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Gallery view of an asset query: the shown nodes (the children of the root and of expanded
 * nodes) as cells in a grid, or in one row, each cell made of the rows of the gallery
 * definition. A click selects a cell, with ctrl (command) toggling and shift extending the
 * selection.
 */
public class CellTableViewer extends JComponent implements AssetViewer, Scrollable {
    static final Logger logger = Logger.getLogger(CellTableViewer.class.getName());

    /** Space between the cells and a cell's rows and its border. */
    static final int GAP = 10;
    /**
     * Added on each side of a cell's rows, so a cell is its content plus 2 * CELL_PADDING in each
     * direction.
     */
    static final int CELL_PADDING = 3;
    /**
     * Attribute under which savePreferences stores the cell height, written only when some row is
     * scalable.
     */
    private static final String PREF_PREVIEW_HEIGHT = "preview-height";

    private final AssetTableModel model;
    private final ExprEvaluator exprEvaluator;
    /**
     * May be null; every use here checks for it first.
     */
    private final AssetViewerEventHandler eventHandlerOpt;
    private final CellTablePane pane;
    private final boolean useSingleRow;
    private final AssetQueryModelListener modelListener;
    /**
     * Empty until setup fills it from the gallery definition, so cells built before that get no
     * rows.
     */
    private CellRow[] cellRows = new CellRow[0];
    /**
     * Null until setFocusManager is called; isActive then falls back to the pane's own focus.
     */
    private FocusManager focusManager;
    /** Index of the cell a shift click extends the selection from. */
    private int anchorIndex = -1;
    /**
     * Set by dispose; rebuildCells checks it so that a later model event cannot refill the pane.
     */
    private boolean disposed;

    public CellTableViewer(DockableComponent dockableComponent, AssetTableModel model, ExprEvaluator exprEvaluator,
            AssetViewerEventHandler eventHandlerOpt, AssetViewerDropHandler dropHandler, boolean useSingleRow) {
        this.model = model;
        // A missing evaluator is replaced by a fresh one, so cells never receive null.
        this.exprEvaluator = exprEvaluator != null ? exprEvaluator : new ExprEvaluator();
        this.eventHandlerOpt = eventHandlerOpt;
        this.useSingleRow = useSingleRow;
        this.pane = new CellTablePane(model, eventHandlerOpt, this, dockableComponent, dropHandler, useSingleRow);
        setLayout(new BorderLayout());
        add(pane, BorderLayout.CENTER);

        pane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only plain left presses select; popup triggers are skipped so they don't change
                // the selection.
                if (!UIUtilities.isPopupEvent(e) && e.getButton() == MouseEvent.BUTTON1) {
                    // A press outside any cell gives an index the pane maps to no node, which
                    // select treats as a click on empty space.
                    select(pane.getCellIndexAt(e.getX(), e.getY()), e.isShiftDown(), UIUtilities.isSelectionToggleEvent(e));
                }
            }
        });
        pane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (eventHandlerOpt != null) {
                    eventHandlerOpt.handleKeyPressed(e, dockableComponent.getContext());
                }
            }
        });

        // Structure or expansion changes alter which nodes are shown, so the whole cell list is
        // rebuilt; a plain node change only refreshes that node's cell, if it has one.
        modelListener = new AssetQueryModelListenerAdapter() {
            @Override
            public void assetSubtreeChanged(AssetQueryModelInterface m, AssetTreeNode node) {
                rebuildCells();
            }

            @Override
            public void assetTreeStateChanged(AssetQueryModelInterface m) {
                rebuildCells();
            }

            @Override
            public void assetNodeChanged(AssetQueryModelInterface m, AssetTreeNode node) {
                Cell cell = pane.getCell(node);
                if (cell != null) {
                    cell.updateNode();
                    cell.repaint();
                }
            }
        };
        model.addAssetQueryModelListener(modelListener);
    }

    /** Builds the rows of the cells from the gallery definition; key is the name of the view. */
    public void setup(GalleryDef galleryDef, String key) {
        Font font = UIManager.getFont("Table.font");
        List<CellRow> rows = new ArrayList<CellRow>();
        for (CellItemDef itemDef : galleryDef.cellItemDefs) {
            rows.add(CellRow.create(itemDef, font));
        }
        cellRows = rows.toArray(new CellRow[rows.size()]);
        // The cell size is set before the cells are rebuilt, so the new cells are laid out at the
        // new size.
        layoutCells();
        rebuildCells();
    }

    /** Sets the cell size from the rows: the widest row, the heights summed, plus padding. */
    private void layoutCells() {
        int width = 0;
        int height = 0;
        for (CellRow row : cellRows) {
            width = Math.max(width, row.getWidth());
            height += row.getHeight();
        }
        // Example: rows of 100x20 and 80x60 give a 106 by 86 cell, with GAP 10 between cells.
        pane.setup(width + 2 * CELL_PADDING, height + 2 * CELL_PADDING, GAP);
    }

    /** The nodes shown: children of the root, and of each expanded node after it. */
    List<AssetTreeNode> getShownNodes() {
        List<AssetTreeNode> nodes = new ArrayList<AssetTreeNode>();
        AssetTreeNode root = model.getRootNode();
        if (root != null) {
            addShownChildren(root, model.getAssetTreeState(), nodes);
        }
        return nodes;
    }

    /**
     * Depth first: each node is directly followed by its shown descendants before its next
     * sibling. The root itself is never added, and this order is the order of the cell indices.
     */
    private static void addShownChildren(AssetTreeNode parent, AssetTreeState state, List<AssetTreeNode> nodes) {
        for (AssetTreeNode child : parent.getChildren()) {
            nodes.add(child);
            if (state.isExpanded(child)) {
                addShownChildren(child, state, nodes);
            }
        }
    }

    private void rebuildCells() {
        if (disposed) {
            return;
        }
        List<AssetTreeNode> nodes = getShownNodes();
        // Cell i matches node i of getShownNodes, which select relies on when it walks indices
        // through pane.getNode.
        Cell[] cells = new Cell[nodes.size()];
        for (int i = 0; i < cells.length; i++) {
            Cell cell = pane.getCell(nodes.get(i));
            cells[i] = cell != null ? cell : new Cell(pane, nodes.get(i), cellRows, exprEvaluator);
        }
        pane.setCells(cells);
    }

    /**
     * Selects the cell of the index (-1 for none): alone, from the anchor to it (extend), or
     * toggled (toggle).
     */
    void select(int index, boolean extend, boolean toggle) {
        AssetTreeState state = model.getAssetTreeState();
        AssetTreeNode node = pane.getNode(index);
        // A click on no cell clears the selection only without modifiers; with shift or ctrl the
        // selection stays, though listeners are still notified.
        if (node == null) {
            if (!extend && !toggle) {
                state.clearSelection();
                anchorIndex = -1;
            }
        } else if (toggle) {
            state.setSelectedState(node, !state.isSelected(node));
            anchorIndex = index;
        } else if (extend && anchorIndex >= 0) {
            state.clearSelection();
            for (int i = Math.min(anchorIndex, index); i <= Math.max(anchorIndex, index); i++) {
                state.setSelectedState(pane.getNode(i), true);
            }
        } else {
            // A plain click on an already selected cell keeps the whole selection, so a press on a
            // selected cell does not collapse a multi-selection.
            if (!state.isSelected(node)) {
                state.clearSelection();
                state.setSelectedState(node, true);
            }
            anchorIndex = index;
        }
        selectionChanged();
    }

    private void selectionChanged() {
        model.updateAssetSelection();
        if (eventHandlerOpt != null) {
            eventHandlerOpt.handleSelectionChangedLater(model.getAssetTreeState().getSelectedNodes());
        }
        pane.repaint();
    }

    public JComponent getCellTableViewerComponent() {
        return pane;
    }

    @Override
    public boolean isActive() {
        return focusManager != null ? focusManager.isActiveComponent(this) : pane.isFocusOwner();
    }

    @Override
    public boolean requestFocusInWindow() {
        return pane.requestFocusInWindow();
    }

    @Override
    public AssetTableModel getAssetQueryModel() {
        return model;
    }

    @Override
    public AssetSelection getAssetSelection() {
        return model.getAssetSelection();
    }

    @Override
    public void getAssetSelection(WritableAssetSelection selection) {
        model.getAssetSelection(selection);
    }

    @Override
    public void clearSelection() {
        model.getAssetTreeState().clearSelection();
        selectionChanged();
    }

    @Override
    public void selectAll() {
        // Selects only the shown nodes; children of collapsed nodes keep their state.
        AssetTreeState state = model.getAssetTreeState();
        for (AssetTreeNode node : getShownNodes()) {
            state.setSelectedState(node, true);
        }
        selectionChanged();
    }

    @Override
    public void dispose() {
        // Set first so that rebuildCells ignores any model event arriving later; the cells are
        // then dropped from the pane.
        disposed = true;
        model.removeAssetQueryModelListener(modelListener);
        pane.setCells(null);
    }

    @Override
    public JComponent getViewerComponent() {
        return this;
    }

    @Override
    public void setFocusManager(FocusManager focusManager) {
        this.focusManager = focusManager;
    }

    /** Expands the shown top level nodes; the listener hears of each once its children are loaded. */
    @Override
    public void expandTopLevelNodes(final AssetTableModel.ExpansionListener listener) {
        AssetTreeNode root = model.getRootNode();
        if (root == null) {
            return;
        }
        // Only top level nodes not yet expanded are tracked; already expanded ones are never
        // reported to the listener.
        final Set<AssetTreeNode> pending = new HashSet<AssetTreeNode>();
        AssetTreeState state = model.getAssetTreeState();
        for (AssetTreeNode node : root.getChildren()) {
            if (!state.isExpanded(node)) {
                pending.add(node);
            }
        }
        if (listener != null && !pending.isEmpty()) {
            // One-off listener: it forwards each pending node once, ignores events for other
            // nodes, and removes itself when the last pending node arrives.
            model.addExpansionListener(new AssetTableModel.ExpansionListener() {
                public void nodeFullyExpanded(AssetTreeNode treeNode) {
                    if (pending.remove(treeNode)) {
                        listener.nodeFullyExpanded(treeNode);
                        if (pending.isEmpty()) {
                            model.removeExpansionListener(this);
                        }
                    }
                }
            });
        }
        // A copy is iterated, as pending can shrink from the listener if a query reports back
        // during this loop.
        for (AssetTreeNode node : new ArrayList<AssetTreeNode>(pending)) {
            state.setExpandedState(node, true);
            model.queryChildren(node, false, false);
        }
        // One rebuild covers all the nodes just expanded; children that arrive later can come in
        // through the model listener's subtree events.
        rebuildCells();
    }

    @Override
    public void savePreferences(AXml prefs) {
        // Stores the current cell height as soon as one scalable row is found; without one,
        // nothing is written.
        for (CellRow row : cellRows) {
            if (row.isScalable()) {
                prefs.setAttr(PREF_PREVIEW_HEIGHT, pane.getCellHeight());
                return;
            }
        }
    }

    @Override
    public boolean isScalable() {
        for (CellRow row : cellRows) {
            if (row.isScalable()) {
                return true;
            }
        }
        return false;
    }

    /** Makes the cells this high by resizing the scalable rows (thumbnails). */
    @Override
    public void setPreviewHeight(int height) {
        // Fixed part: padding plus each non-scalable row. E.g. padding 6, two fixed rows of 20 and
        // one thumbnail row: a height of 200 gives the thumbnail 200 - 46 = 154.
        int fixed = 2 * CELL_PADDING;
        int scalable = 0;
        for (CellRow row : cellRows) {
            if (row.isScalable()) {
                scalable++;
            } else {
                fixed += row.getHeight();
            }
        }
        // Nothing changes when no row can scale or the target leaves no room above the fixed part.
        if (scalable == 0 || height <= fixed) {
            return;
        }
        for (CellRow row : cellRows) {
            if (row.isScalable()) {
                // Integer division spreads the space evenly; the remainder is dropped, so with two
                // scalable rows a height of 201 yields a cell of 200.
                row.height = (height - fixed) / scalable;
            }
        }
        // Cell size, then layout, then painting are redone in this order, so the pane flows the
        // cells at the new size.
        layoutCells();
        pane.calcLayout();
        pane.revalidate();
        pane.repaint();
    }

    /**
     * Bounds of the size slider; its default is the current cell height.
     */
    @Override
    public int getMinimumSliderValue() {
        return 40;
    }

    @Override
    public int getMaximumSliderValue() {
        return 400;
    }

    @Override
    public int getDefaultSliderValue() {
        return pane.getCellHeight();
    }

    @Override
    public void restoreAssetTreeState() {
        rebuildCells();
    }

    @Override
    public void scrollSelectionToVisible() {
        // Scrolls only to the first selected node in shown order, with a GAP margin around its
        // cell; selected nodes that are not shown are skipped.
        AssetTreeState state = model.getAssetTreeState();
        List<AssetTreeNode> nodes = getShownNodes();
        for (AssetTreeNode node : nodes) {
            if (state.isSelected(node)) {
                Cell cell = pane.getCell(node);
                if (cell != null) {
                    Rectangle bounds = cell.getBounds();
                    bounds.grow(GAP, GAP);
                    pane.scrollRectToVisible(bounds);
                }
                // Stops at the first selected node even when it has no cell yet.
                return;
            }
        }
    }

    @Override
    public boolean canPrint() {
        return false;
    }

    /** Drags over the gallery are handled by its cell pane itself. */
    @Override
    public void setHandleDragByParent(boolean handleDragByParent) {
    }

    /** Drops go onto the cells only. */
    @Override
    public void setDropMode(DropMode dropMode) {
    }

    @Override
    public boolean wrapInScrollPane() {
        return true;
    }

    @Override
    public void setFocused(boolean hasFocus) {
        pane.setFocused(hasFocus);
        pane.repaint();
    }

    @Override
    public int[] getViewSelection() {
        // Indices are positions in the shown-node list, so they hold only while the same nodes are
        // shown.
        AssetTreeState state = model.getAssetTreeState();
        List<AssetTreeNode> nodes = getShownNodes();
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < nodes.size(); i++) {
            if (state.isSelected(nodes.get(i))) {
                indices.add(i);
            }
        }
        int[] result = new int[indices.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indices.get(i);
        }
        return result;
    }

    @Override
    public void setViewSelection(int[] indices) {
        AssetTreeState state = model.getAssetTreeState();
        List<AssetTreeNode> nodes = getShownNodes();
        // Indices past the end are clamped to the last shown node; e.g. 7 with five shown nodes
        // selects node 4. The existing selection is kept, not cleared.
        for (int index : indices) {
            if (!nodes.isEmpty()) {
                state.setSelectedState(nodes.get(Math.min(index, nodes.size() - 1)), true);
            }
        }
        selectionChanged();
    }

    // Scrollable: a grid follows the width of the viewport (cells per row), a single row its height.

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A quarter of a cell plus one, so a step is never zero; e.g. a cell 120 high scrolls 31
        // pixels per unit vertically.
        return (orientation == SwingConstants.VERTICAL ? pane.getCellHeight() : pane.getCellWidth()) / 4 + 1;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block is one full visible page in that direction.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return !useSingleRow;
    }

    public boolean getScrollableTracksViewportHeight() {
        return useSingleRow;
    }
}
