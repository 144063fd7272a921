/*
 * Gives one dockable component its context: service, property, selection, preference and window
 * calls are passed on to the controller, the owning window or the application session, while
 * context menus and toolbars are built on demand from the component's instance XML, falling back
 * to its definition XML. The controller constructs the peer, then calls init, which stores the
 * closeable and multi-instance properties and hands the peer to the component. applicationEvent
 * rebuilds config, menus and toolbars in place when window definitions change. dispose removes the
 * mouse listeners and toolbars the peer installed, and fullDispose drops its references.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.Generator;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceAvailable;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ProgressWindow;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionImpl;
import com.evtator.client.support.application.ServiceOwner;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.EventScope;
import com.evtator.client.uisupport.application.JContextMenuShower;
import com.evtator.client.uisupport.application.MenuBuilder;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.ToolBarOwner;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.UIActionHandler;
import com.evtator.client.uisupport.application.toolbar.ToolbarManager;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentConfig;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.docking.DockingConstants;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.client.uisupport.docking.Splitable;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The implementation of the {@link ComponentContext} interface.
 * 
 * @see DefaultComponentsController
 */
final class ComponentPeer implements ComponentContext {
    /**
     * Used for the exception dialog and for info messages about context menu creation and
     * component-scoped events.
     */
    private static final Logger logger = Logger.getLogger(ComponentPeer.class.getName());

    /**
     * The component reference, whose key DockingUtil uses to find the instance and definition XML
     * on every lookup.
     */
    private final CRef id;
    private DockableComponent component;
    /**
     * Replaced as a whole by setState; volatile so a thread reading getState sees the latest
     * reference.
     */
    private volatile ComponentState state = new ComponentState();
    /**
     * Replaced with a freshly built config when window definitions change; otherwise the one given
     * to the constructor.
     */
    private DefaultComponentConfig config;
    private final DefaultComponentsController controller;
    /**
     * Taken from the controller's application window in the constructor; set to null by
     * fullDispose, which getInstancePreferences checks for.
     */
    private AbstractWindow window;
    /**
     * Cache for the instance XML's title attribute; cleared on definition changes so
     * getDefaultTitle reads it again.
     */
    private String defaultTitle;
    private String title;
    /**
     * Holds at most one mouse listener per AWT component, matched by identity, so each can be
     * removed later.
     */
    private List<ContextMenuShower> contextMenuShowers = new LinkedList<>();
    private boolean enabled = true;
    private boolean contextMenuEnabled = true;

    /**
     * Cache of built popup menus keyed by menu id, where a null id is the default menu; searched
     * linearly.
     */
    private List<ContextMenuEntry> contextMenus = new LinkedList<>();

    /**
     * Created per component in the constructor and used for every context menu and toolbar this
     * peer builds.
     */
    private ComponentUIActionController uiActionController; // action-handler
    private Generator<JMenuItem> tabMenuItemGenerator;
    private AbstractDockingPanel dockingPanel;
    private ComponentListener componentListener;
    /**
     * Holds at most one selection per runtime class (see putSelection); a copy-on-write list, so
     * iterating getSelections is not disturbed by later replacements.
     */
    private CopyOnWriteArrayList<Selection> selections = new CopyOnWriteArrayList<>();
    /**
     * Set only by init, and only when the component yields an action menu.
     */
    private SelectionImpl mainActionsSelection;
    /**
     * Created on the first installToolbar call and walked again when definitions change and on
     * dispose.
     */
    private List<InstalledToolBar> toolBars;
    private List<Splitable> splitters;
    /**
     * Consulted before the controller's shared properties; init seeds it with closeable and
     * multiInstances.
     */
    private Map<String, Object> localProperties = new HashMap<>();

    /**
     * Wraps a vertical BoxLayout panel so several toolbars stack as rows inside the caller's
     * container; the id is kept so the rows can be rebuilt later.
     */
    private static final class InstalledToolBar {
        final String id;
        final JPanel multiRowToolBarPanel;
        InstalledToolBar(String id, JComponent toolbarContainer, Object layoutConstraints) {
            this.id = id;
            multiRowToolBarPanel = new JPanel();
            multiRowToolBarPanel.setLayout(new BoxLayout(multiRowToolBarPanel, BoxLayout.Y_AXIS));
            // Without constraints the panel is added with the container's default placement.
            if (layoutConstraints == null) {
                toolbarContainer.add(multiRowToolBarPanel);
            } else {
                toolbarContainer.add(multiRowToolBarPanel, layoutConstraints);
            }
        }
        void add(ToolBar toolbar) {
            multiRowToolBarPanel.add(toolbar);
        }
        /**
         * Every child is cast to ToolBar, so only toolbars may be added to the panel.
         */
        void dispose() {
            for (Component comp : multiRowToolBarPanel.getComponents()) {
                ToolBar toolBar = (ToolBar) comp;
                toolBar.dispose();
            }
            multiRowToolBarPanel.removeAll();
        }
    }

