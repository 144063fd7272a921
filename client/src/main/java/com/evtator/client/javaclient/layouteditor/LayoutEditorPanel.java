/*
 * Shows a document's pages scaled on screen and lets the user pick, move and resize the components
 * placed on them. Mouse pixel positions are turned into page-relative coordinates by subtracting
 * the page's scaled bounds and unscaling the rest. Hits are then tested on the page and on its
 * opposite page. The superclass drives painting per page in numbered phases; this class fills
 * phases 1 to 5, picks a renderer by component type and shares one render context whose flags it
 * sets before each pass. A mouse handler and, when editable, a drag handler are attached in the
 * constructor and detached in dispose. Cursor, hovered component and tooltip text are cached in
 * fields that later mouse events overwrite.
 */
package com.evtator.client.javaclient.layouteditor;

import com.evtator.client.javaclient.layouteditor.renderer.ComponentRenderer;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Snippet;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FocusableComponent;
import com.evtator.client.uisupport.dnd.DragImageRenderingHint;
import com.evtator.client.uisupport.preview.DragContainerPagePreviewsPanel;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Implements the display of the actual page content and the user interaction
 * to move and resize components. Uses different ComponentRenderers to
 * paint the components to the display.
 *
 */
final class LayoutEditorPanel extends DragContainerPagePreviewsPanel
                             implements FocusableComponent
{
    private static final Logger logger = Logger.getLogger(LayoutEditorPanel.class.getName());

    /**
     * One-pixel stroke that the paint phases restore, together with black, so that later painting
     * starts from a known graphics state.
     */
    private static final Stroke thinLineStroke = new BasicStroke(1);
    /**
     * Shared result for "nothing draggable". Its length is zero, so handing the same instance to
     * every caller cannot leak changes.
     */
    private static final DocumentComponent[] EMPTY_COMPONENT_ARR = new DocumentComponent[0];
    /**
     * Sentinel cursor type for the locked cursor. It lies outside the non-negative predefined AWT
     * cursor types and differs from -1, which this class uses for the default cursor.
     */
    static final int CURSOR_TYPE_LOCKED = -2;

    /**
     * Custom cursor built from the session's "locked" icon. It is null when that icon is not an
     * ImageIcon, and updateMouseCursor then falls back to the default cursor.
     */
    private final Cursor CURSOR_LOCKED;

    private LayoutEditorComponent layoutEditor;
    private LayoutEditorModel planningModel;
    /**
     * Read once from the model at construction; it decides whether a drag handler is installed.
     */
    private final boolean readonly;
    /**
     * Null in headless mode. Every cursor method returns early when headless, before it would
     * touch this field.
     */
    private JViewport viewport;

    /**
     * One renderer per component kind, chosen by getRenderer.
     */
    private ComponentRenderer rendererBox;
    private ComponentRenderer rendererPagearea;
    private ComponentRenderer rendererSnippet;
    private ComponentRenderer rendererDefault;

    private LayoutEditorMouseHandler mouseListener;
    /**
     * Scratch rectangles reused to avoid allocation while the mouse moves. rectangleBuf holds a
     * component's pixel bounds and rectangleBuf2 holds hit zones; both are overwritten by the next
     * call that uses them.
     */
    private final Rectangle rectangleBuf = new Rectangle();
    private final Rectangle rectangleBuf2 = new Rectangle();
    /**
     * Optional override: null means follow the layout editor's preview mode, and a non-null value
     * wins.
     */
    private Boolean previewMode;

    /**
     * Single context passed to all renderers. The scale factor is read live from the panel, so a
     * zoom change is seen without recreating it. The boolean flags are set by paintComponent and
     * the paint phases.
     */
    private ComponentRenderer.RenderContext renderContext = new ComponentRenderer.RenderContext() {
        @Override
		public double getScaleFactor() {
            return LayoutEditorPanel.this.scaleFactor;
        }
    };

    public LayoutEditorPanel(LayoutEditorComponent layoutEditor, EScrollPane scrollPane,
                    boolean headlessMode, double scaleFactor)
    {
        // The superclass is given the same document that getPageModel later returns.
        super(scrollPane, layoutEditor.getPlanningModel().getDocument(), null, headlessMode, scaleFactor);
        setAllowScalingUpToFitWindow(true);
        Icon icon = ApplicationSession.getSession().getIcon("locked");
        if (icon instanceof ImageIcon) {
            // The hot spot is the pixel of the cursor image that marks the actual mouse position.
            Point hotSpot = new Point(8, 8);
            CURSOR_LOCKED = Toolkit.getDefaultToolkit().createCustomCursor(((ImageIcon)icon).getImage(), hotSpot, "Locked");
        } else {
            logger.warning("Icon \"locked\" is no ImageIcon");
            CURSOR_LOCKED = null;
        }
        this.layoutEditor = layoutEditor;
        this.planningModel = layoutEditor.getPlanningModel();
        AbstractWindow window = layoutEditor.getController().getWindow();
        // Headless rendering has no scroll pane to set cursors on.
        if (headlessMode) {
            viewport = null;
        } else {
            viewport = scrollPane.getViewport();
        }
        readonly = planningModel.isReadonly();
        Window win = window.getWindowComponent();

        // Every renderer gets the owning window, this panel and the model. getRenderer maps Page
        // and any other type not listed to the Container renderer.
        rendererBox = ComponentRenderer.createRendererForComponentClass(Box.class, win, this, planningModel);
        rendererPagearea = ComponentRenderer.createRendererForComponentClass(Pagearea.class, win, this, planningModel);
        rendererSnippet = ComponentRenderer.createRendererForComponentClass(Snippet.class, win, this, planningModel);
        rendererDefault = ComponentRenderer.createRendererForComponentClass(Container.class, win, this, planningModel);

        // One handler serves both click and motion events. It is also passed to the drag handler,
        // so both act on the same mouse state.
        mouseListener = new LayoutEditorMouseHandler(layoutEditor, this);
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);

        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        // Registering with the shared ToolTipManager makes Swing call getToolTipText(MouseEvent)
        // while hovering, which computes tooltips per component.
        toolTipManager.registerComponent(this);
        UIUtilities.fixTooltipsForScrolledComponent(this);

        // Without a drag handler, getDragHandler returns whatever the superclass holds;
        // paintComponent checks that value for null before painting a drag cue.
        if (!readonly && !headlessMode) {
            setDragHandler(new LayoutEditorDragHandler(layoutEditor, planningModel, this, mouseListener));
        }
    }


    @Override
    public void dispose()
    {
        // Listeners are removed before the fields are nulled, so no tooltip or mouse callback runs
        // against a cleared layoutEditor or planningModel.
        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        toolTipManager.unregisterComponent(this);

        removeMouseListener(mouseListener);
        removeMouseMotionListener(mouseListener);

        // After this, methods that read these fields would fail. preparePage guards against a null
        // layoutEditor, and getPageNumberSpace and getBottomMargin fall back to fixed values.
        layoutEditor = null;
        planningModel = null;
        viewport = null;

        rendererBox = null;
        rendererPagearea = null;
        rendererSnippet = null;
        rendererDefault = null;

        super.dispose();
    }


    void updateGui()
    {
        // revalidate lets the size and layout follow model changes, and repaint redraws the pages.
        revalidate();
        repaint();
    }


    ComponentRenderer.RenderContext getRenderContext()
    {
        return renderContext;
    }


    LayoutEditorMouseHandler getMouseHandler()
    {
        return mouseListener;
    }


    @Override
    public boolean isActive() {
        // Headless rendering always counts as active; otherwise the editor context's state
        // decides.
        if (headlessMode) {
            return true;
        }
        return layoutEditor.getContext().getState().isActive();
    }


    public boolean isPreviewMode()
    {
        // With no override set, the layout editor's mode is used each time, so it follows later
        // changes there.
        if (previewMode == null) {
            return layoutEditor.isPreviewMode();
        } else {
            return previewMode.booleanValue();
        }
    }


    public void setPreviewMode(Boolean previewMode)
    {
        this.previewMode = previewMode;
    }


    @Override
    public PageModel getPageModel()
    {
        return planningModel.getDocument();
    }


    /**
     * Applies a cursor type unless it is already current. -1 clears to the inherited cursor, and
     * CURSOR_TYPE_LOCKED uses the custom cursor; if that is null, setCursor(null) likewise leaves
     * the inherited one.
     */
    void setMouseCursor(int cursorType) {
        if (headlessMode) {
            return;
        }
        if (currentCursorType != cursorType) {
            // Clearing first makes -1 take effect without any further call.
            viewport.setCursor(null);
            if (cursorType != -1) {
                if (cursorType == CURSOR_TYPE_LOCKED) {
                    viewport.setCursor(CURSOR_LOCKED);
                } else {
                    viewport.setCursor(Cursor.getPredefinedCursor(cursorType));
                }
            }
            currentCursorType = cursorType;
        }
    }


    /**
     * Converts a panel pixel position into coordinates relative to the component's top-left
     * corner, in the page's unscaled units. For example, with page bounds x = 100, pixel x = 300,
     * unscale(200) = 100, and a component page offset of 40, result.x is 60.
     */
    public void getCoordinatesRelativeToComponent(DocumentComponent component, int x, int y, Point2D.Double result)
    {
        int pageIndex = component.getPage().getSequenceIndex();
        Rectangle pageBounds = getPageBounds(pageIndex);
        float pageOffsetXPt = unscale(x - pageBounds.x);
        float pageOffsetYPt = unscale(y - pageBounds.y);
        // For a page itself no offset is subtracted, so the result stays relative to the page's
        // own origin.
        if (component.getPage() != component) {
            pageOffsetXPt -= component.getPageOffsetX();
            pageOffsetYPt -= component.getPageOffsetY();
        }
        result.x = pageOffsetXPt;
        result.y = pageOffsetYPt;
    }


    /**
     * Same conversion writing into a rectangle. Only x and y are set; width and height keep
     * whatever the caller left there.
     */
    public void getCoordinatesRelativeToComponent(DocumentComponent component, int x, int y, Rectangle2D.Double result)
    {
        int pageIndex = component.getPage().getSequenceIndex();
        Rectangle pageBounds = getPageBounds(pageIndex);
        float pageOffsetXPt = unscale(x - pageBounds.x);
        float pageOffsetYPt = unscale(y - pageBounds.y);
        if (component.getPage() != component) {
            pageOffsetXPt -= component.getPageOffsetX();
            pageOffsetYPt -= component.getPageOffsetY();
        }
        result.x = pageOffsetXPt;
        result.y = pageOffsetYPt;
    }


    /**
     * The origin is made relative to parentComponent, while the size is only unscaled, because a
     * width or height does not depend on where the page sits.
     */
    public void fromPixelBounds(DocumentComponent parentComponent, Rectangle pixelBounds, Rectangle2D.Double result)
    {
        getCoordinatesRelativeToComponent(parentComponent, pixelBounds.x, pixelBounds.y, result);
        result.width = unscale(pixelBounds.width);
        result.height = unscale(pixelBounds.height);
    }


    /**
     * Reverse of fromPixelBounds: bounds relative to parentComponent are shifted by its page
     * offset, scaled, and then moved by the page's pixel origin.
     */
    public void toPixelBounds(DocumentComponent parentComponent, Rectangle2D.Double bounds, Rectangle result)
    {
        int pageIndex = parentComponent.getPage().getSequenceIndex();
        Rectangle pageBounds = getPageBounds(pageIndex);
        result.x = pageBounds.x + scale(parentComponent.getPageOffsetX() + bounds.x);
        result.y = pageBounds.y + scale(parentComponent.getPageOffsetY() + bounds.y);
        result.width = scale(bounds.width);
        result.height = scale(bounds.height);
    }


    public boolean isComponentAtPixelPos(DocumentComponent component, int x, int y)
    {
        // Uses the shared rectangleBuf, which is overwritten here.
        getComponentBoundsPixel(component, rectangleBuf);
        return rectangleBuf.contains(x, y);
    }


    /**
     * The position comes from the page offsets and is added to the page's pixel origin; only the
     * width and height are taken from getBounds.
     */
    public void getComponentBoundsPixel(DocumentComponent component, Rectangle bounds)
    {
        int pageIndex = component.getPage().getSequenceIndex();
        Rectangle pageBounds = getPageBounds(pageIndex);
        Rectangle2D.Double ptBounds = component.getBounds();
        bounds.x = pageBounds.x + scale(component.getPageOffsetX());
        bounds.y = pageBounds.y + scale(component.getPageOffsetY());
        bounds.width = scale(ptBounds.width);
        bounds.height = scale(ptBounds.height);
    }


    /**
     * Returns the hit component on the page under the point; otherwise one on the opposite page;
     * otherwise the page itself. It returns null when no page index is found or the page is
     * missing.
     */
    public DocumentComponent getComponentAtPixelPos(int x, int y)
    {
        int pageIndex = getPageIndexAtPixelPos(x, y);
        if (pageIndex >= 0) {
            Page page = planningModel.getDocument().getPage(pageIndex);
            if (page != null) {
                Rectangle pageBounds = getPageBounds(pageIndex);
                DocumentComponent comp = page.getComponentAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y));
                if (comp != null) {
                    return comp;
                }
                // The opposite page is tested in its own coordinate space, using its own pixel
                // bounds, so the same screen point is offset differently.
                Page opage = page.getOppositePage();
                if (opage != null) {
                    pageBounds = getPageBounds(opage.getSequenceIndex());
                    comp = opage.getComponentAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y));
                    if (comp != null) {
                        return comp;
                    }
                }
            }
            return page;
        }
        return null;
    }


    /**
     * Reused between calls to avoid allocation. Results are copied before being returned, so
     * callers never hold this list.
     */
    private final List<DocumentComponent> tmpComponentList = new ArrayList<>();


    /**
     * Collects hits on the page and then on its opposite page, and appends the page last. With no
     * hits the result is just the page, as an immutable singleton.
     */
    public List<DocumentComponent> getComponentsAtPixelPos(int x, int y)
    {
        tmpComponentList.clear();
        int pageIndex = getPageIndexAtPixelPos(x, y);
        if (pageIndex >= 0) {
            Page page = planningModel.getDocument().getPage(pageIndex);
            if (page != null) {
                Rectangle pageBounds = getPageBounds(pageIndex);
                page.getComponentsAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y), tmpComponentList);
                Page opage = page.getOppositePage();
                if (opage != null) {
                    pageBounds = getPageBounds(opage.getSequenceIndex());
                    opage.getComponentsAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y), tmpComponentList);
                }
            }
            // When no page index is found, this branch is skipped and an empty immutable list is
            // returned.
            if (tmpComponentList.isEmpty()) {
                return Collections.singletonList(page);
            } else {
                tmpComponentList.add(page);
                return new ArrayList<>(tmpComponentList);
            }
        }
        return Collections.emptyList();
    }


    /**
     * Resolves what a drag starting at the pixel would move. Without Alt, a point inside any
     * selected component decides for the whole selection: either all of it, or nothing if the
     * selection fails isSelectionDraggable. It never falls through to the single component under
     * the point.
     */
    public DocumentComponent[] getDraggableComponentsAtPixelPos(int x, int y, int modifiers)
    {
        if (headlessMode) {
            return EMPTY_COMPONENT_ARR;
        }
        // Both the extended and the legacy Alt masks are accepted, so either style of modifiers
        // value works.
        boolean isAltModifier = (modifiers & InputEvent.ALT_DOWN_MASK) != 0 || (modifiers & InputEvent.ALT_MASK) != 0;
        if (!isAltModifier) {
            DocumentComponent[] currentSelected = layoutEditor.getBoxSelection().getComponents();
            if (currentSelected.length > 0) {
                for (DocumentComponent comp : currentSelected) {
                    int pageIndex = comp.getPage().getSequenceIndex();
                    Rectangle scaledPageBounds = getPageBounds(pageIndex);
                    if (comp.containsPagePoint(unscale(x - scaledPageBounds.x), unscale(y - scaledPageBounds.y))) {
                        return isSelectionDraggable(currentSelected) ? currentSelected : EMPTY_COMPONENT_ARR;
                    }
                }
            }
        }
        DocumentComponent component = getNotDetachedComponentAtPixelPos(x, y);
        // Climbs from the hit component up its parents until one is draggable. With Alt held, it
        // must also be a pagearea box, so Alt drags the enclosing pagearea box instead of its
        // content.
        while (component != null &&
               ( !component.isDraggable() ||
                 ( isAltModifier && !component.isPageareaBox() ) ) ) {
            component = component.getParent();
        }
        if (component != null && component.isDraggable()) {
            return new DocumentComponent[]{component};
        } else {
            return EMPTY_COMPONENT_ARR;
        }
    }


    // checks that all components are draggable and on the same spread.
    private boolean isSelectionDraggable(DocumentComponent[] selection)
    {
        // Callers pass only non-empty selections; index 0 below relies on that.
        assert(selection.length > 0);
        for (DocumentComponent comp : selection) {
            if (!comp.isDraggable()) {
                return false;
            }
        }
        if (selection.length == 1) {
            return true;
        }
        // Every page is compared with the first component's page, so a selection across two
        // spreads is rejected.
        Page page = selection[0].getPage();
        for (int i = 1; i < selection.length; i++) {
            if (!page.getDocument().isSameSpread(page, selection[i].getPage())) {
                return false;
            }
        }
        return true;
    }


    /**
     * Like getComponentAtPixelPos but for boxes, and without falling back to the page: null when
     * neither page has a box under the point.
     */
    public Box getBoxAtPixelPos(int x, int y)
    {
        int pageIndex = getPageIndexAtPixelPos(x, y);
        if (pageIndex >= 0) {
            Page page = planningModel.getDocument().getPage(pageIndex);
            if (page != null) {
                Rectangle pageBounds = getPageBounds(pageIndex);
                Box box = page.getBoxAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y));
                if (box != null) {
                    return box;
                }
                page = page.getOppositePage();
                if (page != null) {
                    pageBounds = getPageBounds(page.getSequenceIndex());
                    return page.getBoxAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y));
                }
            }
        }
        return null;
    }


    private final List<Box> tmpBoxList = new ArrayList<>();


    /**
     * The empty and singleton results are immutable, and the multi-box result is a fresh copy.
     * Callers must not try to change the first two.
     */
    public List<Box> getBoxesAtPixelPos(int x, int y)
    {
        tmpBoxList.clear();
        int pageIndex = getPageIndexAtPixelPos(x, y);
        if (pageIndex >= 0) {
            Page page = planningModel.getDocument().getPage(pageIndex);
            if (page != null) {
                Rectangle pageBounds = getPageBounds(pageIndex);
                page.getBoxesAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y), tmpBoxList);
                page = page.getOppositePage();
                if (page != null) {
                    pageBounds = getPageBounds(page.getSequenceIndex());
                    page.getBoxesAtOffset(unscale(x - pageBounds.x), unscale(y - pageBounds.y), tmpBoxList);
                }
            }
        }
        if (tmpBoxList.isEmpty()) {
            return Collections.emptyList();
        } else if (tmpBoxList.size() == 1) {
            return Collections.singletonList(tmpBoxList.get(0));
        } else {
            return new ArrayList<>(tmpBoxList);
        }
    }


    @Override
    public void paintComponent(Graphics g)
    {
        // The flags are reset on each paint, so nothing left over from an earlier paint or drag
        // image leaks into the phases that super.paintComponent runs.
        renderContext.isHeadlessMode = headlessMode;
        // Painting a drag image is handled like headless output: no modification borders,
        // selection borders or guides.
        renderContext.isImagePaintingMode = headlessMode || DragImageRenderingHint.isPaintingDragImage(g);
        renderContext.isPreviewMode = isPreviewMode();
        renderContext.isDetachedPhase = false;
        renderContext.isSelected = false;

        super.paintComponent(g);

        // The drag cue and then the mouse handler's cue are painted after all pages, so they lie
        // on top of the content.
        LayoutEditorDragHandler dragHandler = (LayoutEditorDragHandler)getDragHandler();
        if (dragHandler != null) {
            dragHandler.paintCueMarker(g);
        }
        mouseListener.paintCueMarker(g);
    }


    private final Rectangle rowClip = new Rectangle();


    @Override
    protected void renderSinglePagePhase(int phase, Graphics2D g2, int pageIndex, Rectangle scaledBounds)
    {
        // For phases below 4, painting is clipped to the page's horizontal band, full width and 10
        // px beyond the top and bottom. For example, y = 200 and height = 800 give a clip from y
        // 190 with height 820.
        Shape orgClip = null;
        if (phase < 4) {
            orgClip = g2.getClip();
            rowClip.setBounds(0, scaledBounds.y-10, Short.MAX_VALUE, scaledBounds.height+20);
            g2.clip(rowClip);
        }

        super.renderSinglePagePhase(phase, g2, pageIndex, scaledBounds);

        if (phase < 4) {
            // The clip is restored, so later phases and other pages paint unclipped.
            g2.setClip(orgClip);
        }
    }


    @Override
    protected void renderDoublePagePhase(int phase, Graphics2D g2, int leftPageIndex, Rectangle leftBounds, Rectangle rightBounds)
    {
        Shape orgClip = null;
        if (phase < 4) {
            orgClip = g2.getClip();
            // A spread uses the higher top and the taller of the two pages, so the band covers
            // both sides.
            rowClip.setBounds(0, Math.min(leftBounds.y, rightBounds.y)-10, Short.MAX_VALUE, Math.max(leftBounds.height, rightBounds.height)+20);
            g2.clip(rowClip);
        }

        super.renderDoublePagePhase(phase, g2, leftPageIndex, leftBounds, rightBounds);

        if (phase < 4) {
            g2.setClip(orgClip);
        }
    }


    // paint the rubbed-off areas of the page
    @Override
    protected void paintPagePhase1(Graphics2D g2, int pageIndex, Rectangle scaledPageBounds)
    {
        // Reads the model being painted, which can differ from getPageModel; a missing page paints
        // nothing.
        Page page = ((Document)getCurrentPaintedModel()).getPage(pageIndex);
        if (page == null) {
            return;
        }
        // The page bounds are passed for both area arguments.
        getRenderer(page).paintRubbedOffAreas(g2, renderContext, page, scaledPageBounds, scaledPageBounds);
    }


    // paint the component backgrounds, then overpaint the detached components
    @Override
    protected void paintPagePhase2(Graphics2D g2, int pageIndex, Rectangle scaledPageBounds)
    {
        Page page = ((Document)getCurrentPaintedModel()).getPage(pageIndex);
        if (page == null) {
            return;
        }
        // This work runs only when some component is detached; otherwise phase 3 paints all
        // backgrounds anyway.
        if (page.isAnyComponentDetached()) {
            // Tells the renderers they are painting the detached pass; the flag is reset right
            // after.
            renderContext.isDetachedPhase = true;
            List<DocumentComponent> components = page.getAllComponents();
            // Components are painted from the last list entry to the first, the same order phase 3
            // uses.
            for (int i = components.size() - 1; i >= 0; i--) {
                DocumentComponent component = components.get(i);
                getRenderer(component).paintComponentBackground(g2, renderContext, component, scaledPageBounds);
            }
            overpaintDetachedComponentsRecursive(page, g2, scaledPageBounds);
            renderContext.isDetachedPhase = false;
        }
        g2.setColor(Color.BLACK);
        g2.setStroke(thinLineStroke);
    }


    private void overpaintDetachedComponentsRecursive(DocumentComponent component, Graphics2D g2, Rectangle scaledPageBounds)
    {
        // A component in state 3 is overpainted as a whole and its children are not visited;
        // otherwise the search goes down into the children.
        if (component.hasState(3)) {
            getRenderer(component).overpaintDetachedComponent(g2, renderContext, component, scaledPageBounds);
        } else if (component.hasChildren()) {
            for (DocumentComponent child : component.getChildComponents()) {
                overpaintDetachedComponentsRecursive(child, g2, scaledPageBounds);
            }
        }
    }


    @Override
    protected void paintPagePhase3(Graphics2D g2, int pageIndex, Rectangle scaledPageBounds)
    {
        Page page = ((Document)getCurrentPaintedModel()).getPage(pageIndex);
        if (page == null) {
            return;
        }
        // The first scan only checks whether any modified or new component exists, so the extra
        // border pass can be skipped. It is not done for image painting, which never uses that
        // pass.
        boolean haveModifiedComponents = false;
        List<DocumentComponent> components = page.getAllComponents();
        int nComponents = components.size();
        if (!renderContext.isImagePaintingMode) {
            for (int i = 0; i < nComponents; i++) {
                DocumentComponent component = components.get(i);
                // Short-circuit: once true, isModifiedOrNewComponent is no longer called.
                haveModifiedComponents = haveModifiedComponents || isModifiedOrNewComponent(component);
            }
        }
        renderContext.isSelected = false;
        // All backgrounds are painted before any foreground, and all foregrounds before any
        // border, so a later background cannot cover an earlier component's content.
        for (int i = nComponents-1; i >= 0; i--) {
            DocumentComponent component = components.get(i);
            getRenderer(component).paintComponentBackground(g2, renderContext, component, scaledPageBounds);
        }
        for (int i = nComponents-1; i >= 0; i--) {
            DocumentComponent component = components.get(i);
            getRenderer(component).paintComponentForeground(g2, renderContext, component, scaledPageBounds);
        }
        for (int i = nComponents-1; i >= 0; i--) {
            DocumentComponent component = components.get(i);
            // Borders of modified or new components are held back here and drawn in a separate
            // pass afterwards, so they lie on top of all other borders.
            if (renderContext.isImagePaintingMode || !isModifiedOrNewComponent(component)) {
                getRenderer(component).paintComponentBorder(g2, renderContext, component, scaledPageBounds);
            }
        }
        if (!renderContext.isImagePaintingMode) {
            if (haveModifiedComponents) {
                for (int i = nComponents - 1; i >= 0; i--) {
                    DocumentComponent component = components.get(i);
                    if (isModifiedOrNewComponent(component)) {
                        getRenderer(component).paintComponentBorder(g2, renderContext, component, scaledPageBounds);
                    }
                }
            }
            // Guides are painted after the components, so they stay visible over them.
            paintGuides(g2, renderContext, scaledPageBounds, page);
        }
        g2.setColor(Color.BLACK);
        g2.setStroke(thinLineStroke);
    }


    @Override
    protected void paintPagePhase4(Graphics2D g2, int pageIndex, Rectangle scaledPageBounds)
    {
        // Selection borders come after the superclass's phase 4 drawing, so they are on top.
        super.paintPagePhase4(g2, pageIndex, scaledPageBounds);
        paintSelectedBorders(g2, pageIndex, scaledPageBounds);
    }


    @Override
    protected void paintDoublePagePhase4(Graphics2D g2, int leftPageIndex, Rectangle leftSideBounds, Rectangle rightSideBounds)
    {
        super.paintDoublePagePhase4(g2, leftPageIndex, leftSideBounds, rightSideBounds);
        paintSelectedBorders(g2, leftPageIndex, leftSideBounds);
        // The right page of a spread is the left index plus one.
        paintSelectedBorders(g2, leftPageIndex + 1, rightSideBounds);
    }


    private void paintSelectedBorders(Graphics2D g2, int pageIndex, Rectangle scaledPageBounds)
    {
        // Selection borders are screen feedback only and are left out of headless and drag-image
        // output.
        if (headlessMode || renderContext.isImagePaintingMode) {
            return;
        }
        Page page = ((Document)getCurrentPaintedModel()).getPage(pageIndex);
        if (page == null) {
            return;
        }
        BoxSelection boxSelection = layoutEditor.getBoxSelection();
        if (boxSelection.isEmpty()) {
            return;
        }
        DocumentComponent[] selectedComponents = boxSelection.getComponents();
        List<DocumentComponent> components = page.getAllComponents();
        int nComponents = components.size();
        for (int i = nComponents - 1; i >= 0; i--) {
            DocumentComponent component = components.get(i);
            if (isSelected(component, selectedComponents)) {
                // The flag is on only for this call, so the renderer draws the selected style just
                // for selected components.
                renderContext.isSelected = true;
                getRenderer(component).paintComponentBorder(g2, renderContext, component, scaledPageBounds);
                renderContext.isSelected = false;
            }
        }
        g2.setColor(Color.BLACK);
        g2.setStroke(thinLineStroke);
    }


    @Override
    protected void paintPagePhase5(Graphics2D g2, int pageIndex, Rectangle scaledBounds)
    {
        // The page number is drawn one pixel below the page, at the text ascent. On right-side
        // pages it is right-aligned using the text advance: with x = 50, width = 400 and an
        // advance of 14, it starts at 436.
        if (planningModel.getPreferences().isShowPageNumber()) {
            String pagingStr = String.valueOf(pageIndex + 1);
            TextLayout tl = new TextLayout(pagingStr, g2.getFont(), g2.getFontRenderContext());
            PageModel pageModel = getPageModel();
            boolean isRightSide = pageModel.isRightSidePage(pageIndex);
            int x = isRightSide ? scaledBounds.x + scaledBounds.width - Math.round(tl.getAdvance()) : scaledBounds.x;
            g2.drawString(pagingStr, x, scaledBounds.y + scaledBounds.height + Math.round(tl.getAscent()) + 1);
        }
    }


    @Override
    protected int getPageNumberSpace()
    {
        try {
            // 20 px of space when page numbers are shown, 0 otherwise, and 2 when reading the
            // preference throws, for example while planningModel is null before the constructor
            // sets it or after dispose.
            return planningModel.getPreferences().isShowPageNumber() ? 20 : 0;
        } catch(Exception e) {}
        return 2;
    }


    @Override
    protected int getBottomMargin()
    {
        try {
            // 15 px when page numbers are shown, otherwise the superclass margin. The fixed 15
            // also covers a failing preferences read.
            return planningModel.getPreferences().isShowPageNumber() ? 15 : super.getBottomMargin();
        } catch(Exception e) {}
        return 15;
    }


    private boolean isModifiedOrNewComponent(DocumentComponent c) {
        // A component not in state 3 counts when it has state 2 or state 1.
        if (!c.hasState(3)) {
            return c.hasState(2) || c.hasState(1);
        }
        // A state-3 component counts only when its parent is not also in state 3, so only the top
        // of such a subtree gets the extra border pass.
        return !c.getParent().hasState(3);
    }


    private static boolean isSelected(DocumentComponent component, DocumentComponent[] selectedComponents)
    {
        // Compares by identity, not equals, because selected entries are the model's own
        // instances.
        for (DocumentComponent c : selectedComponents) {
            if (c == component) {
                return true;
            }
        }
        return false;
    }


    ComponentRenderer getRenderer(DocumentComponent component)
    {
        // Box is tested first, so a class that is both a Box and another listed type gets the box
        // renderer.
        if (component instanceof Box) {
            return rendererBox;
        } else if (component instanceof Pagearea) {
            return rendererPagearea;
        } else if (component instanceof Snippet) {
            return rendererSnippet;
        } else {
            return rendererDefault;
        }
    }


    private void paintGuides(Graphics2D g2, ComponentRenderer.RenderContext context, Rectangle scaledPageBounds, Page page)
    {
        // Guides are skipped when hidden in the editor or in preview mode.
        if (!layoutEditor.isShowGuides() || context.isPreviewMode) {
            return;
        }
        AssetFormat assetFormat = page.getAssetFormat();
        if (assetFormat != null) {
            // Millimetres are converted to pt (72 per 25.4 mm) and then to pixels by the scale
            // factor. At scale 1, one millimetre is about 2.83 px.
            double scaleMm2Px = scaleFactor / 25.4 * 72; // from mm to "pt" and then to pixel
            Color color = planningModel.getGuidesColor();
            // For double-sided formats, the page side is passed so guides can be mirrored;
            // single-sided formats pass null.
            PlanningUtil.paintAssetFormatGuides(g2, assetFormat, scaleMm2Px,
                                    color, assetFormat.isDoublesided() ? Boolean.valueOf(page.isRightSide()) : null, false,
                                    scaledPageBounds.x, scaledPageBounds.y);
        }
    }


    /**
     * When the topmost hit is in state 3, all hits are scanned, ending with the page, and the
     * first that is not in state 3 is returned. The result is null when no page is there or every
     * hit is in state 3.
     */
    DocumentComponent getNotDetachedComponentAtPixelPos(int x, int y) {
        DocumentComponent comp = getComponentAtPixelPos(x, y);
        if (comp == null) {
            return null;
        }
        if (!comp.hasState(3)) {
            return comp;
        }
        for (DocumentComponent c : getComponentsAtPixelPos(x, y)) {
            if (!c.hasState(3)) {
                return c;
            }
        }
        return null;
    }


    // ----------- mouse handling ---------------


    private int currentCursorType = -1;		// default cursor
    /**
     * Set by updateMouseCursor; it may be stale until the next mouse update.
     */
    private DocumentComponent componentAtMousePosition;
    /**
     * Non-null only when exactly one component is selected and the mouse is within 4 px of its
     * bounds.
     */
    private DocumentComponent selectedComponentAtMousePosition;


    /**
     * Chooses the cursor for a mouse position. A single selected component gets eight 8×8 handle
     * squares centred on its corners and edge midpoints; any other point over a draggable
     * component gets the move cursor. force reapplies the cursor even when the type is unchanged.
     */
    void updateMouseCursor(int x, int y, boolean force)
    {
        if (headlessMode) {
            return;
        }
        componentAtMousePosition = getNotDetachedComponentAtPixelPos(x, y);
        selectedComponentAtMousePosition = null;
        int newCursorType = -1;

        boolean haveDraggableComponent = false;

        DocumentComponent[] currentSelected = layoutEditor.getBoxSelection().getComponents();
        if (currentSelected.length == 1) {
            DocumentComponent comp = currentSelected[0];
            Rectangle boxBounds = rectangleBuf;
            getComponentBoundsPixel(comp, boxBounds);
            Rectangle tmp = rectangleBuf2;
            // The selection zone is grown 4 px on each side, so handles centred on the edge can be
            // hit from outside the component.
            tmp.setBounds(boxBounds.x-4, boxBounds.y-4, boxBounds.width+8, boxBounds.height+8);
            if (tmp.contains(x, y)) {
                selectedComponentAtMousePosition = comp;
                if (comp.isDraggable()) {
                    haveDraggableComponent = true;
                }
                // A selected component that cannot be resized shows the locked cursor on its
                // handles instead of a resize cursor.
                boolean locked = !comp.isResizable();
                int s1 = 8;
                int s2 = 4;
                Rectangle rect;
                rect = rectangleBuf2;
                // The checks are not exclusive: on small components the squares overlap, and the
                // last match wins. For a component 6 px wide, the top-centre square covers the top
                // corners' area and replaces their cursor.
                rect.setBounds(boxBounds.x-s2, boxBounds.y-s2, s1, s1);
                // upper left corner
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.NW_RESIZE_CURSOR;
                }
                rect.setBounds(boxBounds.x+boxBounds.width-s2, boxBounds.y-s2, s1, s1);
                // upper right corner
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.NE_RESIZE_CURSOR;
                }
                rect.setBounds(boxBounds.x-s2, boxBounds.y+boxBounds.height-s2, s1, s1);
                // lower left corner
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.SW_RESIZE_CURSOR;
                }
                rect.setBounds(boxBounds.x+boxBounds.width-s2, boxBounds.y+boxBounds.height-s2, s1, s1);
                // lower right corner
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.SE_RESIZE_CURSOR;
                }
                rect.setBounds(boxBounds.x+boxBounds.width/2-s2, boxBounds.y-s2, s1, s1);
                // top center
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.N_RESIZE_CURSOR;
                }
                rect.setBounds(boxBounds.x+boxBounds.width-s2, boxBounds.y+boxBounds.height/2-s2, s1, s1);
                // right center
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.E_RESIZE_CURSOR;
                }
                rect.setBounds(boxBounds.x+boxBounds.width/2-s2, boxBounds.y+boxBounds.height-s2, s1, s1);
                // bottom center
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.S_RESIZE_CURSOR;
                }
                rect.setBounds(boxBounds.x-s2, boxBounds.y+boxBounds.height/2-s2, s1, s1);
                // left center
                if (rect.contains(x, y)) {
                    newCursorType = locked ? CURSOR_TYPE_LOCKED : Cursor.W_RESIZE_CURSOR;
                }
            }
        }
        // Outside the selection zone, the non-detached component under the mouse still decides
        // whether the move cursor is shown.
        if (!haveDraggableComponent && componentAtMousePosition != null && componentAtMousePosition.isDraggable()) {
            haveDraggableComponent = true;
        }
        if (haveDraggableComponent && newCursorType == -1) {
            newCursorType = Cursor.MOVE_CURSOR;
        }

        // Without a custom locked cursor the default cursor is used, so the viewport never
        // receives a null sentinel.
        if (newCursorType == CURSOR_TYPE_LOCKED && CURSOR_LOCKED == null) {
            newCursorType = -1;
        }

        if (force || currentCursorType != newCursorType) {
            currentCursorType = newCursorType;
            viewport.setCursor(null);
            if (newCursorType != -1) {
                if (newCursorType == CURSOR_TYPE_LOCKED) {
                    viewport.setCursor(CURSOR_LOCKED);
                } else {
                    viewport.setCursor(Cursor.getPredefinedCursor(newCursorType));
                }
            }
        }
    }


    /**
     * True only for the eight resize types that updateMouseCursor assigns to handles; false for
     * move, default and locked.
     */
    public static boolean isResizeCursor(int cursorType)
    {
        switch (cursorType) {
        case Cursor.NW_RESIZE_CURSOR:
        case Cursor.NE_RESIZE_CURSOR:
        case Cursor.SW_RESIZE_CURSOR:
        case Cursor.SE_RESIZE_CURSOR:
        case Cursor.N_RESIZE_CURSOR:
        case Cursor.E_RESIZE_CURSOR:
        case Cursor.S_RESIZE_CURSOR:
        case Cursor.W_RESIZE_CURSOR:
            return true;
        default:
            return false;
        }
    }


    void updateMouseCursor() {
        // Reads the global pointer position and converts it to panel coordinates, so the cursor
        // can be refreshed without a mouse event.
        Point mousePos = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(mousePos, this);
        updateMouseCursor(mousePos.x, mousePos.y, true);
    }


    /**
     * Reflects the last updateMouseCursor call, not the current pointer.
     */
    public DocumentComponent getComponentAtMousePosition()
    {
        return componentAtMousePosition;
    }


    public DocumentComponent getSelectedComponentAtMousePosition() {
        return selectedComponentAtMousePosition;
    }


    public int getCursorType() {
        return currentCursorType;
    }


    // ------------------- Pagepreview loading / freeing --------------


    @Override
    protected void preparePage(int pageIndex) {
        // Skipped after dispose and before the model is initialized. Headless rendering loads
        // synchronously, so previews exist before the image is painted; the interactive view loads
        // asynchronously.
        if (layoutEditor == null || !planningModel.isInitialized()) {
            return;
        }
        if (headlessMode) {
            layoutEditor.loadPagePreviewsSync(pageIndex);
        } else {
            layoutEditor.loadPagePreviewsAsync(pageIndex);
        }
    }


    @Override
    protected void releasePage(int pageIndex)
    {
        // Headless mode keeps previews, since its pages are painted straight after being prepared.
        if (headlessMode) {
            return;
        }
        Page page = planningModel.getDocument().getPage(pageIndex);
        if (page != null) {
            // Checks the level first, so the message string is built only when it would be logged.
            if (logger.isLoggable(Level.INFO)) {
                if (page.getPreview() != null) {
                    logger.info("release pagePreview: page=" + pageIndex);
                }
            }
            // The page's preview and every component's preview are dropped, and any pending load
            // for the page is cancelled, so a late result is not attached after release.
            page.setPreview(null);
            for (DocumentComponent component : page.getAllComponents()) {
                component.setPreview(null);
            }
            layoutEditor.cancelPagePreviewsLoading(pageIndex);
        }
    }


    // ------------------- tool tips --------------


    private DocumentComponent currentToolTipComponent;
    /**
     * Key returned by the component for the last tooltip; compared by identity with the next one.
     */
    private Object currentToolTipKey;
    private String lastToolTip;


    @Override
	protected void refreshInEDT() {
        // The tooltip cache is cleared, so the next hover recomputes text from the refreshed
        // model.
        currentToolTipComponent = null;
        lastToolTip = null;
        super.refreshInEDT();
    }


    @Override
    public String getToolTipText(MouseEvent e)
    {
        DocumentComponent component = getNotDetachedComponentAtPixelPos(e.getX(), e.getY());
        if (component == null) {
            currentToolTipComponent = null;
            lastToolTip = null;
            return null;
        }
        Rectangle bounds = rectangleBuf;
        getComponentBoundsPixel(component, bounds);
        Object toolTipKey = component.getToolTipKey(e.getX(), e.getY(), bounds);
        // The cached text is reused while both the component and its key are the same instances;
        // only a change in either rebuilds the text.
        if (currentToolTipComponent == component && currentToolTipKey == toolTipKey) {
            return lastToolTip;
        }
        currentToolTipComponent = component;
        currentToolTipKey = toolTipKey;
        lastToolTip = component.getToolTipText(toolTipKey);
        return lastToolTip;
    }

}
