/*
 * One action class serves several OSGi administration commands, selected by the "@action"
 * attribute of its action XML. calculateEnabledState offers clear-cache and start only while no
 * framework exists, and shutdown, restart and debug-all only while one does. uiActionPerformed
 * asks for confirmation before shutdown, restart and clear-cache. It then runs clear-cache and
 * debug-all directly and passes the lifecycle commands to scheduleAsync. doAsync carries the
 * lifecycle commands out through the Extender, and doInEventDispatchThread refreshes action states
 * and announces that window definitions changed.
 */
package com.evtator.client.uisupport.application.osgi.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.osgi.Extender;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;

/**
 * Implements OSGi Framework administration (activation/debugging)
 */
public class OSGiAdminUIAction extends UIAction {

    /**
     * Read once at construction. A value matching none of the commands leaves the action disabled
     * and makes every handler a no-op.
     */
    private final String actionString;


    public OSGiAdminUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
        actionString = actionXml.getEx("@action");
    }


    @Override
    public boolean calculateEnabledState() {
        // A false from the base class wins over any framework state.
        if (!super.calculateEnabledState()) {
            return false;
        }
        OSGiFramework f = OSGiFramework.getFramework();
        // Example: with no framework running, clear-cache and start-framework are enabled while
        // shutdown, restart and debug-all are disabled. So the cache can be deleted only while the
        // framework is down.
        if ("clear-cache".equals(actionString)) {
            return f == null;
        } else if ("shutdown-framework".equals(actionString)) {
            return f != null;
        } else if ("start-framework".equals(actionString)) {
            return f == null;
        } else if ("restart-framework".equals(actionString)) {
            return f != null;
        } else if ("debug-all".equals(actionString)) {
            return f != null;
        }
        return false;
    }


    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Declining any confirmation returns before anything is scheduled or changed.
        // start-framework and debug-all run without asking.
        if ("shutdown-framework".equals(actionString)) {
            if (!DialogFactory.showConfirmDialog("", appSession.getLocalizedString(
                    "osgi-confirm-shutdown-framework", new Object[]{}), window.getWindowComponent())) {
                return;
            }
            scheduleAsync("Shutdown OSGi framework");
        } else if ("restart-framework".equals(actionString)) {
            if (!DialogFactory.showConfirmDialog("", appSession.getLocalizedString(
                    "osgi-confirm-restart-framework", new Object[]{}), window.getWindowComponent())) {
                return;
            }
            scheduleAsync("Restarting OSGi framework");
        } else if ("clear-cache".equals(actionString)) {
            if (!DialogFactory.showConfirmDialog("", appSession.getLocalizedString(
                    "osgi-confirm-clear-cache", new Object[]{}), window.getWindowComponent())) {
                return;
            }
            // Unlike the lifecycle commands, cache deletion is not scheduled; it runs in the
            // calling thread.
            clearCache();
        } else if ("start-framework".equals(actionString)) {
            scheduleAsync("Starting OSGi framework");
        } else if ("debug-all".equals(actionString)) {
            debugAllBundles();
        }
    }


    @Override
    public void doAsync(Action action) throws Throwable {
        Extender extender = OSGiFramework.getExtender();
        if ("shutdown-framework".equals(actionString)) {
            extender.shutdownOSGiFrameworkEx(logger, true, 0);
        } else if ("start-framework".equals(actionString)) {
            extender.startOSGiFramework(logger);
            // The framework is started before bundles from the server are loaded into it.
            extender.loadBundlesFromServer(action, logger);
        } else if ("restart-framework".equals(actionString)) {
            // A restart is a shutdown followed by the same two steps as start-framework.
            extender.shutdownOSGiFrameworkEx(logger, true, 0);
            extender.startOSGiFramework(logger);
            extender.loadBundlesFromServer(action, logger);
        }
    }


    @Override
    public void doInEventDispatchThread(AsyncUIAction action, Action.ActionState state) {
        // Only the lifecycle commands change whether a framework exists, and every enabled state
        // depends on that, so only they trigger a refresh.
        if (Arrays.asList("shutdown-framework", "start-framework", "restart-framework").contains(actionString)) {
            AbstractWindow win = getAbstractWindow();
            // The window may have been closed while the work ran; its controller is then skipped,
            // but the application event is still fired.
            if (!(win == null || win.isDisposed())) {
                win.getUIActionController().updateUIActions();
            }
            AbstractUIApplication.getInstance().fireApplicationEvent(new ApplicationEvent(this,
                    ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED));
        }
    }


    private void debugAllBundles() {
        OSGiFramework framework = OSGiFramework.getFramework();
        final AXml xml;
        // Without a framework, an empty "osgi-framework" element is logged, so the log still
        // records the request.
        if (framework == null) {
            xml = AXml.createElement("osgi-framework");
        } else {
            xml = framework.getDebugInfo();
        }
        Debug.log("OSGi framework", xml);

        // The component that provides the XML logger is brought to the front so the dump can be
        // seen. Nothing is brought forward if no such component is registered.
        DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
        if (component != null) {
            DockingUtil.componentToFront(component);
        }
    }


    private void clearCache() {
        Extender extender = OSGiFramework.getExtender();
        extender.deleteOSGiCache(logger);
    }


}
