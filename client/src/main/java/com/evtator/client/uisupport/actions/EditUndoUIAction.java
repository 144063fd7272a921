/*
 * Undo action that stays disabled: the constructor disables it and calculateEnabledState always
 * returns false. A click can at most write a finer-level log line and never undoes anything.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Placeholder Undo action that is always disabled
 *
 */
public class EditUndoUIAction extends UIAction {

    public EditUndoUIAction(ApplicationSession appSession,
            AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        setEnabled(false);
    }

    public void uiActionPerformed(ActionEvent e) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
    }

    public boolean calculateEnabledState() {
        return false;
    }
}
