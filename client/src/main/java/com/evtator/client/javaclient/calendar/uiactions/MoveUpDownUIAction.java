package com.evtator.client.javaclient.calendar.uiactions;

import com.evtator.client.javaclient.calendar.CalendarComponent;
import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Moves selected item up or down.
 */
public class MoveUpDownUIAction extends UIAction implements ListSelectionListener, Observer {

	/** The calendar component whose items are moved. */
	private CalendarComponent calendarComponent;
	/** true if this action moves up, otherwise down. */
	private boolean isUpDirection;
	
	/**
	 * Creates a new action.
	 * 
	 * @param appSession
	 * @param window
	 * @param xml
	 */
	public MoveUpDownUIAction(ApplicationSession appSession, AppWindow window, AXml xml) 
	{
		super(appSession, window, xml);
		// Only the exact attribute value "up" selects the up direction; a missing or any other
		// value makes this a move-down action.
		isUpDirection = "up".equals(xml.get("@direction"));
	}
	
	@Override
    public void initPhase2() {
        super.initPhase2();
        // The service is looked up here rather than in the constructor; if the window registers
        // none, the field stays null and the action stays disabled and does nothing.
        calendarComponent = (CalendarComponent) window.getService(AbstractCalendarScheduleComponent.class);
        if (calendarComponent != null) {
            // Selection changes and component state changes both feed the enabled state, so the
            // action listens to both.
            calendarComponent.getSelectionModel().addListSelectionListener(this);
            calendarComponent.addStateObserver(this);
        }
    }

	/**
	 * Execute the command.
	 */
	public void uiActionPerformed(ActionEvent event) {
	    if (calendarComponent != null) {
	        calendarComponent.move(isUpDirection);            
	    }
	}

	/**
	 * Handle selection events.
	 */
    public void valueChanged(ListSelectionEvent e) {
        // Enablement depends on the selected index range, so every selection change recomputes it.
        setEnabled(calculateEnabledState());
    }
    
    /**
     * Observes the state of the {@link AbstractCalendarScheduleComponent}.
     */
    public void update(Observable o, Object arg) {
        setEnabled(calculateEnabledState());
    }

	/** 
	 * Calculates the enabled state. It depends on the selection and the read only state. If
	 * this action moves up the action is enabled only if first selected item is not the
	 * first item in the table, an action that moves down is enabled only if the last selected
	 * item is not the last item in the table.
	 */
    @Override
	public boolean calculateEnabledState() {
		// Checked first so that neither the superclass nor the component is asked anything when no
		// calendar component exists.
		if (calendarComponent == null)
			return false;
		if (!super.calculateEnabledState())
			return false;
		if (calendarComponent.isReadOnly())
			return false;
		if (calendarComponent != null) {
		    int[] selectedIndices = calendarComponent.getSelectedIndices();
			if (selectedIndices.length == 0)
				return false;
			if (isUpDirection) {
				if (selectedIndices[0] == 0)
					return false;
			}
			else if (selectedIndices[selectedIndices.length-1] == (calendarComponent.getViewItemContainer().getItemCount() - 1))
				return false;
		}
		return true;
	}
    
    @Override
    public void dispose() 
    {
        // Unregisters both listeners added in initPhase2 so the component does not keep this
        // action reachable after disposal.
        if (calendarComponent != null) {
            calendarComponent.getSelectionModel().removeListSelectionListener(this);
            calendarComponent.removeStateObserver(this);
        }
        super.dispose();
    }
}
