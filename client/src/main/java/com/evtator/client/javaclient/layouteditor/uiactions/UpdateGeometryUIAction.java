package com.evtator.client.javaclient.layouteditor.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

/**
 * Action to perform the update geometry actions based on the internal asset
 * assignments of a document.
 */
@SuppressWarnings("serial")
public class UpdateGeometryUIAction extends AbstractLayoutEditorUIAction {
    
    public UpdateGeometryUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    /**
     * Enabled only when the document, a parent variant or a child target carries a pending
     * geometry update.
     */
    @Override
    public boolean calculateEnabledState() {
        
		// Check if sub-calculation using AbstractLayoutEditorUIAction is ok.
        if (!super.calculateEnabledState()) {
            return false;
        }
        // Disable if our application is marked as readonly.
        if (window.isReadOnly()) {
            return false;
        }
        
        // Assumes a document asset reference is always present once the base check passes.
        Asset asset = service.getDocumentAssetRef().getAsset();
        if (asset.isHasUpdateGeometry() ||  
                AssetUtil.hasUpdateGeometryParentVariant(asset) || 
                AssetUtil.hasUpdateGeometryChildTarget(asset)) {
            return true;
        }
        return false;
    }
   
    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        service.getController().updateGeometry();
    }
    
}
