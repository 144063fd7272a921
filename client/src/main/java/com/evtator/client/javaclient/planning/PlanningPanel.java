/*
 * Swing component that hosts a PlanningCanvas: it sizes itself from the canvas and its parent,
 * paints the background and the annotation/description text panes, has the canvas render the
 * tiles, and then draws the rubber band and drag-and-drop cues on top. Mouse input goes to a
 * PlanningMouseListener, while arrow keys and select-all forward to the owning PlanningComponent.
 * As a DragItemContainer it supplies the tiles to drag and tracks drag feedback in cueDropIndex
 * and showCueRectangle. Drops are routed either to internal tile moves, when the transferable
 * carries the tile flavor, or to external asset, template or file drops. Text panes are placed
 * absolutely and cached per text kind and element index in textComponentMap. That cache is
 * discarded whenever the size, the selection or the canvas setup changes, and paint rebuilds it.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.planning.pagination.PaginateNew;
import com.evtator.client.javaclient.util.ActionControllerUI;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.PageTile;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.PlanningCanvasListener;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.planning.TileRow;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragImageRenderingHint;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.FlavorUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.expr.Expr;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import de.wim.outldd.OutlookDD;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.ToolTipManager;

/**
 * Component that can display PlanningCanvas
 */
public class PlanningPanel extends JComponent implements
        Scrollable, DragItemContainer, PlanningCanvasListener {

    private static final Logger logger = Logger.getLogger(PlanningPanel.class.getName());

    /**
     * Does the tile layout and rendering; the constructor registers this panel on it both as
     * component and as listener, and dispose() unregisters the listener.
     */
    private final PlanningCanvas planningCanvas;
    /**
     * Owner of the model, selection and controller; keyboard actions, drag and drop, context menus
     * and tooltips all read or change planning state through it.
     */
    private final PlanningComponent component;
    private final ApplicationSession appSession;

    /**
     * Size last computed by validateCanvas. getSize and getPreferredSize report this value instead
     * of the real bounds. Starting at 0x0 means the first computation that yields any non-zero
     * size counts as a change.
     */
    private Dimension setSize = new Dimension(0, 0);

    /**
     * -1 means every row is shown; any other value is a row index, and both painting and the
     * computed height are then limited to that single row.
     */
    private int selectedRow = -1;

    /** When dragging the mouse for multiple tile-selection, a rectangle is drawn as visual indication */
    protected Rectangle selectionRectangle;

    /**
     * Created once in the constructor; paint sets it before drawing the text box headers, which
     * fit its 10-point size into a 12-pixel band.
     */
    private final Font planningFont;

    // holds a map of the currently displayed text fields
    private final Map<String, Map<Integer, JComponent>> textComponentMap = new HashMap<String, Map<Integer, JComponent>>();

    /**
     * Outer keys of textComponentMap. The key also picks the context menu actions in
     * addContextMenu and the preference read in isEditableTextArea.
     */
    private static final String KEY_TEXTCOMP_CHILD_ANNOTATION = "childAnnotation";
    private static final String KEY_TEXTCOMP_CHILD_DESCRIPTION = "childDescription";
    private static final String KEY_TEXTCOMP_PARENT_ANNOTATION = "parentAnnotation";
    private static final String KEY_TEXTCOMP_PARENT_DESCRIPTION = "parentDescription";
    private final RestoreManager restoreManager = new RestoreManager(this);
    /**
     * Index of tile the drop cue shall be drawn on
     */
    private int cueDropIndex = -1;

    /**
     * Show drop cue on right half of tile
     */
    private boolean cueDropIsRightHalf = false;

    /**
     * Shall the cuerectangle be painted
     */

    private boolean showCueRectangle = false;

    /**
     * One-pixel stroke with dash array {1}, so the rubber band alternates one pixel drawn and one
     * pixel skipped; paint draws it in XOR mode.
     */
    private final Stroke rubberBandStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f, new float[] { 1f }, 1f);

    /** color for rendering transparent selection rectangles */
    private final Color transparentSelColor = new Color(128, 128, 255, 32);

    /**
     * Receives both click and motion events on this panel, so press and drag state is shared;
     * handleDrop also reports each accepted drop to it through setLastDropTime.
     */
    private final PlanningMouseListener mouseListener;

    /**
     * Key accelerator action for select all (CTRL+A).
     */
    private final AbstractAction selectAllAction = new AbstractAction() {

        // The select-all shortcut selects on the level that the canvas selection mode uses for
        // clicks.
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.finer("CTRL+A key was entered");

            // in page selectionMode: select all page tiles
            Tile[] pageTiles = component.getModel().getPageTiles();
            // In main selection mode every page tile becomes the selection; otherwise every sub
            // tile from the model does. The page tile array is fetched in both cases but only used
            // in the first.
            if (component.getModel().getPlanningCanvas().isPrefMainSelectionMode()) {
                component.setSelection(pageTiles);
            } else {
                // in sub tile selectionMode: select all subTiles
                Tile[] subTiles = component.getModel().getSubTiles();
                component.setSelection(subTiles);
            }
        }
    };

    /**
     * Key accelerator action for move tiles up (cursor up).
     */
    private final AbstractAction moveTileUpAction = new AbstractAction() {
        // Each arrow key action only forwards to the component, which decides what moves and by
        // how much.
        @Override
        public void actionPerformed(ActionEvent e) {
            component.moveTileStepUp();
        }
    };

    /**
     * Key accelerator action for move tiles down (cursor down).
     */
    private final AbstractAction moveTileDownAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            component.moveTileStepDown();
        }
    };

    /**
     * Key accelerator action for move tiles left (cursor left).
     */
    private final AbstractAction moveTileLeftAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            component.moveTileStepLeft();
        }
    };

    /**
     * Key accelerator action for move tiles right (cursor right).
     */
    private final AbstractAction moveTileRightAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            component.moveTileStepRight();
        }
    };

    /**
     * Panel that can contain PlanningCanvas The actual painting is done in planningCanvas
     *
     * @param planningCanvas  planningCanvas to display
     * @param component the PlanningComponent that holds the tiles
     */
    public PlanningPanel(PlanningCanvas planningCanvas, PlanningComponent component, ApplicationSession appSession) {
        // Field assignment comes first because planningCanvas.setComponent and the listener setup
        // below work with these references.
        this.planningCanvas = planningCanvas;
        this.component = component;
        this.appSession = appSession;
        planningCanvas.setComponent(this);

        // A single instance is registered for both listener kinds so that press, drag and release
        // see the same state.
        mouseListener = new PlanningMouseListener(component, this, planningCanvas);
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);
        // The selection listener does not repaint single tiles; it discards all text panes, and
        // that removal repaints the panel.
        component.addTileSelectionListener(new TileSelectionListenerImpl());

        ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        // Registration with the shared ToolTipManager makes Swing ask getToolTipText(MouseEvent)
        // for each hover position.
        toolTipManager.registerComponent(this);

        // Drag gestures started on this panel lead into the DragItemContainer methods implemented
        // below.
        DnDUtil.createDragGestureRecognizer(this);

        UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "moveTilesUp", moveTileUpAction);
        UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "moveTilesLeft", moveTileLeftAction);
        UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "moveTilesDown", moveTileDownAction);
        UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "moveTilesRight", moveTileRightAction);
        // The menu shortcut mask of the toolkit makes this Ctrl+A on Windows and Cmd+A on macOS.
        UIUtilities.setupComponentKeybordAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_A, getToolkit().getMenuShortcutKeyMask()), "selectAll", selectAllAction);

        // A null layout is required because the text panes added in paintTextBox are placed with
        // explicit setBounds, and a layout manager would move them.
        setLayout(null);
        setOpaque(true);

        // Ten-point dialog font; paintTextBoxHeader draws with baseline 10 inside a 12-pixel band,
        // so the header text fits that band.
        planningFont = new Font(Font.DIALOG, Font.PLAIN, 10);
        planningCanvas.addListener(this);

        UIUtilities.fixTooltipsForScrolledComponent(this);
    }

    /**
     * The rectangle stays drawn by paint as long as it is non-null; passing null removes the
     * rubber band. The value is also handed to the restore manager.
     */
    public void setSelectionRectangle(Rectangle selectionRectangle) {
        this.selectionRectangle = selectionRectangle;
        restoreManager.restore(selectionRectangle);
    }

    /**
     * Paint PlanningPanel. In planningCanvas there is the real painting.
     */
    @Override
    public void paint(Graphics g) {
        // Painting order matters: background fill, child text panes, text box headers, canvas
        // tiles, then the rubber band and the drop cues, so the overlays always end up on top of
        // the tiles.
        DesktopRenderingHints.setHints(g);

        // The color is read again on every paint. The canvas gets the same color, plus a copy with
        // alpha (255 * 3) / 4 = 765 / 4 = 191 in integer division as its filter background.
        Color windowBackground = Colors.getInfoPanelBackground();
        setBackground(windowBackground);
        setOpaque(true);
        planningCanvas.setBackgroundColor(windowBackground);
        planningCanvas.filterBackgroundColor = new Color(windowBackground.getRed(), windowBackground.getGreen(), windowBackground.getBlue(), (255 * 3) / 4);

        g.setColor(windowBackground);
        g.fillRect(0, 0, getWidth(), getHeight());

        // super.paint paints the child components here, so the annotation and description panes
        // are drawn before the canvas renders the tiles.
        super.paint(g);

        g.setFont(planningFont);
        renderTextFields(g);

        // The canvas learns whether this paint produces a drag image so it can render that case
        // differently.
        boolean isPaintingDragImage = DragImageRenderingHint.isPaintingDragImage(g);
        // A selectedRow of -1 renders the whole canvas; any other value renders only that single
        // row.
        if (selectedRow == -1) {
            planningCanvas.render((Graphics2D) g, isPaintingDragImage);
        } else {
            planningCanvas.render((Graphics2D) g, selectedRow, selectedRow, isPaintingDragImage);
        }

        // The rectangle is filled with a translucent blue. Its outline is drawn in XOR against the
        // background and inset by one pixel on every side. setPaintMode then turns XOR off again,
        // so the cue lines drawn below are painted normally.
        if (selectionRectangle != null) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(transparentSelColor);
            g2.fill(selectionRectangle);

            // rubber band
            g2.setStroke(rubberBandStroke);
            g2.setXORMode(getBackground());
            g2.setColor(Colors.getForeground());
            g2.drawRect(selectionRectangle.x + 1, selectionRectangle.y + 1, selectionRectangle.width - 2, selectionRectangle.height - 2);
            g2.setPaintMode();
        }

        // The visible-area cue marks a drop that will not land on a tile; setShowCueRectangle
        // keeps it exclusive with the tile drop cue.
        if (showCueRectangle) {
            DnDUtil.drawVisibleRectCueRectangle(this, g);
        }

        // The tile drop cue is a vertical bar three pixels wide at the left or right edge of the
        // tile at cueDropIndex. An index beyond the current tile array draws nothing.
        if (cueDropIndex >= 0) {
            Tile[] tiles = planningCanvas.getTiles();
            if (cueDropIndex < tiles.length) {
                Tile tile = tiles[cueDropIndex];
                int cueLineX;
                if (!cueDropIsRightHalf) {
                    cueLineX = tile.getBounds().x - 1;
                } else {
                    // Right half: the bar starts one pixel left of the tile's right edge. Example:
                    // a tile at x=100 with width 80 gives the left bar at 99..101 and the right
                    // bar at 99 + 79 = 178, covering 178..180.
                    cueLineX = (tile.getBounds().x - 1) + tile.getBounds().width - 1;
                }
                int cueLineY = tile.getBounds().y;
                int cueLineH = tile.getBounds().height;
                g.setColor(Colors.getForeground());
                g.drawLine(cueLineX, cueLineY, cueLineX, cueLineY + cueLineH);
                g.drawLine(cueLineX + 1, cueLineY, cueLineX + 1, cueLineY + cueLineH);
                g.drawLine(cueLineX + 2, cueLineY, cueLineX + 2, cueLineY + cueLineH);
            }
        }
    }

    /**
     * Only target-type planning with at least one of the four show preferences gets text fields.
     * For each page tile the sections stack upward from the bottom of the tile in a fixed order:
     * child annotation, child description, parent annotation, parent description. Each enabled
     * section adds its height plus 12 to yOffset, and the 12 is the header band. Headers are drawn
     * only on the first tile of each row. Print mode takes the heights from the print preferences.
     */
    private void renderTextFields(Graphics g) {
        if (planningCanvas.getElementType() != AssetTyping.AssetRelType.TARGET) {
            return;
        }
        if (!(planningCanvas.isPrefShowParentAnnotations() || planningCanvas.isPrefShowParentDescriptions() ||
                planningCanvas.isPrefShowChildAnnotations() || planningCanvas.isPrefShowChildDescriptions())) {
            return;
        }

        // Rows and bounds are read after setup(), so the text boxes are placed from the canvas's
        // current layout.
        planningCanvas.setup();
        TileRow[] tileRows = planningCanvas.getTileRows();
        for (int row = 0; (tileRows != null) && (row < tileRows.length); row++) {
            PageTile[] tiles = tileRows[row].getTiles();

            for (int col = 0; col < tiles.length; col++) {
                int yOffset = 0;
                boolean renderHeader = col == 0;
                Tile[] subTiles = tiles[col].getSubTiles();

                // paint child annotations
                if ((subTiles != null) && (subTiles.length == 1) && planningCanvas.isPrefShowChildAnnotations()) {
                    // Child text boxes appear only when the page tile has exactly one sub tile.
                    // With none or several, the box is skipped, but the block below still reserves
                    // its height, so sections line up across all tiles of a row.
                    int height = planningCanvas.isPrintMode() ? planningCanvas.getPrefPrintChildAnnotationHeight() : planningCanvas.getPrefChildAnnotationHeight();
                    Tile subTile = subTiles[0];
                    String text = null;
                    if (subTile.getElement() != null) {
                        text = subTile.getElement().getAnnotation();
                    }
                    paintTextBox(g, KEY_TEXTCOMP_CHILD_ANNOTATION, tiles[col], subTile, text, height, yOffset);
                }
                if (planningCanvas.isPrefShowChildAnnotations()) {
                    int height = planningCanvas.isPrintMode() ? planningCanvas.getPrefPrintChildAnnotationHeight() : planningCanvas.getPrefChildAnnotationHeight();
                    yOffset += height + 12;
                }
                // The header is drawn after yOffset has grown, which puts it right above its box.
                // Example: outer bottom 500, vertical margin 10, offset 0, height 60 gives a box
                // at y 435..495; the offset then becomes 72, and the header sits at 500 - 72 - 5 =
                // 423, reaching down to 435.
                if (renderHeader && planningCanvas.isPrefShowChildAnnotations()) {
                    paintTextBoxHeader(g, tiles[col], "planning_child_annotations", yOffset);
                }

                // paint child descriptions
                if ((subTiles != null) && (subTiles.length == 1) && planningCanvas.isPrefShowChildDescriptions()) {
                    int height = planningCanvas.isPrintMode() ? planningCanvas.getPrefPrintChildDescriptionHeight() : planningCanvas.getPrefChildDescriptionHeight();
                    Tile subTile = subTiles[0];
                    String text = null;
                    if (subTile.getElement() != null) {
                        text = subTile.getElement().getDescription();
                    }
                    paintTextBox(g, KEY_TEXTCOMP_CHILD_DESCRIPTION, tiles[col], subTile, text, height, yOffset);
                }
                if (planningCanvas.isPrefShowChildDescriptions()) {
                    int height = planningCanvas.isPrintMode() ? planningCanvas.getPrefPrintChildDescriptionHeight() : planningCanvas.getPrefChildDescriptionHeight();
                    yOffset += height + 12;
                }
                if (renderHeader && planningCanvas.isPrefShowChildDescriptions()) {
                    paintTextBoxHeader(g, tiles[col], "planning_child_descriptions", yOffset);
                }


                // paint parent annotations
                if (planningCanvas.isPrefShowParentAnnotations()) {
                    // Parent sections use the page tile itself, both as the text source and as the
                    // tile for the context menu actions, and are painted whether or not the tile
                    // has sub tiles.
                    String text = null;
                    if (tiles[col].getElement() != null) {
                        text = tiles[col].getElement().getAnnotation();
                    }
                    int height = planningCanvas.isPrintMode() ? planningCanvas.getPrefPrintParentAnnotationHeight() : planningCanvas.getPrefParentAnnotationHeight();
                    paintTextBox(g, KEY_TEXTCOMP_PARENT_ANNOTATION, tiles[col], tiles[col], text, height, yOffset);
                    yOffset += height + 12;
                    if (renderHeader) {
                        paintTextBoxHeader(g, tiles[col], "planning_parent_annotations", yOffset);
                    }
                }

                // paint parent descriptions
                if (planningCanvas.isPrefShowParentDescriptions()) {
                    String text = null;
                    if (tiles[col].getElement() != null) {
                        text = tiles[col].getElement().getDescription();
                    }
                    int height = planningCanvas.isPrintMode() ? planningCanvas.getPrefPrintParentDescriptionHeight() : planningCanvas.getPrefParentDescriptionHeight();
                    paintTextBox(g, KEY_TEXTCOMP_PARENT_DESCRIPTION, tiles[col], tiles[col], text, height, yOffset);
                    yOffset += height + 12;
                    if (renderHeader) {
                        paintTextBoxHeader(g, tiles[col], "planning_parent_descriptions", yOffset);
                    }
                }
            }
        }
    }

    /**
     * The box starts at the tile's left edge. Its width is the element width times the canvas
     * scale, rounded: for example 50 at scale 2.0 gives 100 px. Its bottom sits offset plus half
     * the vertical tile margin above the bottom of the outer bounds.
     */
    private void paintTextBox(Graphics g, String key, PageTile pageTile, Tile selectionTile, String text, int height, int offset) {
        Rectangle tileOuterBounds = pageTile.getOuterBounds();

        Rectangle tileBounds = pageTile.getBounds();
        int width = (int) Math.round(pageTile.getElementWidth() * getPlanningCanvas().getScale());

        Rectangle textBounds = new Rectangle(tileBounds.x, tileOuterBounds.y + tileOuterBounds.height - offset - height - planningCanvas.getVerticalTileMargin() / 2, width, height);
        // The lookup happens before the clip test. Boxes outside the clip are neither created,
        // moved nor removed, so an off-screen pane keeps its last bounds until
        // removeAllTextComponents clears everything.
        JComponent component = getTextComponent(key, pageTile);
        if (!g.getClipBounds().intersects(textBounds)) {
            // we do not need to add/remove text components that are out of clip range: speed boost for huge zooms
            return;
        }

        // Null or empty text removes any cached pane for this key and tile. Otherwise a pane is
        // created once and later only moved when its bounds differ; the text of an existing pane
        // is not touched here, so new text appears once the cache has been cleared.
        if (text == null || "".equals(text)) {
            removeTextComponent(key, pageTile, component);
        } else {
            if (component == null) {
                // Read-only text area with word wrap, inside a scroll pane that always shows a
                // vertical bar and never a horizontal one. The menu is attached to the text area,
                // while the scroll pane is what gets cached and added to this panel.
                JTextArea textArea = new JTextArea(text);
                textArea.setEditable(false);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                addContextMenu(textArea, key, selectionTile);

                EScrollPane textPane = new EScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                putTextComponent(key, pageTile, textPane);
                add(textPane);
                textPane.setBounds(textBounds);
                textPane.revalidate();
            } else {
                if (!textBounds.equals(component.getBounds())) {
                    component.setBounds(textBounds);
                    component.revalidate();
                }
            }
        }
    }
    /**
     * To be aware of the RightPopupclick, the MouseEvent must be checked for Apple host.
     * thats why the TextAreaContextMenuShower must be introduced. It provides the isPopupEvent for Apple as well as Microsoft.
     * @param comp comp
     * @param key key
     * @param tile tile
     */
    private void addContextMenu(JComponent comp, String key, Tile tile) {
        // Description keys get the edit, remove and history actions for descriptions; every other
        // key gets the annotation variants. addContextUIAction leaves out actions that are not
        // enabled, so the menu can end up empty.
        JPopupMenu popupMenu = new JPopupMenu();

        if (KEY_TEXTCOMP_CHILD_DESCRIPTION.equals(key) || KEY_TEXTCOMP_PARENT_DESCRIPTION.equals(key)) {
            addContextUIAction("planning-edit-description", key, popupMenu, tile);
            addContextUIAction("planning-remove-description", key, popupMenu, tile);
            addContextUIAction("planning-show-description-history", key, popupMenu, tile);

        } else {
            addContextUIAction("planning-edit-annotation", key, popupMenu, tile);
            addContextUIAction("planning-remove-annotation", key, popupMenu, tile);
            addContextUIAction("planning-show-annotation-history", key, popupMenu, tile);
        }

        // The shower is registered on the text area itself, so popup clicks on the text open this
        // menu.
        TextAreaContextMenuShower contextMenuShower = new TextAreaContextMenuShower(popupMenu);
        comp.addMouseListener(contextMenuShower);
    }

    /**
     * Builds a one-element menuitem XML that names the action, so the window's UIActionController
     * can return or create its action instance. An unknown action is only logged. The menu entry
     * is added only when the planning is writable, target planning and not updating. The asset
     * must also be in the model's asset ref map with description permission for the user, and the
     * text kind must be editable by preference.
     */
    private void addContextUIAction(String actionKey, String key, JPopupMenu popupMenu, Tile tile) {
        // try to create this Action and to access the ressources (string, icons, etc)
        AXml menuItemXml = AXml.createElement("menuitem");
        menuItemXml.put("@action", actionKey);
        UIActionController uiActionController = component.getController().getWindow().getUIActionController();
        UIAction action = uiActionController.getOrCreateUIActionInstance(menuItemXml);
        if (action == null) {
            logger.warning("Can't get action for menuitem: " + actionKey);
        } else {
            // The asset of the tile is required here. A tile whose asset id is missing from the
            // map gets no menu entry, and the same description permission check also applies to
            // annotation actions.
            AssetRef assetRef = component.getModel().getAssetRefTreeMap().get(tile.getAsset().getIdO());
            boolean isEnabled = !component.getModel().isReadOnlyPlanning() &&
                    (assetRef != null) && AssetPermissionManager.getPermissionAssetPlanningDescription(assetRef) &&
                    isEditableTextArea(key) && component.getModel().isTargetPlanning() && !component.getModel().isUpdateInProgess();
            if (isEnabled) {
                // create menuItem
                JMenuItem menuItem = new PlanningTextMenuItem(action, tile);
                action.initContextMenuItem2(menuItem, popupMenu, menuItemXml, AbstractUIApplication.getUIInstance());
            }
        }
    }

    /**
     * Maps the text key to its preference attribute; any key not matched falls to the parent
     * annotation attribute. A preference that is not set counts as editable, because the default
     * is true.
     */
    private boolean isEditableTextArea(String key) {
        String prefAttr;
        if (KEY_TEXTCOMP_CHILD_DESCRIPTION.equals(key)) {
            prefAttr = "editable_child_description";
        } else if (KEY_TEXTCOMP_PARENT_DESCRIPTION.equals(key)) {
            prefAttr = "editable_parent_description";
        } else if (KEY_TEXTCOMP_CHILD_ANNOTATION.equals(key)) {
            prefAttr = "editable_child_annotation";
        } else {
            prefAttr = "editable_parent_annotation";
        }
        return PlanningUtil.getPlanningPreferences(appSession).getAttrBoolean(prefAttr, true);
    }

    /**
     * Keeps the tile whose text the action edits, so the action can read it through getTile().
     */
    public static class PlanningTextMenuItem extends JMenuItem {
        Tile tile;

        public PlanningTextMenuItem(Action action, Tile tile) {
            super(action);
            this.tile = tile;
        }

        /**
         * in order to handle the selection in a clean way
         * the disabled menuitem is no longer shown in the
         * context menu.
         * @param enabled
         */
        @Override
        public void setEnabled(boolean enabled) {
            // Visibility follows the enabled state, so a disabled item disappears from the menu.
            // TextAreaContextMenuShower enables all items again before each show.
            super.setEnabled(enabled);
            setVisible(enabled);
        }

        public Tile getTile() {
            return tile;
        }
    }

    /**
     * We need this class to handle correct isPopupEvent on MacApple menus.
     * For Windows, this is done via standard isPopupEvent.
     */
    public static class TextAreaContextMenuShower extends MouseAdapter {

        /**
         * Menu built once per text area in addContextMenu and shown on every popup trigger.
         */
        private final JPopupMenu contextMenu;

        public TextAreaContextMenuShower(JPopupMenu contextMenu) {
            this.contextMenu = contextMenu;
        }
        /**
         * Both press and release are checked because platforms differ in which of them is the
         * popup trigger. On macOS isPopupTrigger accepts only releases, so the menu opens once per
         * click.
         */
        @Override
        public void mousePressed(MouseEvent event) {
            if (isPopupTrigger(event)) {
                enableMenuItems(contextMenu);
                UIUtilities.showPopupMenu(contextMenu, event.getComponent(), event.getX(), event.getY());
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (isPopupTrigger(event)) {
                enableMenuItems(contextMenu);
                UIUtilities.showPopupMenu(contextMenu, event.getComponent(), event.getX(), event.getY());
            }
        }

        /**
         * On macOS only MOUSE_RELEASED events are tested, through MacUIUtilities; on other
         * platforms JPopupMenu.isPopupTrigger decides.
         */
        private boolean isPopupTrigger(MouseEvent e) {
            if (AppEnvironment.isMacintosh()) {
                if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                    return MacUIUtilities.isPopupEvent(e);
                } else {
                    return false;
                }
            } else {
                return contextMenu.isPopupTrigger(e);
            }
        }

        /**
         * Enables each direct child of the menu. For PlanningTextMenuItem this also makes the item
         * visible again before the menu appears.
         */
        private void enableMenuItems(Container contextMenu) {
            Component[] subComponents = contextMenu.getComponents();
            if (subComponents == null) {
                return;
            }
            for (Component subComponent : subComponents) {
                subComponent.setEnabled(true);
            }
        }
    }


    /**
     * Helper method to get text component for the current tile
     */
    private JComponent getTextComponent(String key, PageTile tile) {
        // Components are found by text kind and then by element index. A tile without an element
        // never has a component, so null is returned.
        Map<Integer, JComponent> components = textComponentMap.get(key);
        if (components == null || tile.getElement() == null) {
            return null;
        }
        return  components.get(tile.getElement().getIdx());
    }

    /**
     * helper method to store text component for the current tile
     */
    private void putTextComponent(String key, PageTile tile,  JComponent component) {
        // The tile must have an element, because its index is the inner key. The inner map for a
        // text kind is created on its first use.
        Map<Integer, JComponent> components = textComponentMap.get(key);
        if (components == null) {
            components = new HashMap<Integer, JComponent>();
            textComponentMap.put(key, components);
        }
        components.put(tile.getElement().getIdx(), component);
    }

    /**
     * helper method to remove text component for the current tile
     */
    private void removeTextComponent(String key, PageTile tile,  JComponent component) {
        // Only reached with a component that getTextComponent found for the same key and tile, so
        // the inner map exists. Only the area the pane covered is repainted.
        if (component != null) {
            Map<Integer, JComponent> components = textComponentMap.get(key);
            components.remove(tile.getElement().getIdx());
            Rectangle bounds = component.getBounds();
            remove(component);
            repaint(bounds);
        }
    }

    /** remove all components on the canvas */
    public void removeAllTextComponents() {
        // Clears the cache and removes every child of this panel; the next paint creates panes
        // again for boxes inside the clip.
        textComponentMap.clear();
        removeAll();
        repaint();
    }


    /**
     * The band is 12 px high and as wide as the outer bounds minus the horizontal tile margin. The
     * localized header is drawn at baseline 10 after translating into the band. Translating back
     * afterwards keeps later drawing in panel coordinates.
     */
    private void paintTextBoxHeader(Graphics g, PageTile pageTile, String headerTextKey, int offset) {
        Rectangle tileOuterBounds = pageTile.getOuterBounds();
        Rectangle tileBounds = pageTile.getBounds();
        Rectangle textBounds = new Rectangle(tileBounds.x, tileOuterBounds.y + tileOuterBounds.height - offset - planningCanvas.getVerticalTileMargin() / 2,
                pageTile.getOuterBounds().width - planningCanvas.getHorizontalTileMargin(), 12);

        if (!g.getClipBounds().intersects(textBounds)) {
            return;
        }

        g.translate(textBounds.x, textBounds.y);
        String header = appSession.getLocalizedString(headerTextKey);
        g.drawString(header, 0, 10);
        g.translate(-textBounds.x, -textBounds.y);
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    /**
     * Only stores the row. invalidateCanvas or validateCanvas has to run afterwards so that the
     * size and the vertical translation follow.
     */
    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    /**
     * The canvas is reset first so that validateCanvas measures a fresh layout.
     */
    public void invalidateCanvas() {
        planningCanvas.reset();
        validateCanvas();
    }

    public Font getPlanningFont() {
        return planningFont;
    }

    /**
     * Recalculate, revalidate and repaint canvas
     */
    private void validateCanvas() {
        // The parent must be set, since both the width in fit mode and the height with all rows
        // read its size. A scale of 0 means fit mode, where the canvas width follows the parent.
        // Otherwise the width is the canvas width plus twice its left and right insets, for
        // example 800 + (10 + 10) * 2 = 840.
        int width;
        if (planningCanvas.getSetScale() == 0) {
            // fixed tile width doesnt matter if scrollpane or horizontal layout
            width = getParent().getWidth();
            planningCanvas.setWidth(width);
        } else {
            // set setWidth by preferredWidth and Insets
            planningCanvas.setup();
            width = planningCanvas.getWidth() + (planningCanvas.getInsets().left + planningCanvas.getInsets().right) * 2; // double insets as space
        }
        int height;
        // With all rows the height is the larger of the parent height and the canvas preferred
        // height, so the panel fills the viewport. With one row it is the row height plus the top
        // inset.
        if (selectedRow == -1) {
            // all rows visible
            height = Math.max(getParent().getHeight(), planningCanvas.getPreferredHeight());
            planningCanvas.setHeight(height);
        } else {
            // only one row visible
            height = planningCanvas.getRowHeight() + planningCanvas.getInsets().top;
            // Shifting the canvas up by the row height times the row index brings that row to the
            // top. Example: height 200 and row 3 give -600.
            planningCanvas.setYTranslation(-planningCanvas.getRowHeight() * selectedRow);
        }
        // Only a real change of size discards text panes and revalidates. The scroll pane then
        // reads the new preferred size, which equals setSize.
        if (width != setSize.width || height != setSize.height) {
            setSize = new Dimension(width, height);
            // remove Textfields since they are placed absolute and no more correct
            removeAllTextComponents();
            revalidate(); // tells scrollpane the new size; since we don't override getMinimumSize (), minimumSize==preferredSize
            repaint();
        }
        // Runs on every call, so the component's real size is always set to the computed size and
        // not to the size the caller asked for.
        super.setSize(setSize);
    }

    /**
     * The requested dimension is never applied itself. Any size different from the stored one
     * triggers a new computation, which sets the computed size instead.
     */
    @Override
    public void setSize(Dimension size) {
        if (!size.equals(setSize)) {
            validateCanvas();
        }
    }

    /**
     * Reports the computed size rather than the current bounds; getPreferredSize returns the same
     * value.
     */
    @Override
    public Dimension getSize() {
        return setSize;
    }

    @Override
    public Dimension getPreferredSize() {
        return getSize();
    }

    /**
     * With a fixed scale the viewport prefers the canvas preferred size plus this panel's insets;
     * in fit mode it uses the computed size.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        if (planningCanvas.getSetScale() != 0) {
            int width = planningCanvas.getPreferredWidth() + getInsets().left + getInsets().right;
            int height = planningCanvas.getPreferredHeight() + getInsets().top + getInsets().bottom;
            return new Dimension(width, height);
        } else {
            return getPreferredSize();
        }
    }

    /**
     * A block scroll moves one full visible height, whatever the orientation or direction.
     */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return visibleRect.height;
    }

    /**
     * Height never follows the viewport, so a canvas taller than the viewport scrolls vertically.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * Width follows the viewport only in fit mode (scale 0), so a horizontal scrollbar appears
     * only with a fixed scale.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return planningCanvas.getSetScale() == 0;
    }

    /**
     * Fixed step of 20 px for every unit scroll.
     */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 20;
    }

    /**
     * Returns null, which means no tooltip, when the canvas has no asset ref tree, the pointer is
     * not over a sub tile, or the tile lacks an asset or element. A configured tooltip expression
     * is tried first, and a non-null result wins. Otherwise one of four localized templates is
     * chosen.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        String tip = null;
        Point loc = event.getPoint();
        if (planningCanvas.getAssetRefTree() == null || planningCanvas.getAssetRefTree().length == 0) {
            return tip;
        }

        Tile tile = planningCanvas.getTileAt(loc, false);

        /* Don't show tips on page tiles */
        if (tile == null || tile.isPageTile()) {
            return tip;
        }

        Asset asset = tile.getAsset();
        AssetElement element = tile.getElement();
        if (asset == null || element == null) {
            return tip;
        }

        Expr tooltipExpr = planningCanvas.getTooltipExpr();
        if (tooltipExpr != null) {
            // The evaluator gets the asset as the root XML, then the element, the element relation
            // (null when absent) and, when present, the first TARGET child relation of the asset
            // in the root asset ref. clear() in finally empties these after every evaluation,
            // including failed ones, so nothing carries over to the next tooltip.
            planningCanvas.getExprEvaluator().putXml("", asset.xml());
            planningCanvas.getExprEvaluator().putXml("asset_element", element.xml());
            planningCanvas.getExprEvaluator().putXml("element_rel", tile.getElementRel() != null ? tile.getElementRel().xml() : null);

            //get root element_rel object of currentAsset
            ChildAssetElementRel issueElementRel = planningCanvas.getRootAssetRef().struct().
                    getChildAssetElementRelIter(asset.getId(), 0, AssetTyping.AssetRelType.TARGET).first();
            if (issueElementRel != null) {
                planningCanvas.getExprEvaluator().putXml("root_element_rel", issueElementRel.xml());
            }

            try {
                Object value = planningCanvas.getExprEvaluator().evalExpr(tooltipExpr);
                if (value != null) {
                    return value.toString();
                }
            } catch (Exception e) {
                // Evaluation errors are logged and fall through to the standard tooltip below,
                // just like a null result does.
                logger.warning("Error while evaluating formula: " + e);
                logger.log(Level.FINER, "Error while evaluating formula", e);
            } finally {
                planningCanvas.getExprEvaluator().clear();
            }
        }

        // The type name stays empty when the cached tables hold no type definition for the asset
        // type.
        String assetType = "";
        AssetTypedef typeDef = appSession.getCachedTables().getEntry(AssetTypedef.newPk(asset.getType()));
        if (typeDef != null) {
            assetType = typeDef.getName(typeDef.getAssetType());
        }
        String rootAssetName = asset.getName();
        String xVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementXOffset());
        String yVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementYOffset());
        String widthVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementWidth());
        String heightVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementHeight());
        String domain = planningCanvas.getElementOutputChannelName(element);
        int paging = element.getPaging();
        // An output channel name and a paging above -1 choose between four templates. Example: a
        // domain plus paging 2 uses the domain-paging key with eight arguments; no domain and
        // paging -1 use the plain key with six.
        if (domain != null && paging > -1) {
            tip = appSession.getLocalizedString("planningwindow-tooltip-domain-paging",
                    assetType, rootAssetName, xVal, yVal, widthVal, heightVal, domain, paging);
        } else if (domain != null) {
            tip = appSession.getLocalizedString("planningwindow-tooltip-domain",
                    assetType, rootAssetName, xVal, yVal, widthVal, heightVal, domain);
        } else if (paging > -1) {
            tip = appSession.getLocalizedString("planningwindow-tooltip-paging",
                    assetType, rootAssetName, xVal, yVal, widthVal, heightVal, paging);
        } else {
            tip = appSession.getLocalizedString("planningwindow-tooltip",
                    assetType, rootAssetName, xVal, yVal, widthVal, heightVal);
        }

        return tip;
    }

    /**
     * Reacts to selection changes by discarding the text panes, ignoring refresh events.
     */
    class TileSelectionListenerImpl implements TileSelectionListener {
        @Override
        public void selectionAdded(Tile[] tiles) {
            repaintTiles(tiles);
        }

        @Override
        public void selectionRemoved(Tile[] tiles) {
            repaintTiles(tiles);
        }

        @Override
        public void selectionRefresh() {
        }

        /**
         * Empty or null arrays are ignored; any other change removes every text pane, and that
         * removal repaints the whole panel.
         */
        private void repaintTiles(Tile[] tiles) {
            if (tiles == null || tiles.length == 0) {
                return;
            }
            removeAllTextComponents();
        }
    }

    /**
     * Expects the Tile[] returned by getDragItems; an array of any other runtime type fails the
     * cast.
     */
    @Override
    public Transferable createTransferable(Object[] items) {
        Tile[] tiles = (Tile[]) items;
        return new TileTransferable(tiles);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    public AppWindow getWindow() {
        return component.getController().getAppWindow();
    }

    /**
     * Rubber-band selection is turned off while drag and drop is disabled or a model update is
     * running.
     */
    public boolean isSelectionRectangleDisabled() {
        PlanningModel model = component.getModel();
        if (component.isDisabledDnd() || model.isUpdateInProgess()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null, so no drag starts, when drag and drop is disabled, the planning is read-only
     * or not target planning, or an update is running. Otherwise it starts from the tile under the
     * origin.
     */
    @Override
    public Object[] getDragItems(Point dragOrigin) {
        PlanningModel model = component.getModel();
        if (component.isDisabledDnd() || model.isReadOnlyPlanning() ||
                !model.isTargetPlanning() || model.isUpdateInProgess()) {
            return null;
        }
        // the call below returns a Tile. The behaviour
        // changes if we have the setting page selection mode. We need to check this.
        Tile tile = planningCanvas.getTileAt(dragOrigin);

        // In sub-tile mode an already selected tile under the origin is preferred, so a
        // multi-selection can be dragged from any of its members and not only from the topmost
        // tile.
        if (!planningCanvas.isPrefMainSelectionMode()) {
            // check if there is any other selected tile in this dragOrigin
            for (Tile selectedTile : component.getSelectedTiles()) {
                if (selectedTile.getBounds().contains(dragOrigin)) {
                    tile = selectedTile;
                    break; // any selected tile will do
                }
            }
        }
        // The drag is refused if there is no tile, the component rejects selecting it, the origin
        // lies outside its bounds, or the tile is not detachable or is move-locked.
        if (tile == null || !component.checkTileSelection(tile) || !tile.getBounds().contains(dragOrigin) ||
                !PlanningUtil.isDetachable(tile) || PlanningUtil.isMoveLocked(tile)) {
            return null;
        }

        /* When we are selecting multiple assets we will need to
           select all elements of that asset in the canvas pane,
           not just one.*/

        boolean done = false;
        // In sub-tile mode, grabbing an unselected tile of an asset that has no selected tile yet
        // replaces the selection with every sub tile of that asset, so all its elements move
        // together.
        if ((!planningCanvas.isPrefMainSelectionMode()) && (tile.getElement() != null) && (!planningCanvas.isSelected(tile))) {
            long assetId = tile.getElement().getAssetId();

            Tile[] selectedTiles = component.getTileSelection().getTiles();
            boolean foundElementOfSameAsset = false;
            if (selectedTiles != null) {
                for (Tile t : selectedTiles) {
                    if (t.getElement() != null && t.getElement().getAssetId() == assetId) {
                        foundElementOfSameAsset = true;
                        break;
                    }
                }
            }

            if (!foundElementOfSameAsset) {
                List<Tile> allTilesOfAsset = new ArrayList<Tile>();

                for (Tile t : component.getModel().getSubTiles()) {
                    if (t.getElement() != null && t.getElement().getAssetId() == assetId) {
                        allTilesOfAsset.add(t);
                    }
                }

                component.setSelection(allTilesOfAsset.toArray(new Tile[allTilesOfAsset.size()]));
                done = true;
            }
        }

        // Otherwise an unselected tile becomes the only selection, while grabbing an already
        // selected tile keeps the whole current selection for the drag.
        if (!done && !planningCanvas.isSelected(tile)) {
            component.clearSelection();
            component.setSelection(new Tile[] { tile });
        }

        Tile[] selectedTiles = component.getSelectedTiles();

        // In main selection mode any sequence-locked element in the selection cancels the drag by
        // returning null. The selection change made above stays in place.
        if (planningCanvas.isPrefMainSelectionMode()) {
            // if a selected tile is sequence locked don't DnD
            for (Tile t : selectedTiles) {
                if (t.getElement() != null && t.getElement().isSequenceLocked()) {
                    selectedTiles = null;
                    break; // no DnD possible
                }
            }
        }

        // The rubber band is cleared and the drag marked active; handleDrop resets the flag at the
        // start of every drop.
        selectionRectangle = null;
        component.setDragActive(true);
        return selectedTiles;
    }

    @Override
    public Object getItemAt(int x, int y) {
        return planningCanvas.getTileAt(new Point(x, y));
    }

    @Override
    public Rectangle getItemBounds(Object item) {
        return ((Tile) item).getBounds();
    }

    /**
     * Skipped when the DnD context has no transferable. External drags, meaning anything without
     * the tile flavor, only toggle the cue rectangle: it shows where no tile is under the point
     * and hides at negative coordinates. The tile drop cue is always cleared for them.
     */
    @Override
    public void handleDrag(int x, int y) {
        Transferable t = DnDContext.getTransferable();
        if (t == null) {
            return;
        }

        boolean internalDnDOperation = isInternalDnDOperation(t);
        if (!internalDnDOperation) {
            if (x < 0 || y < 0) {
                setShowCueRectangle(false);
            } else {
                // external DnD => check if we are over a tile
                Point dragLoc = new Point(x, y);
                Tile targetTile = planningCanvas.getTileAt(dragLoc, false);
                if (targetTile == null) {
                    setShowCueRectangle(true);
                } else {
                    setShowCueRectangle(false);
                }
            }
            setCueDropIndex(-1, false);
            return;
        }

        // internal DnD operation
        if (x >= 0 && y >= 0) {
            // For internal drags the model maps the tile under the pointer to the drop target
            // valid for the first selected tile's asset; that target may be null.
            Tile[] selectedTiles = component.getSelectedTiles();
            Point dragLoc = new Point(x, y);
            Tile targetTile = planningCanvas.getTileAt(dragLoc, true); // handle full width
            if (targetTile != null && selectedTiles.length > 0) {
                targetTile = component.getModel().getDropTargetElement(targetTile, selectedTiles[0].getAsset());
            }
            if (targetTile != null && selectedTiles.length > 0) {
                int targetTileIndex = planningCanvas.getPageTileIndex(targetTile);
                boolean isOnRightHalf = false;
                // The pointer is on the right half from the midpoint on. Example: a tile at x=100
                // with width 80 gives the right half for x >= 140. Only page tile drags show the
                // tile drop cue.
                if (dragLoc.x >= targetTile.getBounds().x + targetTile.getBounds().width / 2) {
                    isOnRightHalf = true;
                }
                Tile selectedTile = selectedTiles[0];
                if (selectedTile.isPageTile()) {
                    // only for pagetile movement, we show drop cue
                    setCueDropIndex(targetTileIndex, isOnRightHalf);
                }
            }
            // With no valid target the cue rectangle is shown instead, and switching it on also
            // clears the tile drop index.
            if (targetTile == null) {
                setShowCueRectangle(true);
            }
        } else {
            // Negative coordinates mean the drag has left the panel: the internal target
            // highlight, the cue rectangle and the drop index are all cleared.
            if (planningCanvas.getSelectedInternalTarget() != null) {
                planningCanvas.setSelectedInternalTarget(null);
                repaint();
            }
            setShowCueRectangle(false);
            setCueDropIndex(-1, false);
        }
    }

    /**
     * The drag flag is reset first so it is cleared even when the drop is refused. Both kinds of
     * drop discard the text panes before tiles change. Any Throwable reloads the model's asset
     * tree and shows an exception dialog, and the method then returns false.
     */
    @Override
    public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
        component.setDragActive(false);
        if (component.isReadOnly()) {
            return false;
        }
        mouseListener.setLastDropTime();

        PlanningModel model = component.getModel();
        try {
            // Internal drops need a writable target planning with no update running; external
            // drops skip those checks here and do their own.
            boolean internalDnDOperation = isInternalDnDOperation(transferable);
            if (internalDnDOperation) {
                if (model.isReadOnlyPlanning() || !model.isTargetPlanning() || model.isUpdateInProgess()) {
                    return false;
                }
                removeAllTextComponents();
                return handleInternalDrop(transferable, new Point(x, y), modifiers);
            }
            // handle external drop
            removeAllTextComponents();
            return handleExternalDrop(transferable, new Point(x, y), modifiers);
        } catch (Throwable e) {
            model.restoreAssetTree(); // we have an error, so reload the
            // asset tree
            ExceptionDialog.showDialog(component.getController().getAppWindow(), e, "Drag&Drop", logger);
        }

        return false;
    }

    /**
     * A drag is internal exactly when the transferable offers the tile flavor. Asset query,
     * template and file drags are all external.
     */
    private boolean isInternalDnDOperation(Transferable t) {
        // check if this DnD operation transfers tiles
        DataFlavor[] flavors = t.getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(TileTransferable.TILE_DATA_FLAVOR)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean useActualDropLocationInDestination() {
        return true;
    }

    @Override
    public boolean useVisibleRectangleForDragImage() {
        return false;
    }

    /**
     * Returns null if the tile flavor cannot be read or yields no tiles. Each tile with any
     * ancestor in the list, at any level up, is removed so it is not processed twice. The list is
     * walked backwards so removals do not shift indices not yet visited. Example: [page P, sub S
     * of P] becomes [P].
     */
    private Tile[] getDraggedTiles(Transferable t) {
        Tile[] draggedTiles = null;
        try {
            draggedTiles = (Tile[]) t.getTransferData(TileTransferable.TILE_DATA_FLAVOR);
        } catch (Exception e) {
            return null;
        }
        if ((draggedTiles == null) || (draggedTiles.length == 0)) {
            return null;
        }

        List<Tile> tileList = new ArrayList<Tile>(Arrays.asList(draggedTiles));

        // remove child tiles if parent tile is also in array (to avoid duplicate processing)
        for (int i = tileList.size() - 1; i >= 0; i--) {
            Tile tile = tileList.get(i);

            for (Tile parentTile = tile.getParentTile(); parentTile != null; parentTile = parentTile.getParentTile()) {
                boolean foundParent = false;
                for (int j = 0; j < tileList.size(); j++) {
                    if ((i != j) && (tileList.get(j) == parentTile)) {
                        foundParent = true;
                        break;
                    }
                }
                if (foundParent) {
                    tileList.remove(i);
                    break;
                }
            }
        }

        return tileList.toArray(new Tile[tileList.size()]);
    }

    /**
     * Only internal drags of non-page tiles get a snapped location. The magnetic mm offset is
     * converted to pixels and added to the drag image position: drag bounds at (200,150) and an
     * offset of (3,-2) px give (203,148). Page tile moves return null and use the tile drop cue
     * instead.
     */
    @Override
    public Point getActualDropLocation(Transferable t, Rectangle dragBounds, Point dragLoc) {
        // Set Actual DropLocation only for internal DnD movements
        if (t == null || !isInternalDnDOperation(t)) {
            return null;
        }

        Tile[] dropTiles = getDraggedTiles(t);
        if ((dropTiles == null) || (dropTiles.length == 0)) {
            return null;
        }

        Tile[] selectedTiles = component.getSelectedTiles();
        if (selectedTiles.length == 0) {
            return null;
        }

        // if moving PageTile(s) => don't set setActualDropLocation()
        if (!selectedTiles[0].isPageTile()) {
            DropTileInfo dti = getDropTileInfo(dragBounds, dragLoc, dropTiles);
            if (dti == null) {
                return null;
            }

            Point pxDiff = planningCanvas.convertMMToPixel(dti.diffLoc);
            Point actualDragLoc = new Point(dragBounds.getLocation());
            actualDragLoc.x += pxDiff.x;
            actualDragLoc.y += pxDiff.y;
            return actualDragLoc;
        }

        return null;
    }

    /**
     * Finds the dragged tile under the cursor by mapping the cursor from drag image space back
     * onto the tiles' original union bounds. Example: union at (100,100), drag image at (300,250)
     * and cursor (320,260) give the probe point (120,110).
     */
    private DropTileInfo getDropTileInfo(Rectangle dragBounds, Point dragLoc, Tile[] dropTiles) {
        Rectangle dropTileBounds = getTileBounds(dropTiles);
        Point dragOffset = DnDContext.getDragImageOffset();

        // get drag tile under drag cursor
        Tile tileUnderCursor = null;
        Point p = new Point(dragLoc);
        p.x -= dragBounds.x - dropTileBounds.x;
        p.y -= dragBounds.y - dropTileBounds.y;
        for (Tile tile : dropTiles) {
            if (tile.getBounds().contains(p)) {
                tileUnderCursor = tile;
                break;
            }
        }
        if (tileUnderCursor == null) {
            return null;
        }

        // calculate rect of the drag tile that is under the drag cursor
        Rectangle newRect = (Rectangle) tileUnderCursor.getBounds().clone();
        int dx = tileUnderCursor.getBounds().x - dropTileBounds.x;
        int dy = tileUnderCursor.getBounds().y - dropTileBounds.y;
        newRect.x = dragLoc.x + dragOffset.x + dx;
        newRect.y = dragLoc.y + dragOffset.y + dy;

        // get drop tile under drag cursor
        final Point tileDropLoc = new Point(newRect.x + newRect.width / 4, newRect.y + newRect.height / 2);
        Tile dropTargetTile = planningCanvas.getTileAt(tileDropLoc, dropTiles, true);
        if (dropTargetTile == null) {
            return null;
        }
        dropTargetTile = component.getModel().getDropTargetElement(dropTargetTile, dropTiles[0].getAsset());

        // convert new rect to mm and get magnetic point
        Rectangle2D.Double mmRect = planningCanvas.convertPixelToMmBounds(newRect, dropTargetTile, tileUnderCursor.getElementWidth(), tileUnderCursor.getElementHeight());
        Point2D diffLoc = planningCanvas.getMagneticMmRectangle(mmRect, dropTargetTile);
        DropTileInfo dti = new DropTileInfo();
        dti.diffLoc = diffLoc;
        return dti;
    }

    /**
     * Carries the mm offset from getDropTileInfo to getActualDropLocation and handleInternalDrop.
     */
    private static class DropTileInfo {

        public Point2D diffLoc;
    }

    @Override
    public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
        return null;
    }

    /**
     * Handles three cases. Page tiles dropped on a page tile are reordered. Tiles without a parent
     * are placed as new elements. Sub tiles are moved one by one with a shared magnetic offset and
     * then stored together.
     */
    private boolean handleInternalDrop(Transferable transferable, Point dropLoc, int modifiers) throws PlanningException {
        PlanningModel model = component.getModel();
        Tile[] dropTiles = getDraggedTiles(transferable);
        if ((dropTiles == null) || (dropTiles.length == 0)) {
            return false;
        }
        // tiles dragged from another planning canvas are recreated for this canvas
        if (!planningCanvas.equals(dropTiles[0].getPlanningCanvas())) {
            // Tiles from another canvas are rebuilt with the same element and asset on this
            // canvas, so bounds and unit conversions below use this canvas.
            for (int ii = 0; ii < dropTiles.length; ii++) {
                Asset dropAsset = dropTiles[ii].getAsset();
                dropTiles[ii] = new Tile(dropTiles[ii].getElement(), dropAsset, planningCanvas);
            }
        }

        Point dragOffset = DnDContext.getDragImageOffset();

        Tile targetTile = planningCanvas.getTileAt(dropLoc);
        // Page move: the model's drop target must exist and allow the asset type. Dropping at or
        // past the target's midpoint targets the following page tile instead. After the move the
        // internal highlight is cleared and the canvas is reset so its layout is rebuilt.
        if (dropTiles[0].isPageTile() && targetTile != null && targetTile.isPageTile()) {
            // pagetile movement
            targetTile = model.getDropTargetElement(targetTile, dropTiles[0].getAsset());
            if (targetTile == null) {
                return false;
            }
            if (!model.hasPlanningPermissionOnTarget(dropTiles[0].getAsset().getType(), targetTile)) {
                return false;
            }
            boolean isInsertAfterTile = dropLoc.x >= (targetTile.getBounds().x + targetTile.getBounds().width / 2);
            if (isInsertAfterTile) {
                targetTile = planningCanvas.getNextPageTile(targetTile);
            }
            model.movePageTileTo(dropTiles, targetTile);
            planningCanvas.setSelectedInternalTarget(null);
            repaint();
            planningCanvas.reset();
        } else {
            if (targetTile == null) {
                return false;
            }
            // Dragged tiles without a parent count as new placements; tiles with a parent are
            // moves of elements already placed.
            boolean isInsert = dropTiles[0].getParentTile() == null;
            AssetElement[] dropElements = null;
            if (isInsert) {
                dropElements = new AssetElement[dropTiles.length];
                for (int ii = 0; ii < dropTiles.length; ii++) {
                    dropElements[ii] = dropTiles[ii].getElement();
                }
                // The model can refuse the whole placement of these elements before anything is
                // changed.
                if (!model.checkMultiplePlacements(dropElements)) {
                    return false;
                }
                Tile tile = dropTiles[0];
                Rectangle newRect = (Rectangle) tile.getBounds().clone();
                // Existing tiles keep the point where they were grabbed through the drag image
                // offset. Temp tiles are centred on the cursor: width 80 and height 40 at cursor
                // (300,200) give the top-left corner (260,180).
                if (!tile.isTempTile()) {
                    newRect.x = dropLoc.x + dragOffset.x;
                    newRect.y = dropLoc.y + dragOffset.y;
                } else {
                    // temp tiles (new tiles): place tile center below cursor
                    newRect.x = dropLoc.x - (tile.getBounds().width / 2);
                    newRect.y = dropLoc.y - (tile.getBounds().height / 2);
                }

                targetTile = component.getModel().getDropTargetElement(targetTile, tile.getAsset());
                // convert new rect to mm and get magnetic point

                Rectangle2D.Double mmRect = planningCanvas.convertPixelToMmBounds(newRect, targetTile, tile.getElementWidth(),
                        tile.getElementHeight());
                planningCanvas.getMagneticMmRectangle(mmRect, targetTile);

                // Holding ALT always skips pagination. Without ALT, pagination runs whenever
                // PaginateNew.check accepts the dropped elements; only the other path has the
                // model place the elements at the chosen target.
                PaginateNew paginateNewManager = new PaginateNew(component);

                // paginate unless ALT is held and pagination applies to the dropped elements
                if (((modifiers & InputEvent.ALT_DOWN_MASK) == 0) && paginateNewManager.check(dropElements)) {
                    // paginate drop of temp tiles
                    paginateNewManager.exec(targetTile, dropElements);
                } else {
                    // no paginate: let model place the elements
                    model.placeTargetElements(targetTile, dropElements, null, null, null);
                    newRect = planningCanvas.convertMmToPixelBounds(mmRect, targetTile);
                }
                repaint();
            } else {
                // test all dropTiles to dropTarget
                Rectangle dragBounds = new Rectangle(dropLoc.x + DnDContext.getDragImageOffset().x,
                        dropLoc.y + DnDContext.getDragImageOffset().y,
                        DnDContext.getDragImage().getWidth(null),
                        DnDContext.getDragImage().getHeight(null));
                // For moves the drag bounds are rebuilt from the drop point, the drag image offset
                // and the drag image size. One magnetic offset, taken from the tile under the
                // cursor, is then applied to every dropped tile, which keeps their layout relative
                // to each other.
                DropTileInfo dti = getDropTileInfo(dragBounds, dropLoc, dropTiles);
                if (dti == null) {
                    return false;
                }

                Rectangle dropTileBounds = getTileBounds(dropTiles);
                Set<Tile> changedTiles = new HashSet<Tile>();
                Set<AssetRef> changedAssets = new HashSet<AssetRef>();

                // create horizontal boundary for tile drop region vs. between rows positioning
                boolean moreThanOneRow = dragBounds.height > planningCanvas.getRowHeight() ||
                        Math.abs(dropLoc.y - dropTileBounds.y) > planningCanvas.getRowHeight();
                // A drag counts as spanning rows when the image is taller than a row or the drop
                // lies more than one row height from the tiles' original top. Only then may a tile
                // that crosses the left or right edge wrap to another row.
                int maxWidth = planningCanvas.getWidth();
                for (Tile tile : dropTiles) {
                    Rectangle tileBounds = tile.getBounds();
                    Rectangle2D.Double newRect = new Rectangle2D.Double(tileBounds.getX(), tileBounds.getY(), tileBounds.getWidth(), tileBounds.getHeight());
                    Point2D.Double pxDiff = planningCanvas.convertMMToPixelDouble(dti.diffLoc);
                    // Each tile keeps its offset from the group's union bounds: new position =
                    // drop point + magnetic px offset + drag image offset + (tile position - union
                    // position).
                    int dx = tile.getBounds().x - dropTileBounds.x;
                    int dy = tile.getBounds().y - dropTileBounds.y;
                    newRect.x = dropLoc.x + pxDiff.x + dragOffset.x + dx;
                    newRect.y = dropLoc.y + pxDiff.y + dragOffset.y + dy;

                    Tile parentPageTile = tile;
                    while (parentPageTile.getParentTile() != null) {
                        parentPageTile = parentPageTile.getParentTile();
                    }

                    // get drop tile under drag cursor
                    Point tileDropLoc = new Point(
                            (int) Math.round(newRect.x + newRect.width / 4.0),
                            (int) Math.round(newRect.y + newRect.height / 2.0));

                    // Left overflow wraps to the end of the previous row, at least one tile width
                    // inside. Example: width 1000, insets 10 and 10, tile width 120, x = -30 gives
                    // 980 + min(-120, -30) = 860. Right overflow moves to the next row at the left
                    // inset plus the overshoot plus 5 px.
                    if (moreThanOneRow && newRect.x < 0) {
                        // the tile is moved over the left border of window
                        newRect.x = maxWidth - planningCanvas.getInsets().right - planningCanvas.getInsets().left +
                                Math.min(-planningCanvas.getTileWidth(), newRect.x);
                        newRect.y -= planningCanvas.getRowHeight();
                        tileDropLoc = new Point(
                                (int) Math.round(newRect.x + newRect.width / 4.0),
                                (int) Math.round(newRect.y + newRect.height / 2.0));
                    } else if (moreThanOneRow && newRect.x + newRect.width > maxWidth) {
                        // the tile is moved over the right border of window
                        newRect.x = planningCanvas.getInsets().left + newRect.x - maxWidth + 5;
                        newRect.y += planningCanvas.getRowHeight();
                        tileDropLoc = new Point(
                                (int) Math.round(newRect.x + newRect.width / 4.0),
                                (int) Math.round(newRect.y + newRect.height / 2.0));
                    }

                    // A tile with no target is skipped with a warning. A target without planning
                    // permission ends the drop at once, and the moves already collected for
                    // earlier tiles are then not stored.
                    Tile mainTargetTile = planningCanvas.getTileAt(tileDropLoc, dropTiles, true);
                    if (mainTargetTile == null) {
                        logger.warning("No target tile for dropped tile");
                        continue;
                    }
                    mainTargetTile = component.getModel().getDropTargetElement(mainTargetTile, tile.getAsset());
                    if (!model.hasPlanningPermissionOnTarget(tile.getAsset().getType(), mainTargetTile)) {
                        return false;
                    }
                    // convert new rect to mm

                    Rectangle2D.Double mmRect = planningCanvas.convertPixelToMmBounds(newRect, mainTargetTile, tile.getElementWidth(),
                            tile.getElementHeight());

                    // Moves are only collected into changedTiles and changedAssets here;
                    // storeTileChanges persists them all at once after the loop.
                    model.moveTileToWithoutSave(mainTargetTile, Collections.singletonList(tile), Collections.singletonList(mmRect), changedTiles, changedAssets);
                }
                model.storeTileChanges(changedTiles, changedAssets, null);

                repaint();
            }
        }

        return true;
    }


    /**
     * Union of all tile bounds; at least one tile is required. Example: (0,0,50,40) joined with
     * (60,10,50,40) gives (0,0,110,50).
     */
    private Rectangle getTileBounds(Tile[] tiles) {
        if (tiles == null || tiles.length == 0) {
            throw new IllegalArgumentException("no tiles");
        }
        Rectangle bounds = tiles[0].getBounds();
        for (int i = 1; i < tiles.length; i++) {
            bounds = bounds.union(tiles[i].getBounds());
        }
        return bounds;
    }

    /**
     * The target is looked up in sub-tile mode so the drop lands on an element. The user's mode is
     * restored in finally, even if the lookup throws.
     */
    private boolean handleExternalDrop(Transferable transferable, Point dropLoc, int modifiers) throws Throwable {
        // make sure we get target tile only in internal targetSelector mode
        // so the view doesn't need to be disturbed.
        boolean isMainSelectionMode = planningCanvas.isPrefMainSelectionMode();
        Tile targetTile;
        planningCanvas.setPrefMainSelectionMode(false);
        try {
            targetTile = planningCanvas.getTileAt(dropLoc);
        } finally {
            planningCanvas.setPrefMainSelectionMode(isMainSelectionMode);
        }

        // check for asset query transferable
        AssetTransferable assetQueryTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
        // Asset query and template drops go to the component even when no tile is under the drop
        // point. The other drop kinds below need a target tile.
        if (assetQueryTransferable != null) {
            component.executeAssetDrop(transferable, targetTile, modifiers);
            return true;
        }
        // check for TEMPLATE_TREE_NODE_FLAVOR DataFlavor
        if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)) {
            component.executeAssetDrop(transferable, targetTile, modifiers);
            return true;
        }

        if (targetTile == null) {
            return false;
        }

        // check if the target tile has permission for OTHER or AD asset
        if (!component.getModel().hasPlanningPermissionOnTarget(Asset.AssetType.OTHER.getDBValue(), targetTile)
                && !component.getModel().hasPlanningPermissionOnTarget(Asset.AssetType.AD.getDBValue(), targetTile)) {
            return false;
        }

        // check if we have a single file drop
        FileBase[] dropFiles = FlavorUtil.getTransferFiles(transferable,
                AppEnvironment.isWindows() && OutlookDD.isDataAvail());

        // Only a single file that is not a directory is accepted. Several files or a directory
        // return false. On Windows the file lookup also takes OutlookDD data into account when
        // some is available.
        if (dropFiles != null && dropFiles.length == 1 && !dropFiles[0].isDirectory()) {
            logger.info("Drop of file: " + dropFiles[0]);

            AssetRef assetRef = component.getModel().getAssetRefTreeMap().get(targetTile.getAsset().getIdO());

            // The file is assigned to the target tile's element through an action owned by this
            // panel's window. The action gets a UI action controller and a progress listener and
            // reports state to the window's default listener before ActionManager runs it.
            AssignFileToElementAction action = new AssignFileToElementAction(
                    appSession, component.getController().getAppWindow(),
                    assetRef, targetTile.getElement(),
                    ClientFileFactory.getInstance().toFileBase(dropFiles[0]));

            action.setOwner(getWindow());
            action.setActionController(new ActionControllerUI());
            Progress progressListener = component.getContext().getProgressWindow().getProgressListener(action, true);
            action.addStateListener(component.getController().getAppWindow().getDefaultActionStateListener());
            ActionManager.execute(action, progressListener);
            return true;
        }
        return false;
    }

    /**
     * Called when the canvas finishes setup and checked to run on the Event Dispatch Thread. Text
     * panes are removed because the tile positions they were placed for may have changed.
     */
    public void setupDone(PlanningCanvas planningCanvas) {
        logger.info("setup of planningcanvas done");
        CSSwingUtilities.checkOnEDTEx();

        // remove Textfields since they may be placed absolute and not more correct
        removeAllTextComponents();
    }

    /**
     * The cue rectangle and the tile drop index exclude each other, so showing the rectangle
     * clears the index. A repaint happens only when the state actually changes, which keeps
     * repeated drag events cheap.
     */
    private void setShowCueRectangle(boolean showCueRectangle) {
        if (showCueRectangle != this.showCueRectangle) {
            if (showCueRectangle) {
                setCueDropIndex(-1, false);
            }
            this.showCueRectangle = showCueRectangle;
            repaint();
        }
    }

    /**
     * Setting a non-negative index hides the cue rectangle. The mutual calls end because each
     * setter returns at once when its state is unchanged. Example: setCueDropIndex(3) calls
     * setShowCueRectangle(false), and turning the rectangle off never calls back.
     */
    private void setCueDropIndex(int cueDropIndex, boolean isOnRightHalf) {
        if (cueDropIndex != this.cueDropIndex || isOnRightHalf != cueDropIsRightHalf) {
            if (cueDropIndex >= 0) {
                setShowCueRectangle(false);
            }
            this.cueDropIndex = cueDropIndex;
            this.cueDropIsRightHalf = isOnRightHalf;
            repaint();
        }
    }

    /**
     * Unregisters this panel from the canvas and clears the canvas's image cache store.
     */
    public void dispose() {
        planningCanvas.removeListener(this);
        planningCanvas.clearImageCacheStore();
    }

    public PlanningCanvas getPlanningCanvas() {
        return planningCanvas;
    }

}
