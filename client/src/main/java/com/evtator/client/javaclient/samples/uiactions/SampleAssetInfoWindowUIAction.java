package com.evtator.client.javaclient.samples.uiactions;

import com.evtator.client.javaclient.samples.SampleAssetWindow;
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
public class SampleAssetInfoWindowUIAction extends UIAction
{

    /**
     * @param appSession the <code>ApplicationSession</code> object for this UIAction
     * @param window the <code>AppWindow</code> which hosts this UIAction, or null if not applicable
     * @param actionXml the XML element containing this UIAction's definition
     */
    public SampleAssetInfoWindowUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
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
        // Adds no condition of its own, so the action can be enabled even when no asset is
        // selected.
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
        
        // Opens one separate window for each selected asset; with an empty selection, no window
        // opens.
        for (AssetRef assetRef : getSelection(AssetSelection.class).getAssets())
        {
            // show a specific type of window by passing its key,
            // in this case the key is sample-asset-info-window.
            Map<String, Object> properties = Collections.singletonMap(
                    "assetRefs", (Iterable<AssetRef>)Collections.singleton(assetRef));
            // Each window gets a one-element "assetRefs" iterable, so every window shows exactly
            // one asset.
            SampleAssetWindow window = new SampleAssetWindow("sample-asset-info-window");
            window.initWindow(properties);
            window.showWindow();
        }
    }
}
