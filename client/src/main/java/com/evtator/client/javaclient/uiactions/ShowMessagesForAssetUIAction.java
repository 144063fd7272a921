/*
 * Opens message windows for selected assets that carry messages. An asset qualifies when its XML
 * has at least one direct child element named "message"; nested elements are not examined. The
 * enabled state is true as soon as any selected asset qualifies, and performing the action
 * collects each qualifying asset once and calls AssetMessageWindow.getInstance for it.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetMessageWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

public class ShowMessagesForAssetUIAction extends AssetUIAction {

    public ShowMessagesForAssetUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public boolean calculateEnabledState() {
        if (getAssetSelection() == null || getAssetSelection().getAssets().length == 0) {
            return false;
        }
        AssetRef[] assetRefs = getAssetSelection().getAssets();
        for (AssetRef ar : assetRefs) {
            // Walks only the direct child elements of the asset's XML and returns on the first
            // "message" element found, so one qualifying asset is enough to enable the action.
            for (AXml tempXml = ar.getAsset().xml().getFirstChildElement(); tempXml != null; tempXml = tempXml.getNextSiblingElement()) {
                if (tempXml.getNodeName().equals("message")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        List<AssetRef> arList = new LinkedList<AssetRef>();
        AssetRef[] assetRefs = getAssetSelection().getAssets();
        for (AssetRef ar : assetRefs) {
            for (AXml tempXml = ar.getAsset().xml().getFirstChildElement(); tempXml != null; tempXml = tempXml.getNextSiblingElement()) {
                if (tempXml.getNodeName().equals("message")) {
                    arList.add(ar);
                    // Stopping at the first match adds each asset at most once, even if it has
                    // several message elements.
                    break;
                }
            }
        }
        for (AssetRef assetRef : arList) {
            // Called once per qualifying asset in selection order; assets without messages get no
            // window.
            AssetMessageWindow.getInstance(assetRef);
        }
    }
}
