/*
 * Toolbar or menu action that tells the window's calendar schedule component to move its graphical
 * view to the current time. It observes that component so its enabled state follows the
 * component's view mode.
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

public class ShowNowUIAction extends UIAction implements Observer {

    private AbstractCalendarScheduleComponent abstractCalendarScheduleComponent;
    
    public ShowNowUIAction(ApplicationSession appSession, AppWindow appWindow, AXml xml) {
        super(appSession, appWindow, xml);
    }


    public void initPhase2() {
        super.initPhase2();
        // The component is looked up only once, after base initialisation. If the window has none,
        // no observer is registered and the enabled state is left as the base class set it.
        abstractCalendarScheduleComponent = window.getService(AbstractCalendarScheduleComponent.class);
        if (abstractCalendarScheduleComponent != null) {
            abstractCalendarScheduleComponent.addStateObserver(this);
            setEnabled(calculateEnabledState());
        }
    }

    
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // No null check here, so this relies on the action being enabled only when initPhase2
        // found a component.
        abstractCalendarScheduleComponent.getGraphicalViewComponent().showNow();
    }

    
    public boolean calculateEnabledState() {
        if (abstractCalendarScheduleComponent == null) {
            return false;
        }
        if (!super.calculateEnabledState()) {
            return false;
        }
        // Disabled when the view mode carries no calendar view mode, and also in the
        // GRAPHICAL_VIEW_ALL mode.
        if (abstractCalendarScheduleComponent.getViewMode().calendarViewMode == null) {
            return false;
        }
        if (abstractCalendarScheduleComponent.getViewMode().equals(AbstractCalendarScheduleComponent.Mode.GRAPHICAL_VIEW_ALL)) {
            return false;
        }
        return true;
    }

    
    /**
     * The component calls this on each state change, so enabling is recomputed from its current
     * mode.
     */
    public void update(Observable o, Object arg) {
        setEnabled(calculateEnabledState());
    }

}
