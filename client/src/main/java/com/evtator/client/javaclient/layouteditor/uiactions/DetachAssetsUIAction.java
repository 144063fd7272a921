/*
 * Detaches the selected assets through the controller. Beyond the base checks, which still require
 * a box selection, it looks at the asset selection. In the auto client variant, every asset must
 * be placed, and its boxes must not be master boxes without manual placement.
 */
package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

public final class DetachAssetsUIAction extends AbstractLayoutEditorUIAction
{
    public DetachAssetsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState()
    {
        if (!super.calculateEnabledState())
            return false;

        if (window.isReadOnly())
            return false;

        // getAssetSelection() comes from the AssetUIAction superclass. An empty asset selection
        // disables the action.
        if (!getAssetSelection().isEnabled() || getAssetSelection().isEmpty())
            return false;

        if (service.getDocument().isAutoClientVariant())
        {
            // every asset must be placed, and none of its boxes may be a master box without manual placement
            Document document = service.getDocument();
            for (AssetRef assetRef : getAssetSelection().getAssets())
            {
                // Boxes are looked up by asset id. For example, an asset in two boxes, one a
                // master box with manual placement, still passes. A single unplaced asset disables
                // the whole action.
                List<Box> boxes = document.getBoxesByAsset(assetRef.getId());
                if (boxes.isEmpty())
                    return false;
                for (Box box : boxes)
                {
                    if (!box.hasManualPlacement() && box.isMasterBox())
                        return false;
                }
            }
        }

        return true;
    }


    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception
    {
        calculateEnabledState();

        // An empty asset selection returns without calling the controller.
        if (getAssetSelection().isEmpty())
            return;

        // The asset array is wrapped as a fixed-size list view for the controller.
        service.getController().detachAssets(Arrays.asList(getAssetSelection().getAssets()));
    }
}
