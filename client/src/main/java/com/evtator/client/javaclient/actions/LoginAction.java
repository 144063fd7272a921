/*
 * Extends the generic login by building the Swing workspace once the mode is known; both mode
 * switches run on the EDT through UIUtilities.invokeAndWaitEx. Offline it shows the single local
 * folder window. Online it reads the start mode from user preferences and first prunes the stored
 * window instances down to the last one for windows that will not be restored. It then opens one
 * asset query window or restores the saved windows, force-closes local folder windows, and finally
 * shows any postponed login exceptions over a main window. All windows are opened through the
 * application's WindowFactory.
 */
package com.evtator.client.javaclient.actions;

import com.evtator.client.javaclient.localfolder.LocalFolderWindow;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.GenericLoginAction;
import com.evtator.client.uisupport.application.WindowFactory;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlIterator;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class LoginAction extends GenericLoginAction {

    public LoginAction(ApplicationSession appSession, RMIClientConnection.LoginParameters params) {
        super(appSession, params);
    }
    
    @Override
    protected void switchToOfflineMode() throws Exception {
        // start swing gui (in EDT)
        UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {
            public void run() throws Exception {
                switchToOfflineModeInEDT();
            }
        });
    }

    @Override
    protected void switchToOnlineMode() throws Exception {
        // start swing gui (in EDT)
        UIUtilities.invokeAndWaitEx(new UIUtilities.RunnableEx() {
            public void run() throws Exception {
                switchToOnlineModeInEDT();
            }
        });
    }

      private WindowFactory.StartupMode getStartupMode() {
          AXml prefs = appSession.getUserPreferences().getXml();
          // The start mode comes from the preference value at "application@start-mode" and is
          // converted by StartupMode.fromString.
          return WindowFactory.StartupMode.fromString(prefs.get("application@start-mode"));
    }

    /**
     * This mirrors the "local-folder-window" branch of the window factory, but here initWindow is
     * called without properties.
     */
    private void switchToOfflineModeInEDT() {
        // we must require only one instance of the LocalFolderWindow!
        LocalFolderWindow localFolderWindow = WindowRegistry.getWindow(LocalFolderWindow.class);
        if (localFolderWindow == null) {
            localFolderWindow = new LocalFolderWindow();
            localFolderWindow.initWindow();
        }
        localFolderWindow.showWindow();
    }

    private void switchToOnlineModeInEDT() {

        WindowFactory.StartupMode startupMode = getStartupMode();

        // prepare preferences: prune all instances if we should not restore the windows
        for (AXml windowPref : WindowRegistry.getAllWindowPreferences()) {
            // A preference element without a name is logged and skipped, since no window
            // definition can be matched to it.
            String windowKey = windowPref.getAttr("name", null);
            if (windowKey == null) {
                logger.log(Level.SEVERE, "Corrupted window pref element (missing name)", windowPref);
                continue;
            }
            AXml windowDef = AbstractUIApplication.getUIInstance().getWindowDef(windowKey);
            if (windowDef != null) {
                // Instances are kept only when the start mode is RESTORED and the definition has
                // restore set to true. Preferences with no matching definition are left untouched.
                boolean restore = (startupMode == WindowFactory.StartupMode.RESTORED) && windowDef.getAttrBoolean("restore", false);
                if (!restore) {
                    // remove all but the last instance
                    XmlIterator<AXml> iter = windowPref.findAll("instances.instance");
                    // Every instance that has a successor is removed, so only the last one
                    // survives. For example, instances a, b, c leave only c; an empty list stays
                    // empty.
                    while (iter.hasNext()) {
                        iter.next();
                        if (iter.hasNext()) {
                            iter.remove();
                        }
                    }

                }
            }
        }

        // Any mode other than RESTORED, including NONE, opens exactly one asset query window.
        if (startupMode != WindowFactory.StartupMode.RESTORED) {
            openSingleAssetQuery(startupMode);
        } else {
            restoreWindows();
        }

        // close the local folder
        for (AbstractWindow window : WindowRegistry.getWindows("local-folder-window", AbstractWindow.class)) {
            AppWindowBase.CloseParameters params = new AppWindowBase.CloseParameters();
            params.force = true;
            window.close(params);
        }
        
        // check postponed exceptions
        if (!postponedExceptions.isEmpty()) {
            for (Throwable ex : postponedExceptions) {
                ex.printStackTrace();
            }
            
            // find "asset-query-window" window
            try {
                AbstractWindow mainWindow = AbstractWindow.cast(WindowRegistry.getWindow("asset-query-window"));
                if (mainWindow == null) {
                    for (AbstractWindow w : WindowRegistry.getAbstractWindows()) {
                        if (w.isMainWindow()) {
                            mainWindow = w;
                            break;
                        }
                    }
                    if (mainWindow == null) {
                        mainWindow = IterableFj.first(WindowRegistry.getAbstractWindows());
                    }
                }
                if (mainWindow != null) {
                    mainWindow.showWindow();
                    final AbstractWindow w = mainWindow;
                    // The dialogs are queued with invokeLater, so they open after the current EDT
                    // task that shows the host window has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            for (Throwable ex : postponedExceptions) {
                                ExceptionDialog.showDialog(w, ex, null, logger);
                            }
                        }

                    });
                }

            } catch (Throwable e) {
                // A failure while choosing or showing the host window is only printed, so the
                // online switch still completes.
                e.printStackTrace();
            }
        }
    }

    /** open one asset-query-window with the given startup mode */
    private void openSingleAssetQuery(WindowFactory.StartupMode startupMode) {
        String windowKey = "asset-query-window";
        AXml windowDef = AbstractUIApplication.getUIInstance().getWindowDefEx(windowKey);
        AXml windowPref = WindowRegistry.getPreferenceElement(windowKey, true);
        // The single window always gets instance number 0 and a preference element created if
        // missing.
        AbstractUIApplication.getInstance().getWindowFactory().createAndShow(windowKey, startupMode, 0, windowDef, windowPref);
    }

    /**
     * open all restorable windows which are marked as open in the preferences
     */
    private void restoreWindows() {
        progressLog("login-progress-restore-workspace");

        boolean haveRestoredWindows = false;
        boolean haveAssetQueryWindow = false;
        for ( AXml windowPref : WindowRegistry.getAllWindowPreferences()) {
            // Only window types whose preferences mark instances as open are considered, and only
            // if their definition allows restore.
            if (windowPref.getBoolean("instances@open", false)) {
                String windowKey = windowPref.getAttr("name", null);
                AXml windowDef = AbstractUIApplication.getUIInstance().getWindowDef(windowKey);
                if ((windowDef != null) && windowDef.getAttrBoolean("restore", false)) {
                    if (restoreWindowInstances(windowKey, windowDef, windowPref)) {
                        haveRestoredWindows = true;
                        if ("asset-query-window".equals(windowKey)) {
                            haveAssetQueryWindow = true;
                        }
                    }
                }
            }
        }
        // failsafe, if there is no restored window or no asset query window: open one new asset query
        if (!haveRestoredWindows || !haveAssetQueryWindow) {
            // This also runs when other windows were restored but no asset query window was, so an
            // online session always gets one.
            openSingleAssetQuery(WindowFactory.StartupMode.RESTORED);
        }
    }

    /** open the instances of one window type  */
    private boolean restoreWindowInstances(String windowKey, AXml windowDef, AXml windowPref) {
        boolean haveRestored = false;
        try {
            // Instance 0 is opened unconditionally, even when the count is 0, and the others
            // follow in order. A count of 3 opens instances 0, 1 and 2.
            int instanceCount = windowPref.count("instances.instance");
            WindowFactory factory = AbstractUIApplication.getInstance().getWindowFactory();
            factory.createAndShow(windowKey, WindowFactory.StartupMode.RESTORED, 0, windowDef, windowPref);
            // The flag is set once the first createAndShow returns, even if it returned null. A
            // later instance that throws still leaves the result true, because the exception is
            // caught after the flag is set.
            haveRestored = true;
            for (int i = 1; i < instanceCount; i++) {
                factory.createAndShow(windowKey, WindowFactory.StartupMode.RESTORED, i, windowDef, windowPref);
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "cannot restore window " + windowKey, e);
        }
        return haveRestored;
    }
}
