/*
 * Fetches plain-text previews of an asset's storage items from the server through the
 * "asset.textpreview" remote command. Callers either queue a LoadAction on one background thread
 * and get the preview through a CallBack, or run the same LoadAction on their own thread and read
 * its parsed results directly. LoadAction builds a parameter XML that names the asset id and
 * version and a length limit, runs the command, and turns each returned storage_item into a
 * TextPreviewInfo. The preview chosen is the one whose storage item, looked up again in the
 * asset's structure, equals the requested StorageItem.
 */
package com.evtator.client.support.asset.control;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.Mortal;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

@Deprecated
public class TextPreviewManager {

    private static Logger logger = Logger.getLogger(TextPreviewManager.class.getName());

    /**
     * Shared instance, created by getInstance on its first call, so every asynchronous request
     * goes to the same executor.
     */
    private static TextPreviewManager instance;

    public static TextPreviewManager getInstance() {
        if (instance == null) instance = new TextPreviewManager();
        return instance;
    }

    public interface CallBack {
        public void textPreview(StorageItem assetStorage, String textPreview);
    }

    /**
     * One storage item's preview as the server returned it, with the key, element index and mime
     * type needed to look that item up again in the asset's structure.
     */
    private static class TextPreviewInfo {
        public final Asset asset;
        public final int elementIndex;
        public final String key;
        public final String mimeType;
        public final String textPreview;

        public TextPreviewInfo(Asset asset, int elementIndex, String key, String mimeType, String textPreview) {
            this.asset = asset;
            this.elementIndex = elementIndex;
            this.key = key;
            this.mimeType = mimeType;
            this.textPreview = textPreview;
        }
    }


    /**
     * A single worker thread, so queued previews load one at a time in the order they were
     * submitted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Deprecated
    public boolean getTextPreview(ApplicationSession appSession, StorageItem assetStorage, CallBack callBack) {
        return getTextPreview(appSession, assetStorage, -1, callBack);
    }

    @Deprecated
    public boolean getTextPreview(ApplicationSession appSession, StorageItem assetStorage, int maxTextLength, CallBack callBack) {
        LoadAction action = new LoadAction(appSession, assetStorage, maxTextLength, callBack);
        executorService.execute(action);
        return false;
    }

    @Deprecated
    public static String getTextPreviewSync(ApplicationSession appSession, StorageItem assetStorage) {
        return getTextPreviewSync(appSession, assetStorage, -1);
    }

    @Deprecated
    public static String getTextPreviewSync(ApplicationSession appSession, StorageItem assetStorage, int maxTextLength) {
        LoadAction action = new LoadAction(appSession, assetStorage, maxTextLength, null);
        action.run();
        TextPreviewInfo[][] textPreviewInfos = action.getResult();
        if (textPreviewInfos != null) {
            for (int i = 0; i < textPreviewInfos.length; i++) {
                if (textPreviewInfos[i] == null)
                    continue;
                for (int j = 0; j < textPreviewInfos[i].length; j++) {
                    TextPreviewInfo textPreviewInfo = textPreviewInfos[i][j];
                    String key = textPreviewInfo.key;
                    int elementIndex = textPreviewInfo.elementIndex;
                    String mimeType = textPreviewInfo.mimeType;
                    StorageItem storage = textPreviewInfo.asset.struct().getStorageItem(key, elementIndex, mimeType);
                    String textPreview = textPreviewInfo.textPreview;
                    if (textPreview == null) {
                        textPreview = "";
                    }
                    if (storage != null && storage.equals(assetStorage)) {
                        return textPreview;
                    }
                }
            }
        } else if (action.getException() != null) {
            return "" + action.getException();
        }
        return "";
    }


    /**
     * One preview request. run does the remote call and fills textPreviewInfos, indexed like
     * assets; each slot holds that asset's previews or stays null if the server returned nothing
     * for it.
     */
    private static class LoadAction implements Runnable
    {
        private ApplicationSession appSession;
        private int maxTextLength;
        private Asset[] assets;
        /* TODO currently only for calling back */
        private StorageItem assetStorage;
        private AXml searchXml;
        private CallBack callBack;
        private TextPreviewInfo[][] textPreviewInfos;
        private Exception exception;

        public LoadAction(ApplicationSession appSession, StorageItem assetStorage, int maxTextLength, CallBack callBack) {
            this(appSession, assetStorage, maxTextLength, null, callBack);
        }

        public LoadAction(ApplicationSession appSession, StorageItem assetStorage, int maxTextLength, AXml searchXml, CallBack callBack) {
            this.appSession = appSession;
            Asset asset = assetStorage.getAsset();
            this.assets = new Asset[] { asset };
            this.assetStorage = assetStorage;
            // Zero or a negative value means unlimited, so -1 becomes Integer.MAX_VALUE in the
            // max-length attribute.
            this.maxTextLength = maxTextLength <= 0 ? Integer.MAX_VALUE : maxTextLength;
            this.searchXml = searchXml;
            this.callBack = callBack;
            // One slot per asset; with the single asset built above this is a one-element array.
            this.textPreviewInfos = new TextPreviewInfo[assets.length][];
        }

