/*
 * Opens a print preview catalog window for a single selected asset of the issue main type.
 * uiActionPerformed takes the one selected AssetRef and passes it in a properties map to
 * PreviewCatalogWindow. That window's init registers the reference and makes it the window's own
 * selection. The enabled check ensures exactly one asset of issue type before the action can run.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Map;

/**
 * Create a new print preview catalog. Only possible for a single selected issue asset
 */
public class GeneratePrintPreviewUIAction extends AssetUIAction {
    
    /**
     * Map key under which the selected AssetRef travels from uiActionPerformed to
     * PreviewCatalogWindow.init.
     */
    private static final String PROP_ASSET_SELECTION = "assetRef";
    

    public GeneratePrintPreviewUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        this.window = window;
    }


    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Taking index 0 relies on calculateEnabledState, which requires exactly one selected
        // asset.
        AssetRef asset = getAssetSelection().getAssets()[0];
        PreviewCatalogWindow previewWindow = new PreviewCatalogWindow("print-preview-catalog-window", asset.getName());            
        Map<String, Object> properties = Collections.singletonMap(PROP_ASSET_SELECTION, (Object) asset);
        previewWindow.initWindow(properties);
        previewWindow.showWindow();
    }


    @Override
    public boolean calculateEnabledState() {
        if (getAssetSelection() == null) {
            return false;
        }
        AssetRef[] selectedAssets = getAssetSelection().getAssets();
        // Example: a single selected issue enables the action. Two issues, or one asset of another
        // main type, disable it.
        return (selectedAssets.length == 1) && Asset.AssetType.ISSUE.hasMainType(selectedAssets[0].getAsset().getType());
    }


    @Override
    public boolean isForAdminModeOnly() {
        return false;
    }
   

    private class PreviewCatalogWindow extends AbstractWindow{

        private String assetName;
        private AssetRef selectedAsset;
        
        
        protected PreviewCatalogWindow(String key, String assetName) {
            super(key);
            this.assetName = assetName;
        }
    

        @Override
        protected WindowImpl createWindowComponent() {
            return new FrameImpl(this);
        }
        
        
        @Override
        protected void init(Map<String, Object> properties) {
            setTitle(appSession.getLocalizedString("print-preview-catalog-title", new Object[] { assetName }));
            selectedAsset = (AssetRef)properties.get(PROP_ASSET_SELECTION);
            // The reference returned by register replaces the one passed in, and it is that
            // registered reference which becomes the window's selection.
            selectedAsset = selectedAsset.register(this, false); 

            AssetSelectionImpl assetSelectionImpl = new AssetSelectionImpl();
            assetSelectionImpl.setSelection(Collections.singleton(selectedAsset));
            setSelection(assetSelectionImpl);
        }
        
    }

}
