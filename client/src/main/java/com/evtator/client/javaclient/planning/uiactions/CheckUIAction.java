/*
 * Opens the planning check results and prefers a view that already exists. It first tries to bring
 * forward the docked component registered under the key planning-check-results. If that component
 * is absent, cannot become active or fails to show, it falls back to a PlanningCheckResultsDialog
 * looked up in WindowRegistry, creating and initialising one with the current planning model when
 * none is registered. The action is enabled only while the session is online and a planning model
 * service is present, on top of the inherited checks.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class CheckUIAction extends PlanningUIAction {

    public CheckUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {
        // The && chain short-circuits, so the inherited enabled state is only computed once online
        // status and a model are confirmed.
        return appSession.isOnline() && planningModelRef.getService() != null
            && super.calculateEnabledState();
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) {
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        
        // 1. bring already opened docked component to front. 
        DockableComponent planningCheckComponent = window.getDockableComponentsController().getComponentByKey("planning-check-results");
        if (planningCheckComponent != null && planningCheckComponent.canBecomeActive()) {
            try {
                window.getDockableComponentsController().showComponent(planningCheckComponent.getId());
                // Returning here keeps a second, dialog-based view from opening when the docked
                // one could be shown.
                return;
            } catch (Exception e1) {
                // A failure to show the docked component is only printed; control then falls
                // through to the dialog path below.
                e1.printStackTrace();
            }
        }
        
        // 2. bring already opened dialog to front. otherwise open new dialog.
        PlanningCheckResultsDialog plChWindow = WindowRegistry.getWindow(PlanningCheckResultsDialog.class);
        // Only a newly created dialog receives the model; a dialog already in the registry is
        // shown as it is, keeping the model it was initialised with.
        if (plChWindow == null) {
            plChWindow = new PlanningCheckResultsDialog();
            Map<String, Object> map = new HashMap<>();
            map.put("model", planningModelRef.getService());
            plChWindow.initWindow(map);
        }
        plChWindow.showWindow();
    }
}
