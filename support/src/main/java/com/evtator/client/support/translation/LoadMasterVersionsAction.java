/*
 * Loads the versions of the master asset that the selected text asset is a variant of, and hands
 * them to the translation model. The master id and content version come from the selected asset's
 * first VARIANT parent relation. A server command returns candidate versions, and each becomes a
 * temporary asset that is filtered, registered with the model and collected. The list is passed on
 * together with the master version. With no selection nothing happens; with no variant parent the
 * model receives an empty list and version -1.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Action to load all master versions of the selected text asset.
 */
public class LoadMasterVersionsAction extends Action
{
    private AbstractTranslationModel translationModel;

    public LoadMasterVersionsAction(AbstractTranslationModel translationModel) {
        super(translationModel.getAppSession());
        this.translationModel = translationModel;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("translation-load-master-versions-description");
    }

    @Override
    public void execute() throws Throwable
    {
        if (translationModel.getSelectedTextAssetRef() == null) return;

        List<AssetRef> masterVersionsList = new ArrayList<>();
        DataObjectIterable<ParentAssetRel> parentVariantRels = translationModel.getSelectedTextAssetRef().getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT);
        // Only the first VARIANT parent relation is read; any further parents are ignored.
        ParentAssetRel parentVariantRel = parentVariantRels.first();
        if (parentVariantRel == null) {
            translationModel.setMasterVersions(masterVersionsList, -1);
            return;
        }
        long masterAssetID = parentVariantRel.getParentAsset();
        int masterAssetVersion = parentVariantRel.getParentContentVersion();

        RMIClientCommand rmiCommand = null;
        try {
            rmiCommand = appSession.createRmiCommand("translation.master-versions");
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.put("assets.asset@id", masterAssetID);
            rmiCommand.setDataSlotXml("", cmdXml);
            // executeSync returns the command state, and any state other than 3 becomes an
            // exception built from the server command, which the catch below logs.
            int state = rmiCommand.executeSync();
            // 3: command completed
            if (state != 3)  throw RMIClientCommandException.getFromRMICommand(rmiCommand.getServerCommand());
            DefaultAssetManager assetManager = AbstractApplication.getInstance().getAssetManager();
            String dbName = appSession.getDatabaseName();

            cmdXml= rmiCommand.getDataSlotXml("");
            AXml assetXml = cmdXml.find("assets.asset");
            // findNext is called before the filter, so the loop moves on to the next sibling asset
            // element even when the current version is omitted.
            while(assetXml != null){
                AssetRef asset = assetManager.createTempAsset(dbName, assetXml);
                assetXml = assetXml.findNext("asset");
                // A version is kept if its version equals its content version, or if it equals the
                // master version the variant refers to. For example, with master version 5, a
                // version 7 whose content version is 6 is omitted, while version 5 is kept.
                if(asset.getAsset().getVersion() != asset.getAsset().getContentVersion()  && asset.getAsset().getVersion() != masterAssetVersion){
                    logger.warning("Omit master version: " + asset);
                }else{
                    // The stored ref is the one ensureRegistered returns, not the temporary one
                    // created above.
                    asset = asset.ensureRegistered(translationModel, true);
                    masterVersionsList.add(asset);
                }
            }
            translationModel.setMasterVersions(masterVersionsList, masterAssetVersion);
        }catch(Exception e){
            logger.log(Level.WARNING, "Could not load master versions", e);
        }finally{
            // Runs on every path, including the exception path, so the command is released once it
            // has been created.
            if(rmiCommand != null) rmiCommand.release();
        }
    }
}
