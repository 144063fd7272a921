/*
 * Moves the selected schedule items one place up or down through the schedule component; the
 * direction is fixed at construction from the action XML. initPhase2 finds the component by its
 * class and subscribes both to its selection changes and to its state observer. Either kind of
 * notification recomputes the enabled state.
 */
package com.evtator.client.javaclient.schedule.uiactions;

import com.evtator.client.javaclient.schedule.ScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MoveUpDownUIAction extends UIAction implements ListSelectionListener, Observer {

    private ScheduleComponent scheduleComponent;
    private boolean isUpDirection;

    public MoveUpDownUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Only the exact value "up" of the direction attribute selects upward movement; any other
        // value, or a missing attribute, means down.
        isUpDirection = "up".equals(actionXml.get("@direction"));
    }

    /**
     * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
     */
    public void initPhase2() {
        super.initPhase2();
        // The component is found by its class here, not by the "schedule" key.
        scheduleComponent = window.getDockableComponentsController().getComponentByClass(
                ScheduleComponent.class);
        if (scheduleComponent != null) {
            scheduleComponent.getSelectionModel().addListSelectionListener(this);
            scheduleComponent.addStateObserver(this);
        }
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        if (scheduleComponent != null) {
            scheduleComponent.move(isUpDirection);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        setEnabled(calculateEnabledState());
    }

    /**
     * State changes of the component, not only selection changes, can change whether a move is
     * possible, so they also trigger a recalculation.
     */
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(calculateEnabledState());
    }

    @Override
    public boolean calculateEnabledState() {
        // With a component present, moving is allowed only if it is editable, its view mode has a
        // calendarViewMode set and at least one index is selected, and the move would not push the
        // selection past an end of the list.
        if (scheduleComponent != null) {
            if (!super.calculateEnabledState()) {
                return false;
            }
            if (scheduleComponent.isReadOnly()) {
                return false;
            }
            if (scheduleComponent.getViewMode().calendarViewMode == null) {
                return false;
            }
            // The first and last entries of the selection decide. For example, with 5 items and
            // selected indices {2, 4}, up stays enabled because 2 is not 0, while down is disabled
            // because 4 equals 5 - 1.
            int[] selectedIndices = scheduleComponent.getModel().getSelectedIndices();
            if (selectedIndices.length == 0) {
                return false;
            }
            if (isUpDirection) {
                if (selectedIndices[0] == 0) {
                    return false;
                }
            }
            else {
                if (selectedIndices[selectedIndices.length - 1] == (scheduleComponent.getViewItemContainer()
                        .getItemCount() - 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void dispose() {
        // Detaches from the selection model before the base class disposes the action.
        if (scheduleComponent != null) {
            scheduleComponent.getSelectionModel().removeListSelectionListener(this);
        }
        super.dispose();
    }
}
