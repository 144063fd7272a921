/*
 * Handles drag and drop for the layout editor panel: it starts drags of document components, marks
 * a valid drop target while something hovers, snaps dragged bounds to magnetic guides, and on drop
 * moves components or places assets, templates, pageareas, snippets or a single file through the
 * layout editor service. getDragItems records the dragged components and the index of the one
 * under the cursor. handleDrag caches the dragged asset refs for the current drag source.
 * handleDrop reads that state and always clears it in its finally block. Internal moves only work
 * if getDragItems ran first on this handler; otherwise dragComponents is null and the drop is
 * refused. The cue marker is kept separate from that state and is replaced or cleared through
 * setComponentCueMarker, which also hands its bounds to the restore manager.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.collection.CollectionSupport;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.LayoutEditorService;
import com.evtator.client.support.layouteditor.LayoutEditorSupport;
import com.evtator.client.support.layouteditor.actions.MoveComponentsAction;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Snippet;
import com.evtator.client.support.layouteditor.model.Spread;
import com.evtator.client.support.template.ApplyTemplateAction;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.transformation.TransformationDef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;

import de.wim.outldd.OutlookDD;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Handles dragging of things to layout editor.
 */
final class LayoutEditorDragHandler implements DragAndDropHandler {

    private static final Logger logger = Logger.getLogger(LayoutEditorDragHandler.class.getName());

    /**
     * Shared by every DropTargetCueMarker, which are created anew each time the hovered target
     * changes, so the stroke is built once.
     */
    private static final Stroke lineStroke3pt = new BasicStroke(3f);    // 3pt

    /** the window */
    private final AbstractWindow window;

    /** the one and only panel */
    private final LayoutEditorPanel panel;

    /** the model */
    private final LayoutEditorModel planningModel;

    /** the component which all this works for */
    private final LayoutEditorComponent layoutEditor;

    /** the mouse handler, takes over mouse actions like dd and selection etc. */
    private final LayoutEditorMouseHandler mouseHandler;

    /**
     * Built on the panel; setComponentCueMarker passes it the new marker bounds on every change,
     * or null when the marker is removed.
     */
    private final RestoreManager restoreManager;

    /** layout editor service to use */
    private final LayoutEditorServiceImpl layoutEditorService;


    /** Cue (marker) for the asset (import/drop) target */
    private transient CueMarker cueMarker;

    /** is set in handleDrag to the asset which is dragged. used by dd to check target asset. */
    private transient AssetRef[] dragAssetRefs;

    /** The dragged components. This is the return value of {@link #getDragItems(JComponent, Point)}, or <tt>null</tt>. */
    private transient DocumentComponent[] dragComponents;

    /** Index of the dragged component in the dragComponents array which is exactly under the mouse cursor. */
    private transient int draggedComponentIndex;

    /**
     * Caches the DragSourceInfo. Only valid if {@link #dragAssetRefs} is not null.
     * Gets cleared by {@link #clearDnDContext()}.
     */
    private transient DragSourceInfo dragSourceInfo;

    // ------------------------------------------------------------------------

    /**
     * Create instance.
     *
     * @param layoutEditor the layout editor component
     * @param planningModel the layout editor model
     */
    LayoutEditorDragHandler(LayoutEditorComponent layoutEditor, LayoutEditorModel planningModel, LayoutEditorPanel panel, LayoutEditorMouseHandler mouseHandler) {
        // The window is used for enabled checks, for the service lookup below and as the parent of
        // error dialogs.
        this.window = layoutEditor.getController().getWindow();
        this.layoutEditor = layoutEditor;
        this.planningModel = planningModel;
        this.mouseHandler = mouseHandler;
        this.panel = panel;
        this.restoreManager = new RestoreManager(panel);

        // Cast to the concrete implementation class, so a different registered implementation
        // throws ClassCastException; the null assert only runs when assertions are enabled.
        this.layoutEditorService = (LayoutEditorServiceImpl)window.getService(LayoutEditorService.class);
        assert layoutEditorService != null;
    }

    /**
     * Returns the (current) scaling factor of the view.
     * @return the scaling factor
     */
    private double scaleFactor() {
        // Dividing a pixel distance by this factor gives model units (pt in this class); for
        // example a magnetic distance of 8 px at scale 0.5 becomes 16 pt.
        return panel.getActualScaleFactor();
    }

    /**
     * Paint the cue marker if not <code>null</code>.
     *
     * @param g graphics to paint into
     */
    void paintCueMarker(Graphics g) {
        // Nothing is painted while no drop target is marked, for example after a cancel or a drop.
        if (this.cueMarker != null) {
            this.cueMarker.paint(g);
        }
    }

    /**
     * Resets all context information, frees resources.
     */
    private void clearDnDContext() {
        // draggedComponentIndex is left as is because getDragItems always sets it before it is
        // read, and the cue marker is cleared separately by callers via
        // setComponentCueMarker(null).
        this.dragAssetRefs = null;
        this.dragComponents = null;
        this.dragSourceInfo = null;
    }

    /**
     * Find out which component is on the given position.
     */
    private DocumentComponent getComponentAtPixelPos(int x, int y) {
        // Returns null when no component lies under the pixel position; callers treat that as "no
        // target".
        return panel.getComponentAtPixelPos(x, y);
    }

    // ------------------------------------------------------------------------

    private void setComponentCueMarker(DocumentComponent targetComponent) {
        // Bounds start in page-relative scaled pixels and are then shifted by the page's pixel
        // origin; for example a box at (20,30) on a page whose bounds begin at (100,50) gives a
        // marker at (120,80). A null target removes the marker and passes null to the restore
        // manager.
        Rectangle bounds = null;
        if (targetComponent == null) {
            this.cueMarker = null;
        } else {
            int pageIndex = targetComponent.getPage().getSequenceIndex();
            Rectangle scaledPageBounds = panel.getPageBounds(pageIndex);

            bounds = new Rectangle();
            targetComponent.getScaledBoundsPageInt(scaleFactor(), bounds);
            bounds.x += scaledPageBounds.x;
            bounds.y += scaledPageBounds.y;
            this.cueMarker = new DropTargetCueMarker(bounds, planningModel.getDropBoxBorderColor());
        }
        // Runs for both branches, so the restore manager sees every new marker rectangle and also
        // the removal.
        restoreManager.restore(bounds);
    }

