package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionHandler;
import com.evtator.support.xml.AXml;

import java.util.Collection;

import javax.swing.SwingUtilities;

/**
 * Base class for check-in new application actions.
 */
abstract public class NewAssetApplicationUIAction extends UIAction implements ConnectionListener,
    CachedTablesListener, Runnable {

    /**
     * Last computed enabled state. It is written only in run(), so only on the EDT.
     */
    private boolean enabledFlag;
    /**
     * Re-entrancy guard. While the external handler is being asked, a nested run() uses
     * calculateEnabledState() instead of calling the handler again, which would otherwise recurse
     * without end.
     */
    private boolean externalActionHandlerCalled;


    /**
     * Constructor.
     * 
     * @param appSession The client session.
     * @param window The window.
     * @param actionXml The XML definition of the action.
     */
    protected NewAssetApplicationUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        ConnectionObservable connectionObservable = getApplication().getConnectionObservable();
        // Registered here and removed in dispose(). An action that is never disposed stays
        // referenced by these observables and keeps getting events.
        connectionObservable.addConnectionListener(this);
        getApplication().getCachedTablesManager().addCachedTablesListener(this);
    }

    /**
     * Dispose the UI action. Stop listening for connection events etc.
     */
    public void dispose() {
        // Deregister global event listeners
        ConnectionObservable connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.removeConnectionListener(this);
        getApplication().getCachedTablesManager().removeCachedTablesListener(this);
    }

    /**
     * Implementation of {@link ConnectionListener}: call {@link #doUpdate()} to re-calculate the
     * enabled state of the action.
     * 
     * @see ConnectionListener#connectionStateChanged(ApplicationSession, boolean, boolean)
     */
    public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
        doUpdate();
    }

    /**
     * Implementation of {@link CachedTablesListener}: call {@link #doUpdate()} to re-calculate the
     * enabled state of the action.
     * 
     * @see CachedTablesListener#tableChanged(String, Collection)
     */
    public void tableChanged(String table, Collection<CachedTables.RecordEvent> records) {
        // Only permission-related tables trigger a recalculation. Changes to any other table leave
        // the enabled state as it is.
        if ("party_role".equals(table) || "role_permission".equals(table)
            || "permission_key".equals(table)) {
            doUpdate();
        }
    }

    /**
     * Implementation of {@link CachedTablesListener}: ignored.
     * 
     * @see CachedTablesListener#tablesChanged()
     */
    public void tablesChanged() {
    }

    /**
     * Calculate the enabled state for the UIAction. The default implementation checks if the client
     * is connected to a server and if the current user has the necessary permissions to check in
     * new assets, by calling the abstract method {@link #havePermission()}.
     * 
     * @return boolean The enabled state.
     */
    public boolean calculateEnabledState() {
        // Online is checked first, so havePermission() is never called while offline.
        return appSession.isOnline() && havePermission();
    }

    /**
     * Checks if the current user has the necessary permissions to check-in new assets.
     * 
     * @return true, if the user has the necessary permissions to check-in new assets.
     */
    protected abstract boolean havePermission();


    // This can be called from non-EDT and EDT, so ensure that run() is called on the EDT.
    protected void doUpdate() {
        // Listener events may come from any thread, and Swing component state must only change on
        // the EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            run();
        }
        else {
            // This object is queued, so run() executes later on the EDT. Several quick events
            // queue several separate recalculations.
            SwingUtilities.invokeLater(this);
        }
    }


    /**
     * Implementation of {@link Runnable}, actually re-calculating the enabled state of the
     * action. This must be called on the EDT only.
     */
    public void run() {
        UIActionHandler uiActionHandler;
        if (!externalActionHandlerCalled && (uiActionHandler = getExternalActionHandler()) != null) {
            try {
                // Set before the call and cleared in finally, so an exception from the handler
                // still leaves the flag false.
                externalActionHandlerCalled = true;
                enabledFlag = uiActionHandler.isUIActionEnabled(this);
            }
            finally {
                externalActionHandlerCalled = false;
            }
        }
        else {
            enabledFlag = calculateEnabledState();
        }
        // Called even when the value has not changed.
        setEnabled(enabledFlag);
    }

}
