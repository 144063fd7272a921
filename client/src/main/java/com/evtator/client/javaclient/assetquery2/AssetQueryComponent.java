/*
 * Shows the results of an asset query inside a docking window. init builds the content panel, the
 * expression evaluator, the table model, the query service and a status bar with a zoom slider. It
 * then registers services on the component context and creates the first asset viewer.
 * initAssetTable rebuilds that viewer whenever the view key or the window definitions change, and
 * keeps the model's tree state and the per-key preferences such as preview height. A start query
 * runs at most once, when the window is realized or the component is docked again, and is chosen
 * from config, startup mode and saved preferences. savePreferences writes these settings back, and
 * notifications about new assets open a new query tab that selects them by id.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.javaclient.assettable.AssetTable;
import com.evtator.client.javaclient.assettable.AssetTableDefinition;
import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandlerAdapter;
import com.evtator.client.javaclient.assettable.NonSortableAssetViewer;
import com.evtator.client.javaclient.quickview2.QuickViewWindow;
import com.evtator.client.javaclient.uiactions.AssetShowRelationsUIAction;
import com.evtator.client.javaclient.uiactions.CheckOutOrCheckOutReadonlyUIAction;
import com.evtator.client.javaclient.util.DefaultAssetViewerDropHandler;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.ConstrainedSizePanel;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppServiceUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.AssetTreeState;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filter.AssetQueryFilterService;
import com.evtator.client.support.filter.FilterService;
import com.evtator.client.support.filter.XMLQueryFilter;
import com.evtator.client.support.misc.HasEnabledState;
import com.evtator.client.support.print.PrintDocument;
import com.evtator.client.support.print.PrintDocumentCreator;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.ActionMapService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AppWindowView;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.DefaultActionMapServiceImpl;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.application.WindowFactory;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.DropComponent;
import com.evtator.client.uisupport.dnd.DropHandler;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.Refreshable;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.util.Check;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dockable component that shows the result of an asset query in an asset viewer (table or image grid).
 */
@SuppressWarnings("serial")
public class AssetQueryComponent extends AbstractDockableComponent implements AppWindowView {

    public static final String KEY = "asset-query";
    /**
     * Context property holding the viewer type. init sets it to table-asset when unset, and
     * getViewType falls back to it when the config has no view-type attribute.
     */
    protected static final String PROPERTY_VIEW_TYPE = "viewType";
    /**
     * Name of the property change event fired when the asset viewer changes.
     */
    protected static final String PROPERTY_NAME_VIEW = "view";
    /**
     * Context property read once in init with TypeConversion.toBoolean, defaulting to true; when
     * true, an asset count view is attached to the status bar.
     */
    protected static final String PROPERTY_SHOW_ASSET_COUNTERS = "showAssetCounters";

    /**
     * Key of the dialog definition used for the current asset viewer.
     */
    protected String tableWidgetKey;
    /**
     * Loaded in init with the functions element of the dialog definitions, handed to every viewer
     * that initAssetTable creates, and cleared in dispose.
     */
    private ExprEvaluator exprEvaluator;
    /**
     * One model serves every viewer this component creates, so its tree state, sort orders and
     * filters carry across viewer rebuilds in initAssetTable.
     */
    private AssetTableModel assetTableModel;
    // The UI object for asset table or asset image grid
    private AssetViewer assetViewer;
    /**
     * Replaced on every initAssetTable; it is set only when the viewer reports wrapInScrollPane,
     * and the slider listener and the viewport setup both check it for null.
     */
    private EScrollPane tableScrollPane;    // scrollpane for assetTable (NULL, if assetImageGrid is used)
    /**
     * Recreated by createDropHandler on each initAssetTable; while it is null, the content panel's
     * drop handler reports drops as not handled.
     */
    private AssetViewerDropHandler dropHandler;
    /**
     * Kept so the next initAssetTable can remove it from the old viewer component before that
     * viewer is disposed.
     */
    private MouseListener tableMouseListener;
    /**
     * Viewport listener that focuses the viewer and clears the selection on left clicks outside
     * the viewer component; a new one is made for each new scroll pane.
     */
    private MouseListener tableViewportMouseListener;
    /**
     * Created by createQueryService in init before registerServices, which exposes it through a
     * QueryServiceProxy; disposed and set to null in dispose.
     */
    protected QueryServiceImpl queryService;
    /**
     * Created and registered in registerServices; dispose checks it for null before releasing it.
     */
    private QueryHistoryServiceImpl historyService;
    /**
     * Backs add/removePropertyChangeListener; fired with PROPERTY_NAME_VIEW after each viewer
     * creation and each view change.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Zoom slider whose value is the viewer's preview height; saveAssetViewerPrefs stores it as
     * preview-height under the current key.
     */
    private JSlider jSlider;
    private JPanel statusBarPanel;
    private ChangeListener changeListener;
    private JPanel sliderPanel;
    /**
     * Left part of the status bar, updated through setStatusLabelText.
     */
    private JLabel statusLabel;
    //Stores the vertical scrollbar position (in relation to its maximum) to handle scrollbar change with zoom slider
    private float relativeHorizontalScrollbarValue;

    /** ContentPanel */
    private JPanel contentPanel;

    /**
     * When true, updateWindowTitle returns at once; init derives it by inverting the
     * set-window-title config attribute.
     */
    protected boolean doNotSetWindowTitle;
    /**
     * Set on the first call to componentRealized, so start query logic runs at most once per
     * instance even across redocking.
     */
    private boolean startQueryExecuted;

    /**
     * Prints via the asset viewer if it is able to create print documents.
     */
    protected final class MyPrintDocumentCreator implements PrintDocumentCreator, HasEnabledState {
        @Override
        public boolean isEnabled() {
            // Printing needs the viewer to implement PrintDocumentCreator and to report canPrint;
            // the instanceof test comes first, so the cast in createPrintDocument cannot fail once
            // isEnabled is true.
            if (!(assetViewer instanceof PrintDocumentCreator)) {
                return false;
            }
            return assetViewer.canPrint();
        }

        @Override
        public PrintDocument createPrintDocument(Action action, boolean isPDFDocument) {
            // Returns null instead of throwing when printing is not possible, so callers must
            // accept a null document.
            if (!isEnabled()) {
                return null;
            }
            return ((PrintDocumentCreator) assetViewer).createPrintDocument(action, isPDFDocument);
        }
    }

