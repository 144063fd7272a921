/*
 * Adds a new schedule step through the schedule component when the component exists and is
 * editable, showing any XMLEditorException in an exception dialog. initPhase2 finds the component
 * under the key "schedule". The action registers no listeners of its own.
 */
package com.evtator.client.javaclient.schedule.uiactions;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class NewScheduleStepMenuUIAction extends UIAction {

    private ScheduleComponent scheduleComponent;

    public NewScheduleStepMenuUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
     */
    public void initPhase2() {
        super.initPhase2();
        scheduleComponent = (ScheduleComponent) window.getDockableComponentsController().getComponentByKey("schedule");
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

        if (scheduleComponent != null) {

            // The read-only check is repeated when the action runs, so nothing is added to a
            // read-only schedule.
            if (scheduleComponent.isReadOnly()) {
                return;
            }
            try {
                // Only an XMLEditorException is caught and shown, with the window as parent; any
                // other exception leaves through the method's throws clause.
                scheduleComponent.newScheduleStep(-1, -1);
            } catch (XMLEditorException ex) {
                ExceptionDialog.showDialog(window, ex, null, logger);
            }
        }
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    public boolean calculateEnabledState() {
        // The base enabled check is not consulted here. The action is enabled exactly when a
        // component has been found and is not read-only, so it is disabled before initPhase2.
        if (scheduleComponent != null) {
            return !scheduleComponent.isReadOnly();
    	}
    	return false;
    }
}
