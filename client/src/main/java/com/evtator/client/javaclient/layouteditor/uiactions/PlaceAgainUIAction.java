/*
 * Places content again into the selected boxes. The action is enabled only in a writable window
 * with an enabled, non-empty box selection in which some box, or the first text box of a text box,
 * has an accessible placement. Running it sends every selected box to the controller's
 * updateContent.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class PlaceAgainUIAction extends AbstractLayoutEditorUIAction {

    public PlaceAgainUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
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
        if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() == 0) {
            return false;
        }

        // The outcome depends on order: the loop stops at the first box with an accessible
        // placement. With a content-locked box first and a placed box second it returns false; in
        // the reverse order it returns true.
        for (DocumentComponent component : boxSelection.getComponents()) {
            if (component.hasState(3) || !component.isBox()) {
                return false;
            }

            Box box = (Box) component;
            if (box.isContentLocked()) {
                return false;
            }
            // For a text box, the placement is checked on its first text box instead.
            if (box.isTextBox()) {
                box = box.getFirstTextBox();
            }

            if (box.hasPlacement() && box.getPlacement().canAccess()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        // Passes every selected box, not only those that passed the placement check.
        service.getController().updateContent(Arrays.asList(getBoxSelection().getBoxes()), true, true);
    }
}
