/*
 * Closes the action's window. For an abstract window, holding Alt forces the close and otherwise
 * the window's cancel is called; any other window is closed directly.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class CloseUIAction extends UIAction {
    public CloseUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e);

        if (this.getAbstractWindow() != null) {
            if (this.isModifierAlt()) { // forced close
                AppWindowBase.CloseParameters cp = new AppWindowBase.CloseParameters();
                // Forcing is the only close parameter set; everything else keeps its default.
                cp.force = true;
                this.getAbstractWindow().close(cp);
            } else { // normal close, send cancel
                this.getAbstractWindow().cancel();
            }
        } else {
            this.window.close();
        }
    }
}
