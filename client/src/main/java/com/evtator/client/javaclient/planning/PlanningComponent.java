/*
 * Shows a planning canvas for one root asset inside a dockable window, and keeps its tile, element
 * and asset selections in step. It also moves tiles by keyboard steps, places dropped assets and
 * templates onto tiles, and builds print documents. init creates the PlanningModel, registers
 * services and selections with the context, builds the panels and attaches two inner listeners. It
 * then opens the root asset through setNewPlanning, taking it from context properties or from the
 * preferences written by savePreferences. Selection edits go through setTileSelection followed by
 * a fire* call, and TileSelectionListenerImpl copies each change into the asset selection, the
 * canvas's selected-tile list and the status bars. Open components are tracked in a static map
 * keyed by root asset and read-only flag, which closeInstance uses and dispose cleans up.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.planning.pagination.PaginateNew;
import com.evtator.client.javaclient.planning.uiactions.NewElementsUIAction;
import com.evtator.client.javaclient.quickview2.QuickViewWindow;
import com.evtator.client.javaclient.uiactions.NewAssetQuickUIAction;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetElementSelectionImpl;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.FilterServiceListener;
import com.evtator.client.support.planning.PageTile;
import com.evtator.client.support.planning.PlanningCanvas;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.support.template.ApplyTemplateActionNew;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.preview.AssetWindow;
import com.evtator.client.uisupport.util.AssetEditPane;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * The planning component.
 */
