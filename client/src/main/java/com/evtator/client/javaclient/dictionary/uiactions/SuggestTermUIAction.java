/*
 * Sends the dictionary window's current search term to the glossary as a suggestion by running a
 * DictionarySuggestTermAction with a progress dialog. Like the search action, it is enabled only
 * while the session is online. A ConnectionObserver keeps that state current; initPhase2 registers
 * it only when a DictionaryWindow is present, and dispose removes it.
 */
package com.evtator.client.javaclient.dictionary.uiactions;

import com.evtator.client.javaclient.dictionary.DictionaryWindow;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.dictionary.DictionarySuggestTermAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/** 
 * User action for suggesting the current search term to the glossary. 
 */
public class SuggestTermUIAction extends UIAction
{
    private DictionaryWindow window;
    protected ConnectionObservable connectionObservable;
    protected ConnectionObserver connectionObserver;
    
    /**
     * Creates user action with initial properties and state.
     * @param appSession
     * @param window
     * @param actionXml
     */
    public SuggestTermUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState()) {
            return false;
        }
        // Both the base class check and the session's online flag must pass.
        return appSession.isOnline();
    }

    public void initPhase2()
    {
        super.initPhase2();
        
        // A null window leaves the observer unregistered, so the enabled state is then not updated
        // when the connection changes.
        window = (DictionaryWindow) getAbstractWindow();
        if (window != null)
        {
            connectionObserver = new ConnectionObserver();
            connectionObservable = getApplication().getConnectionObservable();
            connectionObservable.addConnectionListener(connectionObserver);
        }
    }


    /**
     * Performs the suggestion of the current search term.
     */
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // Without a bound DictionaryWindow the click is ignored.
        if (window != null)
        {
            // Any edit in progress is ended before the term is read, and a term that was never set
            // is sent as the empty string.
            window.getXmlEditor().stopEditing();
            String term = window.getSearchTerm();
            
            Action action = new DictionarySuggestTermAction(appSession, term);
            // The window owns the action, and the inherited default controller and state listener
            // handle it, with the progress dialog shown over the window's frame.
            action.setOwner(window);
            action.setActionController(defaultActionController);
            
            Progress progressDialog = new DefaultProgressDialog(appSession, window.getWindowComponent(), null, null, action);
            ActionManager.execute(action, progressDialog, defaultActionStateListener);
        }
    }

    
    /**
     * Performs disposing.
     * 
     * @see com.evtator.client.uisupport.application.UIAction#dispose()
     */
    public void dispose()
    {
        // no listener is registered when there was no dictionary window
        if (connectionObservable != null)
            connectionObservable.removeConnectionListener(connectionObserver);
    }
    
    /**
     * Observes the connection and sets the action enabled/disabled.
     */
    public class ConnectionObserver implements ConnectionListener
    {
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Recomputes on the Swing event dispatch thread, reading the session's online
                    // flag rather than the isOnline argument.
                    setEnabled(calculateEnabledState());
                }
            });
        }
    }
}
