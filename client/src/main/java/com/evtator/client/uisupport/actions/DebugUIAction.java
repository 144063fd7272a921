/*
 * Runs one of five debug dumps chosen by a command string, each producing an XML view of client
 * state (file and image caches, cached tables, active actions, dialog definitions or user
 * preferences), printing it pretty to standard output and passing it to Debug.log. The command is
 * read once in the constructor and compared against fixed strings on each action; a value matching
 * none of them does nothing. Any Throwable raised by a dump is logged and not passed on. The
 * action is enabled only in admin mode. debugActions is public and static and works from the
 * application singleton, so it needs no instance.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.util.ImageCache;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.server.rmi.CommandStates;
import com.evtator.server.rmi.RMICommand;
import com.evtator.support.profiler.ObjectProfileNode;
import com.evtator.support.profiler.ObjectProfiler;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XsDateTime;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * UIAction runs into debug functions of global applet/application.
 * Property 'command' supports:
 * <ul>
 * <li>'show-picture-cache' issues a debug xml dump for Filecache and ImageCache.</li>
 * <li>'show-cached-tables' issues a debug xml dump for cached tables.</li>
 * <li>'show-actions' issues a debug xml for currently active actions</li>
 * <li>'show-dialogs' issues a debug xml for all dialogs</li>
 * <li>'show-clientprefs' issues a debug xml for clientprefs</li>
 * </ul>
 */
public class DebugUIAction extends UIAction {

    /**
     * Command name from the action XML, fixed after construction and only read by
     * uiActionPerformed.
     */
    private String command;