    /**
     * The menu is not final so addContextMenu can replace the menu cached for an existing id.
     */
    private final class ContextMenuEntry {
        public final String id;
        public JPopupMenu menu;

        ContextMenuEntry(String id, JPopupMenu menu) {
            this.id = id;
            this.menu = menu;
        }
    }

    /**
     * Constructs the peer for a component P
     * 
     * @param id the component reference
     * @param component the component P
     * @param controller the central controlling/managing object
     * @param config the component configuration
     */
    ComponentPeer(CRef id, DockableComponent component, DefaultComponentsController controller, DefaultComponentConfig config) {
        // The window is cast to AbstractWindow, so the controller's app window must wrap that
        // type.
        this.id = id;
        this.component = component;
        this.config = config;
        this.controller = controller;
        this.window = (AbstractWindow) controller.getAppWindow().getActualImplementation();
        this.uiActionController = new ComponentUIActionController(component, controller);
    }

    /**
     * Called by the controller to initialize the component
     * 
     * @throws Exception
     */
    void init() throws Exception {
        // Both attributes are read from the instance XML first and from the definition XML only
        // when absent there; true and false are the defaults passed to toBoolean.
        AXml componentXml = getComponentInstanceDefinition();
        AXml componentDef = getComponentDefinition();
        boolean closeable = TypeConversion.toBoolean(getAttribute("closeable", componentXml, componentDef), true);
        boolean multiInstances = TypeConversion.toBoolean(getAttribute("multi-instances", componentXml, componentDef), false);
        localProperties.put("closeable", Boolean.valueOf(closeable));
        localProperties.put("multiInstances", Boolean.valueOf(multiInstances));
        // The properties are stored before component.init so the component can already read them
        // through getProperty.
        component.init(this);
        // The action menu is built after component.init; with no menu, no main-actions selection
        // exists, and later definition changes will not create one.
        MenuBuilder.CActionMenu menu = MenuBuilder.createActionMenu(component);
        if (menu != null) {
            mainActionsSelection = new MainActionsSelectionImpl(menu);
            registerSelection(mainActionsSelection);
        }
    }

    /**
     * Delegates to the current application session; the arguments are passed on unchanged.
     */
    @Override
    public String getLocalizedString(String key, Object... args) {
        return ApplicationSession.getSession().getLocalizedString(key, args);
    }

    /**
     * Shows the dialog with this peer's window as its parent and logs through this class's logger.
     */
    @Override
    public void showException(Throwable e) {
        ExceptionDialog.showDialog(window, e, null, logger);
    }

    /**
     * The primary node is dereferenced unconditionally and the fallback only when the primary
     * lacks the attribute, so both must be non-null in that case.
     */
    private Object getAttribute(String name, AXml node, AXml fallbackNode) {
        Object value = node.getAttrObject(name);
        return value != null ? value : fallbackNode.getAttrObject(name);
    }

    /*
     * Selection object for CActionMenu.
     */
    private static final class MainActionsSelectionImpl extends SelectionImpl implements DockingConstants.MainActionsSelection {
        /**
         * A selection whose single item is the action menu; the override only narrows the element
         * type.
         */
        MainActionsSelectionImpl(MenuBuilder.CActionMenu menu) {
            super(DockingConstants.MainActionsSelection.class, MenuBuilder.CActionMenu.class, Collections.singleton(menu));
        }
        @Override
        public Iterable<MenuBuilder.CActionMenu> getSelectedItems() {
            return super.getSelectedItems();
        }
    };

