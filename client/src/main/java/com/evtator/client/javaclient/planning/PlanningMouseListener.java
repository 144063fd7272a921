/*
 * Turns mouse input on the planning canvas into actions: double clicks open a detail planning
 * window or the regional variant editor, drags resize a selected tile or draw a selection
 * rectangle, releases commit resizes and update the selection, and hovering picks a resize handle.
 * The handlers share state through the fields: mouseMoved sets tile and cursorMode, mouseDragged
 * reads them to resize, and mouseReleased stores the tiles collected in changedTiles. mousePressed
 * records the selection rectangle start that mouseDragged and mouseReleased turn into a rectangle.
 * lastDropTime, set from outside via setLastDropTime, makes a release right after a drop be
 * ignored.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.planning.uiactions.RegionalVariantEditUIAction;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

class PlanningMouseListener extends MouseAdapter {
    private static final transient Logger   logger = Logger.getLogger(PlanningMouseListener.class.getName());

    /**
     * One preset resize cursor per handle; mouseMoved shows the one matching the handle under the
     * pointer.
     */
    private static final Cursor             CURSOR_NW_RESIZE    = new Cursor(Cursor.NW_RESIZE_CURSOR);
    private static final Cursor             CURSOR_NE_RESIZE    = new Cursor(Cursor.NE_RESIZE_CURSOR);
    private static final Cursor             CURSOR_SW_RESIZE    = new Cursor(Cursor.SW_RESIZE_CURSOR);
    private static final Cursor             CURSOR_SE_RESIZE    = new Cursor(Cursor.SE_RESIZE_CURSOR);
    private static final Cursor             CURSOR_N_RESIZE     = new Cursor(Cursor.N_RESIZE_CURSOR);
    private static final Cursor             CURSOR_E_RESIZE     = new Cursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor             CURSOR_S_RESIZE     = new Cursor(Cursor.S_RESIZE_CURSOR);
    private static final Cursor             CURSOR_W_RESIZE     = new Cursor(Cursor.W_RESIZE_CURSOR);

    private final PlanningComponent         component;
    private final PlanningPanel             panel;
    private final PlanningCanvas            planningCanvas;
    /**
     * Holds the Cursor resize constant of the handle under the pointer, or -1 when no handle is
     * hovered; mouseDragged resizes only while it is not -1.
     */
    int                                     cursorMode = -1;  // for moving and scaling
    /**
     * Tile last found under the pointer by mouseMoved; it is reassigned on each move that passes
     * the early checks, even when no handle is hit.
     */
    Tile                                    tile = null;
    /**
     * Tiles touched by resize drags, collected across drag events (duplicates included) and handed
     * to the model on the next release that is not a drag or post-drop release.
     */
    List<Tile>                              changedTiles = new ArrayList<>();
    /**
     * Press point of a left-button press outside a handle; null means no selection rectangle is
     * being drawn.
     */
    Point                                   selectionRectangleStart;
    /**
     * Time in milliseconds of the last drop, or 0 after a press; a release within one second of a
     * nonzero value is ignored.
     */
    private long                            lastDropTime;

    PlanningMouseListener(PlanningComponent component, PlanningPanel panel, PlanningCanvas planningCanvas) {
        this.component = component;
        this.panel = panel;
        this.planningCanvas = planningCanvas;
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
        logger.finer("mouse clicked at: " + ev.getPoint() + ", clickCount: " + ev.getClickCount()
                + ", button:" + ev.getButton());
        // Only a left double click outside detail planning does anything here; single clicks are
        // handled in mouseReleased.
        if (ev.getButton() == MouseEvent.BUTTON1) {
            if (ev.getClickCount() > 1 && !component.isDetailPlanning()) {
                // The second argument is passed as true to getTileAt; only tiles with an asset go
                // on.
                Tile tile = planningCanvas.getTileAt(ev.getPoint(), true);
                if (tile != null && tile.getAsset() != null) {
                    PlanningModel model = component.getModel();
                    // a double click on the regional variant balk opens the regional variant editor
                    double regionVariantBalkYStart = planningCanvas.calculateYStartOfRow(ev.getPoint())
                            + tile.getRegionVariantBalkYStart();
                    // The balk hit zone spans 22 pixels (14 + 8) below its start; for example with
                    // a row start of 200 and balk offset 30, y from 230 to 252 opens the editor.
                    // The tile must have at least one defined region.
                    if (tile.getAllDefinedRegions() > 0 && ev.getY() >= regionVariantBalkYStart
                            && ev.getY() <= regionVariantBalkYStart + 14.0 + 8.0) {
                        UIAction regionVariantsEditAction = component.getController().getWindow().getUIActionController().getUIAction(
                                "planning-region-variant-edit");
                        // The method returns after a balk hit even if the action is missing or of
                        // another type, so the detail window is not opened then.
                        if (regionVariantsEditAction instanceof RegionalVariantEditUIAction) {
                            try {
                                ((RegionalVariantEditUIAction) regionVariantsEditAction).editRegionalVariants(
                                        new Tile[] { tile }, model, null, null);
                            } catch (Exception e) {
                                // Failures of the editor are only logged, so the double click ends
                                // quietly.
                                logger.severe("exception by double click over regional balk: " + e.getMessage());
                            }
                        }
                        return;
                    }
                    // Reuses an open detail window that already shows this tile's element (matched
                    // by idx) in the same read-only state; otherwise a new one is built.
                    DetailPlanningWindow detailPlanningWindow = null;
                    List<DetailPlanningWindow> detailPlanningWindows = WindowRegistry.getWindows(DetailPlanningWindow.class);
                    for (DetailPlanningWindow d : detailPlanningWindows) {
                        DetailPlanningComponent detailPlanningComponent = d.getDockableComponentsController().getComponentByClass(
                                DetailPlanningComponent.class);
                        // Windows whose dockables hold no detail planning component are skipped.
                        if (detailPlanningComponent == null) {
                            continue;
                        }
                        AssetElement selectedElement = detailPlanningComponent.getSelectedElement();
                        if (selectedElement.getIdx() == tile.getElement().getIdx()
                                && model.isReadOnlyPlanning() == detailPlanningComponent.isReadOnly()) {
                            detailPlanningWindow = d;
                            break;
                        }
                    }
                    if (detailPlanningWindow == null) {
                        // Builds the property map the new window is initialized from; it carries
                        // the element, the asset reference tree, the read-only flag, the root
                        // asset reference and the selected regional variant.
                        Map<String, Object> properties = new HashMap<>();
                        properties.put("selected-element", tile.getElement());
                        properties.put("asset-ref-tree", model.getAssetRefTree());
                        properties.put("readonly", model.isReadOnlyPlanning());
                        properties.put("rootAssetRef", model.getRootAssetRef());
                        properties.put("regionalVariantKey", model.getSelectedRegionalVariant());
                        detailPlanningWindow = new DetailPlanningWindow();
                        detailPlanningWindow.initWindow(properties);
                    }
                    // Both reused and new windows are shown here.
                    detailPlanningWindow.showWindow();
                }
            }
        }
    }

    // If tile is drag for resizing (cursormode), tile is getting resized,
    // otherwise a selection rectangle is dragged. Cursor-Mode is set when the mouse hovers over
    // a resizable that is near the right,left,top or bottom edge.
    @Override
    public void mouseDragged(MouseEvent ev) {
        // pp is in panel pixels; the tile geometry below is in element units, so pixel distances
        // are divided by the canvas scale.
        Point pp = ev.getPoint();
        if (tile != null && cursorMode != -1) {
            // Drag and drop is disabled while a handle resize runs; mouseMoved turns it back on.
            component.setDisabledDnd(true);
            Rectangle orgBounds = tile.getBounds();
            // bb is a copy of the pixel bounds before this step, so later changes to it leave
            // orgBounds intact for the repaint union.
            Rectangle bb = orgBounds.getBounds();
            // The tile under the pointer, excluding the one being resized, is the snap target.
            Tile targetTile = planningCanvas.getTileAt(pp, new Tile[]{tile});
            Rectangle2D.Double mmRectSave = new Rectangle2D.Double(tile.getElementXOffset(),
                    tile.getElementYOffset(), tile.getElementWidth(), tile.getElementHeight());
            // mmRect is the working copy that is edited; mmRectSave keeps the element rectangle
            // from before this drag step to restore the fixed edges afterwards.
            Rectangle2D.Double mmRect = (Rectangle2D.Double) mmRectSave.getBounds2D();
            // Converts the magnetic snap distance from pixels into element units; for example 10
            // pixels at scale 2 gives 5.
            double deltaMagnetic = planningCanvas.getPrefMagneticPixel() / planningCanvas.getScale();
            // first horizontal adjustments - left or right edge may be dragged
            switch (cursorMode) {
            case Cursor.NW_RESIZE_CURSOR:
            case Cursor.SW_RESIZE_CURSOR:
            case Cursor.W_RESIZE_CURSOR:
                // Distance the pointer lies right of the left pixel edge, in element units; for
                // example bb.x 100, pp.x 120, scale 2 gives 10, so with width 50 the rectangle
                // moves 10 right and becomes 40 wide.
                double mmDiff = (pp.x - bb.x) / planningCanvas.getScale();
                if (mmRect.width - mmDiff < 0) {
                    mmDiff = mmRect.width; // size must be at least 0, not -width
                }
                mmRect.x += mmDiff;
                mmRect.width -= mmDiff;
                // snap to magnetic edges
                if (targetTile != null) {
                    Rectangle2D.Double tileBounds = targetTile.getElementBounds();
                    AssetFormat format = AssetUtil.getAssetFormat(targetTile.getElement());
                    Boolean isRightSide = PlanningCanvas.isRightSide(targetTile.getElement());
                    // May move mmRect.x to a near edge of the target tile within deltaMagnetic.
                    LayoutEditorSupport.doLeftMagnetic(mmRect.x, 1, deltaMagnetic, format, isRightSide,
                            tileBounds, mmRect);
                }
                // Recomputes the width from the saved right edge so only the left edge moves, also
                // after a snap moved x.
                mmRect.width = mmRectSave.x + mmRectSave.width - mmRect.x; 
                break;
            case Cursor.NE_RESIZE_CURSOR:
            case Cursor.SE_RESIZE_CURSOR:
            case Cursor.E_RESIZE_CURSOR:
                // Distance past the right pixel edge in element units; for example right edge at
                // 180 and pp.x 170 at scale 2 gives -5, narrowing the tile by 5.
                mmDiff = (pp.x - bb.x - bb.width) / planningCanvas.getScale();
                if (mmRect.width + mmDiff < 0) {
                    mmDiff = -mmRect.width; // size must be at least 0, not -width
                }
                mmRect.width += mmDiff;
                // snap to magnetic edges
                if (targetTile != null) {
                    Rectangle2D.Double tileBounds = targetTile.getElementBounds();
                    AssetFormat format = AssetUtil.getAssetFormat(targetTile.getElement());
                    Boolean isRightSide = PlanningCanvas.isRightSide(targetTile.getElement());
                    // The snap works on the right edge position and may shift mmRect.
                    LayoutEditorSupport.doRightMagnetic(mmRect.x + mmRect.width, 1, deltaMagnetic, format, isRightSide,
                            tileBounds, mmRect);
                }
                // we must compensate the changes at the left edge rectangle
                mmDiff = mmRectSave.x - mmRect.x;
                mmRect.x = mmRectSave.x;
                mmRect.width -= mmDiff;
                break;
            // Handles N and S modes change nothing horizontally.
            default:
            }

            // then vertical adjustments - top or bottom edge may be dragged
            switch (cursorMode) {
            case Cursor.NW_RESIZE_CURSOR:
            case Cursor.NE_RESIZE_CURSOR:
            case Cursor.N_RESIZE_CURSOR:
                // Same as the left edge, on y: the top edge follows the pointer and the height
                // shrinks by the same amount, never below 0.
                double mmDiff = (pp.y - bb.y) / planningCanvas.getScale();
                if (mmRect.height - mmDiff < 0) {
                    mmDiff = mmRect.height; // size must be at least 0, not -height
                }
                mmRect.y += mmDiff;
                mmRect.height -= mmDiff;
                // snap to magnetic edges
                if (targetTile != null) {
                    Rectangle2D.Double tileBounds = targetTile.getElementBounds();
                    AssetFormat format = AssetUtil.getAssetFormat(targetTile.getElement());
                    LayoutEditorSupport.doTopMagnetic(mmRect.y, 1, deltaMagnetic, format, tileBounds, mmRect);
                }
                // Pins the bottom edge at its saved position so only the top edge moves.
                mmRect.height = mmRectSave.y + mmRectSave.height - mmRect.y; 
                break;
            case Cursor.SW_RESIZE_CURSOR:
            case Cursor.SE_RESIZE_CURSOR:
            case Cursor.S_RESIZE_CURSOR:
                bb.width = (int) Math.round(mmRect.width * planningCanvas.getScale());
                // Distance of the pointer below the bottom pixel edge, in element units.
                mmDiff = (pp.y - bb.y - bb.height) / planningCanvas.getScale();
                if (mmRect.height + mmDiff < 0) {
                    mmDiff = -mmRect.height; // size must be at least 0, not -height
                }
                mmRect.height += mmDiff;
                // snap to magnetic edges
                if (targetTile != null) {
                    Rectangle2D.Double tileBounds = targetTile.getElementBounds();
                    AssetFormat format = AssetUtil.getAssetFormat(targetTile.getElement());
                    // The bottom snap may shift mmRect, which the lines below undo for the top
                    // edge.
                    LayoutEditorSupport.doBottomMagnetic(mmRect.y + mmRect.height, 1, deltaMagnetic, format, tileBounds, mmRect);
                }
                // we must compensate the changes at the top rectangle
                mmDiff = mmRectSave.y - mmRect.y;
                mmRect.y = mmRectSave.y;
                mmRect.height -= mmDiff;
                break;
            }
            // The model applies the new element rectangle; the parent tile is recorded as well so
            // that its changes are stored on release.
            component.getModel().resizeTile(tile, mmRect);
            changedTiles.add(tile);
            changedTiles.add(tile.getParentTile());
            bb = tile.getBounds();
            // Repainting the union of old and new pixel bounds also clears the area the tile left
            // when it shrank.
            Rectangle invalidBounds = bb.union(orgBounds);
            panel.invalidate();
            panel.repaint(invalidBounds.x, invalidBounds.y, invalidBounds.width, invalidBounds.height);
            ev.consume();

        } else if (selectionRectangleStart != null) {
            // Once a drag and drop has started, the selection rectangle is dropped for good for
            // this gesture.
            if (component.isDragActive()) {
                // abort current selection by drag&drop
                panel.setSelectionRectangle(null);
                selectionRectangleStart = null;
                return;
            }
            if (panel.isSelectionRectangleDisabled()) {
                return;
            }
            // The rectangle always spans from the press point to the pointer, normalized to
            // positive size.
            Rectangle selectionRectangle = getSelectedRectangle(ev);
            panel.setSelectionRectangle(selectionRectangle);
        }
    }

    @Override
    public void mousePressed(MouseEvent ev) {
        // Each press starts a fresh gesture: no drag active and no recent drop.
        component.setDragActive(false);
        lastDropTime = 0;
        // Store point of selection rectangle (not for pressed popup-trigger, popupmenu/right mouse click exists already)
        if (cursorMode == -1 && ev.getButton() == MouseEvent.BUTTON1 && !ev.isPopupTrigger()) {
            selectionRectangleStart = ev.getPoint();
        } else if (cursorMode == -1 && ev.getButton() == MouseEvent.BUTTON3) {
            // Right press: makes the tile under the pointer the selection when it is not already
            // part of it, so a popup acts on it; an already selected tile keeps the whole multi
            // selection.
            Tile tile = planningCanvas.getTileAt(ev.getPoint());
            // page tiles are ignored outside the main selection mode
            if (tile != null && tile.isPageTile() && !component.getModel().getPlanningCanvas().isPrefMainSelectionMode()) {
                tile = null;
            }
            if (tile != null && !component.isSelected(tile)) {
                component.setSelection(new Tile[] { tile });
            }
            // A right press on empty space clears any selection.
            if (tile == null && component.getSelectedTiles().length > 0) {
                component.clearSelection();
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        logger.finer("mouseReleased()");
        // A release that ends a drag and drop does not change the selection; dragActive is reset
        // first so the next gesture starts clean.
        boolean wasDrag = component.isDragActive();
        component.setDragActive(false);
        if (wasDrag) {
            return;
        }
        long msSinceLastDrop = System.currentTimeMillis() - lastDropTime;
        // Releases within one second after setLastDropTime are ignored; lastDropTime 0 means no
        // recent drop.
        if (lastDropTime != 0 && msSinceLastDrop < 1000) {
            return;
        }
        try {
            // Commits the resize collected by mouseDragged before any selection handling, also for
            // non-left buttons.
            if (changedTiles.size() > 0) {
                component.getModel().storeTileChanges(changedTiles);
                changedTiles.clear();
            }
            panel.setCursor(null);
            if (ev.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            // Only left releases go on to selection handling.
            panel.requestFocusInWindow();
            // If drag started on a tile than do NOT start selection rect if drag is still active (drag close to borders, dragPoint differs borders of own panel)
            if (planningCanvas.getDragBounds() != null) {
                selectionRectangleStart = null;
            }
            if (selectionRectangleStart == null) {
                return;
            }
            Rectangle selectionRectangle = getSelectedRectangle(ev);
            Tile[] tiles = null;
            boolean isClick = false;
            // A rectangle no larger than the platform drag threshold in both directions counts as
            // a click and is shrunk to a 1x1 hit test at the press corner.
            if (selectionRectangle.width <= DragSource.getDragThreshold()
                    && selectionRectangle.height <= DragSource.getDragThreshold()) {
                // Don't use selection rectangle when clicking around
                selectionRectangle.width = 1;
                selectionRectangle.height = 1;
                isClick = true;
                Tile[] intersectedTiles = planningCanvas.getIntersectedTiles(selectionRectangle);
                Tile overlappingTile = null;
                // Alt or AltGr held: the first selected tile is the starting point for cycling
                // through stacked tiles.
                if ((ev.getModifiers() & (InputEvent.ALT_MASK | InputEvent.ALT_DOWN_MASK)) != 0
                        || (ev.getModifiers() & (InputEvent.ALT_GRAPH_MASK | InputEvent.ALT_GRAPH_DOWN_MASK)) != 0) {
                    Tile[] selectedTiles = component.getSelectedTiles();
                    if (selectedTiles != null && selectedTiles.length > 0) {
                        overlappingTile = selectedTiles[0];
                    }
                }
                if (intersectedTiles == null || intersectedTiles.length == 0) {
                    tiles = new Tile[0];
                } else if (overlappingTile != null) {
                    // Alt click -> pick next overlapping tile
                    int overlappingIndex = indexOfOverlappingTile(overlappingTile, intersectedTiles);
                    // Steps to the previous tile in hit order and wraps around; for example with 3
                    // hits and the selected tile at index 0, index 2 is chosen. A selected tile
                    // not among the hits gives index 0 and so also wraps to the last.
                    int tileIndex = overlappingIndex - 1;
                    if (tileIndex < 0) {
                        tileIndex += intersectedTiles.length;
                    }

                    tiles = new Tile[] { intersectedTiles[tileIndex] };
                } else {
                    // A plain click picks the last tile of the hit array.
                    tiles = new Tile[] { intersectedTiles[intersectedTiles.length - 1] };
                }
            } else {
                // A real rectangle selects every tile it intersects.
                tiles = planningCanvas.getIntersectedTiles(selectionRectangle);
            }
            if (tiles != null && tiles.length > 0) {
                if (isAddSelectionMode(ev)) {
                    // Shift -> add selection, or range selection for a single click in main selection mode
                    if (planningCanvas.isPrefMainSelectionMode() && isClick && tiles.length == 1) {
                        component.addRangeSelectionTo(tiles[0]);
                    } else {
                        for (int i = 0; i < tiles.length; i++) {
                            component.addSelection(tiles[i]);
                        }
                    }
                } else if (UIUtilities.isSelectionToggleEvent(ev) && isClick) {
                    // Ctrl / cmd -> toggle selection
                    Tile toggleTile = tiles[0];
                    if (component.isSelected(toggleTile)) {
                        component.removeSelection(toggleTile);
                        // The last-clicked mark follows the toggle: cleared on removal, set on
                        // addition.
                        component.getTileSelection().markLastClicked(null);
                    } else {
                        component.addSelection(toggleTile);
                        component.getTileSelection().markLastClicked(toggleTile);
                    }
                } else {
                    boolean done = false;
                    // Outside main selection mode, a single click on a tile with an element
                    // selects every sub tile of the same asset, unless the current selection
                    // already holds a tile of that asset.
                    if (!planningCanvas.isPrefMainSelectionMode() && isClick && tiles.length == 1 && tiles[0].getElement() != null) {
                        // single click on a non regional variant tile asset
                        long assetId = tiles[0].getElement().getAssetId();
                        Tile[]  selectedTiles = component.getTileSelection().getTiles();
                        boolean foundElementOfSameAsset = false;
                        if (selectedTiles != null) {
                            for (Tile tile : selectedTiles) {
                                if (tile.getElement() != null && tile.getElement().getAssetId() == assetId) {
                                    foundElementOfSameAsset = true;
                                    break;
                                }
                            }
                        }
                        if (!foundElementOfSameAsset) {
                            // no tile of same asset
                            List<Tile> allTilesOfAsset = new ArrayList<>();
                            for (Tile tile : component.getModel().getSubTiles()) {
                                if (tile.getElement() != null && tile.getElement().getAssetId() == assetId) {
                                    allTilesOfAsset.add(tile);
                                }
                            }
                            // just select all the same tiles as if it is the mainselection mode (should be regional variants)
                            component.setSelection(allTilesOfAsset.toArray(new Tile[allTilesOfAsset.size()]));
                            done = true;
                        }
                    }
                    if (!done) {
                        // Click-> new selection
                        component.setSelection(tiles);
                    }
                    // Only a single clicked tile becomes the last-clicked mark; a rectangle or an
                    // empty selection clears it.
                    if (isClick && tiles.length == 1) {
                        component.getTileSelection().markLastClicked(tiles[0]);
                    } else {
                        component.getTileSelection().markLastClicked(null);
                    }
                }
            } else {
                // No tiles in selection -> clear selection
                component.clearSelection();
            }
        } catch (Exception ex) {
            // On any failure the model's asset tree is restored before the error dialog is shown.
            component.getModel().restoreAssetTree();
            ExceptionDialog.showDialog(component.getController().getAppWindow(),
                    ex, "", logger);
        }
        // Not reached when an earlier return inside the try block fires; after a handled release
        // the rectangle and its start are cleared.
        panel.setSelectionRectangle(null);
        selectionRectangleStart = null;
    }

    /**
     * Finds the tile by identity in the array and returns 0 when it is absent, which the caller's
     * minus one then wraps to the last index.
     */
    private static int indexOfOverlappingTile(Tile tile, Tile[] tiles) {
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] == tile) {
                return i;
            }
        }
        // Should not happen -> return first index
        return 0;
    }

    /**
     * Check if the cursor hovers a corner or edge of a tile. The mode is set accordingly. After that the cursor is changed accordingly.
     */
    @Override
    public void mouseMoved(MouseEvent ev) {
        // Each move re-enables drag and drop and drops any earlier handle, so handles only live
        // while the pointer stays on them.
        component.setDisabledDnd(false);
        if (cursorMode > -1) {
            panel.setCursor(null);
            cursorMode = -1;
        }
        PlanningModel model = component.getModel();
        // Handles are offered only when editable target planning is shown outside main selection
        // mode, no model update runs and actual sizes are not used.
        if (model.isReadOnlyPlanning() || !model.isTargetPlanning() || planningCanvas.isPrefMainSelectionMode()) {
            return;
        }
        if (model.isUpdateInProgess()) {
            return;
        }
        if (model.getPlanningCanvas().isPrefUseActualSizes()) {
            return;
        }
        Point pp = ev.getPoint();
        tile = planningCanvas.getTileAt(pp);
        // Only selected tiles that are not geometry locked and not placeholders get handles.
        if (tile == null || !planningCanvas.isSelected(tile) || PlanningUtil.isGeometryLocked(tile)
                || tile.isPlaceHolderElement()) {
            return;
        }
        // Move-locked tiles reject every handle that would move the left or top edge (NW, NE, SW,
        // N, W); SE, E and S only change the size and stay allowed.
        boolean isMoveLocked = PlanningUtil.isMoveLocked(tile);
        cursorMode = -1;
        // Handles are 6x6 pixel squares; s2 is half of that so edge handles sit centered on the
        // edge midpoint. For bounds (100,50,80,40) the N handle covers x 137 to 142, y 50 to 55.
        int s1 = 6, s2 = 3;
        Rectangle bb = tile.getBounds();

        // Corners are tested before edges, so on tiny tiles where zones overlap the corner wins.
        Rectangle nw = new Rectangle(bb.x, bb.y, s1, s1);
        if (nw.contains(pp)) {
            if (isMoveLocked) {
                return;
            }
            cursorMode = Cursor.NW_RESIZE_CURSOR;
            panel.setCursor(CURSOR_NW_RESIZE);
            return;
        }
        Rectangle ne = new Rectangle(bb.x + bb.width - s1, bb.y, s1, s1);
        if (ne.contains(pp)) {
            if (isMoveLocked) {
                return;
            }
            cursorMode = Cursor.NE_RESIZE_CURSOR;
            panel.setCursor(CURSOR_NE_RESIZE);
            return;
        }
        Rectangle sw = new Rectangle(bb.x, bb.y + bb.height - s1, s1, s1);
        if (sw.contains(pp)) {
            if (isMoveLocked) {
                return;
            }
            cursorMode = Cursor.SW_RESIZE_CURSOR;
            panel.setCursor(CURSOR_SW_RESIZE);
            return;
        }
        Rectangle se = new Rectangle(bb.x + bb.width - s1, bb.y + bb.height - s1, s1, s1);
        if (se.contains(pp)) {
            cursorMode = Cursor.SE_RESIZE_CURSOR;
            panel.setCursor(CURSOR_SE_RESIZE);
            return;
        }
        Rectangle n = new Rectangle(bb.x + bb.width / 2 - s2, bb.y, s1, s1);
        if (n.contains(pp)) {
            if (isMoveLocked) {
                return;
            }
            cursorMode = Cursor.N_RESIZE_CURSOR;
            panel.setCursor(CURSOR_N_RESIZE);
            return;
        }
        Rectangle e = new Rectangle(bb.x + bb.width - s1, bb.y + bb.height / 2 - s2, s1, s1);
        if (e.contains(pp)) {
            cursorMode = Cursor.E_RESIZE_CURSOR;
            panel.setCursor(CURSOR_E_RESIZE);
            return;
        }
        Rectangle s = new Rectangle(bb.x + bb.width / 2 - s2, bb.y + bb.height - s1, s1, s1);
        if (s.contains(pp)) {
            cursorMode = Cursor.S_RESIZE_CURSOR;
            panel.setCursor(CURSOR_S_RESIZE);
            return;
        }
        Rectangle w = new Rectangle(bb.x, bb.y + bb.height / 2 - s2, s1, s1);
        if (w.contains(pp)) {
            if (isMoveLocked) {
                return;
            }
            cursorMode = Cursor.W_RESIZE_CURSOR;
            panel.setCursor(CURSOR_W_RESIZE);
            return;
        }
    }

    /**
     * Called after a drop so the release that follows does not alter the selection; mousePressed
     * resets it to 0.
     */
    public void setLastDropTime() {
        lastDropTime = System.currentTimeMillis();
    }

    // The shift key adds to the selection
    private boolean isAddSelectionMode(MouseEvent e) {
        return e.isShiftDown();
    }

    /**
     * Without a press point it returns a 1x1 rectangle at the pointer.
     */
    private Rectangle getSelectedRectangle(MouseEvent e) {
        if (selectionRectangleStart == null) {
            return new Rectangle(e.getX(), e.getY(), 1, 1);
        }
        int w = e.getPoint().x - selectionRectangleStart.x;
        int h = e.getPoint().y - selectionRectangleStart.y;
        // Zero sizes become 1 so a click still hit-tests a non-empty area.
        if (w == 0) {
            w = 1;
        }
        if (h == 0) {
            h = 1;
        }
        Rectangle selectionRectangle = new Rectangle(selectionRectangleStart.x, selectionRectangleStart.y, w, h);
        // For example start (50,50) and pointer (30,70) give width -20, normalized to
        // (30,50,20,20).
        normalizeRectangle(selectionRectangle);
        return selectionRectangle;
    }

    /**
     * Flips negative width or height by moving the origin to the opposite corner, so the rectangle
     * covers the same area with non-negative size.
     */
    private void normalizeRectangle(Rectangle rect) {
        int x = rect.x;
        int y = rect.y;

        int w = rect.width;
        int h = rect.height;

        if (w < 0) {
            x = x + w;
            w = -w;
        }
        if (h < 0) {
            y = y + h;
            h = -h;
        }
        rect.x = x;
        rect.y = y;
        rect.width = w;
        rect.height = h;
    }

}
