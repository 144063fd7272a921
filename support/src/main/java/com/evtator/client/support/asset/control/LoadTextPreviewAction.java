/*
 * Fetches text previews for a list of assets and stores them in a String array parallel to the
 * input refs, read with getResult after execute. When search XML with a non-empty corpus:ctx_text
 * attribute is given, one asset.textpreview server command returns previews for the fulltext query
 * and each is matched back to its ref. Otherwise each asset's master storage item preview is
 * fetched one by one through TextPreviewManager2. Slots stay null where no preview is found.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * This action loads the textpreview of a list of assets from a server
 */
public class LoadTextPreviewAction extends Action {

    private AssetRef[] assetRefs;
    private AXml searchXml;
    /**
     * Same length as assetRefs (0 when assetRefs is null); index i holds the preview for
     * assetRefs[i].
     */
    private String[] textPreviews;


    public LoadTextPreviewAction(ApplicationSession appSession, AssetRef[] assetRefs) {
        this(appSession, assetRefs, null);
    }

    public LoadTextPreviewAction(ApplicationSession appSession, AssetRef[] assetRefs, AXml searchXml) {
        super(appSession);
        this.assetRefs = assetRefs;
        this.searchXml = searchXml;
        textPreviews = new String[assetRefs != null ? assetRefs.length : 0];
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("load-text-preview-description");
    }

    @Override
    public void execute() throws Exception {
        // No refs means no request and an empty or all-null result.
        if ((assetRefs == null) || (assetRefs.length == 0)) {
            return;
        }
        if (logger.isLoggable(Level.INFO)) {
            if (assetRefs.length <= 10) {
                logger.info("loading text previews of " + assetRefs.length + " assets: " + Arrays.toString(assetRefs));
            } else {
                logger.info("loading text previews of " + assetRefs.length + " assets");
            }
        }

        if ((this.searchXml != null) && (this.searchXml.getAttr("corpus:ctx_text", "").length() > 0)) {
            AXml paramXml = AXml.createElement("parameters");
            String query = this.searchXml.getAttr("corpus:ctx_text", "");
            paramXml.put("text-query@fulltext", query);

            AXml textQueryXml = paramXml.create("text-query");
            // Null refs are skipped, so the request may list fewer assets than the array holds.
            for (AssetRef assetRef : assetRefs) {
                if (assetRef != null) {
	                AXml assetXml = AXml.createElement("asset");
	                assetXml.setAttr("id", assetRef.getId());
	                assetXml.setAttr("version", assetRef.getVersion());
	                textQueryXml.appendChild(assetXml);
                }
            }

            setIndeterminateProgress(true);
            progressLog("load-text-preview-progress1");
            RMIClientCommand rmiCommand = createRmiCommand("asset.textpreview");
            AXml resultXml;
            // The command is released in finally, so it is freed even when execution fails.
            try {
	            AXml cmdXml = rmiCommand.getDataSlotXml("");
	            cmdXml.appendChild(paramXml);
	            rmiCommand.setDataSlot("", cmdXml);
	            rmiCommand.executeSync();
	            resultXml = rmiCommand.getDataSlotXml("");
            } finally {
            	rmiCommand.release();
            }

            AXml assetXml = resultXml.find("assets.asset");
            while (assetXml != null) {
                String textPreview = assetXml.get("storage_item.textpreview");
                // Returned assets without a preview leave their slot null.
                if (textPreview != null) {
                    long id = assetXml.getAttrLong("id");
                    int version = assetXml.getAttrInt("version");
                    // Matching is by id and version and stops at the first hit, so if the same
                    // asset appears twice only the first slot gets the preview.
                    for (int i = 0; i < assetRefs.length; i++) {
						if (assetRefs[i] != null
								&& assetRefs[i].getId() == id
								&& assetRefs[i].getVersion() == version) {
                            textPreviews[i] = textPreview;
                            break;
                        }
                    }
                }
                assetXml = assetXml.findNext();
            }
        } else {
            // Without a fulltext query only the master preview is loaded
            int i = 0;
            // The counter advances for null refs too, keeping each preview at its ref's index.
            for (AssetRef assetRef : assetRefs) {
                StorageItem masterStorage = assetRef != null
                        ? assetRef.getAsset().struct().getStorageItem("master") : null;
                String text = null;
                if (masterStorage != null) {
                    text = TextPreviewManager2.getInstance().getTextPreviewSync(appSession, masterStorage);
                }
                textPreviews[i++] = text;
            }
        }
    }


    public String[] getResult() {
        return textPreviews;
    }


}
