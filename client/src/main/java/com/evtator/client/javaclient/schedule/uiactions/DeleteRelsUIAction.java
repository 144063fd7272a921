/*
 * Deletes schedule relations for a selection of two or more steps after the user confirms; the
 * deletion itself is done by the schedule component's deleteRels. initPhase2 finds the component
 * under the key "schedule" and registers for its selection changes, and each change recomputes the
 * enabled state.
 */
package com.evtator.client.javaclient.schedule.uiactions;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeleteRelsUIAction extends UIAction implements ListSelectionListener {

    private ScheduleComponent scheduleComponent;

    public DeleteRelsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        setEnabled(calculateEnabledState());
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
     */
    public void initPhase2() {
        super.initPhase2();
        scheduleComponent = (ScheduleComponent) window.getDockableComponentsController().getComponentByKey("schedule");
        if (scheduleComponent != null) {
            scheduleComponent.getSelectionModel().addListSelectionListener(this);
        }
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    public boolean calculateEnabledState() {
        // Enabled only for an editable component with at least two selected steps; zero or one
        // selected step disables it. Until a component has been found, only the base check counts.
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (scheduleComponent != null) {
            if (scheduleComponent.isReadOnly()) {
                return false;
            }
            int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
            if (selectedStepNos.length <= 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        if (scheduleComponent != null) {

            if (scheduleComponent.isReadOnly()) {
                return;
            }
            // The same conditions are checked again when the action runs, so it does nothing if
            // they no longer hold.
            int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
            if (selectedStepNos.length <= 1) {
                return;
            }

            // A forced event skips the confirmation dialog; otherwise, declining the dialog leaves
            // the relations untouched.
            if (!UIAction.isForce(e)) {
                String title = appSession.getLocalizedString("confirm");
                String message = appSession.getLocalizedString("schedule-confirm-deleterels");
                if (!DialogFactory.showConfirmDialog(title, message, window.getWindowComponent())) {
                    return;
                }
            }
            // Reached only after the checks above and, unless the event is forced, a confirmed
            // dialog; the call takes no arguments.
            scheduleComponent.deleteRels();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }
}
