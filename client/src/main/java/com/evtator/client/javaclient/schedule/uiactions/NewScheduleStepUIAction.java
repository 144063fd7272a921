/*
 * Adds a new step to the window's schedule component, optionally linked to the one selected step.
 * The "@mode" attribute chooses the link: "predecessor" makes the selected step follow the new
 * one, "successor" makes it precede it, and anything else adds an unlinked step. Once initPhase2
 * has found the "schedule" component, the action listens to that component's selection and
 * recomputes its enabled state on every change. Before that, only the superclass conditions apply.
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

public class NewScheduleStepUIAction extends UIAction implements ListSelectionListener {

    private static final String MODE_UNRELATED = "unrelated";
    private static final String MODE_PREDECESSOR = "predecessor";
    private static final String MODE_SUCCESSOR = "successor";
    private ScheduleComponent scheduleComponent;
    private String mode;

    public NewScheduleStepUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
        super(appSession, window, xml);

        // A missing attribute means unrelated. An unknown value also acts as unrelated, because
        // only the two linked modes are ever tested.
        mode = xml.get("@mode", MODE_UNRELATED);
        // This runs before initPhase2, so scheduleComponent is still null here and only the
        // superclass result counts.
        setEnabled(calculateEnabledState());
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        // If the window has no component under "schedule", this is null: no listener is attached
        // and performing the action does nothing.
        scheduleComponent = (ScheduleComponent) window.getDockableComponentsController().getComponentByKey("schedule");
        if (scheduleComponent != null) {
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
            // Linked modes need exactly one selected step. For example, selecting steps 3 and 5
            // disables the action, while unrelated mode stays enabled with any selection.
            if (MODE_PREDECESSOR.equals(mode) || MODE_SUCCESSOR.equals(mode)) {
                int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
                if (selectedStepNos.length != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        if (scheduleComponent != null) {
            if (scheduleComponent.isReadOnly()) {
                return;
            }
            // A value of -1 means no link on that side.
            int predecessorStepNo = -1;
            int successorStepNo = -1;
            int[] selectedStepNos = scheduleComponent.getModel().getSelectedStepNos();
            // Selected step 4 in predecessor mode gives newScheduleStep(-1, 4). In successor mode
            // it gives newScheduleStep(4, -1).
            if (MODE_PREDECESSOR.equals(mode) && selectedStepNos.length == 1) {
                successorStepNo = selectedStepNos[0];
            } else if (MODE_SUCCESSOR.equals(mode) && selectedStepNos.length == 1) {
                predecessorStepNo = selectedStepNos[0];
            }
            scheduleComponent.newScheduleStep(predecessorStepNo, successorStepNo);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }
}
