/*
 * Builds the query palette for one layout application on the event dispatch thread, passing the
 * application to the component through a properties map. When a foreground action finishes that is
 * neither a query action nor one that activates the application itself, the window brings the
 * layout application forward without starting it. Saving preferences first lets the application's
 * layout window controller prepare, and it is skipped once the window is closed or disposed.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.assetquery.QueryAction;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.PaletteFactory;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.Check;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * The layout query window of a layout application.
 * 
 * @see LayoutQueryComponent
 */
public final class LayoutQueryWindow extends AssetQueryWindow4 {

	/**
	 * Create the layout query window for the specific layout application (e.g. indesign ,...).
	 * @param layoutApplication the layout application whose ID forms the window key
	 */
	protected LayoutQueryWindow(LayoutApplication layoutApplication) {
		// The window key is the lowercased application ID plus "-query-window"; for example, ID
		// "ABC" gives "abc-query-window".
		super(layoutApplication.getID().toLowerCase() + "-query-window");
	}

	public static AbstractWindow openLayoutQueryWindow(final LayoutApplication layoutApplication, final boolean doShow) {
		if (layoutApplication == null) {
			throw new IllegalArgumentException("no layout application given");
		}

		LayoutQueryWindow window;
		// On the event dispatch thread the window is built directly; otherwise invokeAndWait
		// blocks the caller until it exists.
		if (SwingUtilities.isEventDispatchThread()) {
			window = getLayoutQueryInstanceInEDT(layoutApplication, doShow);
		} else {
			window = UIUtilities.invokeAndWait(new Task<LayoutQueryWindow>(){
				@Override
				public LayoutQueryWindow run() {
					return getLayoutQueryInstanceInEDT(layoutApplication, doShow);
				}
			});
		}

		return window;
	}
 
	private static LayoutQueryWindow getLayoutQueryInstanceInEDT(LayoutApplication layoutApplication, boolean doShow) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(LayoutQueryComponent.PROPERTY_LAYOUT_APPLICATION, layoutApplication);

		LayoutQueryWindow window = new LayoutQueryWindow(layoutApplication);
		// initWindow must come before getService, because the component registers the service
		// while it initialises; a missing service fails through Check.notNull.
		window.initWindow(properties);

		LayoutQueryService queryService = window.getService(LayoutQueryService.class);
		Check.notNull(queryService, "service 'LayoutQueryService' is not provided by window {0}", window.getKey());

		if (doShow) {
			window.showWindow();
		}
		return window;
	}

	@Override
	protected boolean isDropEnabled() {
		return !AppEnvironment.isMacintosh();
		// on macOS drop is handled by complete query window
	}
	
	@Override
	protected WindowImpl createWindowComponent() {
		return PaletteFactory.createLayoutPalette(this);
	}
	
	@Override
	protected void init(Map<String, Object> properties) {
		// Set before super.init so the property is already present while the window's components
		// initialise.
		getRootPane().putClientProperty("isLayoutQueryWindow", true);
		super.init(properties);
	}

	@Override
	public boolean isMainWindow() {
		return false;
	}

	@Override
	public void actionFinished(Action.ActionState state, Action action) {
		LayoutQueryService service = getService(LayoutQueryService.class);
		if (service != null) {
			// Passing false activates the application without starting it if it is not running;
			// any failure is only logged, so action completion carries on.
			if (!action.isBackgroundAction() && !action.isActivateApplicationAtEnd() && !(action instanceof QueryAction)) {
				try {
					service.activateLayoutApplication(action, false);
				} catch (Throwable ex) {
					logger.log(Level.WARNING, "cannot activate layout application", ex);
				}
			}
		}
	}

	private LayoutApplication getLayoutApplication() {
		return (LayoutApplication) getProperty(LayoutQueryComponent.PROPERTY_LAYOUT_APPLICATION);
	}

	@Override
	public void savePreferences() {
		// Closed or disposed windows return without asking the layout window controller to
		// prepare.
		if (isClosed() || isDisposed()) {
			return;
		}
		// let the layout window controller prepare its preferences first
		getLayoutApplication().getLayoutWindowController().prepareSavePreferences();
		super.savePreferences();
	}

}
