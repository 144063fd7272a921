/*
 * Starts a search for assets that match one placeholder box. The action is enabled only in a
 * writable window with an enabled selection of exactly one component that is a placeholder box,
 * not in state 3 and not content-locked. Running it checks this again and passes that component to
 * the controller's searchMatchingAssets.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class SearchMatchingAssetsUIAction extends AbstractLayoutEditorUIAction {

    public SearchMatchingAssetsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (window.isReadOnly()) {
            return false;
        }
        final BoxSelection boxSelection = getBoxSelection();
        if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() != 1) {
            return false;
        }

        DocumentComponent comp = boxSelection.getComponents()[0];
        // Unlike the placement actions, there is no first-text-box resolution; the selected
        // component itself is checked.
        if (comp.hasState(3) || !comp.isPlaceholderBox() || comp.isContentLocked()) {
            return false;
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // The check is repeated at click time, and it also makes the cast to Box valid because the
        // component must be a placeholder box.
        if (calculateEnabledState()) {
            service.getController().searchMatchingAssets((Box) getBoxSelection().getComponents()[0]);
        }
    }
}
