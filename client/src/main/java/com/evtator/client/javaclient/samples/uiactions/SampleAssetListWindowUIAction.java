package com.evtator.client.javaclient.samples.uiactions;

import com.evtator.client.javaclient.samples.SampleWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Map;

/**
 * Sample UIAction showing how to open a SampleWindow with special functionality.
 */
public class SampleAssetListWindowUIAction extends UIAction
{

    /**
     * @param appSession the <code>ApplicationSession</code> object for this UIAction
     * @param window the <code>AppWindow</code> which hosts this UIAction, or null if not applicable
     * @param actionXml the XML element containing this UIAction's definition
     */
    public SampleAssetListWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        // Stores the session, host window and XML definition of this action in UIAction.
        super(appSession, window, actionXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#calculateEnabledState()
     */
    @Override
    public boolean calculateEnabledState()
    {
        // Adds no condition of its own; an empty selection is handled when the action runs.
        if (!super.calculateEnabledState())
            return false;

        // this is just a sample ..
        return true;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.application.UIAction#uiActionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        AssetSelection assetSelection = getSelection(AssetSelection.class);
        // A missing or empty selection ends the action without opening a window.
        if (assetSelection == null || assetSelection.isEmpty())
            return;
        
        Iterable<AssetRef> selectedAssets = assetSelection.getSelectedItems();
        // All selected assets go into one window through the "assetRefs" property.
        Map<String, Object> properties = Collections.singletonMap("assetRefs", selectedAssets);
        SampleWindow window = new SampleWindow("sample-asset-list-window");
        window.initWindow(properties);
        window.showWindow();
    }
}
