/*
 * A menu action attaches a chosen local file to every selected asset as a new storage item under a
 * storage key the user picks. Clicking starts an AddFileAction, which asks for the file and the
 * key, checks the assets out, and places the new item on the asset root or on a numbered page.
 * Where it goes depends on how many items of that key and how many pages already exist. It then
 * uploads the file, runs a second server step, and commits, rolling back on any exception.
 * Afterwards the host window is refreshed unless the action was canceled or failed.
 */
package com.evtator.client.javaclient.samples.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.impl.StorageKeydef;
import com.evtator.support.io.FileBase;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class AddFileUIAction extends AssetUIAction
{

    public AddFileUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        // The selection is read at click time, so the async action works on the assets selected at
        // that moment even if the selection changes later.
        AddFileAction asyncAction = new AddFileAction(window, "add file to asset", getAssetSelection().getAssets());
        asyncAction.start();
    }

    @Override
    public boolean calculateEnabledState()
    {
        // The action is enabled only when the parent allows it, the session is online and at least
        // one asset is selected.
        if (super.calculateEnabledState() && appSession.isOnline())
        {
            AssetSelection selection = getAssetSelection();
            return selection != null && !selection.isEmpty();
        }
        else
        {
            return false;
        }
    }

    private class AddFileAction extends AsyncUIAction
    {

        /**
         * Starts as the selected refs, but execute replaces it with temporary refs before
         * checkout, and setNewFileForAllTypes iterates that replaced array, so the order of those
         * calls matters.
         */
        AssetRef[] assets;
        /**
         * Maps each storage key's display name to its key; the dialog shows the names and the
         * chosen name is mapped back to the key.
         */
        Map<String, String> map;

        protected AddFileAction(AppWindowBase window, String description, AssetRef[] refs)
        {
            super(window, description);
            this.assets = refs;
        }

        @Override
        public void execute() throws Exception
        {
            CSFileChooser fileChooser = new CSFileChooser();
            fileChooser.showOpenDialog(AddFileUIAction.this.window.getWindowComponent());
            File file = fileChooser.getSelectedFile();
            // Dismissing the chooser ends the action before any transaction is opened.
            if (file == null)
                return;

            FileBase fileBase = ClientFileFactory.getInstance().toFileBase(file);

            // Get a List of available storage keys (master, preview, thumbnail)
            map = new HashMap<String, String>();
            Iterable<StorageKeydef> keydefs = appSession.getCachedTables().getTable(StorageKeydef.class).getRecords();
            for (StorageKeydef def : keydefs)
            {
                // If two key definitions share a display name, the later one overwrites the
                // earlier and only one entry is offered.
                map.put(def.getDisplayName(), def.getKey());
            }
            List<String> items = new ArrayList<String>(map.keySet());
            Object res = DialogFactory.showSelectDialog("Select the file type", "", items, "Master-Datei",
                    getOwnerWindowComponent());
            // A null result means the selection dialog was dismissed, so nothing is changed.
            if (res == null)
                return;

            String fileKey = map.get(res);

            // The mimetype is derived from the chosen file and reused for every new storage item.
            Mimetype mtype = appSession.getCachedTables().getMimetypeUtil().getByFile(fileBase);

            AssetTransaction at = new AssetTransaction();
            try
            {
                // Checkout...
                assets = AssetUtil.createTempAssetRefs(assets);
                // Each temporary ref is marked for checkout so the first server step locks it
                // before its structure is edited.
                for (AssetRef asset : assets)
                {
                    asset.setAssetManagerCmd("checkout");
                }
                at.executeServerStep(Arrays.asList(assets));
                // set values
                AssetManager asManager = AbstractUIApplication.getInstance().getAssetManager();
                // This adds the items and uploads the file, and marks each asset "checkin" for the
                // following server step and commit.
                setNewFileForAllTypes(fileBase, mtype, asManager, at, fileKey);
                // check server integrity
                at.executeServerStep(Arrays.asList(assets));
                // checkin
                at.commit();
            }
            catch (Exception e)
            {
                // Any failure, including one from the server steps or the upload, rolls back the
                // whole transaction and is rethrown to the caller.
                logger.log(Level.FINE, "Cannot to do the action transaction", e);
                at.rollback();
                throw e;
            }
        }

        private void setNewFileForAllTypes(FileBase fileBase, Mimetype mtype, AssetManager manager,
                AssetTransaction at, String fileKey) throws Exception
        {
            for (AssetRef asset : assets)
            {
                StorageItem storageNext;
                // Counts items of the chosen key over the whole asset, root and pages together;
                // this count picks the placement branch below.
                int storagesForKey = asset.struct().getStorageItemIter(fileKey).count();
                switch (storagesForKey)
                {
                // With no item of this key yet, the file goes on the root element, and adding a
                // master first removes the asset's previews and thumbnails.
                case 0:
                {
                    AssetElement rootElement = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                    deletePrevThumb(asset, isMaster(fileKey));
                    storageNext = asset.struct().createStorageItem(fileKey, rootElement.getIdx(), mtype.getMimetype());
                    break;
                }
                case 1:
                {
                    // With exactly one existing item, the number of pages decides whether the
                    // layout must be turned into pages.
                    int nPages = asset.struct().getPagesIter(AssetTyping.AssetRelType.ACTUAL).count();
                    switch (nPages)
                    {
                    case 0:
                    {
                        // Previews and thumbnails are removed when adding a master or when the
                        // asset already has a master.
                        deletePrevThumb(asset, isMaster(fileKey)
                                || asset.struct().getStorageItemIter("master").count() > 0);
                        StorageItem oldRootStorage = asset.struct().getStorageItemIter(fileKey).first();
                        int index = 0;
                        // The single existing item moves to page 0 and the new one goes to page 1.
                        // For example, one master on the root gives the old master on page 0 and
                        // the new one on page 1.
                        if (oldRootStorage != null)
                        {                            
                            AssetElement pageElement1 = asset.struct().createOrGetPage(
                                    index, AssetTyping.AssetRelType.ACTUAL);
                            oldRootStorage.setElementIdx(pageElement1.getIdx());
                            ++index;
                        }
                        AssetElement pageElement2 = asset.struct().createOrGetPage(index,
                                AssetTyping.AssetRelType.ACTUAL);
                        storageNext = asset.struct().createStorageItem(fileKey, pageElement2.getIdx(),
                                mtype.getMimetype());
                    }
                    break;
                    // Pages already exist, so the new item is placed relative to them.
                    default:
                    {
                        int lastPage = 0;
                        deletePrevThumb(asset, isMaster(fileKey));
                        AssetElement rootElem = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                        // Adding a thumbnail or preview while the root holds a master leaves
                        // lastPage at 0, so the new item goes on page 0.
                        if (isThumbOrPrev(fileKey)
                                && rootElem.struct().getStorageItemIter("master").count() > 0)
                        {
                            // exited, do nothing
                        }
                        else
                        {
                            // If the root holds this key, that item moves to page 0 and the new
                            // one goes on page 1.
                            if (rootElem.struct().getStorageItemIter(fileKey).count() > 0)
                            {
                                // move previous file from the root page to the new first page
                                AssetElement pageElementNext = asset.struct()
                                        .createOrGetPage(lastPage, AssetTyping.AssetRelType.ACTUAL);
                                StorageItem oldRootFromStorage = asset.struct().getStorageItemIter(fileKey)
                                        .first();
                                oldRootFromStorage.setElementIdx(pageElementNext.getIdx());
                                ++lastPage;
                            }
                            else
                            {
                                // Otherwise the item goes one page past the last page holding this
                                // key. For example, with pages 0 to 2 and the key only on page 1,
                                // it goes on page 2.
                                lastPage = getLastPageWithFile(asset, fileKey);
                                ++lastPage;
                            }
                        }
                        AssetElement pageElementNext2 = asset.struct().createOrGetPage(lastPage,
                                AssetTyping.AssetRelType.ACTUAL);
                        storageNext = asset.struct().createStorageItem(fileKey, pageElementNext2.getIdx(),
                                mtype.getMimetype());
                    }
                        break;
                    }

                }
                    break;
                default:
                {
                    // With two or more existing items, the new one goes on the page after the last
                    // page that holds the key.
                    int lastPage = getLastPageWithFile(asset, fileKey);
                    deletePrevThumb(asset, isMaster(fileKey));
                    AssetElement pageElementNext = asset.struct().createOrGetPage(lastPage + 1,
                            AssetTyping.AssetRelType.ACTUAL);
                    // single preview only
                    if ("preview".equals(fileKey))
                    {
                        // A new preview removes any thumbnail already on its target page.
                        pageElementNext.struct().getStorageItemIter("thumbnail").removeAll();
                    }
                    storageNext = asset.struct().createStorageItem(fileKey, pageElementNext.getIdx(),
                            mtype.getMimetype());
                }
                    break;
                }
                // The file is attached locally and copied to the server within the same
                // transaction, so a rollback covers the upload step as well.
                storageNext.setLocalFile(fileBase);
                AssetManager.copyToServer(this, at, storageNext);
                asset.setAssetManagerCmd("checkin");
            }
        }

        /**
         * Returns the zero-based position of the last page holding an item of the key, or 0 if
         * none does, which cannot be told apart from only page 0 holding it.
         */
        private int getLastPageWithFile(AssetRef asset, String fileKey)
        {
            int lastPage = 0;
            int count = 0;
            DataObjectIterable<AssetElement> pages = asset.struct().getPagesIter(AssetTyping.AssetRelType.ACTUAL);
            for (AssetElement page : pages)
            {
                if (page.struct().getStorageItemIter(fileKey).count() > 0)
                    lastPage = count;
                ++count;
            }
            return lastPage;
        }

        private boolean isMaster(String type)
        {
            return "master".equals(type);
        }

        private boolean isThumbOrPrev(String type)
        {
            return "thumbnail".equals(type) || "preview".equals(type);
        }

        /**
         * When the flag is set, every preview and thumbnail item of the asset is removed, not only
         * those on one page.
         */
        private void deletePrevThumb(AssetRef asset, boolean isDelete)
        {
            if (isDelete)
            {
                asset.struct().getStorageItemIter("preview").removeAll();
                asset.struct().getStorageItemIter("thumbnail").removeAll();
            }
        }

        @Override
        protected void doInEventDispatchThread(Action.ActionState state)
        {
            // The window is refreshed only for outcomes other than canceled or error.
            if (state == Action.ActionState.CANCELED || state == Action.ActionState.ERROR)
                return;
            AddFileUIAction.this.window.refresh(true);
        }
    }
}
