/*
 * Opens the selected schedule items through the schedule component. The action is enabled whenever
 * the base check passes and the component's selection is not empty. initPhase2 finds the component
 * under the key "schedule" and listens to its selection, so the enabled state follows it; dispose
 * removes that listener.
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

public class EditAttributesUIAction extends UIAction implements ListSelectionListener {

    private ScheduleComponent scheduleComponent;

    public EditAttributesUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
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

    @Override
    public void dispose() {
        // Removes the selection listener added in initPhase2 before the base class disposes the
        // action.
        if (scheduleComponent != null) {
            scheduleComponent.getSelectionModel().removeListSelectionListener(this);
        }
        super.dispose();
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {

        // Opening does not check the read-only state; it only needs the component to be present.
        if (scheduleComponent != null) {
            scheduleComponent.openSelectedItems();
        }
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    public boolean calculateEnabledState() {
        // If no component has been found, including before initPhase2, the result is false.
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (scheduleComponent != null) {
            return !scheduleComponent.getSelectionModel().isSelectionEmpty();
        }
        return false;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }
}