    /*
     * @see DockableComponent#applicationEvent(ApplicationEvent)
     */
    public final void applicationEvent(ApplicationEvent event) {
        // Only a window-definitions change causes a rebuild; every other event goes straight to
        // the component.
        if (event.getKey() == ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED) {
            AXml componentDefXml = getComponentDefinition();
            AXml componentXml = getComponentInstanceDefinition();
            AXml componentPrefXml = getInstancePreferences();
            DefaultComponentConfig config = (DefaultComponentConfig) getConfig();
            // If either XML node is missing, the current config stays in place.
            if (componentDefXml != null && componentXml != null) {
                // create updated config
                AXml configXml = DefaultComponentsController.getDockableComponentConfigXml(componentXml, componentDefXml, componentPrefXml);
                config = new DefaultComponentConfig(getId(), configXml);
            }
            this.config = config;
            // Clearing the cache makes the next getDefaultTitle read the title from the new
            // instance XML.
            defaultTitle = null;

            // Resetting the action controller and dropping cached menus makes the next context
            // menu rebuild from the new definitions.
            uiActionController.reset();
            contextMenus.clear();

            // The existing selection object is refilled or emptied rather than replaced, so
            // listeners on it stay attached.
            if (mainActionsSelection != null) {
                MenuBuilder.CActionMenu menu = MenuBuilder.createActionMenu(component);
                if (menu != null) {
                    mainActionsSelection.setSelectedItems(Collections.singleton(menu));
                } else {
                    mainActionsSelection.clear();
                }
            }

            // Each installed panel keeps its place in the caller's container and only has its rows
            // replaced with toolbars built from the new XML.
            if (toolBars != null && !toolBars.isEmpty()) {
                for (InstalledToolBar installedToolBar : toolBars) {
                    installedToolBar.multiRowToolBarPanel.removeAll();
                    for (ToolBar toolbar : createToolbars(installedToolBar.id)) {
                        installedToolBar.add(toolbar);
                    }
                }
            }
        }
        // The component receives every event, after the peer has refreshed its own state.
        component.applicationEvent(event);
    }

    CRef getId() {
        return id;
    }

    String getKey() {
        return id.getKey();
    }

