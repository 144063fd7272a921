/*
 * Forwards every ComponentContext call to a wrapped context, so a subclass can override only the
 * calls it wants to change while all others reach the wrapped context unchanged. The wrapped
 * context, fixed at construction, is the only state. Each forwarding method passes its arguments
 * through as given and returns the wrapped result. As a result, services, selections, preferences,
 * properties, titles and the component state are all read from and written to that one context.
 * The two deInstallContextMenu overloads are the only exceptions: they return without touching the
 * wrapped context.
 */
package com.evtator.client.uisupport.docking;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.misc.Generator;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppServiceAvailable;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ProgressWindow;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.ServiceOwner;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.EventScope;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.UIActionHandler;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.xml.AXml;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Component context that delegates to a wrapped context.
 */
public class ContextFilter implements ComponentContext {

    /**
     * Target of every forwarded call; final, so a filter wraps the same context for its whole
     * lifetime.
     */
    private final ComponentContext context;

    /**
     * Stores the context without checking it; a null context makes the first forwarded call throw
     * NullPointerException.
     */
    public ContextFilter(ComponentContext context) {
        this.context = context;
    }

    @Override
    public DockableComponentConfig getConfig() {
        return this.context.getConfig();
    }

    @Override
    public DockableComponentsController getController() {
        return this.context.getController();
    }

    /**
     * Registration lands in the wrapped context's registry, so code holding the wrapped context
     * directly sees services registered through this filter too.
     */
    @Override
    public <T extends AppService> void registerService(Class<T> interfaze, T service) {
        this.context.registerService(interfaze, service);
    }

    @Override
    public <T extends AppService> void registerService(ServiceOwner serviceOwner, Class<T> interfaze, T service) {
        this.context.registerService(serviceOwner, interfaze, service);
    }

    @Override
    public <T extends AppService> void deregisterService(Class<T> interfaze, T service) {
        this.context.deregisterService(interfaze, service);
    }

    /**
     * Removes every service of the interface from the wrapped context, including ones registered
     * by other holders of that context, not only ones registered through this filter.
     */
    @Override
    public <T extends AppService> void deregisterServices(Class<T> interfaze) {
        this.context.deregisterServices(interfaze);
    }

    /**
     * Lookups search the wrapped context's registry; the filter keeps no registry of its own that
     * could shadow or add services.
     */
    @Override
    public <T extends AppService> T getService(Class<T> interFaze) {
        return this.context.getService(interFaze);
    }

    @Override
    public <T extends AppService> T getService(Class<T> interFaze, FunctionalJava.F<T, Boolean> filter) {
        return this.context.getService(interFaze, filter);
    }

    @Override
    public <T extends AppService> Iterable<T> getServices(Class<T> interFaze) {
        return this.context.getServices(interFaze);
    }

    /**
     * Which services count as "own" is decided by the wrapped context; the filter adds no scope
     * level of its own.
     */
    @Override
    public <T extends AppService> T getOwnService(Class<T> interfaze) {
        return this.context.getOwnService(interfaze);
    }

    @Override
    public <T extends AppService> Iterable<T> getOwnServices(Class<T> interFaze) {
        return this.context.getOwnServices(interFaze);
    }

    /**
     * The handler is attached to the wrapped context, so when it runs depends on registrations
     * made on that context from anywhere.
     */
    @Override
    public <T extends AppService> void whenServiceAvailable(Class<T> interFaze, AppServiceAvailable<? super T> handler) {
        this.context.whenServiceAvailable(interFaze, handler);
    }

    @Override
    public <T extends AppService> void addServiceListener(Class<T> interFaze, AppServiceListener<? super T> listener) {
        this.context.addServiceListener(interFaze, listener);
    }

    @Override
    public void registerSelection(Selection selection) {
        this.context.registerSelection(selection);
    }

    @Override
    public Iterable<Selection> getSelections() {
        return this.context.getSelections();
    }

    @Override
    public <T extends Selection> T getSelection(Class<T> interFaze) {
        return this.context.getSelection(interFaze);
    }

    @Override
    public <T extends Selection> T getCurrentSelection(Class<T> interFaze) {
        return this.context.getCurrentSelection(interFaze);
    }

    @Override
    public AXml getInstancePreferences() {
        return this.context.getInstancePreferences();
    }

    @Override
    public AXml getUserPreferences() {
        return this.context.getUserPreferences();
    }

    @Override
    public AXml getPreferences() {
        return this.context.getPreferences();
    }

    /**
     * The updater is applied by the wrapped context, so its changes show up in getPreferences
     * called through either the filter or the wrapped context.
     */
    @Override
    public void updatePreferences(PreferencesUpdater updater) {
        this.context.updatePreferences(updater);
    }

