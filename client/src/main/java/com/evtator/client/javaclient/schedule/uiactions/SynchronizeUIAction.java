/*
 * Synchronizes the selected schedule steps in the direction given by "@mode": "t->d" copies target
 * schedules into deadlines, and "d->a" copies deadlines into actual schedules. The mode is
 * validated once in the constructor. After initPhase2 resolves the "schedule" component, a
 * selection listener keeps the action enabled only while the component is writable and at least
 * one step is selected. uiActionPerformed repeats both checks before it dispatches on the mode.
 */
package com.evtator.client.javaclient.schedule.uiactions;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Synchronize the target schedules of the selected steps into their deadlines
 * or the deadlines into the actual schedules.
 */
public class SynchronizeUIAction extends UIAction implements ListSelectionListener {

    private ScheduleComponent scheduleComponent;
    private String mode;
    private final String MODE_TARGET_TO_DEADLINE  = "t->d";
    private final String MODE_DEADLINE_TO_ACTUAL = "d->a";


    public SynchronizeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // A missing attribute defaults to "t->d". Any other value makes construction fail with
        // IllegalStateException, so no instance exists with an unknown mode.
        mode = actionXml.get("@mode");
        if (mode == null) {
            mode = MODE_TARGET_TO_DEADLINE;
        }
        if (!MODE_TARGET_TO_DEADLINE.equals(mode) && !MODE_DEADLINE_TO_ACTUAL.equals(mode)) {
            throw new IllegalStateException("Illegal mode '" + mode + "', expected: " + MODE_TARGET_TO_DEADLINE + " or " + MODE_DEADLINE_TO_ACTUAL);
        }
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        scheduleComponent = (ScheduleComponent) window.getDockableComponentsController().getComponentByKey("schedule");
        if (scheduleComponent != null) {
        // Every selection change of the schedule component triggers valueChanged below.
        scheduleComponent.getSelectionModel().addListSelectionListener(this);
        }
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }

        if (scheduleComponent != null) {
            if (scheduleComponent.isReadOnly()) {
                return false;
            }

             // disable for no selection:
             if (scheduleComponent.getModel().getSelectedStepNos().length == 0) {
                 return false;
             }
        }

        return true;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        if (scheduleComponent != null) {
            if (scheduleComponent.isReadOnly()) {
                return;
            }
            // These guards mirror calculateEnabledState, so an empty selection or a read-only
            // component leads to no sync call at all.
            int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
            if (selectedStepNos.length == 0) {
                return;
            }

            // All selected step numbers are passed in one call. The final else cannot be reached
            // on a constructed instance, because the constructor accepts only these two modes.
            if (MODE_TARGET_TO_DEADLINE.equals(mode)) {
                scheduleComponent.syncDeadlineWithTargetSchedules(selectedStepNos);
            } else if (MODE_DEADLINE_TO_ACTUAL.equals(mode)) {
                scheduleComponent.syncDeadlineToActualSchedules(selectedStepNos);
            } else {
                throw new IllegalStateException("Illegal mode '" + mode + "'");
            }
        }
    }
}