    /**
     * Returns the managed component instance.
     * 
     * @return the managed component instance.
     */
    DockableComponent getComponent() {
        return component;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.evtator.client.uisupport.docking.ComponentContext#getConfig()
     */
    @Override
    public DockableComponentConfig getConfig() {
        return config;
    }

    /**
     * Returns the controller this peer belongs to.
     * 
     * @return the controller.
     */
    @Override
    public DockableComponentsController getController() {
        return controller;
    }

    /**
     * Returns the context of the managed component.
     */
    public ComponentContext getContext() {
        return component.getContext();
    }

    /**
     * Replaces the entry of the same runtime class and returns it, or appends and returns null.
     * Example: registering A1 and then A2, both of class X, puts A2 in A1's slot and returns A1;
     * registering A2 again returns A2 itself.
     */
    Selection putSelection(Selection selection) {
        int n = selections.size();
        for (int i = 0; i < n; ++ i) {
            Selection olds = selections.get(i);
            if (olds.getClass() == selection.getClass()) {
                if (olds != selection) {
                    selections.set(i, selection);
                }
                return olds;
            }
        }
        selections.add(selection);
        return null;
    }

    @Override
    public <T extends AppService> void registerService(Class<T> serviceClass, T service) {
        // Without an explicit owner, the managed component is recorded as the service owner.
        controller.registerService(component, serviceClass, service);
    }

    @Override
    public <T extends AppService> void registerService(ServiceOwner owner, Class<T> serviceClass, T service) {
        controller.registerService(owner, serviceClass, service);
    }

    @Override
    public <T extends AppService> void deregisterService(Class<T> serviceClass, T service) {
        // Deregistration and plain lookups go to the controller and are not limited to this
        // component's own services.
        controller.deregisterService(serviceClass, service);
    }

    @Override
    public <T extends AppService> void deregisterServices(Class<T> serviceClass) {
        controller.deregisterServices(serviceClass);
    }

    @Override
    public <T extends AppService> T getService(Class<T> serviceClass) {
        return controller.getService(serviceClass);
    }

    @Override
    public <T extends AppService> T getService(Class<T> serviceClass, FunctionalJava.F<T, Boolean> filter) {
        return controller.getService(serviceClass, filter);
    }

    @Override
    public <T extends AppService> Iterable<T> getServices(Class<T> serviceClass) {
        return controller.getServices(serviceClass);
    }

    @Override
    public <T extends AppService> Iterable<T> getOwnServices(Class<T> serviceClass) {
        // Restricts the lookup to services registered with this component as owner.
        return controller.getServicesOfComponent(serviceClass, component);
    }

    @Override
    public <T extends AppService> T getOwnService(Class<T> serviceClass) {
        return controller.getServiceOfComponent(serviceClass, component);
    }

    @Override
    public <T extends AppService> void addServiceListener(Class<T> serviceClass, AppServiceListener<? super T> listener) {
        controller.addServiceListener(serviceClass, listener);
    }

    @Override
    public <T extends AppService> void whenServiceAvailable(Class<T> serviceClass, AppServiceAvailable<? super T> listener) {
        controller.whenServiceAvailable(serviceClass, listener);
    }

    @Override
    public void registerSplitable(Splitable splitable) {
        // The list is created lazily with room for two; registration order is kept.
        if (splitters == null) {
            splitters = new ArrayList<>(2);
        }
        splitters.add(splitable);
    }

    List<Splitable> getSplitables() {
        // Returns an empty immutable list when nothing was registered, otherwise the live list.
        if (splitters == null) {
            return Collections.emptyList();
        }
        return splitters;
    }

    @Override
    public void registerSelection(Selection selection) {
        final Selection oldSelection = putSelection(selection);
        // The window is told only when the selection instance changed; re-registering the same
        // object does nothing more.
        if (selection != oldSelection) {
            window.setSelection(selection);
        }
    }

    @Override
    public Iterable<Selection> getSelections() {
        return selections;
    }

    @Override
    public <T extends Selection> T getSelection(Class<T> type) {
        // Matches on the declared selection class, not the implementation class, and returns the
        // first hit or null.
        for (Selection selection : selections) {
            if (selection.getSelectionClass() == type) {
                return (T) selection;
            }
        }
        return null;
    }

    @Override
    public <T extends Selection> T getCurrentSelection(Class<T> type) {
        // Reads the window-wide selection, which may belong to another component;
        // getWindowSelection below does the same.
        return window.getSelections().get(type);
    }

    public <T extends Selection> T getWindowSelection(Class<T> type) {
        return window.getSelections().get(type);
    }

    @Override
    public AXml getUserPreferences() {
        return ApplicationSession.getSession().getUserPreferences().getXml();
    }

    @Override
    public AXml getPreferences() {
        AXml userPrefs = ApplicationSession.getSession().getUserPreferences().getXml();
        // When the component yields no element, a detached "dummy" element is returned; it is not
        // attached to the user preferences tree.
        AXml prefs = component.getPreferenceElement(userPrefs, true);
        if (prefs == null) {
            prefs = AXml.createElement("dummy");
        }
        return prefs;
    }

    @Override
    public AXml getInstancePreferences() {
        return getInstancePreferences(getId());
    }

    public AXml getInstancePreferences(CRef id) {
        // After fullDispose there is no window, so a detached placeholder is returned.
        if (window == null) {
            return AXml.createElement("dummy");
        }
        AXml windowPrefs = window.getInstancePreferenceElement(true);
        return DockingUtil.getOrCreateComponentInstancePreferences(id, windowPrefs);
    }

    @Override
    public void updatePreferences(final PreferencesUpdater updater) {
        // The key of the instance node is taken before the update, and the node is looked up again
        // by that key inside the tree the handler receives. The updater therefore edits nodes of
        // that tree, not the ones returned by getInstancePreferences.
        final String instancePrefsKey = getInstancePreferences().getKey();
        UserPreferences prefs = ApplicationSession.getSession().getUserPreferences();
        prefs.modifyAndUpdatePreferences(new UserPreferences.PreferencesHandler() {
            @Override
            public void handle(AXml prefs) {
                AXml instancePrefsCopy = prefs.find(instancePrefsKey);
                assert instancePrefsCopy != null : "XML node not found in cloned preferences: " + instancePrefsKey;
                AXml commonPrefsCopy = component.getPreferenceElement(prefs, true);
                updater.updatePreferences(commonPrefsCopy, instancePrefsCopy);
            }
        });
    }

    public boolean isComponentEnabled() {
        return enabled;
    }

    public void setComponentEnabled(Object context, boolean enabled) {
        // The flag gates context menus both here and in the mouse listeners; the component also
        // receives the caller's context object.
        this.enabled = enabled;
        component.setComponentEnabled(context, enabled);
    }

    public boolean isContextMenuEnabled() {
        return contextMenuEnabled;
    }

    public void setContextMenuEnabled(boolean enabled) {
        contextMenuEnabled = enabled;
    }

    @Override
    public JPopupMenu showContextMenu(Component awtComponent, int x, int y) {
        return showContextMenu(null, awtComponent, x, y);
    }

    @Override
    public JPopupMenu showContextMenu(String menuId, Component awtComponent, int x, int y) {
        // Returns null both when menus are disabled and when no menu definition exists for the id.
        if (isComponentEnabled() && isContextMenuEnabled()) {
            JPopupMenu contextMenu = getOrCreateContextMenu(menuId);
            if (contextMenu != null) {
                JContextMenuShower.showContextMenu(contextMenu, awtComponent, x, y);
            }
            return contextMenu;
        }
        return null;
    }

    @Override
    public void installContextMenu(Component awtComponent) {
        installContextMenu(null, awtComponent);
    }

    @Override
    public void installContextMenu(String menuId, Component awtComponent) {
        // search stack for already installed context menu shower
        for (ContextMenuShower shower : contextMenuShowers) {
            if (shower.awtComponent == awtComponent) {
                shower.menuId = menuId;
                return;
            }
        }
        ContextMenuShower shower = new ContextMenuShower(menuId, awtComponent);
        awtComponent.addMouseListener(shower);
        contextMenuShowers.add(shower);
    }

    @Override
    public void deInstallContextMenu(Component awtComponent) {
        deInstallContextMenu(null, awtComponent);
    }

    @Override
    public void deInstallContextMenu(String menuId, Component awtComponent) {
        // The menu id is not used: whatever listener is installed on the component is removed.
        ContextMenuShower shower = null;
        // search stack for already installed context menu shower
        for (ContextMenuShower s : contextMenuShowers) {
            if (s.awtComponent == awtComponent) {
                shower = s;
                break;
            }
        }

        if (shower != null) {
            awtComponent.removeMouseListener(shower);
            contextMenuShowers.remove(shower);
        }
    }

    @Override
    public void installTabMenu(Generator<JMenuItem> menuItemGenerator) {
        // A later call replaces the previous generator.
        tabMenuItemGenerator = menuItemGenerator;
    }

    public Generator<JMenuItem> getTabMenuItemGenerator() {
        return tabMenuItemGenerator;
    }

    /**
     * A mouse listener that shows the configured context menu for one AWT component; it is also
     * its own Runnable so the menu can be shown on a later event-queue pass.
     */
    private final class ContextMenuShower extends MouseAdapter implements Runnable {

        public Component awtComponent;
        public String menuId;
        private MouseEvent lastEvent;

        public ContextMenuShower(String menuId, Component component) {
            this.menuId = menuId;
            this.awtComponent = component;
        }

        @Override
        public void mousePressed(final MouseEvent event) {
            // Both press and release are checked so the menu appears on whichever of the two the
            // helper reports as a popup event.
            if (isComponentEnabled() && isContextMenuEnabled()) {
                if (UIUtilities.isPopupEvent(event)) {
                    showContextMenuLater(event);
                }
            }
        }

        @Override
        public void mouseReleased(final MouseEvent event) {
            if (isComponentEnabled() && isContextMenuEnabled()) {
                if (UIUtilities.isPopupEvent(event)) {
                    showContextMenuLater(event);
                }
            }
        }

        private void showContextMenuLater(MouseEvent event) {
            // run reads lastEvent only when it executes, so if two events queue before it runs,
            // both runs use the later event's position.
            this.lastEvent = event;
            SwingUtilities.invokeLater(this);
        }

        @Override
        public void run() {
            showContextMenu(lastEvent);
        }

        private JPopupMenu showContextMenu(MouseEvent event) {
            JPopupMenu contextMenu = getOrCreateContextMenu(menuId);
            if (contextMenu != null) {
                // The event coordinates are used relative to awtComponent, the component this
                // listener was added to.
                JContextMenuShower.showContextMenu(contextMenu, awtComponent, event.getX(), event.getY());
            }
            return contextMenu;
        }
    }

    @Override
    public Iterable<ToolBar> createToolbars(String id) {
        // Each matching toolbar XML yields its own ToolBar and owner; an empty result means no
        // definition matched.
        List<ToolBar> result = new ArrayList<>();
        for (AXml toolbarXml : getToolbarXmls(id)) {
            SimpleToolbarOwner toolbarOwner = new SimpleToolbarOwner();
            ToolbarManager toolbarManager = new ToolbarManager(toolbarOwner, toolbarXml, uiActionController, AXml.createElement("xml"));
            ToolBar toolbar = toolbarManager.createToolBar();
            // The owner is given its toolbar only after the manager, which takes the owner, has
            // built it.
            toolbarOwner.toolbar = toolbar;
            result.add(toolbar);
        }
        return result;
    }

    @Override
    public void installToolbar(JComponent container, Object layoutConstraints) {
        installToolbar(null, container, layoutConstraints);
    }

    @Override
    public void installToolbar(String id, JComponent container, Object layoutConstraints) {
        // The panel is added to the container at once, even if no toolbar matches, and recorded so
        // definition changes and dispose can reach it.
        InstalledToolBar installedToolBar = new InstalledToolBar(id, container, layoutConstraints);
        for (ToolBar toolbar : createToolbars(id)) {
            installedToolBar.add(toolbar);
        }
        if (toolBars == null) {
            toolBars = new ArrayList<>(2);
        }
        toolBars.add(installedToolBar);
    }

    /**
     * Instance XML toolbars with the given id win outright; the definition XML is searched only
     * when the instance yields none. Example: with "main" in both and "extra" only in the
     * definition, "main" comes from the instance and "extra" from the definition.
     */
    private List<AXml> getToolbarXmls(String toolbarId) {
        List<AXml> result = new ArrayList<>(2);
        AXml componentInstanceDef = getComponentInstanceDefinition();
        if (componentInstanceDef != null) {
            for (AXml toolbarXml : componentInstanceDef.findAll("toolbar")) {
                String id = toolbarXml.getAttr("id");
                if (MiscUtil.isEqual(id, toolbarId)) {
                    result.add(toolbarXml);
                }
            }
        }
        if (result.isEmpty()) {
            AXml componentDef = getComponentDefinition();
            if (componentDef != null) {
                for (AXml toolbarXml : componentDef.findAll("toolbar")) {
                    String id = toolbarXml.getAttr("id");
                    if (MiscUtil.isEqual(id, toolbarId)) {
                        result.add(toolbarXml);
                    }
                }
            }
        }
        return result;
    }

    private static class SimpleToolbarOwner implements ToolBarOwner {
        /**
         * Filled in by createToolbars right after the toolbar is built.
         */
        public ToolBar toolbar;
        SimpleToolbarOwner() {
        }
        @Override
        public ToolBar getToolbar() {
            return toolbar;
        }
    }

    /**
     * Releases the UI hooks this peer installed but keeps its references; the component and window
     * remain reachable until fullDispose.
     */
    void dispose() {
        for (ContextMenuShower shower : contextMenuShowers) {
            shower.awtComponent.removeMouseListener(shower);
        }
        contextMenuShowers.clear();
        contextMenus.clear();
        if (toolBars != null) {
            for (InstalledToolBar toolBar : toolBars) {
                toolBar.dispose();
            }
            toolBars.clear();
        }
        if (mainActionsSelection != null) {
            // Listeners are removed before the selection is cleared, so clearing it notifies no
            // one.
            mainActionsSelection.removeAllListeners();
            mainActionsSelection.clear();
        }
        uiActionController.dispose();
    }

    /**
     * After this, the listener and menu lists are null, so no method that walks them may be called
     * on the peer again.
     */
    void fullDispose() {
        component = null;
        window = null;
        contextMenuShowers.clear();
        contextMenuShowers = null;
        contextMenus.clear();
        contextMenus = null;
        uiActionController = null;
        tabMenuItemGenerator = null;
        dockingPanel = null;
        componentListener = null;
        selections.clear();
        toolBars = null;
        mainActionsSelection = null;
        if (splitters != null) {
            splitters.clear();
            splitters = null;
        }
    }

    private void addContextMenu(String id, JPopupMenu menu) {
        for (ContextMenuEntry entry : contextMenus) {
            // Ids are compared null-safely, so the null default menu has its own entry; an
            // existing entry has its menu replaced.
            if((id == null && entry.id == null) || (id != null && id.equals(entry.id))) {
                entry.menu = menu;
                return;
            }
        }
        contextMenus.add(new ContextMenuEntry(id, menu));
    }

    private JPopupMenu getCachedContextMenu(String id) {
        for (ContextMenuEntry entry : contextMenus) {
            if ((id == null && entry.id == null) || (id != null && id.equals(entry.id))) {
                return entry.menu;
            }
        }
        return null;
    }

    /**
     * Only built menus are cached; when no definition exists, the XML is searched again on every
     * request.
     */
    private JPopupMenu getOrCreateContextMenu(String id) {
        // find cached context menu
        JPopupMenu menu = getCachedContextMenu(id);

        if (menu != null) {
            return menu;
        }
        // find entry for id
        AXml menuXml = findMenuDef(id);
        if (menuXml == null) {
            return null;
        }
        // create context menu from definition
        menu = createContextMenu(menuXml);
        if (menu != null) {
            addContextMenu(id, menu);
        }
        return menu;
    }

    /**
     * The instance XML is searched before the definition XML and the first id match wins; both
     * nodes must exist.
     */
    private AXml findMenuDef(String menuId) {
        AXml componentDefXml = getComponentDefinition();
        AXml componentXml = getComponentInstanceDefinition();

        assert componentDefXml != null;
        assert componentXml != null;

        // look at component instance xml
        for (AXml contextMenuXml : componentXml.findAll("context-menu")) {
            String id = contextMenuXml.getAttr("id");
            if ((menuId == null && id == null) || (menuId != null && menuId.equals(id))) {
                return contextMenuXml;
            }
        }
        // look at component definition xml
        for (AXml contextMenuXml : componentDefXml.findAll("context-menu")) {
            String id = contextMenuXml.getAttr("id");
            if ((menuId == null && id == null) || (menuId != null && menuId.equals(id))) {
                return contextMenuXml;
            }
        }
        return null;
    }

    private JPopupMenu createContextMenu(AXml menuXml) {
        String id = menuXml.getAttr("id");
        if (id != null) {
            logger.info("create context menu with id '" + id + " for component '" + getId() + "'");
        } else {
            logger.info("create default context menu for component '" + getId() + "'");
        }
        // The menu is built through this peer's action controller, so its items use the
        // component's action handlers.
        JPopupMenu menu = MenuBuilder.createContextMenu(menuXml, uiActionController);
        // finish initialization of the window's UI actions not yet initialized
        for (UIAction uiAction : window.getUIActionController().getUIActions()) {
            if (!uiAction.isInitialized()) {
                uiAction.initPhase2();
            }
        }
        return menu;
    }

    @Override
    public Object getProperty(String key) {
        // A local key shadows the controller's value even when it is mapped to null. Example:
        // after setLocalProperty("x", null), getProperty("x") is null and getProperty("x", d)
        // returns d.
        if (localProperties.containsKey(key)) {
            return localProperties.get(key);
        }
        return controller.getProperty(key);
    }

    @Override
    public Object getProperty(String key, Object defaultValue) {
        Object value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public void setProperty(String key, Object value) {
        // Writes go to the controller's shared properties; a local value with the same key still
        // shadows them here.
        controller.setProperty(key, value);
    }

    @Override
    public void setLocalProperty(String key, Object value) {
        // The change is announced through the controller with the same key and value.
        localProperties.put(key, value);
        controller.firePropertyChanged(key, value);
    }

    @Override
    public String getDefaultWindowTitle(Object... args) {
        return window.getDefaultTitle(args);
    }

    @Override
    public void setWindowTitle(String title) {
        window.setTitle(title);
    }

    @Override
    public String getTitle() {
        // Falls back to the default title while no explicit title is set; setTitle(null) returns
        // to it.
        return title != null ? title : getDefaultTitle();
    }

    @Override
    public void setTitle(String title) {
        // The title is stored even when the component is not docked; the panel is updated only
        // when one is attached.
        this.title = title;
        AbstractDockingPanel panel = (AbstractDockingPanel) getDockingPanel();
        if (panel != null) {
            if (title == null) {
                title = getDefaultTitle();
            }
            panel.setComponentTitle(component, title);
        }
    }

    @Override
    public String getDefaultTitle() {
        // A missing XML node or title attribute leaves the cache null, so the lookup repeats on
        // the next call.
        if (defaultTitle == null) {
            AXml def = getComponentInstanceDefinition();
            if (def != null) {
                defaultTitle = def.getAttr("title");
            }
        }
        return defaultTitle;
    }

    @Override
    public AXml getComponentInstanceDefinition() {
        // Looked up by reference on every call, so the result follows definition changes.
        return DockingUtil.getComponentInstanceDefinition(getId());
    }

    @Override
    public AXml getComponentDefinition() {
        return DockingUtil.getComponentDefinition(getId());
    }

    @Override
    public UIActionController getUIActionController() {
        return uiActionController;
    }

    @Override
    public void registerUIActionHandler(String actionKey, UIActionHandler handler) {
        // Registered on the window with the component as owner rather than on this peer's own
        // action controller.
        window.registerUIActionHandler(actionKey, handler, component);
    }

    /**
     * Returns the current component state (flags).
     * 
     * @return the current ComponentState.
     */
    @Override
    public ComponentState getState() {
        return state;
    }

    /**
     * Sets the current component state (flags).
     * 
     * @param state the new ComponentState.
     */
    void setState(ComponentState state) {
        this.state = state;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.evtator.client.uisupport.docking.ComponentContext#getDockingPanel()
     */
    @Override
    public DockingPanel getDockingPanel() {
        return dockingPanel;
    }

    void setDockingPanel(AbstractDockingPanel panel) {
        this.dockingPanel = panel;
    }

    @Override
    public AXml toDebugXml() {
        // Builds a diagnostic snapshot: id, key, state flags, each selection with its size,
        // classes and items, the local properties, and then whatever the component appends.
        AXml componentXml = AXml.createElement("component");
        componentXml.setAttr("id", getId().toURI());
        componentXml.setAttr("key", getId().getKey());
        // state
        ComponentState state = getState();
        componentXml.put("state@flags", state.toString());

        // selections
        AXml selectionsXml = componentXml.create("selections");
        for (Selection selection : getSelections()) {
            AXml selectionXml = selectionsXml.create("selection<*>");
            selectionXml.setAttr("size", selection.size());
            selectionXml.setAttr("class", selection.getSelectionClass().getName());
            selectionXml.setAttr("impl-class", selection.getClass().getName());
            // The item class is taken from the first item only, and skipped when that item is
            // null.
            if (!selection.isEmpty()) {
                Object firstItem = selection.getSelectedItems().iterator().next();
                if (firstItem != null) {
                    selectionXml.setAttr("item-class", firstItem.getClass().getName());
                }
            }
            for (Object item : selection.getSelectedItems()) {
                AXml itemXml = AXml.createElement("item");
                itemXml.setAttr("as-string", item.toString());
                selectionXml.appendChild(itemXml);
            }
        }
        // properties
        AXml propertiesXml = componentXml.create("properties");
        for (Map.Entry<String, Object> entry : localProperties.entrySet()) {
            propertiesXml.appendNewChild("property").setAttr("key", entry.getKey()).setAttr("value", entry.getValue());
        }
        component.toDebugXml(componentXml);
        return componentXml;
    }

    void attachComponentListener() {
        // The listener is stored so detachComponentListener can remove the same instance.
        componentListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                component.componentResized();
            }
        };
        // If the component has no Swing component yet, the listener is created but not added;
        // detach checks both.
        if (component.getComponent() != null) {
            component.getComponent().addComponentListener(componentListener);
        }
    }

    void detachComponentListener() {
        if (componentListener != null && component.getComponent() != null) {
            component.getComponent().removeComponentListener(componentListener);
        }
    }

    @Override
    public ActionStateListener getDefaultActionStateListener() {
        return window.getDefaultActionStateListener();
    }

    @Override
    public ProgressWindow getProgressWindow() {
        return window;
    }

    @Override
    public void fireApplicationEvent(ApplicationEvent event, EventScope scope) {
        // Null arguments are rejected before dispatch.
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        if (scope == null) {
            throw new IllegalArgumentException("scope is null");
        }
        switch (scope) {
        case COMPONENT:
            // Component-scoped events go straight to the component, not through applicationEvent
            // above, so the peer does not rebuild its config; disposed components are skipped.
            if (!getState().isDisposed()) {
                logger.info("send application event to component " + getId() + ": " + event.getKey());
                component.applicationEvent(event);
            }
            break;
        case WINDOW:
            if (!window.isDisposed()) {
                window.applicationEvent(event);
            }
            break;
        case GLOBAL:
            // Global events go to the application instance, which dispatches them further.
            AbstractUIApplication.getInstance().fireApplicationEvent(event);
            break;
        }
    }

}
