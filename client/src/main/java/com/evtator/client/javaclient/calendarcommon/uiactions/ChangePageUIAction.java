/*
 * Moves the calendar's graphical view one page back or forward, in the direction set by the XML
 * attribute "@direction". initPhase2 looks up the calendar component of the window; only when it
 * exists does it choose the direction, set the first enabled state and register as a state
 * observer. After that, every state change calls update, which computes the enabled state again.
 * The action is enabled only while a calendar view mode is active and that mode is not
 * GRAPHICAL_VIEW_ALL.
 */
package com.evtator.client.javaclient.calendarcommon.uiactions;

import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action for changing the output of the graphical time view
 * one page forward or backward.
 *
 */
public class ChangePageUIAction extends UIAction implements Observer
{

    public enum Direction
    {
        Previous,
        Next
    }

    /**
     * Set in initPhase2, and only when a calendar component was found.
     */
    private Direction direction;

    /**
     * Calendar component of the window; null when the window has none, which keeps the action
     * disabled.
     */
    private AbstractCalendarScheduleComponent abstractCalendarScheduleComponent;


    /**
     * Creates this action.
     *
     * @param appSession the application session to use
     * @param window the app window where this action belongs to
     * @param xml the XML configuration
     */
    public ChangePageUIAction(ApplicationSession appSession, AppWindow window, AXml xml)
    {
        super(appSession, window, xml);
    }

    /** {@inheritDoc} */
    @Override
    public void initPhase2()
    {
        super.initPhase2();

        abstractCalendarScheduleComponent = window.getService(AbstractCalendarScheduleComponent.class);

        if (abstractCalendarScheduleComponent != null)
        {
            // Any value beginning with "prev", such as "previous", selects Previous; any other
            // value, including the default "next" used when the attribute is missing, selects
            // Next.
            if (actionXml.get("@direction", "next").startsWith("prev"))
                direction = Direction.Previous;
            else
                direction = Direction.Next;

            // The initial state is computed before the observer is registered; later changes reach
            // the action through update.
            setEnabled(calculateEnabledState());
            abstractCalendarScheduleComponent.addStateObserver(this);
        }

    }

    /** {@inheritDoc} */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        switch(direction)
        {
            case Previous:
            {
                // Steps back one page; Next passes +1.
                abstractCalendarScheduleComponent.getGraphicalViewComponent().changePage(-1);
                break;
            }

            case Next:
            {
                abstractCalendarScheduleComponent.getGraphicalViewComponent().changePage(1);
                break;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState())
            return false;

        if (abstractCalendarScheduleComponent == null)
            return false;

        // A mode with no calendar view mode is not a graphical view, so paging is disabled.
        if (abstractCalendarScheduleComponent.getViewMode().calendarViewMode == null)
            return false;

        // Paging is also disabled in GRAPHICAL_VIEW_ALL mode.
        if (abstractCalendarScheduleComponent.getViewMode().equals(AbstractCalendarScheduleComponent.Mode.
                GRAPHICAL_VIEW_ALL))
            return false;

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void update(Observable o, Object arg)
    {
        updateEnabledState();
    }
}
