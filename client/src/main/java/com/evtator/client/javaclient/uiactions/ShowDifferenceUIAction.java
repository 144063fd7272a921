/*
 * Compares the text previews of exactly two selected assets in an AssetTextDifferWindow. If a
 * differ window with the key built from both asset ids already exists, it is brought to front
 * instead. Otherwise the action reads each asset's "text-preview" storage items sorted by element
 * index, requests a text preview for each through TextPreviewManager2, and collects the previews
 * and their storage ids in per-asset lists. Each callback checks whether its asset's list has
 * reached the expected count, and once both are complete the differ window is created from the
 * collected lists. The lists and flags are instance fields reset on each run, so one run's state
 * is shared by all its callbacks.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.assetdetail.AssetTextDifferWindow;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ShowDifferenceUIAction extends AssetUIAction {

    public ShowDifferenceUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * Preview texts and their storage ids for the first and second asset, filled in the order
     * callbacks arrive, with each text at the same position as its id.
     */
    private List<String> firstPreviewList;
    private List<String> secondPreviewList;
    private List<Long> firstPreviewListIds;
    private List<Long> secondPreviewListIds;
    /**
     * Set once the matching preview list holds as many entries as the asset has text-preview
     * storage items.
     */
    private boolean firstLoaded;
    private boolean secondLoaded;
    /**
     * Expected preview count per asset, taken from the size of its sorted storage item list.
     */
    private int firstElementCount;
    private int secondElementCount;
    /**
     * The two assets of the current run, read again when the window is built after loading.
     */
    private AssetRef[] comparedAssetRefs;
    String title;

    /**
     * Window keys join this prefix with both asset ids, e.g. ids 7 and 9 give the prefix followed
     * by "7-9", so the order of the selection is part of the key.
     */
    private static String KEY_START = "asset-text-differ-window-";

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {

        // Reusing an open window for the same ordered pair avoids loading the previews again.
        for (AssetTextDifferWindow win : WindowRegistry.getWindows(AssetTextDifferWindow.class)) {
            if (win.getKey().equals(KEY_START + getAssetSelection().getAssets()[0].getId() + "-" + getAssetSelection().getAssets()[1].getId())) {
                win.toFront();
                return;
            }
        }

        AssetRef[] selectedAssetRefs = getAssetSelection().getAssets();
        if (selectedAssetRefs.length != 2) {
            return;
        }
        // The selection is kept in fields because the window is created later from the callbacks,
        // not in this method.
        comparedAssetRefs = selectedAssetRefs;
        title = actionXml.getAttr("title")+ " (" + selectedAssetRefs[0].getName() + " / " + selectedAssetRefs[1].getName() + ")";
        firstPreviewList = new LinkedList<String>();
        secondPreviewList = new LinkedList<String>();
        firstPreviewListIds = new LinkedList<Long>();
        secondPreviewListIds = new LinkedList<Long>();
        firstLoaded = false;
        secondLoaded = false;
        // Sorting by element index makes the requests go out in element order.
        List<StorageItem> assetStorages0 = selectedAssetRefs[0].getAsset().struct().getStorageItemIter("text-preview").toListOrderBy(new StorageItemComparator());
        firstElementCount = assetStorages0.size();
        for (final StorageItem storage0 : assetStorages0) {
            int elemIdx = storage0.getElementIdx();
            TextPreviewManager2.getInstance().getTextPreview(selectedAssetRefs[0].getAsset(), elemIdx, new TextPreviewManager2.CallBack() {
                @Override
                public void textPreview(String textPreview) {
                    // Skipping a storage id already seen keeps one entry per storage item even if
                    // the callback fires more than once for it.
                    if (!firstPreviewListIds.contains(storage0.getSid())) {
                        firstPreviewList.add(textPreview);
                        firstPreviewListIds.add(storage0.getSid());
                        // Once the list is marked loaded, further callbacks no longer re-check
                        // completion for it.
                        if (!firstLoaded) {
                            notifyLoadingFinished("first");
                        }
                    }
                }
            });
        }
        List<StorageItem> assetStorages1 = selectedAssetRefs[1].getAsset().struct().getStorageItemIter("text-preview").toListOrderBy(new StorageItemComparator());
        secondElementCount = assetStorages1.size();
        for (final StorageItem storage1 : assetStorages1) {
            int elemIdx = storage1.getElementIdx();
            TextPreviewManager2.getInstance().getTextPreview(selectedAssetRefs[1].getAsset(), elemIdx, new TextPreviewManager2.CallBack() {
                @Override
                public void textPreview(String textPreview) {
                    if (!secondPreviewListIds.contains(storage1.getSid())) {
                        secondPreviewList.add(textPreview);
                        secondPreviewListIds.add(storage1.getSid());
                        if (!secondLoaded) {
                            notifyLoadingFinished("second");
                        }
                    }
                }
            });

        }
    }

    /**
     * Orders storage items by ascending element index, e.g. indices 3, 1, 2 sort to 1, 2, 3; equal
     * indices compare as 0.
     */
    class StorageItemComparator implements Comparator<StorageItem> {

        @Override
        public int compare(StorageItem o1, StorageItem o2) {
            if (o1.getElementIdx() > o2.getElementIdx()) {
                return 1;
            }
            if (o1.getElementIdx() < o2.getElementIdx()) {
                return -1;
            }
            return 0;
        }
    }

    private void notifyLoadingFinished(String list) {
        // A list counts as loaded only when its size equals the expected count, e.g. 4 storage
        // items need 4 distinct previews.
        if (list.equals("first") && (firstPreviewList.size() == this.firstElementCount)) {
            firstLoaded = true;
        }
        if (list.equals("second") && (secondPreviewList.size() == this.secondElementCount)) {
            secondLoaded = true;
        }
        // Whichever list completes last triggers the window, so creation happens in the final
        // callback.
        if (firstLoaded && secondLoaded) {
            createWindow();
        }

    }

    private void createWindow() {
        AssetTextDifferWindow win = new AssetTextDifferWindow(
                KEY_START + comparedAssetRefs[0].getId() + "-" + comparedAssetRefs[1].getId(),
                appSession, title, firstPreviewList, secondPreviewList, firstPreviewListIds, secondPreviewListIds, comparedAssetRefs[0], comparedAssetRefs[1]);
        // The window is announced only after construction with both complete lists.
        win.fireWinCreated();
    }

    @Override
    public boolean calculateEnabledState() {
        if (getAssetSelection() == null) {
            return false;
        }
        AssetRef[] selectedAssetRefs = getAssetSelection().getAssets();
        // Enabled only for exactly two assets, each having at least one "text-preview" storage
        // item; any other count disables it.
        if (selectedAssetRefs != null && selectedAssetRefs.length == 2) {
            for (AssetRef assetRef : selectedAssetRefs) {
                if (assetRef.getAsset().struct().getStorageItem("text-preview") == null) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }

    }
}
