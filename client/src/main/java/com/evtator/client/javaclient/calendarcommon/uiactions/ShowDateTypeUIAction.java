/*
 * Toolbar toggle that shows or hides one date type (target, deadline or actual) on the calendar
 * component of the window. The type comes from the XML attribute "type" and defaults to Target.
 * initToolBarItem and initToolbarButton2 each build a JToggleButton with the icon for that type
 * and a selected state read from the component's matching isShow flag; because
 * useCustomToolbarComponent returns true, createCustomToolbarComponent uses the second builder. A
 * press flips that flag and copies the new value onto the toggleButton field, which holds the
 * button built most recently. The action is always enabled and observes the component's state only
 * to refresh that.
 */
package com.evtator.client.javaclient.calendarcommon.uiactions;

import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.dialogdef.EnumAttribute;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * A toolbar action to toggle the visibility of given date type(icon) on the Calendar schedule
 */
public class ShowDateTypeUIAction extends UIAction implements Observer {
	/**
	 * Supported date type.
	 */
	private enum Type
	{
	    /**
	     * Selects which icon is shown and which of the component's show flags is read and flipped.
	     */
	    Target, Deadline, Actual
	}
	
	/**
	 * The date type property to toggle visibility for.
	 */
	private final EnumAttribute<Type> dateType = new EnumAttribute<Type>();

	/**
	 * The associated calendar support service
	 */
	private AbstractCalendarScheduleComponent calendarComponent;
	
	/**
	 * we'll reflect state on the toggle button 
	 */
	private JToggleButton toggleButton;

	/**
	 * Creates this action.
	 *
	 * @param appSession the application session to use
	 * @param window the app window where this action belongs to
	 * @param actionXml the XML configuration
	 */
	public ShowDateTypeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);

	    // A missing or invalid "type" value falls back to Target, and the problem is logged
	    // through the action's logger.
	    dateType.set(actionXml, "type", Type.class, Type.Target, new LogErrorHandler(logger));
	}
	
	/**
	 * Gets the associated calendar support service
	 * 
	 * {@inheritDoc}
	 */
	public void initPhase2()
	{
		super.initPhase2();
		
	    // Without a calendar component, presses do nothing and buttons start unselected.
	    this.calendarComponent = window.getService(AbstractCalendarScheduleComponent.class);
	    if (calendarComponent != null)
	    {
	        calendarComponent.addStateObserver(this);
	        setEnabled(calculateEnabledState());
	    }
	}
	
	/**
     * {@inheritDoc}
     */
    public boolean calculateEnabledState() {
		 // Always true, without consulting the superclass.
		 return true;
    }
    

	/*  We override to support a true ToggleButton instead of the usual non-stick button */
	@Override	
	public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager){
		// Passing this as the button's action makes a click run uiActionPerformed.
		toggleButton = new JToggleButton(this);
        toggleButton.setFocusable(false);
		
		Icon icon = null;
        
        // Each date type has its own icon key; there is no default branch, so the icon stays null
        // only if the value matches none of the three cases.
        switch (dateType.getValue()) {
        case Target: {
            icon = appSession.getIcon("target-schedule");
            break;
        }
        case Deadline: {
            icon = appSession.getIcon("deadline-schedule");
            break;
        }
        case Actual: {
            icon = appSession.getIcon("actual-schedule");
            break;
        }
	    }
        toggleButton.setIcon(icon);		
		boolean flag = false;
		// Without a component the button is returned as is, without a selected state and without
		// the shared toolbar setup.
		if (calendarComponent != null)
		{
			if (dateType.getValue() == Type.Deadline)
			{
				flag = calendarComponent.isShowDeadline();
			}
			else if (dateType.getValue() == Type.Actual)
			{
				flag = calendarComponent.isShowActual();
			}
			else
			{
				flag = calendarComponent.isShowTarget();
			}
			toggleButton.setSelected(flag);
			// The text is cleared after the shared setup, so the button shows only its icon.
			initToolBarItem2(toggleButton, toolBar, itemXml, appManager);
			toggleButton.setText(null);
		}
		
        return toggleButton;
	}

	
	
    private JToggleButton initToolbarButton2() {
        toggleButton = new JToggleButton();
        // This button is built without an Action, so the action is added as a listener to run
        // uiActionPerformed on clicks.
        toggleButton.addActionListener(this);
        
        toggleButton.setText(null);
        toggleButton.setFocusable(false);
        
        // Target's icon is the default and is replaced for Deadline and Actual.
        Icon icon = appSession.getIcon("target-schedule");
        if (dateType.getValue() == Type.Deadline)
        {
            icon = appSession.getIcon("deadline-schedule");
        } else
        if (dateType.getValue() == Type.Actual)
        {
            icon = appSession.getIcon("actual-schedule");
        }
        toggleButton.setIcon(icon);
        
        boolean flag = false;
        if (calendarComponent != null)
        {
            if (dateType.getValue() == Type.Deadline)
            {
                flag = calendarComponent.isShowDeadline();
            }
            else if (dateType.getValue() == Type.Actual)
            {
                flag = calendarComponent.isShowActual();
            }
            else
            {
                flag = calendarComponent.isShowTarget();
            }
            toggleButton.setSelected(flag);
        }
        
        return toggleButton;
    }	

	@Override
	public boolean useCustomToolbarComponent() {
		return true;
	}

	@Override
	public JComponent createCustomToolbarComponent() {
		// Used because useCustomToolbarComponent returns true.
		return initToolbarButton2();
	}

	/**
     * {@inheritDoc}
     */
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
		if (calendarComponent != null)
		{

			// The same three-way choice as in the builders: Deadline, Actual, and Target for
			// anything else.
			if (dateType.getValue() == Type.Deadline)
			{
				calendarComponent.setShowDeadline(!calendarComponent.isShowDeadline());
				// The button takes the value read back from the component after setting it, so it
				// shows the component's actual state.
				toggleButton.setSelected(calendarComponent.isShowDeadline());
			}
			else if (dateType.getValue() == Type.Actual)
			{
				calendarComponent.setShowActual(!calendarComponent.isShowActual());
				toggleButton.setSelected(calendarComponent.isShowActual());
			}
			else
			{
				calendarComponent.setShowTarget(!calendarComponent.isShowTarget());
				toggleButton.setSelected(calendarComponent.isShowTarget());
			}
		}
    }

	/** Implemented from Observer interface. */
	@Override
	public void update(Observable o, Object arg)
	{
		// Recomputing gives true each time, because calculateEnabledState never returns anything
		// else.
		updateEnabledState();
	}

    
}
