/*
 * A UI action that dumps docking state as XML, both to standard output and to the Debug log, with
 * the dump chosen by the command attribute read when the action is created. Unless it returns
 * early because there is no controller or no active component, it then brings the component that
 * provides the XMLLogger service to the front, whatever the command was, unknown ones included.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DLayout;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * UI action to debug the docking or components.
 * <p>Below this a list of possible sub commands:
 * <ul>
 * <li>debug-active-component will log the active dockable component</li>
 * <li>debug-all-components will log all dockable components</li>
 * <li>debug-layout will log the window's layout</li>
 * <li>debug-window-services will log the current window's services</li>
 * <li>debug-all-services will dump a xml with all services for all registered windows</li>
 * <li>debug-window-properties will log the current window's properties</li>
 * </ul>
 */
public class DebugComponentsUIAction extends UIAction {

	private final String command;

	public DebugComponentsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
		// Read once from the action XML's "@command"; an unmatched value dumps nothing.
		this.command = actionXml.get("@command");
	}

	@Override
	public void uiActionPerformed(ActionEvent event) throws Exception {
		DefaultComponentsController controller = (DefaultComponentsController) window.getDockableComponentsController();
		// A window without a components controller does nothing.
		if (controller == null) {
			return;
		}
		if ("debug-active-component".equals(command)) {
			DockableComponent component = controller.getActiveDockableComponent();
			if (component == null) {
				return;
			}
			// Logs the instance preferences first, then the normalized debug XML.
			AXml xml = component.getContext().getInstancePreferences();
			Debug.log("Prefs of " + component.getId(), xml);
			xml = component.getContext().toDebugXml();
			xml.normalize();
			System.out.println(xml.toStringPretty());
			Debug.log("Active component " + component.getId(), xml);
			
		} else if ("debug-all-components".equals(command)) {
			AXml xml = AXml.createElement("components");
			xml.setAttr("count", controller.getComponentCount());
			for (DockableComponent component : controller.getComponents()) {
				xml.appendChild(component.getContext().toDebugXml());
			}
			xml.normalize();
			System.out.println(xml.toStringPretty());
			Debug.log("Components", xml);
		} else if ("debug-layout".equals(command)) {
			DLayout layout = controller.persistLayout();
			// A null layout produces no output.
			if (layout != null) {
				AXml xml = layout.toXml();
				xml.normalize();
				System.out.println(xml.toStringPretty());
				Debug.log("Layout", xml);
			}
		} else if ("debug-window-services".equals(command)) {
			AXml xml = controller.debugWindowServices();
			System.out.println(xml.toStringPretty());
			Debug.log("Window services", xml);
		} else if ("debug-all-services".equals(command)) {
			AXml xml = AXml.createElement("services");
			// Collects the services of every registered AbstractWindow under one "services"
			// element.
			for (AbstractWindow window: WindowRegistry.getWindows(AbstractWindow.class)) {
				DefaultComponentsController ctrl = (DefaultComponentsController) window.getDockableComponentsController();
				xml.appendChild(ctrl.debugWindowServices());
			}
			System.out.println(xml.toStringPretty());
			Debug.log("Services", xml);
		} else if ("debug-window-properties".equals(command)) {
			AXml xml = AXml.createElement("window-properties");
			// Each window property becomes a "property" child with key and value attributes.
			for (Map.Entry<String, Object> entry : getAbstractWindow().getProperties().entrySet()) {
				xml.appendNewChild("property")
					.setAttr("key", entry.getKey())
					.setAttr("value", entry.getValue());
			}
			System.out.println(xml.toStringPretty());
			Debug.log("Window properties", xml);
		}
		DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
		if (component != null) {
			DockingUtil.componentToFront(component);
		}
	}
}
