/*
 * Removes the selected schedule steps through the schedule component, asking for confirmation when
 * the event's modifier keys call for it. initPhase2 finds the component under the key "schedule"
 * and subscribes to its selection model, so the enabled state follows the selection; dispose
 * removes that subscription. calculateEnabledState returns false while no component has been
 * found.
 */
package com.evtator.client.javaclient.schedule.uiactions;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeleteScheduleStepUIAction extends UIAction implements ListSelectionListener {

    private ScheduleComponent scheduleComponent;

    public DeleteScheduleStepUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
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
        if (!super.calculateEnabledState()) {
            return false;
        }
        // A read-only window disables the action. After that check, any non-empty selection
        // enables it, whether one step or many is selected.
        if (window.isReadOnly()) {
            return false;
        }
        if (scheduleComponent != null) {
            return !scheduleComponent.getSelectionModel().isSelectionEmpty();
        }
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        if (scheduleComponent != null) {

            if (scheduleComponent.isReadOnly()) {
                return;
            }
            ListSelectionModel listSelectionModel = scheduleComponent.getSelectionModel();
            if (listSelectionModel.isSelectionEmpty()) {
                return;
            }
            // JavaClientApplication decides from the event modifiers whether to confirm. If a
            // dialog is shown and the user declines, no step is removed.
            if (JavaClientApplication.doConfirmAction(e.getModifiers())) {
                String title = appSession.getLocalizedString("confirm");
                String message = appSession.getLocalizedString("schedule-confirm-delete-steps");
                if (!DialogFactory.showConfirmDialog(title, message, scheduleComponent.getController().getWindowComponent())) {
                    return;
                }
            }
            // The selected step numbers are read from the model at this point, after any
            // confirmation dialog has closed.
            scheduleComponent.removeScheduleSteps(scheduleComponent.getModel().getSelectedStepNos());
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }

    @Override
    public void dispose() {
        // Unregisters from the same selection model that initPhase2 subscribed to, so a disposed
        // action no longer reacts to selection events.
        if (scheduleComponent != null) {
            scheduleComponent.getSelectionModel().removeListSelectionListener(this);
        }
        super.dispose();
    }
}
