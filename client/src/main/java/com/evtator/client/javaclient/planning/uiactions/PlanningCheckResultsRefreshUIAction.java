/*
 * Refreshes the planning check results shown in a window by asking its planning check component to
 * reinitialize its model. The component is looked up by class among the window's dockable
 * components during initPhase2, which also enables the action unconditionally; so initPhase2 must
 * have run before the action is performed.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningCheckComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * UIAction to refresh the planning check results component
 */
public class PlanningCheckResultsRefreshUIAction extends UIAction
{
    private PlanningCheckComponent planningComponent;

    public PlanningCheckResultsRefreshUIAction(ApplicationSession appSession,
            AppWindow window,
            AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#initPhase2()
     */
    @Override
    public void initPhase2()
    {
        super.initPhase2();
        // Stored once; a component added to the window later is not picked up.
        planningComponent = window.getDockableComponentsController().getComponentByClass(PlanningCheckComponent.class);
        setEnabled(true);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    public void uiActionPerformed(ActionEvent e)
    {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        // Reinitializes the component's model, which rebuilds the results it shows.
        planningComponent.initModel();
    }
}