    // ------------------------------------------------------------------------


    // ------------------------------------------------------------------------
    // DnD methods (as described at DragAndDropHandler)
    // ------------------------------------------------------------------------

    public Transferable createTransferable(JComponent component, Object[] items) {
        // Only arrays starting with a DocumentComponent become a transferable. The cast needs the
        // array itself to be a DocumentComponent[], which is what getDragItems returns; a mixed
        // Object[] would throw ClassCastException.
        if (items.length == 0 || !(items[0] instanceof DocumentComponent)) {
            return null;
        }
        return new ComponentsTransferable((DocumentComponent[])items);
    }

    /**
     * No custom source info is supplied for drags that start in this panel.
     */
    public DragSourceInfo getCustomDragSourceInfo(JComponent component, Point dragOrigin) {
        return null;
    }

    public Object[] getDragItems(JComponent component, Point dragOrigin) {
        // drag component in read only model is very bad!

        if (this.planningModel.isReadonly()) {
            return null;
        }
        // A disabled window starts no drag, so no selection change or cursor change happens while
        // it is busy.
        if (!this.window.isWindowEnabled()) {
            return null;
        }

        // Clears asset refs and components left over from an earlier hover before a new drag is
        // recorded.
        clearDnDContext();

        // The current modifier keys go to the panel together with the pixel position, so the set
        // of draggable components can depend on them.
        DocumentComponent[] dragComponents = this.panel.getDraggableComponentsAtPixelPos(dragOrigin.x, dragOrigin.y, DnDContext.getModifiers());
        if (dragComponents.length == 0) {
            return null;
        }
        // Checked after the lookup but before any selection change, so a refused drag leaves the
        // selection untouched.
        if (this.mouseHandler.isDnDDisabled()) {
            return null;
        }

        // A single dragged component that is not yet in the box selection becomes the selection,
        // so the drag and the selection agree. A multi-component drag keeps the selection as it
        // is.
        if (dragComponents.length == 1) {
            boolean mustSelect = true;
            for (DocumentComponent selectedComp : this.layoutEditor.getBoxSelection().getComponents()) {
                if (selectedComp == dragComponents[0]) {
                    mustSelect = false;
                    break;
                }
            }
            if (mustSelect) {
                this.layoutEditor.setSelectedComponent(dragComponents[0]);
                this.panel.updateGui();
            }
        }

        // set index of the component which is exactly under the mouse
        this.draggedComponentIndex = 0;
        // The loop does not break, so if several dragged components lie under the origin the last
        // one in array order wins; for a single component the index stays 0.
        if (dragComponents.length > 1) {
            for (int i = 0; i < dragComponents.length; i++) {
                if (this.panel.isComponentAtPixelPos(dragComponents[i], dragOrigin.x, dragOrigin.y)) {
                    this.draggedComponentIndex = i;
                }
            }
        }

        // State is set only once the drag really starts: move cursor, the dragged components for
        // later hover and drop handling, and the mouse handler is told.
        this.panel.setMouseCursor(Cursor.MOVE_CURSOR);
        this.dragComponents = dragComponents;
        this.mouseHandler.dragAndDropStarted();

        return dragComponents;
    }

    /**
     * Returns no item for a position.
     */
    public Object getItemAt(JComponent component, int x, int y) {
        return null;
    }

    /**
     * Bounds in panel pixels; items that are not document components yield null.
     */
    public Rectangle getItemBounds(JComponent component, Object item) {
        if (!(item instanceof DocumentComponent)) {
            return null;
        }
        Rectangle result = new Rectangle();
        this.panel.getComponentBoundsPixel((DocumentComponent)item, result);
        return result;
    }

    /**
     * A cancelled drag drops all cached state, restores the normal cursor and removes the drop
     * marker.
     */
    public void dragCanceled(JComponent component) {
        clearDnDContext();
        this.panel.updateMouseCursor();
        setComponentCueMarker(null);
    }

    /**
     * Returns the fixed answer true for this panel.
     */
    public boolean useActualDropLocationInDestination(JComponent component) {
        return true;
    }

    /**
     * Returns the fixed answer false for this panel.
     */
    public boolean useVisibleRectangleForDragImage(JComponent component) {
        return false;
    }

