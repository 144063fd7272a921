/*
 * Reruns the dictionary search of the window it belongs to, and stays enabled only while the
 * session is online. initPhase2 binds the DictionaryWindow and registers a ConnectionObserver
 * whose callbacks recompute the enabled state; dispose removes that observer again.
 */
package com.evtator.client.javaclient.dictionary.uiactions;

import com.evtator.client.javaclient.dictionary.DictionaryWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * User action to search the glossary database for the current
 * search term and language arguments.
 */
public class DictionarySearchUIAction extends UIAction
{
    private DictionaryWindow dictionaryWindow;

    protected ConnectionObservable connectionObservable;
    protected ConnectionObserver connectionObserver;

    /**
     * Creates user action with initial properties and state.
     * @param appSession
     * @param window
     * @param actionXml
     */
    public DictionarySearchUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    
    @Override
    public void initPhase2()
    {
        super.initPhase2();

        // The cast requires the owning window to be a DictionaryWindow. The enabled state is set
        // once here, so it reflects the connection state from the start.
        dictionaryWindow = (DictionaryWindow) getAbstractWindow();
        connectionObserver = new ConnectionObserver();
        connectionObservable = getApplication().getConnectionObservable();
        connectionObservable.addConnectionListener(connectionObserver);

        setEnabled(calculateEnabledState());
    }


    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState()) {
            return false;
        }
        // The base class must allow the action first; then the session's current online flag
        // decides.
        return appSession.isOnline();
    }


    /**
     * Performs search.
     */
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        
        // Does nothing when no window was bound.
        if (dictionaryWindow != null)
        {
            dictionaryWindow.search();
        }
    }
    
    /**
     * Performs disposing.
     * 
     * @see com.evtator.client.uisupport.application.UIAction#dispose()
     */
    public void dispose()
    {
        // Pairs with the registration in initPhase2, so this action no longer receives connection
        // changes after disposal.
        connectionObservable.removeConnectionListener(connectionObserver);
    }
    
    /**
     * Observes the connection and sets the action enabled/disabled.
     */
    public class ConnectionObserver implements ConnectionListener
    {
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect)
        {
            // Ignores the isOnline argument and reads the session again, moving the update onto
            // the Swing event dispatch thread, where enabled-state changes belong.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                        setEnabled(calculateEnabledState());
                }
            });
        }
    }
}