    public AssetQueryComponent() {
        // The superclass gets no component here; init supplies the real Swing component later
        // through setComponent.
        super(null);
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        // Set default value if not set (via config)
        if (context.getProperty(PROPERTY_VIEW_TYPE) == null) {
            // Written before super.init; without it, getViewType fails its not-null check whenever
            // the config also lacks a view-type attribute.
            context.setLocalProperty(PROPERTY_VIEW_TYPE, "table-asset");
        }
        super.init(context);

        contentPanel = new JPanel(new BorderLayout());
        // A drop anywhere on the content panel goes to the current dropHandler with no target
        // asset, and counts as handled unless the user cancels.
        setComponent(new DropComponent(contentPanel, new DropHandler() {
            @Override
            public boolean handleDrop(Transferable transferable, int dropX, int dropY, int targetIndex, int dropMode) {
                if (dropHandler == null) {
                    return false;
                }
                try {
                    // Passes false for confirmation suppression, where the viewport's drop uses
                    // getForceSupressDropConfirmationDialogs instead.
                    dropHandler.handleDrop(transferable, null, null, dropMode, false, null);
                    return true;
                } catch (UserCancelledException e) {
                    // ignore
                }
                // Reached only after a cancel, which reports the drop as not handled.
                return false;
            }
        }));

        // The config attribute "set-window-title" controls whether this component updates the window title
        doNotSetWindowTitle = !getContext().getConfig().getConfigXml().getAttrBoolean("set-window-title", !doNotSetWindowTitle);

        // The view key is looked up in order: the viewer last saved in instance preferences, then
        // the config view-key attribute, then the first dialog definition whose type matches
        // getViewType.
        tableWidgetKey = context.getInstancePreferences().getAttr("current-asset-viewer", (String) null);
        if (tableWidgetKey == null) {
            tableWidgetKey = getContext().getConfig().getConfigXml().getAttr("view-key", null);
        }
        if (tableWidgetKey == null) {
            tableWidgetKey = getDefaultDialogKey(getViewType());
        }
        // Init fails here when none of the three sources yields a key.
        Check.notNull(tableWidgetKey, "no table widget key for component {0}", this);
        ApplicationSession appSession = ApplicationSession.getSession();

        exprEvaluator = new ExprEvaluator();
        AXml dialogs = appSession.getDialogDefinitionXml();
        // Custom functions from the dialog definitions are defined once here, and every viewer
        // built later shares them through this evaluator.
        AXml functions = dialogs.find("functions");
        if (functions != null) {
            exprEvaluator.defFunctions(functions);
        }

        // The model must exist before registerServices, which registers its two filter services,
        // and before initAssetTable, which hands it to the viewer.
        assetTableModel = createTableModel();
        assetTableModel.setFlatQuery(false);

        // The model's asset selection is registered once; later viewer rebuilds reuse the same
        // model and therefore the same selection.
        context.registerSelection(assetTableModel.getAssetSelection());

        // Overridable factory; its result must be set before registerServices, which wraps it in a
        // proxy.
        queryService = createQueryService();
        registerServices(context);
        // Layout component
        JPanel myPanel = contentPanel;
        // The toolbar takes the north of the content panel; initAssetTable adds the viewer in the
        // center and the status bar goes south.
        context.installToolbar(myPanel, BorderLayout.NORTH);

        statusBarPanel = new JPanel();
        statusBarPanel.setLayout(new BoxLayout(statusBarPanel, BoxLayout.X_AXIS));
        Box horizontalBox = Box.createHorizontalBox();
        // Starts at the top, so a slider change before any scrollbar drag moves the vertical
        // scrollbar to zero.
        relativeHorizontalScrollbarValue = 0;

        // Slider framed by smaller and larger icons; initAssetTable hides the whole panel for
        // viewers that are not scalable.
        sliderPanel = new JPanel(new BorderLayout());
        JLabel smallerLabel = new JLabel();
        smallerLabel.setIcon(ApplicationSession.getSession().getIcon("smaller"));
        smallerLabel.setToolTipText(appSession.getLocalizedString("smaller"));
        sliderPanel.add(smallerLabel, BorderLayout.WEST);
        JLabel largerLabel = new JLabel();
        largerLabel.setIcon(ApplicationSession.getSession().getIcon("larger"));
        largerLabel.setToolTipText(appSession.getLocalizedString("larger"));
        sliderPanel.add(largerLabel, BorderLayout.EAST);
        jSlider = new JSlider();

        // Reads assetViewer when each event arrives, so it always acts on the current viewer; it
        // needs a viewer, and initAssetTable sets the slider value only after one exists.
        changeListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                assetViewer.setPreviewHeight(jSlider.getValue());
                if (tableScrollPane != null) {
                    JScrollBar verticalScrollbar = tableScrollPane.getVerticalScrollBar();
                    // Example: a stored relative value of 0.5 and a new maximum of 3000 put the
                    // scrollbar at 1500; the int cast truncates toward zero.
                    verticalScrollbar.setValue((int) (relativeHorizontalScrollbarValue * verticalScrollbar.getMaximum()));
                }
            }
        };
        // Avoid focus of this slider
        jSlider.setFocusable(false);
        jSlider.addChangeListener(changeListener);
        sliderPanel.add(jSlider, BorderLayout.CENTER);
        // Rigid sliderPanel that has a given minimum width
        ConstrainedSizePanel constrainedSizePanel = new ConstrainedSizePanel(150, -1, sliderPanel);
        statusLabel = new JLabel("");
        // Status bar order: a 5 pixel strut, the status label, glue that pushes the slider right,
        // a 24 pixel vertical strut that sets the bar height, then the slider.
        horizontalBox.add(Box.createHorizontalStrut(5));
        horizontalBox.add(statusLabel);
        horizontalBox.add(Box.createGlue());
        horizontalBox.add(Box.createVerticalStrut(24));
        horizontalBox.add(constrainedSizePanel);

        // Runs after the slider and status bar exist, because initAssetTable sets the slider range
        // and value and may hide the slider panel.
        initAssetTable();

        // Counters are shown unless the property holds a false value; a missing property counts as
        // true.
        if (TypeConversion.toBoolean(context.getProperty(PROPERTY_SHOW_ASSET_COUNTERS), true)) {
            // Add new view-model for status-bar display
            new AssetCount.AssetCountView(this, new AssetCount(this));
        }

        statusBarPanel.add(horizontalBox);
        // Allow the status bar to shrink completely
        statusBarPanel.setMinimumSize(new Dimension(0, 0));
        // Minimum size 0 by 0 set above lets the border layout shrink the status bar to nothing.
        contentPanel.add(statusBarPanel, BorderLayout.SOUTH);

        // Called after the model, the viewer and all services are in place.
        queryService.attachListeners();

        // Shortcuts go onto the window's root pane; if the root pane is null, none are installed.
        installKeyboardShortcuts();
        
        // Subscribes for new-asset events, which handleNotification processes; dispose removes the
        // subscription first.
        NotificationCenter.defaultInstance().addSubscriber(AssetQueryEvents.ShowNewAssetsEvent.class, this);
    }

    /**
     * Registers the services that other parts look up on this context: the query service behind a
     * proxy, the model's filter services, this component as AppWindowView, printing, edit actions,
     * history, refresh and an action map. queryService and assetTableModel must be set before it
     * runs.
     */
    protected void registerServices(ComponentContext context) {
        // Callers receive the proxy rather than queryService itself; isMyService matches the two
        // through AppServiceUtil.isSameServiceImpl.
        context.registerService(AssetQueryInterface.class, new QueryServiceProxy(queryService));
        context.registerService(FilterService.class, assetTableModel.getExpandFilterService());
        context.registerService(AssetQueryFilterService.class, assetTableModel.getAssetQueryFilterService());
        context.registerService(AppWindowView.class, this);
        context.registerService(PrintDocumentCreator.class, new MyPrintDocumentCreator());
        // Select All always reports enabled and acts on whatever viewer is current when it is
        // called.
        context.registerService(WindowEditActions.class, new AbstractWindowEditActions() {
            @Override
            public void selectAll() {
                assetViewer.selectAll();
            }
            @Override
            public boolean canSelectAll() { return true; }
        });
        // Kept in a field as well as registered, so dispose can release it.
        historyService = new QueryHistoryServiceImpl(this);
        context.registerService(QueryHistoryService.class, historyService);
        context.registerService(Refreshable.class, new Refreshable() {
            @Override
            public void refresh() {
                // Hidden components ignore refresh requests; WINDOW_CONTENT_CHANGED in
                // applicationEvent follows the same visibility rule.
                if (getContext().getState().isVisible()) {
                    queryService.refreshQuery(null);
                }
            }
            @Override
            public boolean isRefreshable() { return true; }
        });
        // Maps the generic find, find-next and find-previous edit commands onto this component's
        // asset-query and query-continue UI actions.
        DefaultActionMapServiceImpl actionMap = new DefaultActionMapServiceImpl();
        actionMap.putAction("edit-find", context.getUIActionController().getUIAction("asset-query"));
        actionMap.putAction("edit-find-next", context.getUIActionController().getUIAction("query-continue-forward"));
        actionMap.putAction("edit-find-previous", context.getUIActionController().getUIAction("query-continue-backward"));
        context.registerService(ActionMapService.class, actionMap);
    }

    /**
     * Find the default dialog key for a given type. This is the first match for the given type.
     * @param newType The dialog type
     * @return The key of the first dialog of that type, or null if there is none
     */
    private String getDefaultDialogKey(String newType) {
        // Scans dialogs.dialog elements in document order and returns the key of the first whose
        // type equals newType. A match without a key gives an empty string rather than null, and
        // missing definition XML gives null.
        AXml xml = ApplicationSession.getSession().getDialogDefinitionXml();
        if (xml != null) {
            List<AXml> dialogElements = xml.findAll("dialogs.dialog");
            for (AXml dialogElement : dialogElements) {
                String type = dialogElement.get("@type", "");
                if (type.equals(newType)) {
                    return dialogElement.get("@key", "");
                }
            }
        }
        return null;
    }

    private void installKeyboardShortcuts() {
        final AbstractWindow window = getController().getWindow();
        JRootPane rootpane = window.getWindowImpl().getRootPane();
        if (rootpane != null) {
            // WHEN_IN_FOCUSED_WINDOW makes the bindings fire whichever component in the window has
            // focus.
            InputMap inputMap = rootpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            ActionMap actionMap = rootpane.getActionMap();
            // The menu shortcut mask depends on the platform, for example Command on macOS and
            // Ctrl on most others.
            int modifiers = window.getWindowImpl().getWindowContentPane().getToolkit().getMenuShortcutKeyMask();
            // Space
            KeyStroke qvKs = KeyStroke.getKeyStroke(' ');
            // A plain space opens a quick view of the window's current asset selection, read when
            // the key is pressed.
            inputMap.put(qvKs, "quick-view-window");
            actionMap.put("quick-view-window", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    QuickViewWindow.createInstance(window.getAssetSelection());
                }
            });
            // menu shortcut key + Y
            KeyStroke qvKs2 = KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifiers);
            // Second binding to the same quick view, for menu shortcut plus Y.
            inputMap.put(qvKs2, "quick-view-window2");
            actionMap.put("quick-view-window2", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    QuickViewWindow.createInstance(window.getAssetSelection());
                }
            });

            // ctrl + alt + T, bound to an action that does nothing
            KeyStroke testKs = KeyStroke.getKeyStroke(
                    KeyEvent.VK_T, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK
            );
            inputMap.put(testKs, "test-action");
            actionMap.put("test-action", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
        }

    }

    @Override
    public void windowRealized() {
        // Start query logic runs once the window exists; componentRealized ignores calls after its
        // first.
        super.windowRealized();
        componentRealized();
    }

    /**
     * Set when keyboard focus is lost and cleared when it is regained; the viewer hears of the
     * loss only once the component also turns inactive.
     */
    private boolean focusLossWaitingForActiveLoss = false;


    /**
     * Chooses and runs the start query. In RESTORED mode the saved filter is applied to the model
     * first. A start-query element in config overrides the startup mode; otherwise NONE stops
     * here, PREDEFINED loads the user's startup query for the first group instance, and RESTORED
     * reads the asset-query element written by savePreferences.
     */
    protected void componentRealized() {
        if (startQueryExecuted) {
            return;
        }
        // Set before any work, so an early return or exception still blocks a second attempt.
        startQueryExecuted = true;

        // Defaults to NONE when the context has no startupMode property.
        WindowFactory.StartupMode startupMode = (WindowFactory.StartupMode) getContext().getProperty("startupMode", WindowFactory.StartupMode.NONE);
        if (startupMode == WindowFactory.StartupMode.RESTORED) {
            int filterId = getContext().getInstancePreferences().getAttrInt("filter-id", -1);
            if (filterId != -1) {
                // The filter comes from the cached user parameter tables and uses the first child
                // element of its params; any missing piece skips the restore without a message.
                UserParam userParam = ApplicationSession.getSession().getCachedTables().getEntry(UserParam.newPk(filterId));
                if (userParam != null) {
                    AXml filterXml = userParam.getParams();
                    if (filterXml != null) {
                        filterXml = filterXml.getFirstChildElement();
                    }
                    if (filterXml != null) {
                        logger.info("Restoring filter \"" + userParam.getName() + "\": id=" + filterId);
                        assetTableModel.getExpandFilterService().setFilter(new XMLQueryFilter(filterId, userParam.getName(), filterXml));
                    }
                }
            }
        }
        XMLAssetQuery query = null;
        AXml queryPrefs = getContext().getConfig().getConfigXml().find("start-query");
        // start-query in config overrules the startup mode
        boolean userSortingDisabled;
        // A config start query always disables user sorting, while queries from the startup mode
        // leave it enabled.
        if (queryPrefs != null) {
            userSortingDisabled = true;
        } else {
            switch (startupMode) {
            case NONE:
                // Without a config start query, NONE leaves the component empty.
                return;
            case PREDEFINED:
                // only the first component of the docking group opens the predefined start query
                if (getInstanceNo() == 0) {
                    // A value of -1 means no predefined query; query then stays null and, since
                    // queryPrefs is null in this branch, nothing runs.
                    int queryId = ApplicationSession.getSession().getUserPreferences().getXml().getInt("application@startup-userparam-id", -1);
                    if (queryId != -1) {
                        query = loadStoredQuery(queryId);
                        // A stored query that can no longer be loaded ends the start sequence.
                        if (query == null) {
                            return;
                        }
                    }
                }
                break;
            case RESTORED:
                // Reads the element savePreferences wrote: either an id attribute or an inline
                // query child.
                queryPrefs = getContext().getInstancePreferences().find("asset-query");
                break;
            default:
                break;
            }
            userSortingDisabled = false;
        }
        if (query == null) {
            if (queryPrefs != null) {
                // An id of -1 means an unsaved query stored inline; any other id is reloaded from
                // the cache and may come back null.
                int queryId = queryPrefs.getAttrInt("id", -1);
                if (queryId == -1) {
                    AXml queryXml = queryPrefs.find("query");
                    if (queryXml != null) {
                        // Inline queries get id -1 and no name, so updateWindowTitle shows only
                        // the default title and clears the dock title.
                        query = new XMLAssetQuery(-1, null, queryXml);
                        query.setUserSortingDisabled(userSortingDisabled);
                    }
                } else {
                    query = loadStoredQuery(queryId);
                }
            }
        }
        if (query != null) {
            if (query.getId() != -1) {
                logger.info("execute start query \"" + query.getName() + "\" (id " + query.getId() + ")");
            } else {
                logger.info("execute start query");
            }
            // Progress and action state are reported through the context's progress window and
            // default action state listener.
            final AssetQueryInterface.ExecutionParams p = new AssetQueryInterface.ExecutionParams(
                    getContext().getProgressWindow(), getContext().getDefaultActionStateListener());
            queryService.executeQuery(query, p);
        }
    }

    /**
     * @return The number of this component in the list of same docking-group components
     */
    private int getInstanceNo() {
        // Finds this component by identity among the group's components; if absent it asserts,
        // when assertions are on, and returns -1.
        int i = 0;
        for (DockableComponent comp : getController().getComponentsOfGroup(getId())) {
            if (comp == this) {
                return i;
            }
            i++;
        }
        assert false;
        return -1;
    }

    public AssetViewer getAssetViewer() {
        return assetViewer;
    }

    /**
     * Loads a stored query from cache by id.
     * @return XMLAssetQuery of query or null if the query or its XML is not found
     */
    private XMLAssetQuery loadStoredQuery(int queryId) {
        // The cached user parameter holds the query; its first params child becomes the query XML,
        // and a missing parameter or child logs a warning and returns null.
        DataObjectKey<UserParam> pk = UserParam.newPk(queryId);
        UserParam userParam = ApplicationSession.getSession().getCachedTables().getEntry(pk);
        if (userParam == null) {
            logger.warning("Cannot restore query: query with id " + queryId + " no longer exists");
            return null;
        }
        AXml queryXml = userParam.getParams();
        if (queryXml != null && queryXml.getFirstChildElement() != null) {
            return new XMLAssetQuery(queryId, userParam.getName(), queryXml.getFirstChildElement());
        } else {
            logger.warning("Cannot restore query with id " + queryId + ": no query XML found in user params");
            return null;
        }
    }

    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        // Disposed states are ignored completely.
        if (newState.isDisposed()) {
            return;
        }
        // Undocking clears the model and the dock title. Docking again after an undock calls
        // componentRealized unless the window is still initializing, and that method's one-time
        // flag decides whether a query runs.
        if (newState.isUndocked()) {
            assetTableModel.clear();
            if (newState.isUndocked()) {
                getContext().setTitle(null);
            }
        } else if (oldState.isUndocked() && newState.isDocked()) {
            if (!getController().getWindow().isInitializationActive()) {
                componentRealized();
            }
        }

        // The title is refreshed only on the change to visible, not on every state change.
        if (newState.isVisible() && !oldState.isVisible()) {
            updateWindowTitle();
        }
        // Focus gain is passed on at once, while focus loss is only recorded. Example: focused to
        // unfocused but still active leaves the viewer marked focused until a later change makes
        // the component inactive.
        if (newState.isFocused() && !oldState.isFocused()) {
            componentFocused(true);
            focusLossWaitingForActiveLoss = false;
        }
        if (!newState.isFocused() && oldState.isFocused()) {
            focusLossWaitingForActiveLoss = true;
        }
        // Only an active-to-inactive change after a recorded loss clears the viewer's focus.
        if (focusLossWaitingForActiveLoss && !newState.isActive() && oldState.isActive()) {
            componentFocused(false);
        }
    }

    private void componentFocused(boolean isFocused) {
        // Needs a viewer, so it must not run before initAssetTable has created one.
        assetViewer.setFocused(isFocused);
    }

    public final QueryServiceImpl getQueryService() {
        return queryService;
    }

    /**
     * Factory hook called once in init; subclasses may return a subclass of QueryServiceImpl.
     */
    protected QueryServiceImpl createQueryService() {
        return new QueryServiceImpl(this);
    }

    protected AssetViewerDropHandler createDropHandler() {
        // Called on every initAssetTable, so each new viewer gets a new handler bound to this
        // window's AppWindow.
        return new DefaultAssetViewerDropHandler(getController().getWindow().getAppWindow(), this);
    }

    /**
     * @return Query type of this table component, passed to the table model at construction (default 1).
     */
    protected int getQueryType() {
        return 1;
    }

    /**
     * called also when view is switched in the menu
     */
    private void initAssetTable() {
        ApplicationSession appSession = ApplicationSession.getSession();

        // Clone the assetTreeState so it can be restored after the viewer has been recreated
        AssetTreeState savedAssetTreeState = assetTableModel.getAssetTreeState().cloneState();

        // The definition reads the saved preference element for the current key, or a detached
        // dummy when there is none.
        AssetTableDefinition twd = new AssetTableDefinition(appSession, getPreferenceElement(true), tableWidgetKey);

        JPanel myPanel = contentPanel;
        AXml componentPref = getContext().getInstancePreferences();

        // Tears down the previous viewer in reverse order of setup: the mouse listener is removed,
        // its container leaves the panel, then the viewer is disposed. The scroll pane removed is
        // the one the last call added.
        if (assetViewer != null) {
            assetViewer.getViewerComponent().removeMouseListener(tableMouseListener);
            if (assetViewer.wrapInScrollPane()) {
                myPanel.remove(tableScrollPane);
            } else {
                myPanel.remove(assetViewer.getViewerComponent());
            }
            assetViewer.dispose();
            assetViewer = null;
        }

        dropHandler = createDropHandler();
        AssetViewerEventHandler eventHandler = createAssetViewerEventHandler();

        // The viewer gets the shared model and evaluator plus the new handlers; a null result is
        // treated as a fatal configuration error.
        assetViewer = twd.createAssetViewer(this, assetTableModel, exprEvaluator, eventHandler, dropHandler);

        if (assetViewer == null) {
            throw new IllegalStateException("Creation of asset viewer failed");
        }

        // Subclass hook, run before the viewer is placed in the panel.
        configureAssetViewer(assetViewer);

        // NonSortableAssetViewers provide their saved sort orders
        if ((assetViewer instanceof NonSortableAssetViewer) && assetTableModel.getQuery() == null) {
            // Applied only while the model has no query, so an active query keeps the sort orders
            // it already has.
            Pair<SortOrder,SortOrder> sortOrders = ((NonSortableAssetViewer) assetViewer).getSavedSortOrders();
            assetTableModel.setSortOrders(sortOrders.first, sortOrders.second);
        }

        // Refresh runs after any sort order change above and before the viewer is laid out.
        if (assetTableModel.isRefreshNecessary()) {
            assetTableModel.refresh();
        }

        // Viewers that ask for a scroll pane sit in an AssetViewerViewport, which draws a drop cue
        // and accepts drops; others go straight into the panel and leave tableScrollPane null.
        if (assetViewer.wrapInScrollPane()) {
            tableScrollPane = new EScrollPane();
            JViewport viewport = new AssetViewerViewport();
            viewport.setView(assetViewer.getViewerComponent());
            tableScrollPane.setViewport(viewport);
            myPanel.add(tableScrollPane, BorderLayout.CENTER);
        } else {
            myPanel.add(assetViewer.getViewerComponent(), BorderLayout.CENTER);
            tableScrollPane = null;
        }
        myPanel.validate();
        myPanel.repaint();
        int value;
        // The saved preview height for this key is used only for scalable viewers; otherwise the
        // viewer's default applies. Example: a saved preview-height of 180 on a scalable viewer
        // restores 180.
        AXml viewerPref = componentPref.find("asset-viewer-prefs.viewer@key", tableWidgetKey);
        if (viewerPref != null && assetViewer.isScalable()) {
            value = viewerPref.getAttrInt("preview-height", assetViewer.getDefaultSliderValue());
        } else {
            value = assetViewer.getDefaultSliderValue();
        }
        // Range is set before the value, because JSlider clamps a value into its current range; a
        // changed value fires the slider listener, which now targets the new viewer.
        if (assetViewer.isScalable()) {
            sliderPanel.setVisible(assetViewer.isScalable());
            jSlider.setMinimum(assetViewer.getMinimumSliderValue());
            jSlider.setMaximum(assetViewer.getMaximumSliderValue());
            jSlider.setValue(value);
        } else {
            sliderPanel.setVisible(assetViewer.isScalable());
            // For viewers that are not scalable the slider keeps its old range, so the stored
            // value may be clamped; the viewer itself still gets the unclamped value below.
            jSlider.setValue(value);
        }
        assetViewer.setPreviewHeight(value);
        sliderPanel.validate();
        sliderPanel.repaint();

        // The viewport gets the list background and a listener that focuses the viewer and clears
        // the selection on left clicks outside the viewer component.
        if (tableScrollPane != null) {
            Color bgColor = Colors.getListBackground();
            tableScrollPane.getViewport().setBackground(bgColor);
            tableViewportMouseListener = new ViewPortMouseListener(assetViewer);
            tableScrollPane.getViewport().addMouseListener(tableViewportMouseListener);

            AppletUtil.removeVisualMargin(tableScrollPane);
        }

        // Simply request focus on new MouseEvent.
        tableMouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                assetViewer.requestFocusInWindow();
            }
        };
        // Kept in tableMouseListener so the next rebuild can remove it from this viewer component.
        assetViewer.getViewerComponent().addMouseListener(tableMouseListener);

        // Restores the tree state cloned before the old viewer was disposed; the new viewer then
        // applies it and scrolls the selection into view.
        if (savedAssetTreeState != null) {
            // The viewer will be restored below
            assetTableModel.setAssetTreeState(savedAssetTreeState, true);
        }

        assetViewer.restoreAssetTreeState();
        assetViewer.scrollSelectionToVisible();
        AppWindow window = getController().getAppWindow();
        // The drop handler gets the window only after the viewer has been built.
        dropHandler.setDropWindow(window);

        // A null old value makes the event fire even when the key has not changed;
        // changeWindowView fires a second event carrying the previous key.
        firePropertyChanged(PROPERTY_NAME_VIEW, null, tableWidgetKey);
        // Keep the relative position of the scrollbar after sliding the zoom slider
        if (tableScrollPane != null) {
            // A new listener is added for each scroll pane, and since every rebuild creates a new
            // scroll pane, listeners do not pile up on one scrollbar.
            tableScrollPane.getVerticalScrollBar().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    int currentVerticalScrollbarValue = tableScrollPane.getVerticalScrollBar().getModel().getValue();
                    int currentMaxVerticalScrollbarValue = tableScrollPane.getVerticalScrollBar().getMaximum();
                    // Example: value 450 with maximum 1800 stores 0.25. A maximum of 0 gives NaN
                    // or infinity from float division rather than an exception.
                    relativeHorizontalScrollbarValue = (float) currentVerticalScrollbarValue / (float) currentMaxVerticalScrollbarValue;
                }
            });
        }
        // Refreshes UI action states, since for example the print creator's enabled state depends
        // on the viewer just created.
        getContext().getUIActionController().updateUIActions();
    }

    /** Called from initAssetTable() */
    protected void configureAssetViewer(AssetViewer assetViewer) {
        // On macOS, AssetTable viewers get a popup menu whose show does nothing, so that component
        // popup never appears.
        if (AppEnvironment.isMacintosh()) {
            JComponent component = assetViewer.getViewerComponent();
            if (component instanceof AssetTable) {
                component.setComponentPopupMenu(new JPopupMenu() {
                    /** show() is deactivated */
                    @Override
                    public void show(Component invoker, int x, int y) { }
                });
            }
        }
    }

    protected AssetTableModel createTableModel() {
        // Uses getQueryType, so subclasses change the model's query type by overriding that
        // method.
        return new AssetTableModel(getContext(), ApplicationSession.getSession(), getQueryType());
    }

    public void setStatusLabelText(String statusLabelText) {
        this.statusLabel.setText(statusLabelText);
    }

    /**
     * Returns the viewer preference element for the current widget key from this component's instance preferences.
     * @param create Not used.
     * @return The existing xml element, or a detached dummy element if there is none (never null).
     */
    private AXml getPreferenceElement(boolean create) {
        AXml instancePrefXml = getContext().getInstancePreferences();
        AXml viewerPref = instancePrefXml.find("asset-viewer-prefs.viewer@key", tableWidgetKey);
        // if Xpath query with attribute finds element, return it, exit the method
        if (viewerPref != null) {
            return viewerPref;
        }
        return AXml.createElement("dummy");
    }

    /**
     * @return The event handler for this component's asset viewer (may be NULL).
     */
    protected AssetViewerEventHandler createAssetViewerEventHandler() {
        return new AssetTableEventHandler();
    }

    /**
     * Handles the events of this component's asset viewer.
     */
    protected class AssetTableEventHandler extends AssetViewerEventHandlerAdapter {

        @Override
        public void checkOutSelectedAssets(AssetTreeNode[] selectedNodes, int modifierKeys) {
            // Check-out only acts on exactly one selected node that has an asset reference, and
            // only if that asset is not already locked.
            if (selectedNodes.length != 1) {
                return;
            }
            AssetRef assetRef = selectedNodes[0].getAssetRef();
            if (assetRef == null) {
                return;
            }

            LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
            if (!lockManager.isLocked(assetRef)) {
                AppWindow window = getController().getAppWindow();
                // The action is built on demand with an empty action element, bound to this
                // component, and run with the event's modifier keys.
                CheckOutOrCheckOutReadonlyUIAction uiAction = new CheckOutOrCheckOutReadonlyUIAction(
                        ApplicationSession.getSession(), window, AXml.createElement("action"));
                uiAction.setComponent(AssetQueryComponent.this);
                uiAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "", modifierKeys));
            }
        }

        @Override
        public void handleKeyPressed(KeyEvent e, ComponentContext context) {
            // Escape clears the selection; other keys reach the rating shortcuts only with no
            // modifiers, so for example Ctrl+1 does not rate.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                assetViewer.clearSelection();
                return;
            }
            if (e.getModifiers() == 0) {
                handleRating(e, context);
            }
        }

        @Override
        public JPopupMenu showContextMenu(Component component, AssetTreeNode[] selectedNodes, int x, int y) {
            return getContext().showContextMenu(component, x, y); // show context menu even if no asset selected
        }

        @Override
        public void showChildAssets(AssetRef[] selectedAssetRefs, int modifierKeys) {
            try {
                // Either the extended ALT_DOWN_MASK bit or the older ALT_MASK bit selects
                // recursive display; each selected asset is shown separately.
                boolean recursive = (modifierKeys & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK || (modifierKeys
                        & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK;
                for (AssetRef assetRef : selectedAssetRefs) {
                    AssetShowRelationsUIAction.showChildAssets(assetRef, recursive, null,
                            getController().getWindow(), false);
                }
            } catch (Exception e) {
                // The first failure ends the loop and is shown to the user, so later assets are
                // not processed.
                getContext().showException(e);
            }
        }

        @Override
        public void showParentAssets(AssetRef[] selectedAssetRefs, int modifierKeys) {
            try {
                // Same recursion rule and error handling as showChildAssets.
                boolean recursive = (modifierKeys & KeyEvent.ALT_DOWN_MASK) == KeyEvent.ALT_DOWN_MASK || (modifierKeys
                        & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK;
                for (AssetRef assetRef : selectedAssetRefs) {
                    AssetShowRelationsUIAction.showParentAssets(assetRef, recursive,
                            null, getController().getWindow(), false);
                }
            } catch (Exception e) {
                getContext().showException(e);
            }
        }
    }

    /**
     * Viewport used when the viewer sits in a scroll pane. As a drag container it offers no drag
     * items and no item lookup, but it accepts drops and draws a two-line frame as the drop cue.
     */
    public class AssetViewerViewport extends JViewport implements DragItemContainer {
        private Rectangle cueRectangle;
        private final RestoreManager restoreManager = new RestoreManager(this);

        @Override
        public Transferable createTransferable(Object[] dragItems) {
            return null;
        }

        @Override
        public Point getActualDropLocation(Transferable transferable, Rectangle cueBounds, Point cueLocation) {
            return null;
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

        @Override
        public DragSourceInfo getCustomDragSourceInfo(Point location) {
            return null;
        }

        @Override
        public Object[] getDragItems(Point location) {
            return null;
        }

        @Override
        public Object getItemAt(int x, int y) {
            return null;
        }

        @Override
        public Rectangle getItemBounds(Object item) {
            return null;
        }

        public AppWindow getWindow() {
            return getController().getAppWindow();
        }

        @Override
        public void handleDrag(int x, int y) {
            // Negative coordinates clear the cue; otherwise the cue covers the whole viewport and
            // is passed to the restore manager.
            if (x >= 0 && y >= 0) {
                cueRectangle = new Rectangle(0, 0, getWidth(), getHeight());
            } else {
                cueRectangle = null;
            }

            restoreManager.restore(cueRectangle);
        }

        @Override
        public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifies) {
            // Uses the overridable target asset and dialog suppression hooks, and passes the
            // modifier argument where the panel-level drop passes its drop mode.
            try {
                // Use the necessary data for dropHandler.handleDrop() from the surrounding class instance + local modifies parameter.
                dropHandler.handleDrop(transferable, getDropAssetRef(), null, modifies, getForceSupressDropConfirmationDialogs(), null);
                return true;
            } catch (UserCancelledException e) {
                return false;
            }
        }

        /**
         * @return Whether the actual drop location should be used to determine the drop destination and not the top left corner
         *         (default false).
         */
        @Override
        public boolean useActualDropLocationInDestination() {
            return false;
        }

        /**
         * @return Whether to use the viewport's visible rectangle (instead of the item's bounds) for the drag image
         *         (default true).
         */
        @Override
        public boolean useVisibleRectangleForDragImage() {
            return true;
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // Two nested frames one pixel apart; the minus 1 and minus 3 keep the lines inside the
            // bounds. Example: a 200 by 100 cue draws 0,0,199,99 and 1,1,197,97.
            if (cueRectangle != null) {
                g.setColor(Colors.getForeground());
                g.drawRect(cueRectangle.x, cueRectangle.y, cueRectangle.width - 1, cueRectangle.height - 1);
                g.drawRect(cueRectangle.x + 1, cueRectangle.y + 1, cueRectangle.width - 3, cueRectangle.height - 3);
            }
        }
    }

    /**
     * Focuses the viewer on any press in the viewport, and on a left click outside the viewer
     * component's bounds clears the selection.
     */
    public class ViewPortMouseListener extends MouseAdapter {

        private final AssetViewer viewer;

        ViewPortMouseListener(AssetViewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            viewer.requestFocusInWindow();
            // Other buttons only move focus; they never clear the selection.
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            // The viewer component is the viewport's view, so its bounds share the viewport
            // coordinates of the event point.
            Rectangle tableBounds = viewer.getViewerComponent().getBounds();
            // When clicking onto free space below the asset entries, clear the selection.
            if (!tableBounds.contains(e.getPoint())) {
                viewer.clearSelection();
            }
        }
    }

    @Override
    public boolean canChangeView() {
        return true;
    }

    @Override
    public void changeWindowView(String key, String windowViewTitle) {
        // Saves preferences under the old key before switching, so returning to that view restores
        // its slider value.
        saveAssetViewerPrefs(getContext().getInstancePreferences());
        String oldWidgetKey = tableWidgetKey;
        tableWidgetKey = key;
        // initAssetTable already fires a view event with a null old value; this second event
        // carries the previous key.
        initAssetTable();
        firePropertyChanged(PROPERTY_NAME_VIEW, oldWidgetKey, tableWidgetKey);
        getContext().getUIActionController().updateUIActions();
        getController().getWindow().getUIActionController().updateUIActions();
    }

    @Override
    public final String getViewType() {
        // The config view-type wins; otherwise the context property, which init defaults to
        // table-asset.
        String type = getContext().getConfig().getConfigXml().getAttr("view-type", null);
        if (type != null) {
            return type;
        } else {
            type = (String) getContext().getProperty(PROPERTY_VIEW_TYPE);
            Check.notNull(type, "property \"" + PROPERTY_VIEW_TYPE + "\" must be set for component " + this);
            return type;
        }
    }

    @Override
    public String getWindowViewKey() {
        return tableWidgetKey;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    protected void firePropertyChanged(String propertyName, Object oldValue, Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public AssetTableModel getAssetTableModel() {
        return assetTableModel;
    }

    protected void updateWindowTitle() {
        if (doNotSetWindowTitle) {
            return;
        }
        // Only change the window title inside an AssetQueryWindow4
        if (!(getController().getWindow() instanceof AssetQueryWindow4)) {
            return;
        }

        String title = null;
        AssetQuery query = queryService.getCurrentQuery();
        String queryTitle = (query == null) ? null : query.getName();
        if (queryTitle != null) {
            // Example: default title Assets and query name Photos give Assets (Photos).
            title = getContext().getDefaultWindowTitle() + " (" + queryTitle + ")";
        } else {
            title = getContext().getDefaultWindowTitle();
        }
        // The window title changes only while visible, but the dock title below is set regardless.
        if (getContext().getState().isVisible()) {
            getContext().setWindowTitle(title);
        }
        // Only set the dock-title if there is an (enforced) query-title for it!
        AXml prefs = getContext().getUserPreferences();
        // When a named query exists and the user preference allows it (default true), an explicit
        // showNameInTab decides; otherwise saved queries with id 0 or more show their name and
        // unsaved ones show none.
        if (queryTitle != null && query != null && prefs.getBoolean("application@show-query-name-in-tab", true)) {
            Boolean showNameInTab = query.isShowNameInTab();
            if (showNameInTab != null) {
                getContext().setTitle(showNameInTab ? queryTitle : null);
            } else if (query.getId() >= 0) {
                // Existing query by default is an enforced query title
                getContext().setTitle(queryTitle);
            } else {
                // Unsaved queries by default do not show a title
                getContext().setTitle(null);
            }

        } else {
            getContext().setTitle(null);
        }

    }

    @Override
    public void savePreferences(AXml commonPrefXml, AXml instancePrefXml) {
        // Viewer preferences and the current key are always saved; the query and filter are saved
        // only when the user's start mode is RESTORED, which is what componentRealized reads back.
        saveAssetViewerPrefs(instancePrefXml);
        instancePrefXml.setAttr("current-asset-viewer", tableWidgetKey);
        AXml prefs = ApplicationSession.getSession().getUserPreferences().getXml();
        WindowFactory.StartupMode mode = WindowFactory.StartupMode.fromString(prefs.get("application@start-mode"));
        if (mode == WindowFactory.StartupMode.RESTORED) {
            AssetQuery query = queryService.getCurrentQuery();
            // The old element is removed first, so a null current query leaves no stale entry.
            instancePrefXml.remove("asset-query");
            if (query != null) {
                AXml queryNd = instancePrefXml.create("asset-query");
                // Saved queries store only their id; unsaved ones store a deep copy of their
                // search XML as a child.
                if (query.getId() != -1) {
                    queryNd.setAttr("id", query.getId());
                } else {
                    queryNd.appendChild(query.getSearchXml().cloneMutableDeep());
                }
            }
            FilterService filterService = assetTableModel.getExpandFilterService();
            Integer filterId = -1;
            if (filterService.getFilter() != null) {
                filterId = filterService.getFilter().getId();
            }
            // A filter id such as 12 is written as 12; with no filter, null is passed for the
            // attribute.
            instancePrefXml.setAttr("filter-id", (filterId != -1) ? filterId : null);
        }
    }

    @Override
    public void applicationEvent(ApplicationEvent event) {
        // When definitions change, the title is refreshed and the viewer preferences saved, then
        // the viewer is rebuilt for the same key; when content changes, the query is refreshed
        // only while visible.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            updateWindowTitle();

            // Save the viewer preferences (e.g. the slider value) before the viewer is recreated
            saveAssetViewerPrefs(getContext().getInstancePreferences());
            // Re-initialize asset viewer when dialog properties have changed.
            initAssetTable();
        } else if (ApplicationEventKey.WINDOW_CONTENT_CHANGED == event.getKey()) {
            if (getContext().getState().isVisible()) {
                queryService.refreshQuery(null);
            }
        }
    }

    /**
     * @return An asset ref to be used for drop assets into context of that asset (default = null).
     */
    protected AssetRef getDropAssetRef() {
        // Hook read by AssetViewerViewport.handleDrop as the drop target asset; subclasses
        // override it.
        return null;
    }

    /**
     * @return Whether confirmation dialogs are suppressed when dropping onto the viewer (default false).
     */
    protected boolean getForceSupressDropConfirmationDialogs() {
        // Hook read by AssetViewerViewport.handleDrop; the panel-level drop always passes false
        // instead.
        return false;
    }

    private void saveAssetViewerPrefs(AXml instancePrefXml) {
        // Remember the preview height of the viewer
        AXml viewerPref = instancePrefXml.find("asset-viewer-prefs.viewer@key", tableWidgetKey);
        if (viewerPref == null) {
            // Creates a new viewer element under asset-viewer-prefs keyed by the current widget
            // key; both branches then store the slider value.
            viewerPref = instancePrefXml.create("asset-viewer-prefs.viewer<*>");
            viewerPref.setAttr("key", tableWidgetKey);
            viewerPref.setAttr("preview-height", jSlider.getValue());
        } else {
            viewerPref.setAttr("preview-height", jSlider.getValue());
        }
        // Viewer-specific settings go into the same element; skipped while no viewer exists.
        if (assetViewer != null) {
            assetViewer.savePreferences(viewerPref);
        }
    }

    @Override
    public void dispose() {
        // Unsubscribes first so no notification reaches a half-disposed component; the fields are
        // nulled afterwards, so methods that use them must not run after dispose.
        NotificationCenter.defaultInstance().removeSubscriber(this);
        if (assetViewer != null) {
            assetViewer.dispose();
            assetViewer = null;
        }
        exprEvaluator.clear();
        exprEvaluator = null;
        assetTableModel.dispose();
        assetTableModel = null;
        tableScrollPane = null;
        dropHandler = null;
        queryService.dispose();
        queryService = null;
        if (historyService != null) {
            historyService.dispose();
            historyService = null;
        }
        contentPanel = null;
        super.dispose();
    }

    /**
     * @param service An AssetQueryInterface implementation
     * @return Whether the given AssetQueryInterface implementation belongs to me
     */
    boolean isMyService(AssetQueryInterface service) {
        return AppServiceUtil.isSameServiceImpl(queryService, service);
    }
    
    @Override
    public void handleNotification(Publisher<Object> publisher, Object event) {
        if (event instanceof AssetQueryEvents.ShowNewAssetsEvent) {
            AssetQueryEvents.ShowNewAssetsEvent e = (AssetQueryEvents.ShowNewAssetsEvent) event;
            // Empty asset lists and the user preference import@show-in-new-asset-query-tab
            // (default true) stop handling early.
            if (e.assets.isEmpty()) {
                return;
            }
            if (!getContext().getUserPreferences().getBoolean("import@show-in-new-asset-query-tab", true)) {
                return;
            }
            if (isEventForMe(e)) {
                // Marking the event handled makes isEventForMe return false for any later
                // component that receives the same event.
                e.setHandled(true);
                // create a new tab with the asset selection
                String timeString = DateFormatUtil.format(new Date(), "none", "short", ApplicationSession.getSession().getLocale());
                
                // Uses the singular caption key for one asset and the plural otherwise; the
                // localized caption gets the current time in short format.
                String msgKey = e.assets.size() == 1 ? "assetquery-searchcaption-new-asset" : "assetquery-searchcaption-new-assets";
                String title = getContext().getLocalizedString(msgKey, timeString);
                
                // Each asset reference is reduced to its id for the selection query.
                Iterable<Long> assetIds = IterableFj.map(e.assets, new FunctionalJava.F<AssetRef, Long>() {
                    @Override
                    public Long f(AssetRef a) {
                        return a.getId();
                    }
                });
                XMLAssetQuery query = createSelectAssetsByIdsQuery(assetIds);
                query.setName(title);
                query.setShowNameInTab(true);
                
                // Opens a new query tab in this component's window that shows only the new assets,
                // with the caption as its tab title.
                AssetQueryWindow4.openNewQuery(query, getController().getWindow(), false);
            }
        }
    }

    private XMLAssetQuery createSelectAssetsByIdsQuery(Iterable<Long> assetIds) {
        XMLAssetQuery query = new XMLAssetQuery();

        // Builds an empty query with one in-condition on asset id, with ids joined by a comma; for
        // example ids 4 and 9 give an in-condition over 4,9.
        query.addInCondition("evtator:asset.id", assetIds, ',');

        return query;
    }

    /** @return The given ids, cut to at most limit entries */
    @SuppressWarnings("unused")
    private static Iterable<Long> limit(List<Long> ids, int limit) {
        // Example: five ids with limit 3 return a subList view of the first three; five ids with
        // limit 5 return the list itself.
        if (ids.size() <= limit) {
            return ids;
        } else {
            return ids.subList(0, limit);
        }
    }

    /** @return true if this event was published from my container (window/docking-group), false otherwise */
    private boolean isEventForMe(AssetQueryEvents.ShowNewAssetsEvent e) {
        // The multiInstances property counts as false when absent.
        boolean isMultiInstance = TypeConversion.toBoolean(getContext().getProperty("multiInstances"), false);
        // no notification if already handled
        // no notification if it has a parent asset
        // no notification if this is not a multi-instance component
        // otherwise only if the event source is me or lives in my window
        if (!e.isHandled() && e.parentAssetOpt == null && isMultiInstance) {
            Object source = e.source;
            AbstractWindow sourceWindow = null;
            // The component itself as source matches at once. A dockable source is matched by its
            // controller's window, and an AbstractWindow source by itself; any other source
            // compares null with this component's window.
            if (source == this) {
                return true;
            } else if (source instanceof DockableComponent) {
                DockableComponent sourceComponent = (DockableComponent) source;
                sourceWindow = sourceComponent.getContext().getController().getWindow();
            } else if (source instanceof AbstractWindow) {
                sourceWindow = (AbstractWindow) source;
            }
            return sourceWindow == getController().getWindow();
        } else {
            return false;
        }
    }

    /**
     * Keys 0 to 5 select rating server actions: 0 deletes the rating, and 1 to 5 set that rating.
     * Other keys leave actionKey at its default.
     */
    private static void handleRating(KeyEvent e, ComponentContext context) {

        String actionKey = "";
        switch (e.getKeyCode()) {
        case KeyEvent.VK_0:
            actionKey = "server-action:rating.del-rating";
            break;
        case KeyEvent.VK_1:
            actionKey = "server-action:rating.add-rating-1";
            break;
        case KeyEvent.VK_2:
            actionKey = "server-action:rating.add-rating-2";
            break;
        case KeyEvent.VK_3:
            actionKey = "server-action:rating.add-rating-3";
            break;
        case KeyEvent.VK_4:
            actionKey = "server-action:rating.add-rating-4";
            break;
        case KeyEvent.VK_5:
            actionKey = "server-action:rating.add-rating-5";
            break;
        default:
            break;
        }

        AbstractUIApplication.getInstance().getUIActionInfos(actionKey);
        // The action is looked up in the window's UI action controller; if found, it runs with a
        // null event, and any exception is only printed.
        UIAction serverAction = context.getController().getWindow().getUIActionController().getUIAction(actionKey);
        if (serverAction != null) {
            try {
                serverAction.uiActionPerformed(null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * @return The selected indexes, related to the asset model
     */
    public int[] getViewSelection() {
        return assetViewer.getViewSelection();
    }

    /**
     * @param indexes Indexes to select, related to the asset model
     */
    public void setViewSelection(int[] indexes) {
        assetViewer.setViewSelection(indexes);
        // Scrolls so that the newly selected entries are visible.
        assetViewer.scrollSelectionToVisible();
    }


}
