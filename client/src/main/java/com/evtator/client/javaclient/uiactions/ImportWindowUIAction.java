/*
 * Opens the window for importing new assets. The action stays enabled only while the session is
 * online and the user may check in new assets. A ConnectionObserver registered in the constructor
 * recomputes that state on every connection change, and dispose removes the same observer. Running
 * the action builds a properties map with the parent context and shows a new ImportWindow.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.importwindow.ImportWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * show the window to import new assets
 */
public class ImportWindowUIAction extends UIAction
{    
    private ConnectionObservable connectionObservable;
    private ConnectionObserver connectionObserver = new ConnectionObserver();
    
    public ImportWindowUIAction (ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);

        connectionObservable = getApplication().getConnectionObservable();
        // The observer stays registered for the action's whole lifetime; dispose removes this same
        // instance, so it must not be replaced in between.
        connectionObservable.addConnectionListener(connectionObserver);
        setEnabled(calculateEnabledState());
    }


    @Override
    public boolean calculateEnabledState()
    {
        // Both conditions are required: an online session and permission to check in new assets.
        return appSession.isOnline() && AssetPermissionManager.getPermissionCheckinNew();
    }


    @Override
    public void dispose()
    {
        connectionObservable.removeConnectionListener(connectionObserver);
    }
    
    

    
    /**
     * Listener for connection state events
     */
    public class ConnectionObserver implements ConnectionListener
    {
        @Override
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect)
        {
            setEnabled(calculateEnabledState());
        }
    }


    /**
     * Show the import window
     */
    @Override
    public void uiActionPerformed(ActionEvent e)
    {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        // additionally the parent session ref (window context) 
        Map<String, Object> properties = new HashMap<>(); 
        // HashMap accepts a null value, so the key is present but no parent asset is attached.
        properties.put("parentAssetRef", null);
        Object activeComponent = getActiveComponent();
        if (activeComponent != null) {
            // parentComponent is added only when there is an active component; otherwise the key
            // is absent from the map.
            properties.put("parentComponent", activeComponent);
        }
        
        ImportWindow importWindow = new ImportWindow();
        importWindow.initWindow(properties);
        importWindow.showWindow();
    }
}
