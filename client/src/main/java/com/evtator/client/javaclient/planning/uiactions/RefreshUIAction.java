/*
 * Reloads the planning model held as a service by the action's window each time the action is
 * performed; the action keeps no state of its own and adds no enabled-state rule.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

//UIAction for reloading the planning model.

public class RefreshUIAction extends UIAction {

    public RefreshUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent e) {
        logger.finer(this.getClass().getName() + ".uiActionPerformed:" + e); //$NON-NLS-1$

        // Without a PlanningModel in this window, the click does nothing.
        PlanningModel planningModel = window.getService(PlanningModel.class);
        // The service is fetched on every click instead of being kept in a field, so a model
        // registered with the window after this action was built is still found.
        if (planningModel != null) {
            planningModel.reload();
        }
    }
}
