/*
 * Print preview action that is wired into a GeneratePrintPreviewAction.BrowseIssueWindow. The
 * constructor casts the given window to that type and stores itself in the window's
 * browseLeftUIAction field, so the window can reach it. Its enabled state follows the window's
 * moveRightPossible flag, and performing it calls checkAndStartBrowseToRight on the window.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.GeneratePrintPreviewAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class PrintPreviewBrowseLeftUIAction extends UIAction {

    //
    // Constructors
    //

    private GeneratePrintPreviewAction.BrowseIssueWindow window;

    public PrintPreviewBrowseLeftUIAction(ApplicationSession appSession, AppWindow window, AXml action) {
        super(appSession, window, action);
        // The cast throws ClassCastException when the action is configured on any other window
        // type, so this action only works inside a browse issue window.
        this.window = (GeneratePrintPreviewAction.BrowseIssueWindow) window;
        // Back-reference set after the cast so the window holds this instance; creating a second
        // instance for the same window replaces the earlier one.
        this.window.browseLeftUIAction = this;
    }

    //
    // Public Methods
    //

    @Override
    public boolean calculateEnabledState() {
        return window.moveRightPossible;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        window.checkAndStartBrowseToRight();
    }
}
