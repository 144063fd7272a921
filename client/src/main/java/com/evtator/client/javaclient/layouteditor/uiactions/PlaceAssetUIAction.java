/*
 * Opens the choice of an asset to place into one box. The action is enabled only in a writable
 * window with an enabled selection of exactly one box. The box, or the first text box of a text
 * box, must not be in state 3, content-locked or a multi-state object.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class PlaceAssetUIAction extends AbstractLayoutEditorUIAction {

    public PlaceAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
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

        if (!boxSelection.getComponents()[0].isBox()) {
            return false;
        }
        Box box = (Box) boxSelection.getComponents()[0];
        if (box.isTextBox()) {
            box = box.getFirstTextBox();
        }

        // These checks apply to the resolved box, so for a text box the first text box decides.
        if (box.hasState(3) || box.isContentLocked() || box.isMultiStateObject()) {
            return false;
        }
        return true;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // The enabled state is checked again at click time, so a stale toolbar state cannot open
        // the dialog for an unsuitable selection.
        if (!calculateEnabledState()) {
            return;
        }
        // getBoxes()[0] is the single box accepted above, not the resolved first text box.
        service.getController().selectPlaceableAssetForBox(getBoxSelection().getBoxes()[0]);
    }
}
