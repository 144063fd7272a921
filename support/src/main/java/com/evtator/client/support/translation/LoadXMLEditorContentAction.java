package com.evtator.client.support.translation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.Iterator;
import java.util.logging.Level;

/**
 * Get normalized text xml for text asset (content actual version and last version, original asset as well as last version
 * for variant assets).
 *
 * Variant (child of) case:
 * The asset is a variant of an original. The current original and the referenced original version are loaded as well.
 */
public class LoadXMLEditorContentAction extends Action
{
    private AbstractTranslationModel translationModel;

    public LoadXMLEditorContentAction(AbstractTranslationModel translationModel) {
        super(translationModel.getAppSession());
         this.translationModel = translationModel;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("translation-load-content-description");
    }

    @Override
    public void execute() throws Throwable
    {
        AXml translationXml = AXml.createElement("translation");

        AssetRef selectedTextAssetRef = translationModel.getSelectedTextAssetRef();
        if (selectedTextAssetRef != null) {
            long assetId = selectedTextAssetRef.getAsset().getId();
            // A version of 0 asks the server for the current version.
            int version = selectedTextAssetRef.getAsset().getVersion(); // 0 means current version
            // The checked-out text is read through the special versions below in place of its own
            // version number.
            if (selectedTextAssetRef == translationModel.getCheckedOutTextAssetRef()) {
                if (translationModel.getCheckedOutTextAssetRef() != null) {
                    // action loads checked out asset --> we get the uncommited version from the checked out variant!
                    version = -2;
                }else{
                    // action loads not checked out asset --> we want the last commited version (not the current version since it is
                    // already in translation process
                    version = 0;
                }
            }

            AXml contentAsset = loadContent(assetId, version);

            AXml contentXml = translationXml.create("content");
            contentXml.appendChild(contentAsset);
            contentXml.put("@assetId", assetId);
            // Only the first variant parent is treated as the original; further parents are merely
            // logged.
            Iterator<ParentAssetRel> rels = selectedTextAssetRef.getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).iterator();
            if(rels.hasNext()){
                ParentAssetRel rel = rels.next();
                if(rels.hasNext()){
                    logger.warning("More than one original for asset " + selectedTextAssetRef);
                }
                long origAssetID = rel.getParentAsset();
                int origAssetVersion = rel.getParentContentVersion();

                // A master already chosen in the model overrides the original version recorded in
                // the relation.
                if (translationModel.getMaster() != null) {
                    // searching former translation process with version control additionally useing the
                    // original version from the master is was already determined
                    origAssetVersion = translationModel.getMaster().getAsset().getVersion();
                }

                // load normalized text of the original as well
                contentAsset = loadContent(origAssetID, 0); // 0: get current version for original
                AXml contentOriginal = translationXml.create("original");
                contentOriginal.put("@assetId", origAssetID);
                // The "0" written here marks the original content as its current version.
                contentOriginal.put("@currversion", "0");
                contentOriginal.appendChild(contentAsset);

                AXml originalText = contentAsset;
                // loadContent returns null only for the asset id 0, so a missing original leaves
                // no plain text.
                if (originalText != null) {
                    StringBuffer buffer = new StringBuffer();
                    AbstractTranslationModel.getPlainText(buffer, originalText);
                    contentOriginal.put("plaintext", buffer.toString());
                } else {
                    logger.info("WARNING: no normalized original text for child asset " + assetId + " found.");
                }

                logger.log(Level.FINEST, "prepareContent() contentOriginal: ", contentOriginal);

                // load original normalized text of the original asset version
                if(origAssetVersion > 0){
                    logger.finer("prepareContent() origAssetID: " + origAssetID + ", origAssetVersion: " + origAssetVersion);
                    contentAsset = loadContent(origAssetID, origAssetVersion);
                    AXml contentVersion = translationXml.create("version");
                    contentVersion.put("@assetId", origAssetID);
                    contentVersion.put("@assetVersion", origAssetVersion);
                    contentVersion.appendChild(contentAsset);

                    AXml versionText = contentAsset;
                    if(versionText != null){
                        StringBuffer bufferVersion = new StringBuffer();
                        AbstractTranslationModel.getPlainText(bufferVersion, versionText);
                        contentVersion.put("plaintext", bufferVersion.toString());
                    } else {
                        logger.info("WARNING: no normalized text for child asset " + assetId + " found.");
                    }

                    logger.log(Level.FINEST, "prepareContent() contentVersion: ", contentVersion);
                }else{
                    logger.info("WARNING: no orignal asset version defined.");
                }
            }
        }
        // The model always receives a "translation" element, and it stays empty when no text asset
        // is selected.
        translationModel.setContent(translationXml);
    }

    /** Load normalized content of a text asset */
    private AXml loadContent(long assetId, int version) throws Exception
    {
        if (assetId == 0) return null;
        logger.fine("loadContent() " + assetId + " / " + version);
        RMIClientCommand rmiCommand = null;

        AXml dataXml = AXml.createElement("xml");
        DXml.addNamespaceDecl(dataXml);
        AXml assetXml = dataXml.create("assets.asset<*>");
        assetXml.put("@corpus:asset-cmd", "read");
        assetXml.put("@id", assetId);
        // Versions of 0 or below (current, or -2 for uncommitted) go into @currversion; positive
        // ones go into @version.
        if(version <= 0){
            assetXml.put("@currversion", version);
        }else{
            assetXml.put("@version", version);
        }

        try {
            rmiCommand = appSession.createRmiCommand("translation.get-content");
            rmiCommand.setDataSlotXml("data", dataXml);
            rmiCommand.executeSync();
            int ret = rmiCommand.getState();
            // 3: command completed
            if (ret != 3) { throw new RuntimeException("Command did not complete");  }
            AXml content = rmiCommand.getDataSlotXml("content");
            if (content == null) throw new RuntimeException("No content");
            return content;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error getting normalized content: ", e);
            AXml.createElement("xml");
            throw e;
        }finally{
            if (rmiCommand != null) rmiCommand.release();
        }
    }

}