        @SuppressWarnings("deprecation")
        public void run() {
            // Skips the whole request, including the remote call, when the callback reports that
            // it is no longer alive.
            if ((callBack instanceof Mortal) && !((Mortal) callBack).isStillAlive())
                return;

            if (assets.length == 0)
                return;

            try {
                AXml parameterXml = AXml.createElement("parameters");
                // Only the constructor that takes searchXml sets this; the fulltext query is then
                // copied from its corpus:ctx_text attribute, or is empty if that attribute is
                // absent.
                if (searchXml != null) {
                    String searchText = searchXml.getAttr("corpus:ctx_text", "");
                    parameterXml.put("text-query@fulltext", searchText);
                }
                AXml textQueryXml = parameterXml.create("text-query");
                textQueryXml.setAttr("max-length", maxTextLength);
                for (Asset asset : assets) {
                    AXml assetXml = AXml.createElement("asset");
                    assetXml.setAttr("id", asset.getId());
                    assetXml.setAttr("version", asset.getVersion());
                    textQueryXml.appendChild(assetXml);
                }

                RMIClientCommand rmiCommand = appSession.createRmiCommand("asset.textpreview");
                AXml resultXml;
                // The command is released in finally whether or not executeSync throws, so a
                // failed call still frees it.
                try {
                    @SuppressWarnings("deprecation")
                    AXml conversionParamsXml = rmiCommand.getDataSlotXml("");
                    conversionParamsXml.appendChild(parameterXml);
                    rmiCommand.setDataSlot("", conversionParamsXml);

                    rmiCommand.executeSync();

                    resultXml = rmiCommand.getDataSlotXml("");
                } finally {
                    rmiCommand.release();
                }
                // Each returned asset is matched to a requested one by id and version. An entry
                // that lacks those attributes gets -1 or 0 and is skipped unless a requested asset
                // has exactly those values.
                for (AXml assetXml = resultXml.find("assets.asset"); assetXml != null; assetXml = assetXml.findNext()) {
                    long queryId = assetXml.getAttrLong("id", -1);
                    int queryVersion = assetXml.getAttrInt("version", 0);
                    int assetIndex = getAssetIndex(queryId, queryVersion);
                    if (assetIndex >= 0) {
                        Asset asset = assets[assetIndex];
                        List<TextPreviewInfo> textPreviewInfoList = new ArrayList<TextPreviewInfo>();
                        for (AXml storageXml = assetXml.find("storage_item"); storageXml != null; storageXml = storageXml.findNext()) {
                            int elementIndex = storageXml.getAttrInt("element_idx", -1);
                            String key = storageXml.getAttr("key");
                            String mimeType = storageXml.getAttr("mimetype");
                            String textPreview = storageXml.get("textpreview");
                            textPreviewInfoList.add(new TextPreviewInfo(asset, elementIndex, key, mimeType, textPreview));
                        }
                        textPreviewInfos[assetIndex] = textPreviewInfoList.toArray(new TextPreviewInfo[textPreviewInfoList.size()]);
                    }
                }
            } catch (Exception ex) {
                TextPreviewManager.logger.log(Level.WARNING, "Exception while loading text preview", ex);
                exception = ex;
            }

            // Synchronous callers pass no callback, so they stop here and read getResult
            // themselves.
            if (callBack == null) {
                return;
            }

            String selectedTextPreview = null;
            if (textPreviewInfos != null) {
                for (int i = 0; i < textPreviewInfos.length; i++) {
                    if (textPreviewInfos[i] == null)
                        continue;
                    for (int j = 0; j < textPreviewInfos[i].length; j++) {
                        TextPreviewInfo textPreviewInfo = textPreviewInfos[i][j];
                        String key = textPreviewInfo.key;
                        int elementIndex = textPreviewInfo.elementIndex;
                        String mimeType = textPreviewInfo.mimeType;
                        StorageItem storage = textPreviewInfo.asset.struct().getStorageItem(key, elementIndex, mimeType);
                        String textPreview = textPreviewInfo.textPreview;
                        if (textPreview == null) {
                            textPreview = "";
                        }
                        // Unlike the synchronous scan, this loop goes on after a match, so if
                        // several entries map to assetStorage the last one wins.
                        if (storage == null) {
                            TextPreviewManager.logger.warning("No storage item for key: " + key + ", elem idx: " + elementIndex + ", mimeType: " + mimeType);
                        } else if (storage.equals(assetStorage)) {
                            selectedTextPreview = textPreview;
                        }
                    }
                }
            } else {
                selectedTextPreview = "" + exception;
            }
            callBack.textPreview(assetStorage, selectedTextPreview);
        }

        /**
         * Linear search; returns -1 when no requested asset has both this id and this version.
         */
        private int getAssetIndex(long queryId, int queryVersion) {
            for (int i = 0; i < assets.length; i++) {
                if ((assets[i].getId() == queryId) && (assets[i].getVersion() == queryVersion)) {
                    return i;
                }
            }
            return -1;
        }

        public TextPreviewInfo[][] getResult() {
            return textPreviewInfos;
        }

        public Exception getException() {
            return exception;
        }
    }
}