    public Point getActualDropLocation(JComponent destination, Transferable transferable, Rectangle dragBounds, Point dragLoc) {

        // Read-only models get no snapping, and null is returned instead of a location.
        if (this.planningModel.isReadonly()) {
            return null;
        }

        // A drag counts as internal only when the components flavor is present (compared by
        // identity) and this handler recorded dragComponents; a components flavor arriving without
        // a drag started here is not snapped.
        boolean isInternalDrag = false;
        DataFlavor[] flavors = transferable.getTransferDataFlavors();
        for (DataFlavor flavor : flavors) {
            if (flavor == ComponentsTransferable.COMPONENTS_FLAVOR && this.dragComponents != null) {
                isInternalDrag = true;
                break;
            }
        }
        if (!isInternalDrag) {
            return null;
        }

        // The component under the cursor decides which page the snapping is done against; nothing
        // under the cursor means null.
        DocumentComponent dropComponent = getComponentAtPixelPos(dragLoc.x, dragLoc.y);
        if (dropComponent == null) {
            return null;
        }
        Page targetPage = dropComponent.getPage();

        // Schiebt den interessanten Punkt aufs nächste Magnetfeld
        Document document = dropComponent.getDocument();
        Rectangle2D.Double dragBoundsPt = new Rectangle2D.Double();
        // The magnetic distance is configured in pixels and converted to pt, so the snap range
        // stays the same on screen at any zoom.
        double deltaMagneticPt = planningModel.getMagneticPixelDistance() / scaleFactor();
        boolean magneticRuleApplied = false;
        // On a two-page spread the bounds are snapped against the right page first, then
        // translated into left-page coordinates and snapped again. targetPage becomes the left
        // page so the final pixel conversion uses the coordinates the bounds are in. A snap on
        // either page counts.
        if (targetPage.getOppositePage() != null) {

            Page rightPage = targetPage.isRightSide() ? targetPage : targetPage.getOppositePage();
            this.panel.fromPixelBounds(rightPage, dragBounds, dragBoundsPt);
            // The first argument is a fixed constant passed unchanged to every
            // getMagneticRectangle call in this class; the boolean tells it which side the page is
            // on. dragBoundsPt is changed in place.
            magneticRuleApplied = LayoutEditorSupport.getMagneticRectangle(
                    2.8346457481384277, deltaMagneticPt, rightPage.getAssetFormat(),
                    true, rightPage.getBounds(), dragBoundsPt);

            Page leftPage = rightPage.getOppositePage();
            dragBoundsPt = document.translateCoordinates(dragBoundsPt, rightPage, leftPage);
            if (LayoutEditorSupport.getMagneticRectangle(
                    2.8346457481384277, deltaMagneticPt, leftPage.getAssetFormat(),
                    false, leftPage.getBounds(), dragBoundsPt)) {
                magneticRuleApplied = true;
            }
            targetPage = leftPage;

        } else {
            // A single page is snapped once, with its own side flag.
            this.panel.fromPixelBounds(targetPage, dragBounds, dragBoundsPt);
            magneticRuleApplied = LayoutEditorSupport.getMagneticRectangle(
                    2.8346457481384277, deltaMagneticPt, targetPage.getAssetFormat(),
                    targetPage.isRightSide(), targetPage.getBounds(), dragBoundsPt);

        }

        // Without any snap null is returned instead of a location.
        if (!magneticRuleApplied) {
            return null;
        }

        // The snapped bounds are written back into the caller's dragBounds in pixels, and their
        // top-left corner is returned.
        this.panel.toPixelBounds(targetPage, dragBoundsPt, dragBounds);

        return new Point(dragBounds.x, dragBounds.y);
    }

    public void handleDrag(JComponent component, int x, int y) {
        if (this.planningModel.isReadonly()) {
            return;
        }

        if (!this.window.isWindowEnabled()) {
            return;
        }

        // Without a received transferable the method returns early and the current marker is left
        // unchanged.
        Transferable transferable = DnDContext.getReceivedTransferable();
        if (transferable == null) {
            return;
        }

        DocumentComponent dropComponent = getComponentAtPixelPos(x, y);
        // The private overload picks the component that would really receive the drop, which can
        // be a parent or the page instead of the hovered component.
        dropComponent = handleDrag(transferable, dropComponent, x, y);
        // Targets in state 3 and multi-state boxes are never marked, so the marker is cleared for
        // them.
        if (dropComponent != null && dropComponent.hasState(3)) {
            dropComponent = null;   // is also not possible
        }
        if (dropComponent != null && dropComponent.isBox() && ((Box)dropComponent).isMultiStateObject()) {
            dropComponent = null;
        }
        setComponentCueMarker(dropComponent);
    }

