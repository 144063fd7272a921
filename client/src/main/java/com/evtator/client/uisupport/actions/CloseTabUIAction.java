/*
 * Closes the active dockable component through its controller. This happens only when the
 * controller allows the user to close it and the docking panel holds at least one other component
 * with the same key, so the last component of a kind stays open. The enabled state follows the
 * same check and is refreshed through a ComponentStateListener service on every component state
 * change.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.ComponentStateListener;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.docking.DockingPanel;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Closes the tabs / document (maybe not only usable on tabs).
 */
public class CloseTabUIAction extends UIAction {

    public CloseTabUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // Registered as a service rather than called directly, so component state changes
        // re-evaluate the enabled state.
        this.registerService(ComponentStateListener.class, new ComponentStateListener() {
            @Override
            public void componentStateChanged(DockableComponent component, ComponentState oldState, ComponentState newState) {
                CloseTabUIAction.this.refresh();
            }
        });
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        return this.getCloseableComponent() != null;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) {
        DockableComponent component = this.getCloseableComponent();
        if (component != null) {
            // Rechecked at execution time because the active component may have changed since the
            // last refresh.
            component.getContext().getController().closeComponent(component.getId());
        }
    }

    /**
     * @return the component to be closed or null if none
     */
    private DockableComponent getCloseableComponent() {
        DockableComponent component = getActiveComponent();
        if (component == null) {
            return null;
        }
        DockableComponentsController controller = component.getContext().getController();
        if (controller.isComponentCloseableByUser(component.getId())) {
            // check if we have a second document of same type
            DockingPanel panel = component.getContext().getDockingPanel();
            String componentKey = component.getId().getKey();
            // The count includes the active component itself. With two docked components keyed
            // "editor" the count is 2 and closing is allowed; with only one it is 1 and null is
            // returned.
            int countSameComponents = 0;
            for (DockableComponent c : panel.getDockedComponents()) {
                if (componentKey.equals(c.getId().getKey())) {
                    countSameComponents++;
                }
            }
            if (countSameComponents > 1) {
                return component;
            }
        }
        return null;
    }
}