public class PlanningComponent extends AbstractDockableComponent implements NewAssetQuickUIAction.NewAssetHandler,
        OptionOwnerService, Refreshable {

    /**
     * Keys accepted by getOption. Each one maps to an option object held by the model's planning
     * canvas, and any other key yields null.
     */
    public static final String OPTION_SELECTION_MODE = "selection-mode-main";
    public static final String OPTION_WORKFLOW_STATE = "workflow-mode";
    public static final String OPTION_GUIDES_STATE = "guide-mode";
    public static final String OPTION_PREVIEWS_STATE = "preview-mode";


    public static final String COMPONENT_KEY = "planning";

    /**
     * Context property read in init as the AssetRef to open. When it is absent and the planning is
     * not marked as new, init opens the root asset id that savePreferences stored instead.
     */
    public static final String PROPERTY_ROOT_ASSET_REF = "rootAssetRef";

    /**
     * Context property read in init through TypeConversion.toBoolean. When it is absent, the
     * "readonly" attribute of the instance preferences decides, with false as the default.
     */
    public static final String PROPERTY_READONLY = "readonly";

    /** Property must be boolean. */
    public static final String PROPERTY_ROOT_IS_NEW_PLANNING = "isNewPlanning";

    /** Property for the regional variant key for sub elements that will always be selected after opening the planning. */
    public static final String PROPERTY_SEL_REGIONAL_VARIANT_KEY = "regionalVariantKey";

    protected static final transient Logger logger = Logger.getLogger(PlanningComponent.class.getName());


    /**
     * Every use tests this for null first. When it is set, refreshWin pushes the root asset into
     * it, applicationEvent re-runs its setup, and dispose saves its divider location.
     */
    private AssetEditPane assetEditPane;

    /**
     * Built by initMainPanel, which init calls before the context menu is installed on it. Focus,
     * repaint and scroll calls elsewhere assume it exists, so those methods must not run before
     * init.
     */
    protected PlanningPanel planningPanel;

    /** Needed during drag/drop. */
    private Tile targetTileForDrop;

    /** Buffered changes of drag&drop actions. */
    private List<Tile> moveTileBuffer = new ArrayList<Tile>();

    /** Buffered changes of drag&drop actions. */
    private List<Rectangle2D> moveTileRectBuffer = new ArrayList<Rectangle2D>();


    /** Static instances.*/
    private static Map<String, PlanningComponent> instances = new HashMap<String, PlanningComponent>();


    /** The planning model. */
    protected PlanningModel model;


    /**
     * Notified by fireSelectionAdded, fireSelectionRemoved and fireSelectionUpdate. init registers
     * tileSelectionListenerImpl here, so every fired change also reaches the asset selection, the
     * canvas selection list and the status bar.
     */
    private ThreadSafeListeners<TileSelectionListener> selectionListeners = new ThreadSafeListeners<TileSelectionListener>(
            "TileSelectionListener");

    /**
     * Kept in a field so dispose can unregister the same instance that init registered.
     */
    private TileSelectionListenerImpl tileSelectionListenerImpl;

    /**
     * Kept in a field so dispose can remove the same instance from the model that init added.
     */
    private PlanningTreeChangeListenerImpl planningTreeChangeListenerImpl;

    /** For views and printing: top level elements are either group or alternative, and children have no reached max level*/
    protected boolean isDetailPlanning;

    /** If true, drag and drop is disabled. */
    private boolean isDisabledDnd = false;

    /**
     * Static, so the last type set through setLastNewAssetType is shared by every planning
     * component. newAsset falls back to it when it is called with a null type.
     */
    private static AssetTypedef lastNewAssetType;

    /**
     * Holds the PlanningWindowPropertyChangeListener entries. init creates the list only when none
     * exists yet, so listeners added to an existing list are kept.
     */
    private EventListenerList listeners;

    /**
     * Created lazily on the first keyboard step in moveTileStep and reused for every later step of
     * this component.
     */
    private MoveTileManager moveTileManager;
	/**
	 * Captured once, when the component is constructed; every localized string, preference and
	 * registry lookup below uses this session.
	 */
	protected ApplicationSession appSession = ApplicationSession.getSession();
	/**
	 * Registered with the context in init. setTileSelection keeps it aligned with
	 * elementSelection, and it is the source of truth for getSelectedTiles.
	 */
	private TileSelection tileSelection;
	/**
	 * Mirrors the tile selection as AssetElements. setTileSelection rebuilds it from the non-null
	 * elements of the selected tiles, or clears it when no tile is selected.
	 */
	private AssetElementSelectionImpl elementSelection;
	/**
	 * Derived from tile changes by TileSelectionListenerImpl. setAssetSelection falls back to the
	 * root asset whenever the derived list is empty.
	 */
	private AssetSelectionImpl assetSelection;
	/**
	 * Bottom status line showing the root asset name, the page count and the selection count, as
	 * filled by setStateText.
	 */
	private JLabel statusBarPaneBottomLabel;
	/**
	 * Status strip under the toolbar. setStateText rebuilds its contents on every call, showing
	 * details only when exactly one tile is selected.
	 */
	private JPanel statusBarPaneTop;
	/**
	 * Drag flag that this class only stores and returns, through setDragActive and isDragActive.
	 */
	private boolean dragActive;

    /** creates new PlanningComponent */
    public PlanningComponent() {
        // The root panel uses BorderLayout. initMainPanel adds the scroll pane without a
        // constraint, which places it in the centre; init adds the toolbar and status panels north
        // and south.
        super(new JPanel(new BorderLayout()));
    }


    @Override
    public void init(ComponentContext context) throws Exception {
        // The superclass init must run first, because getContext, used below and inside the
        // registered services, depends on it.
        super.init(context);

        if (this.listeners == null) {
            this.listeners = new EventListenerList();
        }

        // Every component starts as a normal planning; setDetailPlanning can switch it later. The
        // flag changes the window title, the print layout and whether dispose removes the instance
        // entry.
        this.isDetailPlanning = false;

        // The model must exist before initMainPanel, because the planning panel is built around
        // model.getPlanningCanvas().
        this.model = new PlanningModel(context, this.appSession, this);

        // Registering the model and its filter service lets other docked parts of the window look
        // them up through the context.
        context.registerService(PlanningModel.class, this.model);
        context.registerService(FilterService.class, this.model.getFilterService());

        // register the selections
        tileSelection = new TileSelection();
        // The three selections are created and registered before the panels, so every selection
        // method below can assume they are non-null.
        elementSelection = new AssetElementSelectionImpl();
        assetSelection = new AssetSelectionImpl();
        context.registerSelection(assetSelection);
        context.registerSelection(tileSelection);
        context.registerSelection(elementSelection);

        // Lets the context resolve option keys through getOption and route refresh requests to
        // refresh.
        context.registerService(OptionOwnerService.class, this);
        context.registerService(Refreshable.class, this);

        // register filter change listener for filter change events:
        context.registerService(FilterServiceListener.class, new FilterServiceListener() {
            // Only standard filter changes are handled. The title is rebuilt because
            // setWindowTitle appends the filter's title, and the UI actions are re-evaluated for
            // the new filter.
            public void filterChanged(FilterChangeEvent e) {
                if (e.isStandardFilter()) {
                    setWindowTitle(PlanningComponent.this.model.getRootAssetRef());
                    getContext().getUIActionController().updateUIActions();
                }
            }
        });

        // The print document is built lazily, once per print action, by delegating to
        // createPrintDocument.
        context.registerService(PrintDocumentCreator.class, new PrintDocumentCreator() {
            /** Called to dynamically create the printing document.*/
            public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
                return PlanningComponent.this.createPrintDocument(action, isPDFDocument);
            }
        });

        // Builds the centre scroll pane and the space-key binding; it needs the model created
        // above.
        this.initMainPanel();

        // create the tool bar
        JPanel northStatusbarPanel = new JPanel(new BorderLayout());
        // The toolbar goes into its own panel, so that statusBarPaneTop can later sit directly
        // below it in the south slot of that panel.
        context.installToolbar(northStatusbarPanel, BorderLayout.NORTH);

        // create the context menu
        context.installContextMenu(this.planningPanel);

        // create status bar:
        JPanel statusBarPaneBottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Both status widgets have to be created before setStateText runs, because it writes into
        // both of them.
        this.statusBarPaneBottomLabel = new JLabel();
        statusBarPaneBottom.add(this.statusBarPaneBottomLabel);
            this.statusBarPaneTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
            northStatusbarPanel.add(this.statusBarPaneTop, BorderLayout.SOUTH);
        this.getComponent().add(statusBarPaneBottom, BorderLayout.SOUTH);
        this.getComponent().add(northStatusbarPanel, BorderLayout.NORTH);
        // Sets the initial status text. No tile is selected yet, so only the root line can be
        // filled, and it stays empty while the model has no root.
        this.setStateText();

        // Registered before setNewPlanning, so the selection refresh caused by loading the root
        // already updates the asset selection and the status bar.
        this.tileSelectionListenerImpl = this.new TileSelectionListenerImpl();
        this.addTileSelectionListener(this.tileSelectionListenerImpl);

        this.planningTreeChangeListenerImpl = this.new PlanningTreeChangeListenerImpl();
        // Connects model events to window refreshes; it must be attached before the reload in
        // setNewPlanning, or the first load's events would be missed.
        this.model.addPlanningTreeChangeListener(this.planningTreeChangeListenerImpl);

        // Initialize the planning state depending on context properties:
        AssetRef rootAssetRef = (AssetRef) this.getContext().getProperty(this.PROPERTY_ROOT_ASSET_REF);
        // A property converting to true marks a brand-new planning. It suppresses restoring the
        // last root asset from the preferences.
        Object property = this.getContext().getProperty(this.PROPERTY_ROOT_IS_NEW_PLANNING);
        boolean isNewPlanning = false;
        if (property != null) {
            isNewPlanning = TypeConversion.toBoolean(property);
        }
        // Restores the previous root only when no root ref was passed and this is not a new
        // planning.
        if (rootAssetRef == null && (!isNewPlanning)) {
            // restore last opened asset when we have no rootAssetRef
            AXml prefXml = context.getInstancePreferences();
            // savePreferences writes -1 when there was no root, and -1 is also the default here.
            // Only positive ids are restored.
            long rootAssetId = prefXml.getAttrLong("root-asset-id", -1L);
            if (rootAssetId > 0) {
                // The root is fetched synchronously from the client asset cache while init runs.
                rootAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(rootAssetId));
            }
        }
        // An explicit read-only property overrides the value saved from the last session.
        property = this.getContext().getProperty(this.PROPERTY_READONLY);
        boolean readOnly = false;
        if (property != null) {
            readOnly = TypeConversion.toBoolean(property);
        } else { // Restore planning-preferences of last session.
            AXml prefXml = context.getInstancePreferences();
            readOnly = prefXml.getAttrBoolean("readonly", false);
        }

        // reload is true, so the model loads the root. setNewPlanning may still switch to
        // read-only on permission grounds, or return early without loading if planning permission
        // is missing.
        this.setNewPlanning(rootAssetRef, PlanningUtil.getDefaultElementType(appSession), readOnly, true);

        //  The "window asset" is dynamically retrievable even after changes of root asset ref.
        final AssetRef initialRootAssetRef = rootAssetRef;
        // The window asset is resolved on each call. It falls back to the ref init started with
        // while the model has no root, for example after setNewPlanning returned early because
        // permission was missing.
        context.registerService(AssetWindow.class, new AssetWindow() {
            public AssetRef getWindowAssetRef() {
                AssetRef assetRef = model.getRootAssetRef();
                return (assetRef != null) ? assetRef : initialRootAssetRef;
            }
        });
    }

    /** Sets the initial asset selection once the model is initialized. */
    void modelInitialized() {
        // An empty array makes setAssetSelection select the root asset when one exists, and an
        // empty selection otherwise.
        this.setAssetSelection(new AssetSelectionNode[0]);
    }

    @Override
    public void windowRealized() {
        super.windowRealized();

        // Puts the keyboard focus on the canvas panel once the window is realized, so its key
        // handling is active at once.
        this.planningPanel.requestFocusInWindow();
    }

    public void addPlanningWindowPropertyListener(PlanningWindowPropertyChangeListener listener) {
        this.listeners.add(PlanningWindowPropertyChangeListener.class, listener);
    }

    public void removePlanningWindowPropertyListener(PlanningWindowPropertyChangeListener listener) {
        this.listeners.remove(PlanningWindowPropertyChangeListener.class, listener);
    }

    /**
     * Synchronized on this component. getListeners returns a fresh array, so a listener may add or
     * remove listeners while the notification is running.
     */
    public synchronized void notifyPlanningWindowPropertyListeners() {
        for (PlanningWindowPropertyChangeListener l : this.listeners
                .getListeners(PlanningWindowPropertyChangeListener.class)) {
            l.propertyChanged();
        }
    }


    /**
     * Builds keys such as the ref's string form followed by "-true" or "-false". A read-only and a
     * writable window on the same asset therefore get separate entries.
     */
    public static String getInstanceKey(AssetRef rootAssetRef, boolean readOnly) {
        return rootAssetRef + "-" + readOnly;
    }

    /**
     * Closes the registered component for that root and read-only flag. A null ref or an
     * unregistered key does nothing.
     */
    public static void closeInstance(ApplicationSession appSession, AssetRef rootAssetRef, boolean readOnly) {
        if (rootAssetRef != null) {
            PlanningComponent component = instances.get(getInstanceKey(rootAssetRef, readOnly));
            if (component != null) {
                logger.fine("Disposing window instance: " + component);
                component.getController().getAppWindow().close();
            }
        }
    }

    /**
     * The space binding uses WHEN_IN_FOCUSED_WINDOW, so it fires wherever the focus is inside this
     * window, not only when the canvas has it.
     */
    protected void initMainPanel() {
        // setup keyboard QuickView trap and activate it
        InputMap inputMap = getComponent().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getComponent().getActionMap();
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
        String key = "quickview-planning";
        inputMap.put(ks, key);
        actionMap.put(key, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // getAssetSelectionNodes drops the root asset, so a selection holding only the
                // root does not open a quick view.
                if (PlanningComponent.this.getAssetSelectionNodes().length > 0) {
                    QuickViewWindow.createInstance(PlanningComponent.this.assetSelection);
                }
            }
        });

        this.planningPanel = new PlanningPanel(this.model.getPlanningCanvas(), this, appSession);
        // The vertical scrollbar is always shown and the horizontal one never, so the canvas is
        // laid out to the viewport width.
        EScrollPane planningScrollPane = new EScrollPane(this.planningPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Removing Up and Down from the scroll pane keeps them from being handled by its default
        // scrolling bindings.
        UIUtilities.removeKeyBindings(planningScrollPane, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));

        AppletUtil.removeVisualMargin(planningScrollPane);
        getComponent().add(planningScrollPane);
    }

    /**
     * Moves the selected tiles up by one configured step, stopping at the parent's top margin.
     */
    protected void moveTileStepUp() {
        moveTileStep(new StepMover() {
            double minY;
            float mmStepSize;

            public void initialize(Tile parentTile) {
                AssetFormat format = AssetUtil.getAssetFormat(parentTile.getElement());
                if (format != null) {
                    // Without an asset format, the top edge of the parent is the limit.
                    this.minY = format.getMarginTopMm();
                } else {
                    this.minY = 0;
                }
                try {
                    // The step comes from the "@vertical-keyboard-step-mm" planning preference,
                    // "1" by default. A value that does not parse also gives 1, while "0.5" would
                    // give half a millimetre.
                    this.mmStepSize = Float.parseFloat(PlanningUtil.getPlanningPreferences(appSession).get(
                            "@vertical-keyboard-step-mm", "1"));
                } catch (NumberFormatException e) {
                    this.mmStepSize = 1;
                }
            }

            public Rectangle2D.Double move(Rectangle2D.Double mmRect) {
                // check only the top of the rectangle
                double yy = mmRect.y - this.mmStepSize;
                yy = Math.max(yy, this.minY);
                if (yy < mmRect.y) {
                    mmRect.y = yy;
                    return mmRect;
                }

                return null;
            }

        });
    }

    /**
     * Moves the selected tiles left by the horizontal step, stopping at the inside margin of the
     * parent's format.
     */
    protected void moveTileStepLeft() {
        moveTileStep(new StepMover() {
            double minX;
            float mmStepSize;

            public void initialize(Tile parentTile) {
                AssetFormat format = AssetUtil.getAssetFormat(parentTile.getElement());
                if (format != null) {
                    // The inside margin is read with 0.0 as the argument; without a format the
                    // left edge of the parent is the limit.
                    this.minX = format.getMarginInsideMm(0.0);
                } else {
                    this.minX = 0;
                }
                try {
                    this.mmStepSize = Float.parseFloat(PlanningUtil.getPlanningPreferences(appSession).get(
                            "@horizontal-keyboard-step-mm", "1"));
                } catch (NumberFormatException e) {
                    this.mmStepSize = 1;
                }

            }

            public Rectangle2D.Double move(Rectangle2D.Double mmRect) {
                // check only the left side of the rectangle
                double xx = mmRect.x - this.mmStepSize;
                // Clamps the new left edge to minX. Returning null when nothing changed tells
                // moveTileStep to beep instead of issuing a move.
                xx = Math.max(xx, this.minX);
                if (xx < mmRect.x) {
                    mmRect.x = xx;
                    return mmRect;
                }

                return null;
            }

        });
    }

    /**
     * Moves the selected tiles down, stopping where the paper height minus the bottom margin ends,
     * or at the parent element's height when no format exists.
     */
    protected void moveTileStepDown() {
        moveTileStep(new StepMover() {
            double maxY;
            float mmStepSize;

            public void initialize(Tile parentTile) {
                AssetFormat format = AssetUtil.getAssetFormat(parentTile.getElement());
                if (format != null) {
                    this.maxY = format.getPaperHeightMm() - format.getMarginBottomMm();
                } else {
                    this.maxY = parentTile.getElementHeight();
                }
                try {
                    this.mmStepSize = Float.parseFloat(PlanningUtil.getPlanningPreferences(appSession).get(
                            "@vertical-keyboard-step-mm", "1"));
                } catch (NumberFormatException e) {
                    this.mmStepSize = 1;
                }

            }

            public Rectangle2D.Double move(Rectangle2D.Double mmRect) {
                // check only the bottom of the rectangle
                double yy = mmRect.y + mmRect.height + this.mmStepSize;
                yy = Math.min(yy, this.maxY);

                yy = yy - mmRect.height;
                if (yy > mmRect.y) {
                    mmRect.y = yy;
                    return mmRect;
                }

                return null;
            }

        });
    }

    /**
     * Moves the selected tiles right, limited by the paper width minus the outside margin, or by
     * the parent element's width when no format exists.
     */
    protected void moveTileStepRight() {
        moveTileStep(new StepMover() {
            double maxX;
            float mmStepSize;

            public void initialize(Tile parentTile) {
                AssetFormat format = AssetUtil.getAssetFormat(parentTile.getElement());
                if (format != null) {
                    this.maxX = format.getPaperWidthMm() - format.getMarginOutsideMm();
                } else {
                    this.maxX = parentTile.getElementWidth();
                }
                try {
                    this.mmStepSize = Float.parseFloat(PlanningUtil.getPlanningPreferences(appSession).get(
                            "@horizontal-keyboard-step-mm", "1"));
                } catch (NumberFormatException e) {
                    this.mmStepSize = 1;
                }

            }

            public Rectangle2D.Double move(Rectangle2D.Double mmRect) {
                // Same bottom-edge logic as moving down, applied to the right edge. Example: maxX
                // 200, x=185, width 10, step 2: the right edge becomes min(197, 200)=197, and x
                // becomes 187.
                double xx = mmRect.x + mmRect.width + this.mmStepSize;
                xx = Math.min(xx, this.maxX);

                xx = xx - mmRect.width;

                if (xx > mmRect.x) {
                    mmRect.x = xx;
                    return mmRect;
                }
                return null;
            }

        });
    }

    /**
     * Shared driver for the four step movers. It checks the preconditions, derives the limits once
     * from the common parent, then moves each unlocked tile separately.
     */
    private void moveTileStep(StepMover mover) {
        if (this.getSelectedTiles().length == 0) {
            return;
        }

        // A keyboard step during a running model update is refused with a beep.
        if (this.model.isUpdateInProgess()) {
            getComponent().getToolkit().beep();
            return;
        }

        if (this.moveTileManager == null) {
            this.moveTileManager = new MoveTileManager(this.model);
        }
        boolean sameParentForAllTiles = true;
        // check if every selected tile has the same parent:
        Tile parentTile = this.getSelectedTiles()[0].getParentTile();
        if (parentTile == null) {
            // can't move page tile with parent null
            return;
        }
        // Limits and step size are read once, from the shared parent, before any tile is moved.
        mover.initialize(parentTile);
        for (Tile tile : this.getSelectedTiles()) {
            // locked tiles are skipped
            if (tile.getElementRel() == null || !tile.getElementRel().isLocked()) {
                if (!tile.getParentTile().equals(parentTile)) {
                    sameParentForAllTiles = false;
                    break;
                }
            }
        }

        if (sameParentForAllTiles) {

            for (Tile tile : this.getSelectedTiles()) {
                // locked tiles are not moved
                if (tile.getElementRel() == null || !tile.getElementRel().isLocked()) {

                    // The rectangle uses the tile's element coordinates, the same millimetre space
                    // as the format margins used by the movers.
                    Rectangle2D.Double mmRect = new Rectangle2D.Double(tile.getElementXOffset(), tile
                            .getElementYOffset(), tile.getElementWidth(), tile.getElementHeight());

                    // The mover changes and returns the same rectangle, or returns null when the
                    // tile already touches its limit.
                    mmRect = mover.move(mmRect);
                    if (mmRect != null) {
                        try {
                            // Each tile moves in its own manager call. A PlanningException shows a
                            // dialog, and the loop goes on with the remaining tiles.
                            this.moveTileManager.moveTile(tile, mmRect, parentTile);
                        } catch (PlanningException e) {
                            ExceptionDialog.showDialog(this.getController().getAppWindow(), e, null, logger);
                        }
                    } else {
                        // Beeps once for each tile that could not move, so a multi-selection
                        // against a limit may beep several times.
                        this.getComponent().getToolkit().beep();
                    }
                }
            }

        } else {
            logger.info("Selected tiles have different parents, aborting action...");
        }
    }

    /**
     * Passes the tile buffer and the rectangle buffer in one model call, using the first buffered
     * tile's parent for the whole batch.
     */
    protected void applyBufferedTileMovements() {
        if (this.moveTileBuffer == null || this.moveTileBuffer.size() == 0) {
            return;
        }
        try {
            this.model.moveTileUpDown(this.moveTileBuffer.get(0).getParentTile(), this.moveTileBuffer,
                    this.moveTileRectBuffer);
            // The buffers are replaced before fireModelChanged. If that event comes back into
            // modelChanged, the repeated call finds empty buffers and returns at once.
            this.moveTileBuffer = new ArrayList<Tile>();
            this.moveTileRectBuffer = new ArrayList<Rectangle2D>();

            this.model.fireModelChanged(true);
        } catch (PlanningException e) {
            // On failure the buffers are kept and only a warning is logged, so the next
            // modelChanged call tries the same moves again.
            logger.warning("Error moving tiles: " + e.getMessage());
        }
    }

    /** Returns true if at least one tile is selected. */
    public boolean isContextMenuEnabled() {
        Tile[] tiles = getSelectedTiles();
        return tiles.length > 0;
    }

    protected void initPlanningProperties(PlanningCanvas planningCanvas) {
        // A null preview mode is passed straight to the canvas.
        planningCanvas.setPreviewMode(null);
    }

    /**
     * Rebuilds both status texts from the current selection; it is called after every selection
     * change and refresh.
     */
    public void setStateText() {
        String text = "";
        String rootAssetName = "";
        Tile[] selectedTiles = getSelectedTiles();
        int selectionCount = selectedTiles.length;

        // The root line stays empty while no root asset is loaded. Otherwise it shows the root
        // name, the canvas page count and the number of selected tiles.
        if (this.model.getRootAssetRef() != null) {
            rootAssetName = this.model.getRootAssetRef().getAsset().getName();
            text = this.appSession.getLocalizedString("planningwindow-state1", new Object[] { rootAssetName,
                    new Integer(this.model.getPlanningCanvas().getPageTileCount()), new Integer(selectionCount) });
        }
        this.statusBarPaneBottomLabel.setText(text);

        text = "";
        Icon icon = null;
        // Several selected tiles show a fixed multi-selection text without an icon.
        if (selectionCount > 1) {
            text = this.appSession.getLocalizedString("planningwindow-state2-multi", new Object[0]);
        } else if (selectionCount == 1) {
            Tile tile = getSelectedTiles()[0];
            Asset asset = tile.getAsset();
            // A single tile without an asset shows an empty line; otherwise its position and size
            // are formatted with the canvas number formatter.
            if (asset != null) {
                String assetName = asset.getName();
                String xVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementXOffset());
                String yVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementYOffset());
                String widthVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementWidth());
                String heightVal = PlanningCanvas.NUMBERFORMATTER.format(tile.getElementHeight());
                // When the canvas reports an output channel name for the element, the text variant
                // with the domain is used.
                String domain = this.model.getPlanningCanvas().getElementOutputChannelName(tile.getElement());
                if (domain != null) {
                    text = this.appSession.getLocalizedString("planningwindow-state2-domain", new Object[] {assetName,
                            xVal, yVal, widthVal, heightVal, domain });
                } else {
                    text = this.appSession.getLocalizedString("planningwindow-state2", new Object[] {assetName, xVal,
                            yVal, widthVal, heightVal });
                }
                icon = JavaClientApplication.getInstance().getIcon(asset);

            }
        }
        // The strip is emptied and refilled on each call, so exactly one state label remains after
        // any number of updates.
        this.statusBarPaneTop.removeAll();
        // A 22-pixel vertical strut keeps the strip's height fixed when the label text is empty.
        this.statusBarPaneTop.add(Box.createVerticalStrut(22), BorderLayout.EAST);
        AppletUtil.removeVisualMargin(this.statusBarPaneTop);

        JLabel stateLabel = new JLabel(text, icon, SwingConstants.LEFT);
        this.statusBarPaneTop.add(stateLabel);
        this.statusBarPaneTop.revalidate();
        this.statusBarPaneTop.repaint();
    }


    public boolean isReadOnly() {
        // Reports false before init has created the model.
        return this.model != null && this.model.isReadOnlyPlanning();
    }

    public PlanningModel getModel() {
        return this.model;
    }

    /**
     * Initializes the planning to work with a new root asset ref.
     * @param rootAssetRef The root asset reference.
     * @param elementType The element type of the planning.
     * @param readOnly Defines if we want to open the planning in readonly mode.
     * @param reload If true, we will always reload the planning.
     */
    public void setNewPlanning(AssetRef rootAssetRef, AssetTyping.AssetRelType elementType, boolean readOnly,
            boolean reload) {
        // Only a writable open request on a real asset is checked. Without planning permission the
        // call only logs and returns, leaving model and title unchanged.
        if (!readOnly && rootAssetRef != null) {
            // check planning permission
            if (!AssetPermissionManager.getPermissionAssetPlanning(new AssetRef[] {rootAssetRef})) {
                logger.warning("No permission to open planning application with asset " + rootAssetRef);
                return;
            }
            // A writable request is downgraded when the user may only read this asset, so callers
            // cannot assume the flag they passed is the one in effect.
            readOnly = PlanningAssetApplication.hasPermissionReadonlyOnly(rootAssetRef);
        }

        // A null root just stores type and flag and sets the "new planning" title. No instance
        // entry is made and nothing is loaded.
        if (rootAssetRef == null) {
            this.model.setElementType(elementType);
            this.model.setReadOnlyPlanning(readOnly);
            this.setWindowTitle(null);
            return;
        }
        
        // Runs before the model's flag changes, because the old key is built from the model's
        // current root and read-only state.
        changeInstancesEntry(this.model.getRootAssetRef(), this.model.isReadOnlyPlanning(), rootAssetRef, readOnly);
        
        this.model.setElementType(elementType);
        this.model.setReadOnlyPlanning(readOnly);
        // With reload false only type and flag change; the model keeps its loaded content.
        if (reload) {
            this.model.reload(rootAssetRef);
        }
        this.setWindowTitle(rootAssetRef);
    }
    
    /**
     * Moves this component's entry in the static instance map from the old key to the new one. A
     * null old root only adds, and a null new root only removes.
     */
    protected void changeInstancesEntry(AssetRef oldRootAssetRef, 
    		boolean oldReadOnly, AssetRef newAssetRef, boolean newReadOnly) {
    	// adjust static instances
        if (oldRootAssetRef != null) {
        	instances.remove(getInstanceKey(oldRootAssetRef, oldReadOnly));
        }
        if (newAssetRef != null) {
            instances.put(getInstanceKey(newAssetRef, newReadOnly), this);
        }
    }
    
    /**
     * Discards the canvas state, then rebuilds the window through refreshWin.
     */
    public void reset() {
     	logger.info("reset");
     	
     	// throw all temporary data away and perform a complete reload
     	this.model.getPlanningCanvas().reset();
        this.refreshWin();
    }

    /** Computes the new position of a tile for one keyboard step. */
    private interface StepMover {
        /**
         * Called once per keyboard step with the common parent, before any call to move.
         */
        void initialize(Tile parentTile);

        /**
         * Returns the changed rectangle, or null when the limit allows no movement.
         */
        Rectangle2D.Double move(Rectangle2D.Double mmRect);
    }

    class PlanningTreeChangeListenerImpl implements PlanningTreeChangeListener {
        public PlanningTreeChangeListenerImpl() {
        }

        public void addedAsset(AssetRef assetRef) {
            refreshWin();
        }

        public void updatedAsset() {
            refreshWin();
        }

        public void removedAsset(AssetRef assetRef) {
            // Deleting the root asset shows an info dialog and then force-closes the window.
            // Deleting any other asset only refreshes it.
            if (assetRef.isEqual(PlanningComponent.this.model.getRootAssetRef())) {
                String title = PlanningComponent.this.appSession.getLocalizedString("info", new Object[0]);
                String message = PlanningComponent.this.appSession.getLocalizedString("planning-info-root-asset-deleted", new Object[] { assetRef.getDisplayName() });
                DialogFactory.showInfoDialog(title, message, getController().getAppWindow().getWindowComponent());
                AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
                closeParameters.force = true;
                getController().getAppWindow().close(closeParameters);
            } else {
                refreshWin();
            }
        }

        public void modelChanged(boolean onlyForImmediateFeedback) {
            // Buffered tile moves are applied before the refresh, so the repaint already shows
            // them.
            applyBufferedTileMovements();

            refreshWin();
        }

        /**
         * A new asset tree only repaints the canvas and updates the UI actions; title, edit pane
         * and selection are left as they are.
         */
        public void assetRefTreeSet() {
            planningPanel.invalidateCanvas();
            planningPanel.revalidate();
            planningPanel.repaint();

            getContext().getUIActionController().updateUIActions();
        }
    }

    /**
     * Rebuilds the title (root name, read-only state, filter) and repaints the canvas. It ends
     * with fireSelectionUpdate, which remaps the selection to the current canvas tiles.
     */
    public void refreshWin() {
        logger.info("refreshWin");

        setWindowTitle(this.model.getRootAssetRef());
        planningPanel.invalidateCanvas();
        planningPanel.revalidate();
        planningPanel.repaint();
        // The edit pane is updated only when both it and a root asset exist.
        if (this.model.getRootAssetRef() != null && assetEditPane != null) {
            assetEditPane.updateXmlEditorComponentAssetRef(model.getRootAssetRef());
        }

        this.fireSelectionUpdate();
    }

    public boolean isDetailPlanning() {
        return this.isDetailPlanning;
    }

    public boolean isDisabledDnd() {
        return this.isDisabledDnd;
    }

    public void setDisabledDnd(boolean isDisabledDnd) {
        this.isDisabledDnd = isDisabledDnd;
    }


    public void addTileSelectionListener(TileSelectionListener lsnr) {
        logger.finer("addTileSelectionListener()");

        this.selectionListeners.addListener(lsnr);
    }

    public void removeTileSelectionListener(TileSelectionListener lsnr) {
        logger.finer("removeTileSelectionListener()");

        this.selectionListeners.removeListener(lsnr);
    }

    /**
     * Tiles may be null; the log counts them as 0, and TileSelectionListenerImpl ignores a null
     * array.
     */
    public void fireSelectionAdded(Tile[] tiles) {
        logger.finer("fireSelectionAdded: tile count=" + (tiles != null ? tiles.length : 0));
        Iterator<TileSelectionListener> iter = this.selectionListeners.iterator();
        while (iter.hasNext()) {
            iter.next().selectionAdded(tiles);
        }
    }

    public void fireSelectionRemoved(Tile[] tiles) {
        logger.finer("fireSelectionRemoved: tile count=" + (tiles != null ? tiles.length : 0));
        Iterator<TileSelectionListener> iter = this.selectionListeners.iterator();
        while (iter.hasNext()) {
            iter.next().selectionRemoved(tiles);
        }
    }

    /**
     * Leads to selectionRefresh in TileSelectionListenerImpl, which remaps the selected tiles onto
     * the current canvas.
     */
    public void fireSelectionUpdate() {
        logger.finer("fireSelectionUpdate:");
        Iterator<TileSelectionListener> iter = this.selectionListeners.iterator();
        while (iter.hasNext()) {
            iter.next().selectionRefresh();
        }
    }

    /**
     * Keeps the asset selection, the canvas's selected-tile list and the status bar in line with
     * every fired tile change.
     */
    class TileSelectionListenerImpl implements TileSelectionListener {

        public void selectionAdded(Tile[] tiles) {
            if (tiles == null) {
                return;
            }
            // add new tiles to old ones
            Set<AssetRef> assetSet = new LinkedHashSet<AssetRef>();
            for (AssetSelectionNode n : getAssetSelectionNodes()) {
                assetSet.add(n.getAsset());
            }
            for (Tile tile : tiles) {
                Asset selAsset = tile.getAsset();
                if (selAsset != null) {
                    AssetRef assetRef = AssetRegistry.getInstance(selAsset).getRegAsset(selAsset);
                    if (assetRef != null) {
                        assetSet.add(assetRef);
                    }
                }
            }
            AssetSelectionNode[] selectedNodes = new AssetSelectionNode[assetSet.size()];
            int i = 0;
            for (AssetRef assetRef : assetSet) {
                selectedNodes[i++] = new AssetSelectionNode(assetRef);
            }
            // An empty result makes setAssetSelection fall back to the root asset.
            setAssetSelection(selectedNodes);

            // Save selection state in model.
            List<Tile> selTiles = model.getPlanningCanvas().getSelectedTiles();
            for (Tile tile : tiles) {
                if (checkTileSelection(tile)) {
                    selTiles.add(tile);
                }
            }
            setStateText();
        }

        public void selectionRemoved(Tile[] tiles) {
            if (tiles == null) {
                return;
            }
            // Any removal resets the asset selection as a whole to its fallback, the root asset,
            // instead of removing only the assets of the removed tiles.
            setAssetSelection(new AssetSelectionNode[0]);

            // Save selection state in model.
            List<Tile> selTiles = model.getPlanningCanvas().getSelectedTiles();
            for (int e = 0; e < tiles.length; e++) {
                if (checkTileSelection(tiles[e])) {
                    selTiles.remove(tiles[e]);
                }
            }
            setStateText();
        }

        /**
         * Tiles from the selection are mapped to the current canvas tiles after a reload. Where no
         * canvas tile exists, a detached Tile is created so the selection survives, unless its asset
         * has left the planning (deleted): such a tile leaves the selection as a removed one.
         */
        public void selectionRefresh() {
            
            assetSelection.setEnabled(assetSelection.isEnabled());

            // tileSelection can return null; the else branch then re-applies an empty selection in
            // the current mode.
            Tile[] tiles = tileSelection.getTiles();
            if (tiles != null) {
                // ensure the selected tiles are from the planning canvas
                List<Tile> newTileList = new ArrayList<Tile>();
                List<Tile> removedTiles = new ArrayList<Tile>();
                PlanningCanvas planningCanvas = model.getPlanningCanvas();
                for (int i = 0; i < tiles.length; i++) {
                    // Looks up the current canvas tile by element and element relation; tiles from
                    // before a reload are different objects.
                    Tile tile = planningCanvas.getTileByElement(tiles[i].getElement(), tiles[i].getElementRel());
                    if (tile == null) {
                        // A tile missing from the canvas counts as removed only when its asset is
                        // no longer a key in the model's asset tree map. A tile without an asset
                        // is always kept as a detached tile.
                        if (tiles[i].getAsset() != null && !model.getAssetRefTreeMap().containsKey(tiles[i].getAsset().getIdO())) {
                            removedTiles.add(tiles[i]);
                            continue;
                        }
                        tile = new Tile(tiles[i].getElement(), tiles[i].getAsset(), model.getPlanningCanvas());
                    }
                    newTileList.add(tile);
                }
                Tile[] newTiles = newTileList.toArray(new Tile[newTileList.size()]);
                
                // filter out sub elements
                newTiles = filterOutSubAssetElements(newTiles);

                // the asset selections drop the removed tiles before the actions see the new tiles
                if (!removedTiles.isEmpty()) {
                    // The removal fires before the new selection is set. Its handler resets the
                    // asset selection and drops these tiles from the canvas list.
                    fireSelectionRemoved(removedTiles.toArray(new Tile[removedTiles.size()]));
                }
                // setTileSelection fires nothing, so setting the new selection here cannot call
                // back into this listener.
                setTileSelection(newTiles, model.getPlanningCanvas().isPrefMainSelectionMode());
            } else {
                setTileSelection(null, tileSelection.isMainSelectionMode());
            }
            setStateText();
        }

    }

    /**
     * Ignores null and tiles already selected. Listeners receive only the added tile, even though
     * the stored selection is filtered for sub-elements.
     */
    public void addSelection(Tile tile) {
        logger.fine("addSelection tile: " + tile);

        Tile[] tiles = tileSelection.getTiles();
        List<Tile> selTiles = new ArrayList<Tile>();
        if (tiles != null) {
            selTiles.addAll(Arrays.asList(tiles));
        }

        if (tile != null && (!selTiles.contains(tile))) {
            selTiles.add(tile);
            tiles = selTiles.toArray(new Tile[selTiles.size()]);

            tiles = filterOutSubAssetElements(tiles);
            setTileSelection(tiles, model.getPlanningCanvas().isPrefMainSelectionMode());
            fireSelectionAdded(new Tile[]{tile});
        }
    }

    /**
     * Selects a range of tiles between the last clicked tile/page and the given one. Only possible for page tiles.
     * This method updates the selection and the last-clicked marker.
     * @param tile The end of the range to add to the selection.
     *     If is <tt>null</tt> the method has no effect.
     */
    public void addRangeSelectionTo(Tile tile) {
        // Page tiles only, and only in main selection mode; any other case logs a warning and
        // leaves the selection unchanged.
        if (tile == null) {
            return;
        }
        if (!((Object) tile instanceof PageTile)) {
            logger.warning("Illegal state: addRangeSelection called for tile " + tile);
            return;
        }
        if (!this.model.getPlanningCanvas().isPrefMainSelectionMode()) {
            logger.warning("Illegal state: addRangeSelection called in selection mode \"sub elements\"");
            return;
        }
        Tile[] selectedTiles = tileSelection.getTiles();
        if (selectedTiles == null) {
            selectedTiles = new Tile[0];
        }
        Tile[] pages = this.model.getPageTiles();
        // Current selection but by page index
        boolean[] isPageSelected = getSelectedPageIndices(pages, selectedTiles);
        int pageCount = isPageSelected.length;
        // Begin of range
        int startIndex = tileSelection.getLastClickedIndex();
        Tile fromTile = null;
        if (startIndex >= 0 && startIndex < selectedTiles.length) {
            fromTile = selectedTiles[startIndex];
        } else {
            // The index of the current clicked page
            int index = tile.getElement().struct().getSequenceIndex();
            if (index < pageCount) {
                // new virtual current clicked page
                for (int i = index - 1; i >= 0; --i) {
                    if (isPageSelected[i]) { // get nearest selected neighbour on the left
                        fromTile = pages[i];
                        break;
                    }
                }
                if (fromTile == null) {
                    for (int i = index + 1; i < pageCount; ++i) {
                        if (isPageSelected[i]) { // get nearest selected neighbour on the right
                            fromTile = pages[i];
                            break;
                        }
                    }
                }
            }
            // With no selected neighbour, the range starts at the first page.
            if (fromTile == null) {
                // Select whole range
                fromTile = pages[0];
            }
        }

        // get the page indices by start tile and clicked tile
        AssetElement fromElement = fromTile.getElement();
        AssetElement toElement = tile.getElement();
        // Pages with different parent elements, or without elements, fall back to a plain
        // addSelection of the clicked tile.
        if (fromElement == null || toElement == null || (fromElement.struct().getParent() != toElement.struct().getParent())) {
            // Strange case but simply don't range select
            addSelection(tile);
            return;
        }
        int fromIdx = fromElement.struct().getSequenceIndex();
        int toIdx = toElement.struct().getSequenceIndex();
        
        // ignore dummy pages:
        int minIndex = Math.min(fromIdx, toIdx);
        if (minIndex == 0) {
            minIndex += 1;
        }

        int counterForDummyPages = 0;
        for (int i = 0; i < minIndex; i++) {
            Tile currentTile = pages[i];
            if (currentTile != null && currentTile.getElement() == null) {
                counterForDummyPages++;
            }
        }
        fromIdx += counterForDummyPages;
        toIdx += counterForDummyPages;
        
        // Dummies between the two shifted indices are then added to whichever end is larger,
        // capped at pages.length.
        counterForDummyPages = 0;
        minIndex = Math.min(fromIdx, toIdx);
        int maxIndex = Math.max(fromIdx, toIdx);
        for (int i = minIndex; i < maxIndex; i++) {
            Tile currentTile = pages[i];
            if (currentTile != null && currentTile.getElement() == null) {
                counterForDummyPages++;
            }
        }

        if (toIdx > fromIdx) {
            toIdx = Math.min(toIdx + counterForDummyPages, pages.length);
        } else {
            fromIdx = Math.min(fromIdx + counterForDummyPages, pages.length);
        }
        
        // An index equal to or beyond pageCount aborts with a warning and leaves the selection
        // unchanged.
        if (fromIdx >= pageCount || toIdx >= pageCount) {
            logger.warning("Illegal state: Wrong page indices: fromIdx=" + fromIdx + ", toIdx=" + toIdx);
            return;
        }
        
        // Clear custom selection to prevent ctrl+clicks selection being in ranges
        // On the left side of ctrl+click
        for (int i = fromIdx - 1; i >= 0 && isPageSelected[i]; --i) {
            isPageSelected[i] = false;
        }
        // On the right side of ctrl+click
        for (int i = fromIdx + 1; i < pageCount && isPageSelected[i]; ++i) {
            isPageSelected[i] = false;
        }
        // Mark new selection
        if (fromIdx < toIdx) {
            // Arrays.fill takes an exclusive end, so adding one selects both ends of the range.
            Arrays.fill(isPageSelected, fromIdx, toIdx + 1, true);
        } else {
            Arrays.fill(isPageSelected, toIdx, fromIdx + 1, true);
        }

        // Transform into tile selection
        List<Tile> newSelection = new ArrayList<Tile>(selectedTiles.length + Math.abs(toIdx - fromIdx) + 1);
        for (int i = 0; i < pageCount; ++i) {
            if (isPageSelected[i]) {
                newSelection.add(pages[i]);
            }
        }
        Tile[] newSelectionArr = newSelection.toArray(new Tile[newSelection.size()]);
        // setSelection clears first and then fires a full add with all selected pages.
        setSelection(newSelectionArr);
        // the start of the range stays the last clicked page
        getTileSelection().markLastClicked(pages[fromIdx]);
    }

    /**
     * Matches with equals, using selected tiles times pages comparisons. Selected tiles that are
     * not pages leave no flag.
     */
    private boolean[] getSelectedPageIndices(Tile[] pages, Tile[] selectedTiles) {
        boolean[] selected = new boolean[pages.length];
        for (Tile selectedTile : selectedTiles) {
            for (int i = 0; i < pages.length; i++) {
                if (selectedTile.equals(pages[i])) {
                    selected[i] = true;
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Null or unselected tiles do nothing. Otherwise the stored selection is rebuilt without the
     * tile, and listeners receive only that tile.
     */
    public void removeSelection(Tile tile) {
        logger.fine("removeSelection tile: " + tile);

        if (tile == null) {
            return;
        }
        Tile[] tiles = tileSelection.getTiles();
        List<Tile> selTiles = new ArrayList<Tile>();
        if (tiles != null) {
            selTiles.addAll(Arrays.asList(tiles));
        }
        if (!selTiles.contains(tile)) {
            return;
        }

        selTiles.remove(tile);
        tiles = selTiles.toArray(new Tile[selTiles.size()]);

        tiles = filterOutSubAssetElements(tiles);
        setTileSelection(tiles, model.getPlanningCanvas().isPrefMainSelectionMode());
        fireSelectionRemoved(new Tile[]{tile});
    }

    /**
     * Adds a new tile at a given position.
     *
     * @param insertPos Sets the new position the tile.
     * @param tile The tile to add.
     */
    public void addSelection(Tile tile, int insertPos) {
        logger.fine("addSelection insertPos: " + insertPos + ", tile: " + tile);

        Tile[] tiles = tileSelection.getTiles();
        List<Tile> selTiles = new ArrayList<Tile>();
        if (tiles != null) {
            selTiles.addAll(Arrays.asList(tiles));
        }

        // Checked after the copy is built; a null tile leaves the selection untouched.
        if (tile == null) {
            return;
        }
        selTiles.remove(tile);
        selTiles.add(insertPos, tile);

        tiles = selTiles.toArray(new Tile[selTiles.size()]);
        setSelection(tiles);
    }

    /**
     * Adds every canvas tile that shows the element and is not already selected. Listeners receive
     * only these new tiles, which may be empty.
     */
    public void addSelection(AssetElement element) {
        logger.fine("addSelection element: " + element);

        Tile[] tiles = tileSelection.getTiles();
        List<Tile> selTiles = new ArrayList<Tile>();
        if (tiles != null) {
            selTiles.addAll(Arrays.asList(tiles));
        }
        List<Tile> addTiles = new ArrayList<Tile>();
        List<Tile> tileList = this.model.getPlanningCanvas().getTileByElement(element);
        for (int j = 0; tileList != null && j < tileList.size(); j++) {
            Tile tile = tileList.get(j);
            if (tile != null && !selTiles.contains(tile)) {
                addTiles.add(tile);
            }
        }
        selTiles.addAll(addTiles);

        tiles = selTiles.toArray(new Tile[selTiles.size()]);

        tiles = filterOutSubAssetElements(tiles);
        setTileSelection(tiles, model.getPlanningCanvas().isPrefMainSelectionMode());
        fireSelectionAdded(addTiles.toArray(new Tile[addTiles.size()]));
    }

    /**
     * Replaces the selection with the tiles for all listed elements; a null list just clears it.
     */
    public void setSelection(List<AssetElement> elementList) {
        logger.fine("setSelection element list: " + elementList);

        clearSelection();
        if (elementList == null) {
            return;
        }
        Tile[] tiles = tileSelection.getTiles();
        List<Tile> selTiles = new ArrayList<Tile>();
        if (tiles != null) {
            selTiles.addAll(Arrays.asList(tiles));
        }

        for (int i = 0; i < elementList.size(); i++) {
            AssetElement element = elementList.get(i);

            List<Tile> tileList = this.model.getPlanningCanvas().getTileByElement(element);
            if (tileList != null && tileList.size() > 0) {
                for (int j = 0; j < tileList.size(); j++) {
                    Tile tile = tileList.get(j);
                    if (tile != null) {
                        selTiles.add(tile);
                    }
                }
            } else {
                Tile selTile = new Tile(element, element.getAssetDTO(), model.getPlanningCanvas());
                selTiles.add(selTile);
            }
        }

        tiles = selTiles.toArray(new Tile[selTiles.size()]);

        tiles = filterOutSubAssetElements(tiles);
        setTileSelection(tiles, model.getPlanningCanvas().isPrefMainSelectionMode());
        fireSelectionAdded(tiles);
    }

    /**
     * Clear the already existing selection and sets the new tiles as selection.
     *
     * @param tiles
     */
    public void setSelection(Tile[] tiles) {
        // Replaces the selection. Listeners first receive the old tiles as removed, then the
        // filtered new tiles as added.
        logger.fine("setSelection tiles: " + (tiles != null ? tiles.length : 0));

        clearSelection();
        tiles = filterOutSubAssetElements(tiles);
        setTileSelection(tiles, model.getPlanningCanvas().isPrefMainSelectionMode());
        fireSelectionAdded(tiles);
    }

    /**
     * Clear the current selection.
     */
    public void clearSelection() {
        logger.fine("clearSelection");

        // Reads the old tiles before clearing, so listeners learn what was removed; that may be
        // null when nothing was selected.
        Tile[] tiles = tileSelection.getTiles();
        setTileSelection(null, model.getPlanningCanvas().isPrefMainSelectionMode());
        fireSelectionRemoved(tiles);
    }

    /**
     * Keeps only tiles with an element hierarchy level of 1 or less. The first pass counts the
     * rest so the result array has the exact size, and the input array itself is returned when
     * nothing is dropped. Example: levels [0, 1, 2, 1] give a three-element array.
     */
    private Tile[] filterOutSubAssetElements(Tile[] tiles) {
        int count = 0;
        for (Tile tile : tiles) {
            if (tile.getAssetElementHierarchyLevel() > 1) {
                count++;
            }
        }
        if (count == 0) {
            return tiles;
        }

        Tile[] newTiles = new Tile[tiles.length - count];
        int i = 0;
        for (Tile tile : tiles) {
            if (tile.getAssetElementHierarchyLevel() <= 1) {
                newTiles[i++] = tile;
            }
        }
        return newTiles;
    }

    /**
     * Stores the tiles and mirrors them into the element selection, skipping tiles without an
     * element. It fires no listener; the callers do that.
     */
    private void setTileSelection(Tile[] tiles, boolean isMainSelectionMode) {
        tileSelection.setSelection(tiles, isMainSelectionMode);

        if (tiles == null || tiles.length == 0) {
            elementSelection.clear();
        } else {
            List<AssetElement> assetElementList = new ArrayList<AssetElement>();
            for (Tile tile : tiles) {
                if (tile.getElement() != null) {
                    assetElementList.add(tile.getElement());
                }
            }
            elementSelection.setSelection(assetElementList.toArray(new AssetElement[assetElementList.size()]));
        }
    }

    /**
     * True when the tile's kind fits the mode: page tiles in main selection mode, non-page tiles
     * in sub-element mode.
     */
    public boolean checkTileSelection(Tile tile) {
        return ((this.model.getPlanningCanvas().isPrefMainSelectionMode() && tile.isPageTile()) || (!this.model
                .getPlanningCanvas().isPrefMainSelectionMode()
                && !tile.isPageTile()));
    }

    /**
     * Never returns null: no selection gives an empty array.
     */
    public Tile[] getSelectedTiles() {
        if (tileSelection.getTiles() != null) {
            return tileSelection.getTiles();
        } else {
            return new Tile[0];
        }
    }

    /**
     * Membership is tested with equals, not identity.
     */
    public boolean isSelected(Tile tile) {
        Tile[] selectedTiles = getSelectedTiles();
        for (int i = 0; i < selectedTiles.length; i++) {
            if (selectedTiles[i].equals(tile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls the area covering all selected tiles of the planning canvas to the visible area.
     */
    public void scrollSelectionToVisible() {
        // Scrolls to the union of the bounds of the canvas's selected tiles that still have a
        // canvas tile for their element. Tiles without an element or missing from the canvas are
        // skipped, and nothing scrolls when none is left.
        Rectangle visRect = null;
        List<Tile> tiles = this.model.getPlanningCanvas().getSelectedTiles();
        for (int i = 0; tiles != null && i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            if (tile.getElement() != null
                    && this.model.getPlanningCanvas().getTileByElement(tile.getElement()) != null) {
                if (visRect == null) {
                    // Cloned so the tile's own bounds object is never handed to the scroll call.
                    visRect = (Rectangle) tile.getBounds().clone();
                } else {
                    visRect = visRect.union(tile.getBounds());
                }
            }
        }
        if (visRect != null) {
            planningPanel.scrollRectToVisible(visRect);
        }
    }

    /** Creates the print document after the print action is started.
     * @param action the print action.
     * @param isPDFDocument indicates if the returned print document will be additionally converted into a PDF document.
     * @return The print document.
     */
    private PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
        // A separate canvas with a white background is used for printing, so print settings never
        // touch the screen canvas.
        PlanningCanvas planningCanvas = new PlanningCanvas(appSession, true);
        planningCanvas.setBackgroundColor(Color.WHITE);

        planningCanvas.setAssetRefTree(this.model.getAssetRefTree());
        // The print canvas gets the same asset tree as the screen model before it is initialized
        // through the model.
        this.model.initPlanningCanvas(planningCanvas, true, false);

        // load the window settings from the original canvas and set them into the print canvas,
        // without saving them back:
        PlanningUtil.loadWindowSettings(this.model.getPlanningCanvas(), planningCanvas);

        // Text information is rendered on printed pages.
        planningCanvas.setRenderTextInfos(true);

        AXml prefs = PlanningUtil.getPlanningPreferences(this.appSession);
        // The "@print-high-res-preview" preference chooses full previews; otherwise thumbnails are
        // printed.
        if (prefs.getBoolean("@print-high-res-preview", false)) {
            planningCanvas.setPreviewMode("preview");
        } else {
            planningCanvas.setPreviewMode("thumbnail");
        }


        AXml printStyles = prefs.find("print-styles");

        planningCanvas.setPrintStyles(printStyles);
        planningCanvas.setPrefShowFlags(false);

        // The screen's filtered assets are copied, so the printout matches the filtered view.
        planningCanvas.setFilteredAssets(this.getModel().getPlanningCanvas().getFilteredAssets());

        planningCanvas.setIsDetailPlanning(this.isDetailPlanning);
        // Detail plannings are printed without starting on a right-hand page.
        if (this.isDetailPlanning) {
            planningCanvas.setPrefStartRightSided(false);
        }

        // Reads name and annotation from the root asset, so printing requires a loaded root.
        String assetName = this.model.getRootAssetRef().getAsset().getName();
        String annotation = this.model.getRootAssetRef().getAsset().getAnnotation();
        // The panel's selected row is passed along to the document creation.
        PrintDocument doc = planningCanvas.createDocument(getPrintPageFormat(), assetName, annotation, action,
                isPDFDocument, planningPanel.getSelectedRow());

        return doc;
    }

    /** Creates a pageformat object that describes size, orientation, and imageable area of a page.
     * @return The pageformat object.
     */
    private PageFormat getPrintPageFormat() {
        // Cloned so the application-wide page format is not changed by the margins set here.
        PageFormat result = (PageFormat) AbstractUIApplication.getUIInstance().getPrintPageFormat().clone();
        Paper paper = result.getPaper();
        double pageWidth = paper.getWidth();
        double pageHeight = paper.getHeight();
        // Paper dimensions are portrait values; for landscape, width and height are swapped to get
        // the page's visual size.
        if (result.getOrientation() == PageFormat.LANDSCAPE) {
            pageWidth = paper.getHeight();
            pageHeight = paper.getWidth();
        }

        // Each margin defaults to 10 mm, which is about 28.35 pt.
        double leftMargin = mm2Pt(PlanningUtil.getPlanningProperty(appSession, "@print-margin-left-mm", 10.0));
        double rightMargin = mm2Pt(PlanningUtil.getPlanningProperty(appSession, "@print-margin-right-mm", 10.0));
        double topMargin = mm2Pt(PlanningUtil.getPlanningProperty(appSession, "@print-margin-top-mm", 10.0));
        double bottomMargin = mm2Pt(PlanningUtil.getPlanningProperty(appSession, "@print-margin-bottom-mm", 10.0));

        // Example: A4 portrait of 595.28 by 841.89 pt with four 28.35 pt margins gives an
        // imageable area of 538.58 by 785.19 pt.
        double imageableWidth = pageWidth - leftMargin - rightMargin;
        double imageableHeight = pageHeight - topMargin - bottomMargin;

        // Paper's imageable area is always in portrait paper coordinates, so for landscape the top
        // and left margins, and the width and height, are swapped.
        if (result.getOrientation() == PageFormat.PORTRAIT) {
            paper.setImageableArea(leftMargin, topMargin, imageableWidth, imageableHeight);
        } else {
            paper.setImageableArea(topMargin, leftMargin, imageableHeight, imageableWidth);
        }

        result.setPaper(paper);

        logger.info("print page fmt: lM=" + leftMargin + ", rM=" + rightMargin + ", tM=" + topMargin + ", bM="
                + bottomMargin);
        logger.info("print page fmt: W=" + result.getWidth() + ", H=" + result.getHeight() + ", imX="
                + result.getImageableX() + ", imY=" + result.getImageableY() + ", imW=" + result.getImageableWidth()
                + ", imH=" + result.getImageableHeight());

        return result;
    }

    /** Converts millimeters into points (72 points per inch). */
    private static double mm2Pt(double mm) {
        // 72 points per inch divided by 25.4 mm per inch gives 2.83464567; 10 mm becomes 28.35 pt.
        return 2.83464567 * mm;
    }

    /**
     * Runs the load action synchronously. Any Throwable is logged and yields null; otherwise the
     * first loaded ref is returned, or null when none was loaded.
     */
    public AssetRef loadAssetRef(AssetCacheKey key) {
        LoadAssetsAction action = new LoadAssetsAction(appSession, key);
        AssetRef[] resultAssetRefs = null;
        try {
            action.startExecution();
            resultAssetRefs = action.getResultAssetRefs();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load asset refs ", t);
        }
        if (resultAssetRefs != null) {
            if (resultAssetRefs.length > 0) {
                return resultAssetRefs[0];
            }
        }
        return null;
    }

    public void executeAssetDrop(java.awt.datatransfer.Transferable transferable, final Tile targetTile,
            final int modifiers) throws Throwable {
        // Stored in a field because the template path finishes later, on the event thread, and
        // executeAssetDropIntern reads the target from here.
        this.targetTileForDrop = targetTile;

        if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)) {
            // A dropped template is loaded and applied in a background action. The created assets
            // are then dropped, and the asset-table path below is skipped.
            final long dragAssetId = TemplateUtil.getTransferredAssetId(transferable);

            new AsyncUIAction(getController().getAppWindow(), "Apply template") {
                private volatile ApplyTemplateActionNew templateAction;

                @Override
                protected void execute() throws UserCancelledException, Throwable {
                    // Loads the current version of the template; Check.notNull fails the action
                    // when no asset with that id exists.
                    AssetRef templateAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, dragAssetId, 0);
                    Check.notNull(templateAssetRef, "drag asset with id {0} not found in database", new Object[] {dragAssetId});
                    
                    // Snippet assets are rejected with a user error before any template is
                    // applied.
                    if (templateAssetRef.getType().startsWith(Asset.AssetType.SNIPPET.getDBValue())) {
                        String msg = appSession.getLocalizedString("planning-error-drop-of-snippet", new Object[0]);
                        throw new UserErrorException(msg, null);
                    }

                    // Holding Alt, in either the extended or the legacy mask, applies the template
                    // without showing its dialog.
                    boolean isAltModifier = ((modifiers & InputEvent.ALT_DOWN_MASK) != 0)
                            || ((modifiers & InputEvent.ALT_MASK) != 0);

                    templateAction = new ApplyTemplateActionNew(templateAssetRef);
                    templateAction.setShowDialog(!isAltModifier, null);
                    // Chains the template action into this async action, so its results exist when
                    // doInEventDispatchThread runs.
                    this.executeNextEx(templateAction);
                }

                @Override
                protected void doInEventDispatchThread() {
                    try {
                        // The first result ref is dropped; all result refs are passed along as
                        // additional update assets. Any failure is shown through the context.
                        List<AssetRef> newAssetRefs = new ArrayList<AssetRef>(Arrays.asList(templateAction.getResultAssetRefs()));
                        
                        AssetRef newAssetRef = templateAction.getResultAssetRefs()[0];

                        PlanningComponent.this.executeAssetDropIntern(Collections.singleton(newAssetRef), modifiers,
                                newAssetRefs);
                    } catch (Throwable e) {
                        PlanningComponent.this.getContext().showException(e);
                    }
                }
            }.start();
            return;
        }

        final Window windowComponent = getController().getWindow().getWindowComponent();
        AssetTransferable assetTableTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
        AXml assetTransferableXml = AXml.createElement("assets");
        // A drop onto a tile is ignored in a read-only planning or when the model is not a target
        // planning. A null target passes here but stops in executeAssetDropIntern.
        if (targetTile != null) {
            if (this.model.isReadOnlyPlanning() || (!this.model.isTargetPlanning())) {
                return;
            }
        }
        assetTransferableXml = assetTableTransferable.getXml();

        List<AssetRef> dropAssetRefs = new ArrayList<AssetRef>();
        // Each dropped id is looked up in the session database's registry. The first id without a
        // registered asset shows an error and drops nothing.
        for (AXml assetDropXml : assetTransferableXml.findAll("asset")) {
            long assetID = assetDropXml.getLongEx("@id");

            AssetRef dropAssetRef = AssetRegistry.getInstance(appSession.getDatabaseName()).getRegAsset(assetID, 0);
            if (dropAssetRef == null) {
                DialogFactory.showErrorDialog(appSession.getLocalizedString("planning-error-title", new Object[0]),
                        appSession.getLocalizedString("planning-error-no-asset-found", new Object[0]), windowComponent);
                return;
            }

            dropAssetRefs.add(dropAssetRef);
        }
        
        // Ordinary drops pass null as additional update assets.
        executeAssetDropIntern(dropAssetRefs, modifiers, null);
    }
    
    /**
     * @param dropAssetRefs The asset refs dropped into the selected target tile.
     * @param modifiers Modifiers in the state of executing drop.
     * @param additionalUpdateAssets Additional assets passed on to the placement, may be null.
     * @throws PlanningException If an planning UI error occurs.
     */
    private void executeAssetDropIntern(Iterable<AssetRef> dropAssetRefs, int modifiers,
            Collection<AssetRef> additionalUpdateAssets) throws PlanningException {
        Window windowComponent = getController().getWindow().getWindowComponent();

        Tile targetTile = this.targetTileForDrop;
        
        boolean createTargetElementsConfirmDialogShown = false;

        // All dropped assets are checked for snippets first, so a mixed drop fails before any
        // element is created.
        for (AssetRef dropAssetRef : dropAssetRefs) {
            if (dropAssetRef.getType().startsWith(Asset.AssetType.SNIPPET.getDBValue())) {
                String msg = appSession.getLocalizedString("planning-error-drop-of-snippet", new Object[0]);
                throw new UserErrorException(msg, null);
            }
        }

        
        List<AssetElement> allTargetElements = new ArrayList<AssetElement>();
        List<AssetRef> allTargetElementAssetRefs = new ArrayList<AssetRef>();
        
        for (AssetRef dropAssetRef : dropAssetRefs) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Drop of asset: " + dropAssetRef);
            }

            // exclude new assets/new elements
            if (!dropAssetRef.getAsset().isNew()) {
                dropAssetRef = dropAssetRef.createTempAssetRef();
            }

            // Every return in this loop abandons the whole drop, including assets already checked.
            if (targetTile == null) {
                return;
            }

            // Check if there are enough permissions to insert a new element under the target tile
            if (!this.model.hasPlanningPermissionOnTarget(dropAssetRef.getType(), targetTile)) {
                return;
            }

            // The model may pick another target for each asset. The chosen tile becomes the
            // starting target for the next asset and the final target for placement.
            targetTile = this.model.getDropTargetElement(targetTile, dropAssetRef.getAsset());
            if (targetTile == null) {
                return;
            }
            
            // check if the drop asset ref has target elements
            int targetElemCount = dropAssetRef.getAsset().struct().getTargetChildSequenceIter().count();

            if (targetElemCount == 0) { // asset has no target element
                // count actual elements
                int actualElemCount = dropAssetRef.getAsset().struct().getActualChildSequenceIter().count();
             
                if (actualElemCount == 0) { // the asset has no actual element
                    // In this case, planning cannot place this asset, because no actual or target element exist
                    DialogFactory.showErrorDialog(this.appSession.getLocalizedString("planning-error-title",
                            new Object[0]), this.appSession.getLocalizedString("planning-error-no-element-found",
                            new Object[] {dropAssetRef}), windowComponent);

                    return;
                }

                // Asks at most once per drop, and only for assets that are not new. Once the flag
                // is set, later assets in the same drop get target elements without a prompt.
                if (!createTargetElementsConfirmDialogShown) { // Show upTo one confirm dialog.
                    if (!dropAssetRef.getAsset().isNew()) {
                        boolean placeActualElements = DialogFactory.showConfirmDialog("", this.appSession
                                .getLocalizedString("planning-create-target-elements", new Object[] {
                                        dropAssetRef.getAsset().getDisplayName() }), windowComponent);
                        if (!placeActualElements) {
                            return;
                        }
                    }
                }

                // create target elements from actual elements
                PlanningUtil.createTargetElementsFromActualElements(dropAssetRef);

                createTargetElementsConfirmDialogShown = true;
            }

            List<AssetElement> targetElements = dropAssetRef.getAsset().struct().getTargetChildSequenceIter().toList();
            // check if all asset elements with target hint might be multi placed
            if (!this.model.checkMultiplePlacements(targetElements.toArray(new AssetElement[targetElements.size()]))) {
                return;
            }

            // add the target elements into the full list:
            for (AssetElement te : targetElements) {
                    allTargetElements.add(te);
                    allTargetElementAssetRefs.add(dropAssetRef);
            }
        }
        
        // Try to paginate the elements:
        
        AssetElement[] targetElements = allTargetElements.toArray(new AssetElement[allTargetElements.size()]);

        // Automatic pagination is tried first; it works with this component and the final target
        // tile.
        PaginateNew paginateNewManager = new PaginateNew(this);
        boolean doPaginate = false;
        
        // alt key pressed? then, disable autopagination
        if ((modifiers & InputEvent.ALT_DOWN_MASK) == 0) {
            doPaginate = paginateNewManager.check(targetElements);
        }
        
        if (doPaginate) { // placement 
            paginateNewManager.exec(targetTile, targetElements);
        } else { // no pagination
            AssetRef[] targetElementAssetRefs = allTargetElementAssetRefs.toArray(new AssetRef[allTargetElementAssetRefs.size()]);
            // Direct placement receives the target element array, the parallel asset ref array,
            // and the additional update assets, which are null for ordinary drops.
            this.model.placeTargetElements(targetTile, targetElements, targetElementAssetRefs, null, additionalUpdateAssets);
        }   
    }


    /**
     * Closes the window when the connection state changes.
     */
    protected void connectionStateChanged() {
        // Any change of the connection state closes the window.
        this.getController().getAppWindow().close();
    }

    /**
     * Handles an application event.
     * @param event The application event.
     */
    @Override
    public void applicationEvent(ApplicationEvent event) {
        // Only changed window definitions are handled, and only when an edit pane is present.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            if (this.assetEditPane != null) {
                this.assetEditPane.setup();
                this.assetEditPane.repaint();
            }
        }
    }

    @Override
    public void dispose() {
        // Undoes what init attached: the planning panel, the listeners, the static instance entry
        // and finally the model.
        logger.finer("cleanupOnClose()");
        if (this.assetEditPane != null) {
            this.assetEditPane.saveDividerLocation();
        }

        // Dispose contained components:
        this.planningPanel.dispose();

        // Remove all listeners:
        this.selectionListeners.clear();
        this.removeTileSelectionListener(this.tileSelectionListenerImpl);
        this.model.removePlanningTreeChangeListener(this.planningTreeChangeListenerImpl);

        // The entry is removed only for normal plannings, using the same key that
        // changeInstancesEntry stored for the current root and read-only flag.
        if (this.model.getRootAssetRef() != null && (!this.isDetailPlanning)) {
            instances.remove(getInstanceKey(this.model.getRootAssetRef(), this.model.isReadOnlyPlanning()));
        }

        // The model is disposed last, after its listener has been removed.
        this.model.dispose();
    }

    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        // Writes the attributes init reads back: "readonly" and "root-asset-id", with -1 when no
        // root is loaded.
        instancePrefXml.setAttr("readonly", this.model.isReadOnlyPlanning());
        if (this.model.getRootAssetRef() != null) {
            instancePrefXml.setAttr("root-asset-id", this.model.getRootAssetRef().getId());
        } else {
            instancePrefXml.setAttr("root-asset-id", -1);
        }
    }


    /**
     * Scroll pane for the planning tree table that forwards drops to the table.
     */
    public static class PlanningTreeTableScrollPane extends EScrollPane implements DropContainer {
        /**
         * Wraps the tree table and forwards drag cues and drops to it.
         */
        PlanningTreeTable planningTreeTable;
        boolean showCueRectangle = false;

        public PlanningTreeTableScrollPane(PlanningTreeTable treeTable) {
            super(treeTable);
            this.planningTreeTable = treeTable;
        }

        public JComponent getComponent() {
            return this;
        }

        /**
         * Returns null, giving no adjusted drop location.
         */
        public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
            return null;
        }

        /**
         * Negative coordinates turn the drop cue off; coordinates inside the pane turn it on.
         */
        public void handleDrag(int x, int y) {
            if (x >= 0 && y >= 0) {
                setShowCueRectangle(true);
            } else {
                setShowCueRectangle(false);
            }
        }

        public boolean handleDrop(java.awt.datatransfer.Transferable transferable, int x, int y, int action,
                int modifiers) {
            // Converts from scroll pane coordinates to table coordinates before the table handles
            // the drop.
            Point p = SwingUtilities.convertPoint(this, x, y, this.planningTreeTable);
            return this.planningTreeTable.handleDrop(transferable, p.x, p.y, action, modifiers);
        }

        public void setShowCueRectangle(boolean showCueRectangle) {
            // Repaints only when the cue state actually changes, avoiding a repaint on every drag
            // event.
            if (showCueRectangle != this.showCueRectangle) {
                this.showCueRectangle = showCueRectangle;
                repaint();
            }

        }
        
        /**
         * The cue rectangle is painted over the normal content, after super.paint.
         */
        public void paint(Graphics g) {
            super.paint(g);
            if (showCueRectangle) {
                DnDUtil.drawComponentCueRectangle(this, g);
            }
        }
    }

    /** Method to add asset name to title */
    private void setWindowTitle(AssetRef rootAssetRef) {
        // Builds the base title from the root name (or a detail or new-planning text), then a
        // bracketed supplement. Example: root "X", read-only, filter "F" gives "X (<read-only
        // text>, Filter: F)".
        String title;
        String supplement = "";
        boolean readOnly = isReadOnly();
        if (rootAssetRef == null) {
            title = this.appSession.getLocalizedString("windowplanning-new-title", new Object[0]);
            if (readOnly) {
                supplement = addTitleSupplement(supplement, this.appSession.getLocalizedString("window-read-only", new Object[0]));
            }
        } else {
            if (!this.isDetailPlanning) {
                title = this.appSession.getLocalizedString("windowplanning-title",
                        new Object[] {rootAssetRef.getAsset().getName()
                         });
            } else {
                title = this.appSession.getLocalizedString("windowplanningdetail-title", new Object[0]);
            }
            if (readOnly) {
                supplement = addTitleSupplement(supplement, this.appSession.getLocalizedString("window-read-only", new Object[0]));
            }
        }
        String fd = getFilterDescription();
        if (fd != null && fd.length() > 0) {
            supplement = addTitleSupplement(supplement, "Filter: " + fd);
        }
        if (supplement.length() > 0) {
            title = title + " (" + supplement + ")";
        }
        getContext().setWindowTitle(title);
    }

    /**
     * Joins supplement parts with ", "; the first part is added without a separator.
     */
    private String addTitleSupplement(String supplement, String text) {
        if (supplement.length() > 0) {
            return supplement + ", " + text;
        } else {
            return text;
        }
    }

    /**
     * Returns null when the filter service has no filter, which setWindowTitle treats like an
     * empty description.
     */
    private String getFilterDescription() {
        FilterService filterService = this.model.getFilterService();
        if (filterService.getFilter() != null) {
            return filterService.getFilter().getTitle();
        } else {
            return null;
        }
    }

    /**
     * Runs the "new sub-asset" action of the planning-new-elements UI action. The type is taken
     * from the argument, else the last type used, else the first cached type record.
     */
    public void newAsset(String type) {
        AbstractWindow abstractWindow = getController().getWindow();
        UIAction uiAction = abstractWindow.getUIActionController().getUIAction("planning-new-elements");
        // Does nothing unless the registered UI action is a NewElementsUIAction.
        if (!(uiAction instanceof NewElementsUIAction)) {
            return;
        }

        AssetTypedef assetType = null;
        if (type != null) {
            // A type string with no cached entry gives null, and the method then returns without
            // action.
            assetType = (AssetTypedef) (Object) this.appSession.getCachedTables().getTable(AssetTypedef.class)
                    .getEntry(AssetTypedef.newPk(type));
        } else if (lastNewAssetType != null) {
            assetType = lastNewAssetType;
        } else {
            assetType = this.appSession.getCachedTables().getTable(AssetTypedef.class).getRecords()
                    .iterator().next();
        }
        if (assetType == null) {
            return;
        }

        NewElementsUIAction newElementsUIAction = (NewElementsUIAction) uiAction;
        javax.swing.Action action = newElementsUIAction.new NewSubAssetAction(null, assetType);
        // Runs the action only when it is enabled; it receives a null event.
        if (action.isEnabled()) {
           action.actionPerformed(null);
        }
    }

    /**
     * Shared by all planning components through the static field.
     */
    public static void setLastNewAssetType(AssetTypedef assetType) {
        lastNewAssetType = assetType;
    }
 
    public TileSelection getTileSelection() {
    	return tileSelection;
    }
    
    public AssetElementSelectionImpl getElementSelection() {
    	return elementSelection;
    }
    
    public void setDetailPlanning(boolean isDetailPlanning) {
        this.isDetailPlanning = isDetailPlanning;
    }
    
    // implements OptionOwnerService
    public IVar getOption(String key) {
        // Returns the canvas option object for the key, so changing it changes the canvas setting
        // directly.
        if (OPTION_SELECTION_MODE.equals(key)) {
        	return getModel().getPlanningCanvas().prefMainSelectionModeOption;
        } 
        if (OPTION_GUIDES_STATE.equals(key)) {
            return getModel().getPlanningCanvas().prefShowGuidesOption;
        }
        if (OPTION_PREVIEWS_STATE.equals(key)) {
            return getModel().getPlanningCanvas().prefShowPreviewsOption;
        }
        if (OPTION_WORKFLOW_STATE.equals(key)) {
            return getModel().getPlanningCanvas().prefShowWorkflowsOption;
        }
        return null;
    }

    /**
     * Empty input with a loaded root selects the root asset instead; otherwise the given nodes are
     * set together with the current online state.
     */
    public void setAssetSelection(AssetSelectionNode[] assetNodes) {
        // avoid a totally empty selection
        if (assetNodes.length > 0 || model.getRootAssetRef() == null) {
            this.assetSelection.setSelection(assetNodes, assetSelection.isOnline());
        } else {
            // set only the root asset ref
            this.assetSelection.setSelection(new AssetRef[] { model.getRootAssetRef()});
        }
    }

    public AssetSelectionNode[] getAssetSelectionNodes() {
        // Filters the root asset out of the result, because setAssetSelection uses it only as a
        // fallback for an empty selection.
        AssetSelectionNode[] selectedNodes = assetSelection.getSelectedNodes();

        // Don't allow the root asset to be included into selections.
        
        List<AssetSelectionNode> resultList = MiscUtil.newArrayList();
        for (AssetSelectionNode n : selectedNodes) {
            if (!n.getAsset().isEqual(model.getRootAssetRef())) {
                resultList.add(n);
            }
        }
        
        return resultList.toArray(new AssetSelectionNode[resultList.size()]);
    }

    public boolean isRefreshable() {
    	// Always reports this component as refreshable.
    	return true;
    }
    
	public void refresh() {
        logger.info("refresh");
        
        // Reloads the current root in the model and updates the title; repaints follow from the
        // model's change events.
        this.model.reload();
        this.setWindowTitle(this.model.getRootAssetRef());
	}

	public void setDragActive(boolean dragActive) {
		// Only stored here, for later retrieval through isDragActive.
		this.dragActive = dragActive;

	}

	public boolean isDragActive() {
		return dragActive;
	}
}