    /**
     * Flavors are checked in the transferable's order; the first components flavor or
     * asset/template flavor decides the result. Returns the component to mark, or null when the
     * drop would not be accepted there.
     */
    private DocumentComponent handleDrag(Transferable transferable, DocumentComponent dropComponent, int x, int y) {

        if (dropComponent == null) {
            return null;
        }
        try {

            boolean isFileDrag = false;
            for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
                boolean isAssetDrag = false;

                // Internal drags use the component under the cursor at drag start to resolve the
                // parent it would be attached to.
                if (flavor == ComponentsTransferable.COMPONENTS_FLAVOR && this.dragComponents != null) {
                    DocumentComponent dragComponent = this.dragComponents[this.draggedComponentIndex];
                    return resolveDropComponentAtPixelPos(dragComponent, dropComponent, x, y);

                } else if (flavor == AssetTransferable.ASSET_TREE_NODE_FLAVOR) {
                    isAssetDrag = true;
                    // The cache is compared to DnDContext's drag source info by identity; a new
                    // drag source clears the whole context, dragComponents included, so refs from
                    // an earlier drag are not reused.
                    if (this.dragSourceInfo != DnDContext.getDragSourceInfo()) {     // clear on change
                        clearDnDContext();
                        this.dragSourceInfo = DnDContext.getDragSourceInfo();
                    }
                    // The asset refs are read from the transferable only once per drag source and
                    // reused on every later hover.
                    if (this.dragAssetRefs == null) {
                        AssetTransferable assetQueryTransferable = (AssetTransferable) transferable
                                .getTransferData(AssetTransferable.ASSET_TREE_NODE_FLAVOR);
                        this.dragAssetRefs = assetQueryTransferable.getTransferAssets();
                    }
                } else if (flavor == TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR) {
                    isAssetDrag = true;
                    if (this.dragSourceInfo != DnDContext.getDragSourceInfo()) {     // clear on change
                        clearDnDContext();
                        this.dragSourceInfo = DnDContext.getDragSourceInfo();
                    }
                    if (this.dragAssetRefs == null) {
                        // A template drag always yields exactly one ref.
                        this.dragAssetRefs = new AssetRef[] { TemplateUtil.getTransferredAsset(transferable) };
                    }
                } else if (flavor.isFlavorJavaFileListType()) {
                    // Only remembered; a file drag is judged after all flavors are seen.
                    isFileDrag = true;
                }

                // Flavors other than asset and template ones go on to the next flavor.
                if (!isAssetDrag) {
                    continue;
                }

                // Only single-asset drags can be marked; handleDrop refuses the others too.
                if(this.dragAssetRefs.length != 1) {
                    return null;
                }
                AssetRef dragAsset = this.dragAssetRefs[0];
                // Snippets and layout pageareas change geometry, so a geometry-locked document
                // refuses them. A snippet always goes to the page, while a pagearea goes to the
                // pagearea or page under the cursor, moving up past containers in state 3.
                if(LayoutSupport.isInDesignSnippet(dragAsset) ||
                   (LayoutSupport.isPagearea(dragAsset) && LayoutSupport.isLayoutDocumentAsset(dragAsset))) {
                    if (dropComponent.getDocument().isGeometryLocked()) {
                        return null;
                    }
                    if (LayoutSupport.isInDesignSnippet(dragAsset)) {
                        return dropComponent.getPage();
                    }

                    DocumentComponent pageareaOrPage = dropComponent.getPageareaOrPage();
                    // The cast relies on getPageareaOrPage returning a Container.
                    if (((Container) pageareaOrPage).hasState(3)) {
                        pageareaOrPage = findNotDetachedParentComponent(pageareaOrPage);
                    }
                    return pageareaOrPage;
                } else if (LayoutSupport.isFrameAsset(dragAsset) && LayoutSupport.isLayoutDocumentAsset(dragAsset)) {
                    return null;
                } else {
                    // Other assets need an unlocked box; the full permission and transformation
                    // checks run only at drop in checkDropAllowed.
                    if (dropComponent.isBox() && !dropComponent.isContentLocked()) {
                        return dropComponent;   // check for allowed drop later
                    }
                    return null;
                }
            }
            // Reached only when no components, asset or template flavor was present; a file drag
            // can then target a box.
            return isFileDrag && dropComponent.isBox() ? dropComponent : null;

        } catch (Exception e) {
            // Errors while reading transfer data are logged and lead to no marker instead of
            // breaking the drag.
            logger.log(Level.SEVERE, "cannot handle drag", e);
        }
        return null;
    }

    private static Container findNotDetachedParentComponent(DocumentComponent component) {
        // The walk starts at the parent, so the component itself is not tested. It returns null if
        // every ancestor is in state 3.
        Container parent = component.getParent();
        while (parent != null && parent.hasState(3)) {
            parent = parent.getParent();    // component is moved upwards until there is a none detached
        }
        return parent;
    }

    /**
     * Returns the component to drop a given non page component on.
     *
     * @param dropComponent component under the given pixel position
     * @return the parent component to drop to
     */
    private Container resolveDropComponentAtPixelPos(DocumentComponent dragComponent, DocumentComponent dropComponent, int xPx, int yPx) {
        // Spread offsets are measured from the first page of the spread, so the pixel position is
        // converted relative to that page.
        Page firstPage = dropComponent.getPage().getFirstPageOnSpread();
        Point2D.Double spreadOffsetPt = new Point2D.Double();
        this.panel.getCoordinatesRelativeToComponent(firstPage, xPx, yPx, spreadOffsetPt);
        return resolveDropComponentOnSpread(dragComponent, dropComponent, spreadOffsetPt.x, spreadOffsetPt.y);
    }

    /**
     * Resolves the component to drop a given non page component on.
     *
     * @param dragComponent dragged component
     * @param dropComponent component under the given position
     * @param xSpreadOffsetPt x offset on spread in pt
     * @param ySpreadOffsetPt y offset on spread in pt
     * @return the parent component to drop to
     */
    private Container resolveDropComponentOnSpread(DocumentComponent dragComponent, DocumentComponent dropComponent,
            double xSpreadOffsetPt, double ySpreadOffsetPt) {
        Spread spread = dropComponent.getSpread();
        // On the same spread the current parent is kept when it is a pagearea: for non-pagearea
        // components unless "dnd-box-detach-from-pagearea-enabled" is true (default false), and
        // for pagearea components only when "dnd-pagearea-detach-from-pagearea-enabled" is false
        // (default true).
        Container currentParent = dragComponent.getParent();

        // If the mouse cursor isn't moved to another page yet do not resolve other parent
        if (currentParent.isPageareaBox() && !dragComponent.isPageareaBox()
                && spread.getFirstPage() == currentParent.getFirstPageOnSpread()
                && !planningModel.getPreferencesXml().getAttrBoolean("dnd-box-detach-from-pagearea-enabled", false)) {
            // Detaching boxes from the pagearea is disabled by preference
            return currentParent;
        }
        if (currentParent.isPageareaBox() && dragComponent.isPageareaBox()
                && spread.getFirstPage() == currentParent.getFirstPageOnSpread()
                && !planningModel.getPreferencesXml().getAttrBoolean("dnd-pagearea-detach-from-pagearea-enabled", true)) {
            // Avoid pagearea detaching from pagearea
            return currentParent;
        }


        // Determine all parents below mouse cursor. Ordered according to z-order.
        List<DocumentComponent> targetComponents = new ArrayList<DocumentComponent>();
        // The candidates come in z-order from the spread, so the first container that qualifies is
        // the topmost one.
        spread.getComponentsAtOffset(xSpreadOffsetPt, ySpreadOffsetPt, targetComponents);
        // The page at this x offset is added if missing, so a page is always a last candidate and
        // the search below can fall back to it.
        Page page = spread.getPageAtXOffset(xSpreadOffsetPt);
        if (!targetComponents.contains(page)) {
            // Is always the last (assumed) (at method getComponentsAtOffset)
            targetComponents.add(page);
        }

        // Search a right parent
        DocumentComponent targetComponent = null;
        // The target must be a container, must not be the dragged component itself, must not be in
        // state 3, and must not match the dragged component through isDescendant, so a component
        // cannot be dropped inside itself.
        for (DocumentComponent parent : targetComponents) {
            // Find the first container and can't be the dragged component
            if (parent.isContainer() && parent != dragComponent &&
                    !parent.hasState(3) &&
                    !parent.isDescendant(dragComponent)) {
                targetComponent = parent;
                break;
            }
        }
        // Only checked when assertions are enabled; a null target would fail later at the
        // preference check.
        assert targetComponent != null;

        // In some situation the current parent is found at the pixel position within its parent.
        // If so keep the current parent
        if (targetComponent != currentParent && !(currentParent instanceof Page) &&
                targetComponents.contains(currentParent)) {
            // When the current parent (not a page) is still under the cursor and the found target
            // is not related to it through isDescendant, the component stays where it is instead
            // of jumping to an overlapping container.
            if (!targetComponent.isDescendant(currentParent)) {
                targetComponent = currentParent;
            }
        }


        // attach to the page instead if the preference doesn't allow attaching to the target container
        if (   (targetComponent != currentParent )
            && (!(targetComponent instanceof Page))
            && ((dragComponent.isBox() && !planningModel.getPreferencesXml().getAttrBoolean("dnd-box-attach-to-pagearea-enabled", false))
            || (dragComponent.isPageareaBox() && !planningModel.getPreferencesXml().getAttrBoolean("dnd-pagearea-attach-to-pagearea-enabled", true)))) {
            // A new non-page target is replaced by its page when the preference forbids attaching:
            // for boxes "dnd-box-attach-to-pagearea-enabled" (default false), for pageareas
            // "dnd-pagearea-attach-to-pagearea-enabled" (default true). With the defaults a box
            // dropped onto another pagearea ends up on that pagearea's page.
            targetComponent = targetComponent.getPage();
        }

        return (Container)targetComponent;
    }

    /**
     * Called when user drops something on the editor panel.
     */
    public boolean handleDrop(JComponent component, Transferable transferable, int x, int y, int action, int modifiers) {
        try {
            // The marker is removed first so it disappears whatever the outcome is.
            setComponentCueMarker(null);

            if (this.planningModel.isReadonly()) {
                return false;
            }

            // A drop where no component lies under the cursor is refused.
            DocumentComponent targetComponent = getComponentAtPixelPos(x, y);
            if (targetComponent == null) {
                return false;
            }

            // Asset query transferables are handled before any flavor loop; checkDropAllowed
            // guarantees exactly one asset, so only the first is placed.
            AssetTransferable assetQueryTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
            if (assetQueryTransferable != null) {
                AssetRef[] draggedAssets = assetQueryTransferable.getTransferAssets();
                if (!checkDropAllowed(draggedAssets, targetComponent)) {
                    return false;
                }
                handleAssetDrop(draggedAssets[0], targetComponent, x, y, modifiers, false);
                return true;
            }

            // The first components or template flavor in the transferable's order decides how the
            // drop is handled.
            for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
                if (flavor == ComponentsTransferable.COMPONENTS_FLAVOR) {
                    // Returns false when this handler recorded no dragged components.
                    return handleComponentMoved(targetComponent, x, y, modifiers);

                } else if (flavor == TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR) {
                    AssetRef templateAssetRef = TemplateUtil.getTransferredAsset(transferable);
                    if (!checkDropAllowed(new AssetRef[] { templateAssetRef }, targetComponent)) {
                        return false;
                    }
                    // A template that is itself a layout pagearea is placed as a pagearea by id;
                    // any other template is instantiated first.
                    if (LayoutSupport.isPagearea(templateAssetRef) && LayoutSupport.isLayoutDocumentAsset(templateAssetRef)) {
                        handlePageareaAssetDrop(templateAssetRef.getId(), targetComponent, x, y, modifiers);
                    } else {
                        handleTemplateDrop(templateAssetRef, targetComponent, x, y, modifiers);
                    }
                    return true;
                }
            }

            // On Windows the Outlook data flag is passed, so mail items can be read as files. Only
            // a drop of exactly one file is handled.
            FileBase[] files = JavaClientFlavorUtil.getTransferFiles(transferable,
                    AppEnvironment.isWindows() && OutlookDD.isDataAvail());
            if (files != null && files.length == 1) {
                return handleFileDrop(files[0], targetComponent, x, y, modifiers);
            }
            return false;

        } catch (final Exception e) {
            // The error dialog is shown later on the event thread, so this drop callback returns
            // false first.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ExceptionDialog.showDialog(window, e, null, logger);
                }
            });
            return false;

        } finally {
            // The drag context is cleared on every path, including returns and exceptions, so the
            // next drag starts fresh.
            clearDnDContext();
            this.panel.updateMouseCursor(x, y, true);   // the drag context is already cleared,
                                                        // so force the cursor update
        }
    }

    /**
     * The asynchronous action loads and instantiates the template in execute; the new instance is
     * then placed into the target in doInEventDispatchThread.
     */
    private void handleTemplateDrop(final AssetRef templateAssetRef, final DocumentComponent targetComponent, int x, int y, int modifiers) {
        try {
            new AsyncUIAction(this.window, "Apply template") {

                // Volatile so the value written in execute is visible to doInEventDispatchThread
                // if the two run on different threads.
                private volatile AssetRef newAssetRef;

                @Override
                protected void execute() throws UserCancelledException, Throwable {

                    // The template is reloaded by its cache key; an UNDEFINED state means it was
                    // not found, and Check.isTrue fails the action with that message.
                    AssetRef tempAssetRef = LoadAssetsAction.loadAsset(this, templateAssetRef.getAsset().getCacheKey());
                    Check.isTrue(tempAssetRef.getAsset().getState() != AssetBase.AssetState.UNDEFINED,
                            "template asset not found in database");

                    ApplyTemplateAction action = new ApplyTemplateAction(appSession, tempAssetRef, null, null);
                    this.executeNextEx(action);
                    // Only the first result ref is placed as the new instance.
                    this.newAssetRef = action.getResultAssetRefs()[0];
                }

                @Override
                protected void doInEventDispatchThread() {
                    logger.info("placing template instance: " + this.newAssetRef.getDisplayName());
                    // The target is cast to Box, so a non-box target throws ClassCastException.
                    layoutEditorService.placeAsset(this.newAssetRef, (Box)targetComponent);
                }
            }.start();

        } catch (Throwable e) {
            // Only errors from creating or starting the action reach this dialog.
            ExceptionDialog.showDialog(this.window, e, "", logger);
        }
    }

    // ------------------------------------------------------------------------

    /**
     * Check if the dragged asset is allowed to drop on the given component. Checks all stuff. write permissions, ...
     */
    private boolean checkDropAllowed(AssetRef[] draggedAssets, DocumentComponent targetComponent) {
        // Called only at drop time, never while hovering, because it can show an error dialog.
        if (!this.window.isWindowEnabled()) {
            return false;
        }
        // Multi-asset and empty drops are refused.
        if(draggedAssets.length != 1) {
            return false;
        }

        AssetRef draggedAssetRef = draggedAssets[0];
        // Assets that are marked for deletion or proposed for it cannot be placed.
        AssetBase.AssetDeletionState deletion = draggedAssetRef.getAsset().getDeletion();
        if (deletion == AssetBase.AssetDeletionState.MARKED || deletion == AssetBase.AssetDeletionState.PROPOSED) {
            return false;   // cannot use deleted/wastebinned assets
        }

        // Layout pageareas and snippets only need a document whose geometry is not locked; no box
        // or permission checks apply.
        if (LayoutSupport.isPagearea(draggedAssetRef) && LayoutSupport.isLayoutDocumentAsset(draggedAssetRef)) {
            if (targetComponent.getDocument().isGeometryLocked()) {
                return false;
            }
            return true;
        } else if (LayoutSupport.isInDesignSnippet(draggedAssetRef)) {
            if (targetComponent.getDocument().isGeometryLocked()) {
                return false;
            }
            return true;
        } else if (LayoutSupport.isFrameAsset(draggedAssetRef) && LayoutSupport.isLayoutDocumentAsset(draggedAssetRef)) {
            // Layout frame assets are never accepted.
            return false;
        } else {
            // Ordinary assets need a box that is not in state 3, the ACTUAL relation permission on
            // the asset, and content that is not locked.
            if (targetComponent.hasState(3) || !targetComponent.isBox()) {
                return false;
            }
            if (!AssetPermissionManager.getPermissionAssetRel(draggedAssetRef, AssetTyping.AssetRelType.ACTUAL)) {
                return false;
            }
            if (targetComponent.isContentLocked()) {
                return false;
            }
            // Collections and boxes without a transformation key skip the transformation check.
            if (targetComponent.isBox() && !CollectionSupport.isCollection(draggedAssetRef)) {
                Box targetBox = (Box) targetComponent;
                if (targetBox.getTransformationKey() != null) {
                    boolean haveLayoutGroupTransformation = false;
                    // For placeholder boxes, any layout-group transformation that applies to this
                    // asset and the document is enough, and the box's own transformation is not
                    // checked.
                    if (targetBox.isPlaceholderBox()) {
                        // if there's a transformation which is able to place
                        // asset on the layout group box then don't check against
                        // box settings
                        Iterable<TransformationDef> layoutGroupTransformations = TransformationDef.getTransformationDefsByUsage("evtator:indesign-layout-group-transformation");
                        for (TransformationDef td : layoutGroupTransformations) {
                            if (td.isApplicable(draggedAssetRef, this.planningModel.getDocumentAssetRef())) {
                                haveLayoutGroupTransformation = true;
                                break;
                            }
                        }
                    }
                    if (!haveLayoutGroupTransformation) {
                        String transformationKey = targetBox.getTransformationKey();
                        String[] textMimetypes = targetBox.getPlacableTextMimetypes();
                        // Otherwise the box's transformation must exist, support the box's
                        // placeable text mimetypes and apply to the asset; if not, the user sees a
                        // localized error naming the asset and the drop is refused.
                        TransformationDef transformationDef = TransformationDef.getTransformationDefByKey(transformationKey);
                        if (transformationDef == null || !transformationDef.isSupportedMimetype(Arrays.asList(textMimetypes))
                                || !transformationDef.isApplicable(draggedAssetRef, this.planningModel.getDocumentAssetRef()) ) {
                            String title = ApplicationSession.getSession().getLocalizedString("error");
                            String message = ApplicationSession.getSession().getLocalizedString("layout-editor-cannot-place-transformation-not-applicable", draggedAssetRef.getName());
                            DialogFactory.showErrorDialog(title, message, this.window.getWindowComponent());
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /*
     * Called when user drops something from outside the application.
     */
    private void handleAssetDrop(AssetRef draggedAssetRef, DocumentComponent targetComponent, int x, int y, int modifiers, boolean checkOnly) {
        // Dispatch uses the same classification as checkDropAllowed: layout pageareas and snippets
        // are placed by id, and any other asset goes into the target box.
        if (LayoutSupport.isPagearea(draggedAssetRef) && LayoutSupport.isLayoutDocumentAsset(draggedAssetRef)) {
            handlePageareaAssetDrop(draggedAssetRef.getId(), targetComponent, x, y, modifiers);

        } else if (LayoutSupport.isInDesignSnippet(draggedAssetRef)) {
            handleSnippetAssetDrop(draggedAssetRef.getId(), targetComponent, x, y, modifiers);

        } else {
            logger.info("drop of " + draggedAssetRef.getDisplayName() +
                    " on asset " + this.planningModel.getDocumentAssetRef().getDisplayName() + ", component " + targetComponent);
            // The Box cast relies on checkDropAllowed having required a box for this kind of
            // asset.
            this.layoutEditorService.placeAsset(draggedAssetRef, (Box) targetComponent);
        }
    }

    private void handlePageareaAssetDrop(long draggedAssetId, DocumentComponent targetComponent, int x, int y, int modifiers) {
        // The target is widened to its pagearea or page, moving up past containers in state 3,
        // matching the target marked during hover.
        targetComponent = targetComponent.getPageareaOrPage();
        if (targetComponent.hasState(3)) {
            targetComponent = findNotDetachedParentComponent(targetComponent);
        }

        logger.info("drop of pagearea " + draggedAssetId + " on asset "
                + this.planningModel.getDocumentAssetRef().getDisplayName() + ", component " + targetComponent);
        Point2D.Double dropLocation = new Point2D.Double();
        // The drop point is given relative to the chosen container, so the pagearea lands where
        // the cursor is within it.
        this.panel.getCoordinatesRelativeToComponent(targetComponent, x, y, dropLocation);

        this.layoutEditorService.placePagearea(draggedAssetId, (Container)targetComponent, dropLocation);
    }

    private void handleSnippetAssetDrop(long draggedAssetId, DocumentComponent targetComponent, int x, int y, int modifiers) {

        // Snippets always go onto the page, whatever component was hit.
        final Page page = targetComponent.getPage();

        logger.info("drop of snippet " + draggedAssetId + " on asset "
                + this.planningModel.getDocumentAssetRef().getDisplayName() + ", " + page);
        Point2D.Double dropLocation = new Point2D.Double();
        this.panel.getCoordinatesRelativeToComponent(page, x, y, dropLocation);
        // Focus is requested before placing and again in the callback, which then repeats it
        // through invokeLater so focus and repaint also happen after events queued by the
        // selection change.
        this.panel.requestFocusInWindow();

        this.layoutEditorService.placeSnippet(draggedAssetId, page, dropLocation, new CallBack<Snippet>() {
            @Override public void call(Snippet snippet) {
                // The callback selects every box of the placed snippet in the current document.
                layoutEditor.setSelectedComponents(snippet.getBoxes(planningModel.getDocument()));
                panel.requestFocusInWindow();
                panel.updateGui();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run() { panel.requestFocusInWindow(); panel.updateGui(); }
                });
            }
        });
    }

    private boolean handleComponentMoved(DocumentComponent targetComponent, int x, int y, int modifiers) {
        // Without components recorded by getDragItems there is nothing to move.
        if (this.dragComponents == null) {
            return false;
        }

        logger.info("handleComponentMoved: target=" + targetComponent + ", x=" + x + ",y=" + y + " px");
        // A negative index means the cursor is not over a page, so the target component's page is
        // used instead.
        int pageIndex = this.panel.getPageIndexAtPixelPos(x, y);
        Page firstPage = (pageIndex >= 0) ?
                targetComponent.getDocument().getPage(pageIndex) :  // comp is behind the page, or trailing pages doc
                targetComponent.getPage();
        firstPage = firstPage.getFirstPageOnSpread();
        // The spread is built from its first page; all spread offsets below are relative to it.
        Spread spread = new Spread(firstPage);

        // pixel pos -> spread pt pos
        Point2D.Double dropLocation = new Point2D.Double();
        // dropLocation is the cursor position in spread pt and is used below to choose each
        // component's parent.
        this.panel.getCoordinatesRelativeToComponent(firstPage, x, y, dropLocation);

        // Calculate target pages visible area
        Document document = spread.getDocument();
        // The drag image offset is added to the cursor to get the image's top-left corner; for
        // example cursor (200,150) px with offset (-30,-20) gives (170,130) px before the
        // conversion to pt. The size comes from the bounding box of all dragged components.
        Point offset = DnDContext.getDragImageOffset();
        Rectangle2D.Double boundingBoxPt = getBoundingBox(this.dragComponents);
        double deltaMagneticPt = this.planningModel.getMagneticPixelDistance() / scaleFactor();
        Rectangle2D.Double dragBoundsPt = new Rectangle2D.Double(
                0, 0,
                boundingBoxPt.width, boundingBoxPt.height);
        // Snapping mirrors getActualDropLocation, first right page then left; the booleans are
        // ignored because dragBoundsPt is updated in place either way.
        if (spread.isDoubleSided()) {
            Page rightPage = spread.getSecondPage();
            this.panel.getCoordinatesRelativeToComponent(rightPage, x + offset.x, y + offset.y, dragBoundsPt);
            LayoutEditorSupport.getMagneticRectangle(2.8346457481384277,
                    deltaMagneticPt, rightPage.getAssetFormat(), true, rightPage.getBounds(), dragBoundsPt);
            Page leftPage = spread.getFirstPage();
            dragBoundsPt = document.translateCoordinates(dragBoundsPt, rightPage, leftPage);
            LayoutEditorSupport.getMagneticRectangle(2.8346457481384277,
                    deltaMagneticPt, leftPage.getAssetFormat(), false, leftPage.getBounds(), dragBoundsPt);
        } else {
            Page leftPage = spread.getFirstPage();
            this.panel.getCoordinatesRelativeToComponent(leftPage, x + offset.x, y + offset.y, dragBoundsPt);
            LayoutEditorSupport.getMagneticRectangle(2.8346457481384277,
                    deltaMagneticPt, leftPage.getAssetFormat(), leftPage.isRightSide(), leftPage.getBounds(), dragBoundsPt);
        }

        // targetLocation is where the top-left of the group's bounding box lands.
        Point2D.Double targetLocation = new Point2D.Double(dragBoundsPt.x, dragBoundsPt.y);

        logger.info("dropLocation: " + dropLocation.x + "," + dropLocation.y +
                " pt - targetLocation: " + targetLocation.x + "," + targetLocation.y + " pt");

        // build moves
        List<MoveComponentsAction.Move> moves = new ArrayList<MoveComponentsAction.Move>(this.dragComponents.length);
        // Each component keeps its offset within the bounding box; for example with the box at
        // x=50, a component at x=80 and targetLocation.x=120, the component lands at x=150.
        for (DocumentComponent component : this.dragComponents) {
            Rectangle2D.Double sourceBounds = component.getSpreadBounds();
            Rectangle2D.Double targetBounds = new Rectangle2D.Double(
                    targetLocation.x + (sourceBounds.x - boundingBoxPt.x),
                    targetLocation.y + (sourceBounds.y - boundingBoxPt.y),
                    sourceBounds.width, sourceBounds.height);
            double xSpreadOffsetPt;
            double ySpreadOffsetPt;
            // If the cursor falls inside the component's new bounds, the cursor decides the
            // parent; otherwise the component's centre does, for example targetBounds.x=150 and
            // width 40 give x=170.
            if (targetBounds.contains(dropLocation)) {  // div/group
                xSpreadOffsetPt = dropLocation.x;
                ySpreadOffsetPt = dropLocation.y;
            } else {                                    // single selected
                xSpreadOffsetPt = targetBounds.x + (component.getBounds().width / 2.0);
                ySpreadOffsetPt = targetBounds.y + (component.getBounds().height / 2.0);
            }

            // Parents are resolved per component, so components of one drag can end up in
            // different containers.
            DocumentComponent parentComponent = resolveDropComponentOnSpread(component, targetComponent, xSpreadOffsetPt, ySpreadOffsetPt);
            // calculate targetBounds again in page coordinates
            targetBounds = component.getDocument().translateCoordinates(targetBounds, spread.getFirstPage(), parentComponent);
            // add the move
            moves.add(new MoveComponentsAction.Move(component, parentComponent, targetBounds.x, targetBounds.y));

            // logging
            logger.info("moved: target spread pos: x=" + targetBounds.x + "pt, y=" + targetBounds.y + "pt");
            // The same position logged in millimetres through Units.pixel2mm.
            logger.info("moved: x=" + Units.pixel2mm(targetBounds.x) + "mm, y=" + Units.pixel2mm(targetBounds.y) + "mm, page=" +
                    parentComponent.getPage().getSequenceIndex() + ", parent=" + parentComponent.getUid());
        }

        // check all chained text boxes must be on same pagearea/page
        for (MoveComponentsAction.Move move : moves) {
            // Each text chain is walked from its first box, taking each box's parent after the
            // planned moves. If any parent differs from the first one and either is a pagearea, a
            // MessageException is thrown before anything moves, and handleDrop shows it.
            if (move.component.isBox() && ((Box) move.component).isTextBox()) {
                DocumentComponent parent = null;
                for (Box box = ((Box) move.component).getFirstTextBox(); box != null; box = box.getNextTextBox()) {
                    DocumentComponent p = resolveParent(box, moves);
                    if (parent == null) {
                        parent = p;
                    }
                    if (p != parent && (p.isPageareaBox() || parent.isPageareaBox())) {
                        throw new MessageException("error-chained-text-boxes-must-be-on-same-pagearea");
                    }
                }
            }
        }

        // All moves go to the service together, after the chain check has passed.
        this.layoutEditorService.moveComponents(moves);
        return true;
    }

    private DocumentComponent resolveParent(DocumentComponent component, List<MoveComponentsAction.Move> moves) {
        // A box with a planned move reports its new parent; any other box keeps its current
        // parent.
        for (MoveComponentsAction.Move move : moves) {
            if (move.component == component) {
                return move.target;
            }
        }
        return component.getParent();
    }

    private Rectangle2D.Double getBoundingBox(DocumentComponent... components) {
        // bounds is only reused as the output object for each later component's spread bounds.
        Rectangle2D.Double bounds = new Rectangle2D.Double();
        Rectangle2D.Double r = components[0].getSpreadBounds();
        // Requires at least one component. For example (0,0,10,10) and (20,5,10,10) unite into
        // (0,0,30,15).
        for (int i = 1; i < components.length; i++) {
            Rectangle2D.union(r, components[i].getSpreadBounds(bounds), r);
        }
        return r;
    }

    private boolean handleFileDrop(FileBase file, DocumentComponent targetComponent, int x, int y, int modifiers) {
        // Files are only placed into boxes whose content is not locked.
        if (!targetComponent.isBox()) {
            return false;
        }
        if (targetComponent.isContentLocked()) {
            return false;
        }

        AssetRef documentAssetRef = this.planningModel.getDocumentAssetRef();
        logger.info("drop of file " + file + " on asset " + documentAssetRef.getDisplayName() + ", box " + targetComponent);

        // check permissions
        if (AssetPermissionManager.getPermissionCheckinNew() && AssetPermissionManager.getPermissionAssetRel(documentAssetRef, AssetTyping.AssetRelType.USER)) {
            // The service imports the file and places the result into the box.
            this.layoutEditorService.importAndPlaceFile(file, (Box)targetComponent);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // inner class
    // ------------------------------------------------------------------------

    /**
     * Draws a rectangle around the drop target.
     */
    private static final class DropTargetCueMarker implements CueMarker {

        /**
         * Marker bounds in panel pixels, built by setComponentCueMarker.
         */
        private final Rectangle bounds;
        private final Color color;

        public DropTargetCueMarker(Rectangle bounds, Color color) {
            this.bounds = bounds;
            this.color = color;
        }

        public Rectangle getBounds() {
            return this.bounds;
        }

        public void paint(Graphics g) {
            // The original color and stroke are saved and put back afterwards, so later painting
            // on the same graphics is not affected.
            Graphics2D g2 = (Graphics2D)g;
            Color orgColor = g2.getColor();
            Stroke orgStroke = g2.getStroke();

            g2.setColor(this.color);
            g2.setStroke(lineStroke3pt);
            // drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the outline
            // within the marker bounds.
            g2.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);

            g2.setStroke(orgStroke);
            g2.setColor(orgColor);
        }
    }
}
