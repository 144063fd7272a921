/*
 * Print preview action that is wired into a GeneratePrintPreviewAction.BrowseIssueWindow. The
 * constructor casts the given window to that type and stores itself in the window's
 * browseRightUIAction field. Its enabled state follows the window's moveLeftPossible flag, and
 * performing it calls checkAndStartBrowseToLeft on the window.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.actions.GeneratePrintPreviewAction;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class PrintPreviewBrowseRightUIAction extends UIAction {

    //
    // Constructors
    //

    private GeneratePrintPreviewAction.BrowseIssueWindow window;

    public PrintPreviewBrowseRightUIAction(ApplicationSession appSession, AppWindow window, AXml action) {
        super(appSession, window, action);
        // The cast throws ClassCastException for any other window type, so the action only works
        // inside a browse issue window.
        this.window = (GeneratePrintPreviewAction.BrowseIssueWindow) window;
        // Back-reference set after the cast so the window holds this instance; a later instance
        // for the same window replaces it.
        this.window.browseRightUIAction = this;
    }

    //
    // Public Methods
    //

    @Override
    public boolean calculateEnabledState() {
        return window.moveLeftPossible;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        window.checkAndStartBrowseToLeft();
    }
}
