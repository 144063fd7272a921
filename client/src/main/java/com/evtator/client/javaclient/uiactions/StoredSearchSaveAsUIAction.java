package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

/**
 * Implements action to save a search query Ui Action execution will be initiated by ui
 */
public class StoredSearchSaveAsUIAction extends StoredSearchSaveUIAction
{
    /**
     * Ctor
     *
     * @param appSession
     *            Application session
     * @param window
     *            Application window
     * @param actionXml
     *            Action XML defintion
     */
    public StoredSearchSaveAsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        // override isSaveAs set in superclass ctor with
        // true (for ui definitions where isSaveAs is not or is not explicitly defined)
        this.isSaveAs = true;
    }

    /**
     * Ctor
     *
     * @param name
     *            Action name
     * @param window
     *            Application window
     * @param appSession
     *            Application session
     */
    public StoredSearchSaveAsUIAction(String name, AppWindow window, ApplicationSession appSession)
    {
        // Passes true directly, so this constructor never relies on the superclass default and the
        // action always creates a new stored search.
        super(name, window, appSession, true);
    }
}