    @Override
    public JPopupMenu showContextMenu(Component invoker, int x, int y) {
        return this.context.showContextMenu(invoker, x, y);
    }

    @Override
    public JPopupMenu showContextMenu(String menuId, Component invoker, int x, int y) {
        return this.context.showContextMenu(menuId, invoker, x, y);
    }

    /**
     * Installation is forwarded but deinstallation is not, so a component installed through this
     * filter keeps its menu on the wrapped context.
     */
    @Override
    public void installContextMenu(Component component) {
        this.context.installContextMenu(component);
    }

    @Override
    public void installContextMenu(String menuId, Component component) {
        this.context.installContextMenu(menuId, component);
    }

    /**
     * Returns without calling the wrapped context, so any context menu already on the component,
     * including one installed through this filter, stays in place.
     */
    @Override
    public void deInstallContextMenu(Component component) {
        // not delegated to the wrapped context
    }

    /**
     * Like the overload without a menu id, this makes no call to the wrapped context, so menus
     * installed under menuId stay in place.
     */
    @Override
    public void deInstallContextMenu(String menuId, Component component) {
        // not delegated to the wrapped context
    }

    @Override
    public Iterable<ToolBar> createToolbars(String id) {
        return this.context.createToolbars(id);
    }

    @Override
    public void installToolbar(JComponent target, Object layoutConstraints) {
        this.context.installToolbar(target, layoutConstraints);
    }

    @Override
    public void installToolbar(String toolbarId, JComponent target, Object layoutConstraints) {
        this.context.installToolbar(toolbarId, target, layoutConstraints);
    }

    @Override
    public Object getProperty(String key) {
        return this.context.getProperty(key);
    }

    @Override
    public Object getProperty(String key, Object defaultValue) {
        return this.context.getProperty(key, defaultValue);
    }

    /**
     * Both setProperty and setLocalProperty go to the wrapped context; any difference in how far
     * the value is seen is decided there.
     */
    @Override
    public void setProperty(String key, Object property) {
        this.context.setProperty(key, property);
    }

    @Override
    public void setLocalProperty(String name, Object value) {
        this.context.setLocalProperty(name, value);
    }

    @Override
    public String getDefaultWindowTitle(Object... extraParams) {
        return this.context.getDefaultWindowTitle(extraParams);
    }

    @Override
    public void setWindowTitle(String windowTitle) {
        this.context.setWindowTitle(windowTitle);
    }

    @Override
    public String getTitle() {
        return this.context.getTitle();
    }

    @Override
    public void setTitle(String title) {
        this.context.setTitle(title);
    }

    @Override
    public String getDefaultTitle() {
        return this.context.getDefaultTitle();
    }

    @Override
    public UIActionController getUIActionController() {
        return this.context.getUIActionController();
    }

    @Override
    public void registerUIActionHandler(String actionId, UIActionHandler handler) {
        this.context.registerUIActionHandler(actionId, handler);
    }

    /**
     * ComponentState is immutable, so the returned value is a snapshot; later lifecycle or
     * visibility changes on the wrapped context need a fresh call to be seen.
     */
    @Override
    public ComponentState getState() {
        return this.context.getState();
    }

    @Override
    public void installTabMenu(Generator<JMenuItem> generator) {
        this.context.installTabMenu(generator);
    }

    @Override
    public AXml getComponentDefinition() {
        return this.context.getComponentDefinition();
    }

    @Override
    public AXml getComponentInstanceDefinition() {
        return this.context.getComponentInstanceDefinition();
    }

    @Override
    public AXml toDebugXml() {
        return this.context.toDebugXml();
    }

    @Override
    public DockingPanel getDockingPanel() {
        return this.context.getDockingPanel();
    }

    @Override
    public void registerSplitable(Splitable splitable) {
        this.context.registerSplitable(splitable);
    }

    @Override
    public ActionStateListener getDefaultActionStateListener() {
        return this.context.getDefaultActionStateListener();
    }

    @Override
    public ProgressWindow getProgressWindow() {
        return this.context.getProgressWindow();
    }

    @Override
    public void showException(Throwable t) {
        this.context.showException(t);
    }

    @Override
    public String getLocalizedString(String key, Object... parameters) {
        return this.context.getLocalizedString(key, parameters);
    }

    /**
     * The event and scope are passed unchanged; which components receive the event is decided by
     * the wrapped context.
     */
    @Override
    public void fireApplicationEvent(ApplicationEvent applicationEvent, EventScope eventScope) {
        this.context.fireApplicationEvent(applicationEvent, eventScope);
    }
}