    /**
     * Creates a new instance.
     *
     * @param appSession Application session.
     * @param window Owner window.
     * @param actionXml AXml description of this UIAction.
     */
    public DebugUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // If the command attribute is absent, "show-xml" is used, which matches none of the
        // branches in uiActionPerformed, so performing the action then has no effect.
        command = actionXml.get("@command", "show-xml");
    }

    /**
     * Issues a debug xml dump for command property.
     *
     * @param e event.
     */
    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Catching Throwable means any failure inside a dump, runtime errors included, is only
        // written to Debug.log and the action returns normally.
        try {
            if ("show-picture-cache".equals(command)) {
                debugFileCache();
            } else if ("show-cached-tables".equals(command)) {
                debugCachedTables();
            } else if ("show-actions".equals(command)) {
                debugActions();
            } else if ("show-dialogs".equals(command)) {
                debugDialogs();
            } else if ("show-clientprefs".equals(command)) {
                debugClientprefs();
            }
        } catch (Throwable ex) {
            Debug.log("Error in DebugAction", ex);
        }
    }
    
    @Override
    public boolean calculateEnabledState() {
    	// The enabled state follows the global admin mode flag and nothing else.
    	return AppEnvironment.isAdminMode();
    }
    
    @Override
    public boolean isForAdminModeOnly() {
    	return true;
    }

    /**
     * Issues a debug xml dump of filecache and image cache.
     */
    private void debugFileCache() {
        // Two dumps are logged in turn: the file cache XML, then the image cache limit and its
        // XML, reusing the same variable.
        AXml xml = AbstractApplication.getInstance().getFileCache2().toDebugXml();
        xml.normalize();
        System.out.println(xml.toStringPretty());
        Debug.log("FileCache", xml);
		ImageCache imageCache = AbstractUIApplication.getInstance().getImageCache();
		Debug.log("Image cache limit: " + imageCache.getSizeLimitKB() + "kb");
		xml = imageCache.toDebugXml();
		xml.normalize();
		System.out.println(xml.toStringPretty());
		Debug.log("ImageCache", xml);

    }

    /**
     * Issues a debug xml dump of cached tables.
     */
    private void debugCachedTables() {
        // The debug XML is cloned with cloneMutableDeep before normalize, so normalizing and
        // profiling act on the clone rather than on the tree returned by toDebugXml.
        AXml xml = appSession.getCachedTables().toDebugXml().cloneMutableDeep();
        xml.normalize();
        // The profiled size is divided by 1024 with integer division and labelled KB, so a size of
        // 3500 is shown as 3KB.
        ObjectProfileNode profile = ObjectProfiler.profile(xml);
        System.out.println(xml.toStringPretty());
        Debug.log("CachedTables - size=" + (profile.size() / 1024) + "KB", xml);
        // Dropping the profile reference before System.gc() lets the profiling data be reclaimed
        // by the requested collection.
        profile = null;
        System.gc();
    }

    /**
     * Issues a debug xml dump of the actions registry.
     */
    public static void debugActions() {
        ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
        // The count attribute comes from getActionsCount, read separately from the getActions
        // iteration below.
        int nActions = registry.getActionsCount();
        AXml actionsNd = AXml.createElement("actions");
        actionsNd.setAttr("count", nActions);
        for (Action action : registry.getActions()) {
            AXml actionNd = AXml.createElement("action");
            actionsNd.appendChild(actionNd);
            actionNd.setAttr("id", action.getID());
            actionNd.setAttr("class", action.getClass().getName());
            actionNd.setAttr("description", action.getDescription());
            actionNd.setAttr("state", action.getState().toString());
            actionNd.setAttr("cancelled", action.isCanceled());
            Throwable ex = action.lastException();
			if (ex != null) {
				actionNd.setAttr("last-exception", ex.toString());
			}
            // The owner is cast to AppWindow and its toString recorded; a null owner leaves the
            // attribute out.
            AppWindow owner = (AppWindow)action.getOwner();
            if (owner != null) {
                actionNd.setAttr("owner", owner.toString());
            }
            Thread thread = action.getThread();
            if (thread == null) {
                actionNd.setAttr("thread", "(not assigned)");
            } else {
                actionNd.setAttr("thread", thread.getName());
            }
            String debugProgress = action.getDebugProgress();
            if (debugProgress != null) {
                actionNd.setAttr("progress", debugProgress);
            }
            // Adds command-id, command-state and command-released only when the action currently
            // has an RMI command.
            debugRMICommand(action, actionNd);

            // Timestamps of zero or less count as unset; duration-ms is written only when both are
            // positive, e.g. a start of 1000 and an end of 1250 give 250.
            long startTS = action.getExecutionStartTimestamp();
            long endTS = action.getExecutionFinishedTimestamp();
            if (startTS > 0) {
                actionNd.setAttr("started-at", XsDateTime.fromMilliseconds(startTS));
            }
            if (endTS > 0) {
                actionNd.setAttr("finished-at", XsDateTime.fromMilliseconds(endTS));
                if (startTS > 0) {
                    actionNd.setAttr("duration-ms", endTS - startTS);
                }
            }
            
            // Each child action gets a reduced node with class, description, progress and RMI
            // command state, but no id, state, thread or timestamps.
            List<Action> actionStack = action.getAllChildActions();
            if (actionStack.size() > 0) {
                AXml childActionsNd = AXml.createElement("child-actions");
                actionNd.appendChild(childActionsNd);
                for (Action childAction : actionStack) {
                    AXml childActionNd = AXml.createElement("action");
                    childActionNd.setAttr("class", childAction.getClass().getName());
                    childActionNd.setAttr("description", childAction.getDescription());
                    childActionsNd.appendChild(childActionNd);
                    debugProgress = childAction.getDebugProgress();
                    if (debugProgress != null) {
                        childActionNd.setAttr("progress", debugProgress);
                    }
                    debugRMICommand(childAction, childActionNd);
                }
            }
        }
        System.out.println(actionsNd.toStringPretty());
        Debug.log("active actions", actionsNd);
   }

   /**
    * Adds the state of the action's current RMI command, if any, to the given node.
    */
   private static void debugRMICommand(Action action, AXml actionNd) {
       RMIClientCommand rmiCommand = action.getCurrentRmiCommand();
       if (rmiCommand != null) {
           actionNd.setAttr("command-id", rmiCommand.getId());
           int state = rmiCommand.getLastState();
           // Non-negative states are turned into names through CommandStates.stateName; negative
           // ones are written as their number, e.g. -1 becomes "-1".
           String stateStr = (state >= 0) ? CommandStates.stateName[state] : String.valueOf(state);
           actionNd.setAttr("command-state", stateStr);
           RMICommand cmd = rmiCommand.getServerCommand();
           // command-released is true when the client command no longer returns a server command.
           actionNd.setAttr("command-released", (cmd == null) ? true : false);
       }
   }

    /**
     * Issues a debug xml dump of dialogs.
     */
    public void debugDialogs() {
        // The dialog definition XML is cloned before normalize, so the session's own tree is not
        // normalized in place.
        AXml xml = appSession.getDialogDefinitionXml().cloneMutableDeep();
        xml.normalize();
        System.out.println(xml.toStringPretty());
        Debug.log("Dialogs", xml);
    }

    /**
     * Issues a debug xml dump of clientprefs.
     */
    public void debugClientprefs() {
        // Same clone, normalize, print and log sequence as the dialog dump, applied to the user
        // preferences XML.
        AXml xml = appSession.getUserPreferences().getXml().cloneMutableDeep();
        xml.normalize();
        System.out.println(xml.toStringPretty());
        Debug.log("Clientprefs", xml);
    }

}
