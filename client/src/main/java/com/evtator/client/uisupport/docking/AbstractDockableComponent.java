/*
 * Base for dockable components that keeps the Swing view, the id and the context, and supplies
 * do-nothing defaults for the DockableComponent callbacks. Whenever a Swing component is attached,
 * DockingUtil.setDockableComponent links it to this object; replacing it first clears the old
 * link. init must run before getKey, getTitle and getController, because they read the id and
 * context that init stores.
 */
package com.evtator.client.uisupport.docking;

import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.Subscriber;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.support.xml.AXml;

import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Abstract component for docking that implements some functionality.
 *
 */
public abstract class AbstractDockableComponent implements DockableComponent, Subscriber<Object> {

	protected final Logger logger = Logger.getLogger (getClass().getName());

	/**
	 * Set by the one-argument constructor or by setComponent; it stays null until one of them
	 * supplies a component.
	 */
	private JComponent swingComponent;

	private CRef id;
	private boolean enabled = true;
	private ComponentContext context;

	protected AbstractDockableComponent() {
	}

	protected AbstractDockableComponent (JComponent swingComponent) {
		this.swingComponent = swingComponent;
		if (swingComponent != null) {
			DockingUtil.setDockableComponent (swingComponent, this);
		}
	}

	/**
	 * Throws IllegalArgumentException on a null context; the id is taken from the context's
	 * configuration.
	 */
	@Override
	public void init (ComponentContext context) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException ("no context");
		}
		this.context = context;
		this.id = context.getConfig().getId();
	}

	@Override
	public ComponentContext getContext() {
		return context;
	}

	/**
	 * Clears the old component's link with null before linking the new one, so a dropped component
	 * no longer points back to this object.
	 */
	protected void setComponent (JComponent swingComponent) {
		if (this.swingComponent != null) {
			DockingUtil.setDockableComponent (this.swingComponent, null);
		}
		this.swingComponent = swingComponent;
		if (swingComponent != null) {
			DockingUtil.setDockableComponent (swingComponent, this);
		}
	}

	/**
	 * Ignores both arguments and returns the component set earlier; throws IllegalStateException
	 * when none has been set.
	 */
	@Override
	public JComponent createSwingComponent (DockingPanel dockingPanel, ComponentState state) {
		if (swingComponent == null) {
			throw new IllegalStateException ("Swing component not yet created");
		}
		return swingComponent;
	}

	@Override
	public final JComponent getComponent() {
		return swingComponent;
	}

	public String getKey() {
		return id.getKey();
	}

	@Override
	public final CRef getId() {
		return id;
	}

	@Override
	public final String getTitle() {
		return context.getTitle();
	}

	public final DockableComponentsController getController() {
		return context.getController();
	}

	/**
	 * Falls back to the class name before init, when no id exists yet.
	 */
	@Override
	public String toString() {
		return id == null ? getClass().getName() : id.getRefName();
	}

	@Override
	public void windowRealized() {
		// default implementation does nothing
	}

	@Override
	public boolean canClose() {
		// default implementation yes
		return true;
	}

	@Override
	public boolean canBecomeActive() {
		// default implementation yes
		return true;
	}

	@Override
	public void componentResized() {
		// default implementation does nothing
	}

	@Override
	public void dispose() {
		// default implementation does nothing
	}

	/**
	 * The context argument is ignored; only the flag is kept.
	 */
	@Override
	public void setComponentEnabled (Object context, boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isComponentEnabled() {
		return enabled;
	}

	@Override
	public void savePreferences (AXml commonPrefXml, AXml instancePrefXml) {
		// no implementation
	}

	@Override
	public AXml getPreferenceElement (AXml userPrefs, boolean create) {
		// no implementation
		return null;
	}

	@Override
	public void componentStateChanged (ComponentState oldState, ComponentState newState) {
		// no implementation
	}

	@Override
	public void toDebugXml (AXml parentXml) {
		// no implementation
	}

	@Override
	public void applicationEvent (ApplicationEvent event) {
		// no implementation
	}

	public void handleNotification (Publisher<Object> publisher, Object notification) {
		// no implementation
	}
}
