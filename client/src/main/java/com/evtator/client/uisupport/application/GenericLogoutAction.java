/*
 * Logs the current session out of the server and switches the client to offline mode.
 * executeLogoutActionAsync gets the action from the application, leaves admin mode if it is
 * active, and runs the action on its own thread. The action's execute method then saves window
 * preferences, shuts down the virtual file system, logs out over RMI, and invalidates the session
 * and the cached tables. The empty prepareLogout, afterLogout and switchToOfflineModeInEDT hooks
 * let subclasses add steps at fixed points in that sequence. The server listener is held in
 * offline-switch mode for all of execute and released in a finally block.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.model.corpus.impl.Party;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * GenericLogoutAction is the base class of the action used to logout from a server.
 *
 */
public class GenericLogoutAction extends Action {

    private final RMIClientConnection rmiConnection;
    private final ConnectionObservable connectionObservable;

    public GenericLogoutAction(ApplicationSession appSession) {
        super(appSession);
        this.rmiConnection = appSession.getRMIConnection();
        this.connectionObservable = getApplication().getConnectionObservable();
    }

    public static void executeLogoutActionAsync() {
        executeLogoutActionAsync(null);
    }

    /**
     * Executes the logout action asynchronously
     * @param listener listener for monitoring the execution or null
     */
    public static void executeLogoutActionAsync(ActionStateListener listener) {
        // The action comes from the application's factory method, so the instance that runs may be
        // a subclass with its own hooks.
        final Action action = AbstractUIApplication.getInstance().createLogoutAction(
                ApplicationSession.getSession());
        if (listener != null) {
            action.addStateListener(listener);
        }

        // Admin mode is left on the calling thread, before the logout thread starts. The server is
        // told about it only when its version string parses and reports secure admin mode; a null
        // parse result skips that call.
        if (AppEnvironment.isAdminMode()) {
            AbstractApplication.getInstance().setAdminMode(false);
            AbstractApplication application = AbstractApplication.getInstance();
            ApplicationSession session = application.getSession();

            VersionNumber serverVersion = VersionNumber.fromStringNoEx(session.getRMIConnection().getServerVersion());
            if (serverVersion != null && serverVersion.isSecureAdminMode()) {
                session.getRMIConnection().trackLeaveEnterAdminMode(getLoginName(session), true, true);
            }
        }
        Thread thread = new Thread("LogoutAction") {

            @Override
            public void run() {
                try {
                    action.startExecution();

                } catch (Throwable e) {
                    // A failure to start is only logged, because nothing waits on this thread.
                    Logger.getLogger(action.getClass().getName()).log(Level.SEVERE, "cannot start logout action", e);
                }
            }
        };

        // Because the thread is non-daemon, the JVM stays alive until the logout finishes, even if
        // all other non-daemon threads have ended.
        thread.setDaemon(false);
        thread.start();
    }

    public void execute() throws Exception {
        final boolean headless = AppEnvironment.isHeadless();

        // disable server listener while we do the logout
        AbstractUIApplication.getInstance().getServerListenerThread().setSwitchToOfflineMode(true);

        try {
            // save the preferences of all windows synchronously while still online
            if (!headless) {
                // invokeAndWait cannot be called from the event dispatch thread, so in
                // non-headless mode execute must run on another thread, as
                // executeLogoutActionAsync arranges. The call blocks until all window preferences
                // are saved while the connection is still online.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        AbstractUIApplication.savePreferencesOfAllWindows();
                    }
                });
            }

            AbstractUIApplication.getInstance().writePreferencesToDisk();

            // prepareLogout runs after the preferences are written but before the file system and
            // connection shut down. An exception from it skips the rest of the logout, but the
            // finally block still resets the server listener.
            prepareLogout();

            // Shutdown VFS, close virtual filesystem.
            // Done before rmiConnection.logout().
            VirtualFs vfs = VFileSystemFactory.get();
            if (vfs != null) {
                VFileSystemFactory.dispose(vfs);
            }

            try {
                // Logout is attempted only while online, and a failure is logged rather than
                // thrown, so the local session below is still invalidated.
                if (rmiConnection.isOnline()) {
                    rmiConnection.logout();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Logout from server failed:", ex);
            }

            afterLogout();

            if (headless) {
                // Without a GUI these steps run on the current thread. Otherwise the same steps,
                // plus the offline-mode hook, run synchronously on the EDT.
                appSession.invalidate();
                CachedTables.clearAllInstances();
                connectionObservable.setIsOnline(appSession, false);
            } else {
                // done synchronously in the EDT
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        appSession.invalidate();
                        CachedTables.clearAllInstances();
                        switchToOfflineModeInEDT();
                        connectionObservable.setIsOnline(appSession, false);
                    }
                });
            }

        } finally {
            // The reset sits in finally so the server listener resumes even if saving preferences,
            // a hook or the offline switch throws.
            AbstractUIApplication.getInstance().getServerListenerThread().setSwitchToOfflineMode(false);
        }
    }

    protected void prepareLogout() throws Exception {
        // to be implemented by derived classes
    }

    protected void afterLogout() throws Exception {
        // to be implemented by derived classes
    }

    protected void switchToOfflineModeInEDT() {
        // to be implemented by derived classes
    }

    @Override
    public String getDescription() {
        // The text comes from the session's localized strings under the key "logout-description".
        return appSession.getLocalizedString("logout-description");
    }

    private static String getLoginName(ApplicationSession appSession) {
        Party party = appSession.getParty();
        // If the party carries no login, the party is looked up again in the cached party table by
        // the connection's user ID. null is returned when neither source yields a login.
        String login = party.getLogin();
        if (login != null) {
            return login;
        }

        // get party again from the cached party table
        CachedTables tables = appSession.getCachedTables();
        CachedTable<Party> partyTable = tables != null ? tables.getTable(Party.class) : null;
        if (partyTable != null) {
            party = partyTable.getEntry(Party.newPk(appSession.getRMIConnection().getUserID()));
            login = party != null ? party.getLogin() : login;
        }
        return login;
    }

}
