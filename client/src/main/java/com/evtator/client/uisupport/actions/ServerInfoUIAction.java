/*
 * Shows a dialog describing the server connection. The action is enabled only while the session is
 * online, and a ConnectionListener keeps that state current. When run, it shows one of three
 * dialogs: offline, no info available, or the server's name, version, build number and state read
 * from the server info XML.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Displays the server info in an info dialog
 */
public class ServerInfoUIAction extends UIAction
{

    private ConnectionObservable connectionObservable;
    private ConnectionObserver connectionObserver;

    public ServerInfoUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        // Sets the initial state from the session, because the listener only reacts to later
        // connection changes.
        setEnabled(appSession.isOnline());
        connectionObserver = new ConnectionObserver();
        connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);
    }
    
    @Override
    public void dispose()
    {
        // Only the connection listener is removed here.
        connectionObservable.removeConnectionListener(connectionObserver);
    }

    public class ConnectionObserver implements ConnectionListener
    {
        
        @Override
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect)
        {
            // Reads the online state from the session passed in rather than from the isOnline
            // argument.
            setEnabled(appSession.isOnline());
        }
    }

    @Override
    public void uiActionPerformed(ActionEvent e)
    {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        Runnable runnable = new Runnable()
        {
            
            @Override
            public void run()
            {
                // Online status is checked again when the deferred task runs, since the connection
                // may have dropped after the click.
                if (!appSession.isOnline())
                {
                    String title = appSession.getLocalizedString("serverinfo-offline-title");
                    String msg = appSession.getLocalizedString("serverinfo-offline-desc");
                    DialogFactory.showInfoDialog(title, msg, window.getWindowComponent());
                }
                else
                {
                    AXml serverInfoXml = appSession.getRMIConnection().getServerInfoXml();
                    if (serverInfoXml == null)
                    {
                        String title = appSession.getLocalizedString("serverinfo-noinfo-title");
                        String msg = appSession.getLocalizedString("serverinfo-noinfo-desc");
                        DialogFactory.showInfoDialog(title, msg, window.getWindowComponent());
                    }
                    else
                    {
                        String title = appSession.getLocalizedString("serverinfo-info-title");
                        // The four attributes fill the placeholders of the localized
                        // "serverinfo-info-desc" message.
                        String msg = appSession.getLocalizedString("serverinfo-info-desc", serverInfoXml.get("@server-name"), serverInfoXml.get("@server-version"), serverInfoXml.get("@build-number"), serverInfoXml.get("@server-state"));
                        DialogFactory.showInfoDialog(title, msg, window.getWindowComponent());
                    }
                }
            }
        };
        // The dialogs are shown through invokeLater, so the server info call and the dialog run on
        // the event dispatch thread after this handler returns.
        SwingUtilities.invokeLater(runnable);
    }
    
}
