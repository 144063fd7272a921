/*
 * UI action that detaches the asset from an AssetRefWidget. It does anything only while the
 * controller's context is such a widget.
 */
package com.evtator.client.javaclient.xmleditor;

import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

public class AssetRefDetachUIAction extends UIAction
{
    public AssetRefDetachUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml)
    {
        super(uiActionController, actionXml, menuItemXml);
    }

    @Override
    public boolean calculateEnabledState()
    {
        // Enabled only when three checks all pass: the context is an AssetRefWidget, the
        // superclass allows it, and the widget reports that it can detach.
        if (uiActionController.getContext() instanceof AssetRefWidget)
        {
            if (super.calculateEnabledState())
            {
                AssetRefWidget widget = (AssetRefWidget)uiActionController.getContext();
                return widget.canDetach();
            }
        }
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The type is checked again because the context can change between computing the enabled
        // state and running the action. Any other context does nothing.
        if (uiActionController.getContext() instanceof AssetRefWidget)
        {
            AssetRefWidget widget = (AssetRefWidget)uiActionController.getContext();
            widget.detachAsset();
        }
    }
}
