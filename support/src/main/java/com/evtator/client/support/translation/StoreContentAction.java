/*
 * Sends the model's current translation content for one text asset to the server and refreshes
 * that asset from the reply. The content slot receives the content.root element of the model's
 * content. The data slot names the asset by its id and current version. After the synchronous
 * call, the first asset in the returned data updates the local ref. Nothing is sent when the ref
 * is null or the content has no content.root element.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

/**
 * Save actual tranlation changes of text asset to server.
 */
public class StoreContentAction extends Action
{
    private final AbstractTranslationModel translationModel;
    private AssetRef currTextAssetRef;

    public StoreContentAction(AbstractTranslationModel translationModel, AssetRef currTextAssetRef) {
        super(translationModel.getAppSession());
        this.translationModel = translationModel;
        this.currTextAssetRef = currTextAssetRef;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("translation-store-content-description");
    }

    @Override
    public void execute() throws Throwable
    {
        if (currTextAssetRef == null) return;

        logger.info("Store content");
        RMIClientCommand rmiCommand = null;
        try {
            rmiCommand = appSession.createRmiCommand("translation.store-content");

            AXml contentAsset = translationModel.getContent().find("content.root");
            // Returning here still runs the finally block, so the command created above is
            // released.
            if (contentAsset == null) return;

            // The default slot is read and written back unchanged.
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            rmiCommand.setDataSlotXml("", cmdXml);
            rmiCommand.setDataSlotXml("content", contentAsset);

            AXml dataXml = AXml.createElement("data");
            DXml.addNamespaceDecl(dataXml);
            AXml assets = dataXml.create("assets");

            // Fill in the text asset reference
            AXml textAsset = AXml.createElement("asset");
            textAsset.put("@id", currTextAssetRef.getAsset().getId());
            textAsset.put("@currversion", currTextAssetRef.getAsset().getCurrversion());
            assets.appendChild(textAsset);

            rmiCommand.setDataSlotXml("data", dataXml);
            rmiCommand.executeSync();

            // update the text asset from the returned data
            cmdXml = rmiCommand.getDataSlotXml("");
            // Replaces the request document built above with the data slot as the server returned
            // it.
            dataXml = rmiCommand.getDataSlotXml("data");
            AXml assetXml = dataXml.find("assets.asset");
            // The local text asset is updated from the first asset the server returns, taken out
            // of the result document.
            currTextAssetRef.updateFromXml(assetXml.remove());

        } finally{
            if (rmiCommand != null) rmiCommand.release();
        }

    }
}
