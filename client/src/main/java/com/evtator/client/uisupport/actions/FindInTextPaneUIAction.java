/*
 * Opens the find function of a text pane supplied by a HasTextPane service. It reuses the
 * ETextPane's find action from FindReplaceSupport and passes it the original event.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.HasTextPane;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FindInTextPaneUIAction extends UIAction {

    private ETextPane textPane;
    
    public FindInTextPaneUIAction(ApplicationSession appSession, 
            AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * The pane is looked up on each invocation. If the service is absent, the pane found on an
     * earlier call stays in the field and is used again. With no pane, or no find action, nothing
     * happens.
     */
    public void uiActionPerformed(ActionEvent event) throws Exception {
        HasTextPane hasTextPaneContainer = getService(HasTextPane.class);
        if (hasTextPaneContainer != null) {
            textPane = hasTextPaneContainer.getTextPane();
        }
        if (textPane != null) {
            Action findAction = FindReplaceSupport.getFindAction(textPane);
            if (findAction != null) {
                findAction.actionPerformed(event);
            }
        }
    }
}
