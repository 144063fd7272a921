/*
 * Sorts the steps of the window's "schedule" component on demand. The component is resolved in
 * initPhase2, and from then on the action also needs that component to be writable. This class
 * registers no listener, so it does not itself refresh the enabled state when the read-only flag
 * changes.
 */
package com.evtator.client.javaclient.schedule.uiactions;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class SortUIAction extends UIAction {

    private ScheduleComponent scheduleComponent;

    public SortUIAction(ApplicationSession appSession, AppWindow window, AXml xml) {
        super(appSession, window, xml);
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        scheduleComponent = (ScheduleComponent) window.getDockableComponentsController().getComponentByKey("schedule");
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Does nothing when no schedule component was found.
        if (scheduleComponent != null) {
            scheduleComponent.sortScheduleSteps();
        }
    }

    @Override
    public boolean calculateEnabledState() {
        // Without a component, the superclass state alone decides.
        if (scheduleComponent != null) {
            return super.calculateEnabledState() && !scheduleComponent.isReadOnly();
        } else {
            return super.calculateEnabledState();
        }
    }
}
