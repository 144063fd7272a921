/*
 * Detaches the selected boxes from their collections through the controller. The detach-asset flag
 * read from the action XML decides whether assets are detached as well. The action is enabled only
 * if a suitable box in a collection is found before any disqualifying component.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.javaclient.layouteditor.BoxSelection;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class DetachCollectionUIAction extends AbstractLayoutEditorUIAction
{
    private boolean detachAsset;

    public DetachCollectionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);

        // Defaults to false when the attribute is absent.
        detachAsset = actionXml.getAttrBoolean("detach-asset", false);
    }

    @Override
    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState())
            return false;

        if (window.isReadOnly())
            return false;

        BoxSelection boxSelection = getBoxSelection();
        if (boxSelection == null || !boxSelection.isEnabled() || boxSelection.size() == 0)
            return false;

        if (service.getDocument().isAutoClientVariant())
        {
            for (Box box : boxSelection.getBoxes())
            {
                if (box.isMasterBox())
                    return false;
            }
        }

        // Components are checked in order. A non-box, a content-locked box or a resolved box with
        // state 3 disables the action at once, but the first box placed in a collection (id > 0)
        // enables it and stops the scan. So [A in collection 5, B locked] is enabled, while [B
        // locked, A] is disabled.
        for (DocumentComponent component : boxSelection.getComponents())
        {
            if (!component.isBox())
                return false;
            Box box = (Box) component;
            if (box.isContentLocked())
                return false;
            // A text box is judged by its first text box, for both the state check and the
            // placement.
            if (box.isTextBox())
                box = box.getFirstTextBox();
            if (box.hasState(3))
                return false;
            Placement placement = box.getPlacement();
            if (placement != null && placement.getCollectionId() > 0)
                return true;
        }

        // No selected box was placed in a collection.
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // All selected boxes are passed, including any that are not in a collection.
        service.getController().detachCollection(Arrays.asList(getBoxSelection().getBoxes()), detachAsset);
    }
}
