/*
 * Declares what a docking component can reach from its surroundings: its configuration, controller
 * and docking panel, its definition XML, a typed service registry and selections, application
 * events, preferences, context menus, toolbars, properties, titles and UI action handlers. As a
 * ServiceResolver it also carries that interface's lookup methods. The methods are implicitly
 * public and abstract, and the String fields are implicitly public static final constants.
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
import com.evtator.client.support.application.ServiceResolver;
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
 * A context inside which component definitions live.
 *
 */
public interface ComponentContext extends ServiceResolver {

	public DockableComponentConfig getConfig();

	DockableComponentsController getController();

	DockingPanel getDockingPanel();

	AXml getComponentDefinition();

	AXml getComponentInstanceDefinition();

	public <T extends AppService> void registerService (Class<T> cls, T service);

	/**
	 * Same as the two-argument form but also passes a ServiceOwner with the service.
	 */
	public <T extends AppService> void registerService (ServiceOwner owner, Class<T> cls, T service);

	public <T extends AppService> void deregisterService (Class<T> cls, T service);

	public <T extends AppService> void deregisterServices (Class<T> cls);

	public <T extends AppService> T getService (Class<T> clazz);

	public <T extends AppService> Iterable<T> getServices (Class<T> clazz);

	/**
	 * The filter is a function from a candidate service to Boolean.
	 */
	public <T extends AppService> T getService (Class<T> clazz, FunctionalJava.F<T, Boolean> filter);

	public <T extends AppService> T getOwnService (Class<T> clazz);

	public <T extends AppService> Iterable<T> getOwnServices (Class<T> clazz);

	public <T extends AppService> void addServiceListener (Class<T> cls, AppServiceListener<? super T> listener);

	/**
	 * Takes a callback typed for the service class or any supertype of it.
	 */
	public <T extends AppService> void whenServiceAvailable (Class<T> cls, AppServiceAvailable<? super T> callback);

	public void registerSelection (Selection selection);

	Iterable<Selection> getSelections();
	
	public <T extends Selection> T getSelection (Class<T> cls);

	/**
	 * Takes the selection type as a Class so the result comes back already typed.
	 */
	public <T extends Selection> T getCurrentSelection (Class<T> cls);

	void fireApplicationEvent (ApplicationEvent event, EventScope scope);

	void showException (Throwable e);

	String getLocalizedString (String s, Object... objects);

	void registerSplitable (Splitable splitable);

	/**
	 * Callback handed to updatePreferences; it receives the common and the instance preference
	 * elements.
	 */
	public interface PreferencesUpdater {
		void updatePreferences (AXml commonPrefs, AXml instancePrefs);
	}

	AXml getUserPreferences();

	// get preferences, separated into -> AppPreferences#getCommonPreferencesElement and #getInstancePreferencesElement
	AXml getPreferences();

	AXml getInstancePreferences();

	void updatePreferences (PreferencesUpdater updater);

	/**
	 * Both keys are plain String constants shared by every implementation of this interface.
	 */
	String PROPERTY_MULTI_INSTANCES = "multiInstances";
	String PROPERTY_CLOSEABLE = "closeable";

	/**
	 * Returns the JPopupMenu that was shown; the overload with menuKey takes an explicit menu key
	 * as well.
	 */
	public JPopupMenu showContextMenu (Component component, int x, int y);

	public JPopupMenu showContextMenu (String menuKey, Component component, int x, int y);

	/**
	 * Each install method has a deInstall counterpart taking the same arguments.
	 */
	public void installContextMenu (Component component);

	public void installContextMenu (String menuKey, Component component);

	public void deInstallContextMenu (Component component);

	public void deInstallContextMenu (String menuKey, Component component);

	public void installToolbar (JComponent comp, Object constraints);

	/**
	 * Overload of installToolbar that also takes a toolbar key.
	 */
	public void installToolbar (String toolbarKey, JComponent comp, Object constraints);

	/**
	 * Takes a Generator of JMenuItem rather than fixed items.
	 */
	public void installTabMenu (Generator<JMenuItem> menuGenerator);

	Iterable<ToolBar> createToolbars (String toolbarKey);

	Object getProperty (String key);

	/**
	 * Overload of getProperty with a default value.
	 */
	Object getProperty (String key, Object defaultValue);

	void setProperty (String key, Object value);

	void setLocalProperty (String key, Object value);

	/**
	 * Takes a variable list of parameters.
	 */
	String getDefaultWindowTitle (Object... params);

	void setWindowTitle (String windowTitle);

	void setTitle (String text);

	String getTitle();

	String getDefaultTitle();

	UIActionController getUIActionController();

	void registerUIActionHandler (String key, UIActionHandler handler);

	ComponentState getState();

	AXml toDebugXml();

	/**
	 * Returns the application's progress window that can be used by components to publish progress messages
	 *
	 * @return the application's progress window
	 */
	ProgressWindow getProgressWindow();

	/**
	 * Returns a default action state listener to be used for publishing or showing task progress.
	 *
	 * @return the default action state listener
	 */
	ActionStateListener getDefaultActionStateListener();
}
