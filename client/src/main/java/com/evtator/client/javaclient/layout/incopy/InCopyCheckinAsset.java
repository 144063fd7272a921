/*
 * Checks in an existing InCopy document in one fixed order. The asset is brought online and its
 * document is opened locally. Pictures not yet checked in may be placed, then the text is
 * validated. Attributes of each root text box are copied to the master storage of its element, the
 * XML structure is updated and pending changes are executed. The document is then saved or closed,
 * and every storage except "master" is deleted. Pictures are placed before validation, so the
 * validator sees the document with them.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.assetactions.CheckinAsset;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Checkin an InCopy document.
 * 
 */
public final class InCopyCheckinAsset extends CheckinAsset {

    public InCopyCheckinAsset(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
    }

    @Override
    protected LayoutDocument prepareAssetCheckin(AssetRef parentAssetRef, AssetRef assetRef, boolean keepOpen) throws LayoutException, UserCancelledException {
        logger.info("prepareAssetCheckin (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", keepOpen=" + keepOpen + "] - start");
        online(); // make sure online, normally clients running in incopy are online
        // The cast requires the layout application to be an InCopyApplication, because
        // openInCopyDocumentLocally is only called through that type.
        InCopyDocument document = (InCopyDocument)((InCopyApplication)getLayoutApplication()).openInCopyDocumentLocally(parentAssetRef, assetRef);
        placeNotCheckedinPictures(assetRef, document);

        try {
            getLayoutApplication().getDocumentValidator().checkTextDocumentOnCheckin(document, assetRef);
        } catch (Exception e) {
            // Any exception from the validator, checked or unchecked, goes through
            // LayoutException.throwLayoutException, so the method keeps to its two declared
            // exception types.
            LayoutException.throwLayoutException(e);
        }

        // Copy the attributes of each root text box to the master storage of its child asset element
        Collection<LayoutElementBox> textBoxes = new ArrayList<>();
        document.getRootBoxesOfDocument(textBoxes, assetRef);
        for (LayoutElementBox textBox : textBoxes) {
            // An index of -1 means the box is not bound to an asset element, so it is skipped.
            int elementIdx = textBox.getAssetElementIndex();
            if (elementIdx != -1) {
                AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementIdx);
                // Elements whose parent index is -1 are root elements and are skipped. Only child
                // elements, which hold the "master" storage in the layout built by createAsset,
                // get the box attributes.
                if (assetElement != null && assetElement.getParentIdx() != -1) {
                    StorageItem storage = assetRef.getAsset().struct().getStorageItemEx("master", assetElement.getIdx());
                    LayoutUtil.setAssetStorageAttributes(storage, textBox);
                }
            }
        }

        getLayoutApplication().updateXmlStructure(document, assetRef, true);
        
        executeDocumentChanges(document);

        // The document is saved and left open when the caller asks to keep it open or when it
        // belongs to a parent asset. Only a standalone document that is not kept open gets closed.
        if (keepOpen || parentAssetRef != null)
            saveDocument(document, null, true, false);
        else
            closeDocument(document, true, null);
        // This runs after the save or close, so on return the asset holds only storages keyed
        // "master".
        for (StorageItem storage: assetRef.getAsset().getAll(StorageItem.class))
            if (!"master".equals(storage.getKey()))
                storage.delete();
        logger.info("prepareAssetCheckin (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + " - finished");
        // The check-in goes through the document opened above, and no document is returned to the
        // caller.
        return null;
    }

    /**
     * Places pictures in checked out Asset, which are not checked in.
     * @param assetRef the Asset to be checked in.
     * @param document the correlating layout document.
     */
    private void placeNotCheckedinPictures(AssetRef assetRef, InCopyDocument document) throws UserCancelledException, LayoutException {
        // The whole step does nothing unless the layout application's picture check-in setting is
        // on.
        if (getLayoutApplication().isAddPictureCheckin()) {
            ImportPreferences importParam = new ImportPreferences(appSession, true); // automatic import (no dialogs)
            boolean addNewPictures = getLayoutApplication().isAddPictureNew();
            ArrayList<LayoutElementBox> rootFrames = null;
            // For a standalone document rootFrames stays null. Otherwise the search is limited to
            // the root boxes that belong to this asset.
            if (!document.isStandaloneDoc()) {
                rootFrames = new ArrayList<LayoutElementBox>();
                document.getRootBoxesOfDocument(rootFrames, assetRef);
            }
            Map<PlaceTarget, AssetPlacement> imageTargets = getLayoutApplication().getNotCheckedinPictureBoxes(document, assetRef, rootFrames, importParam, addNewPictures, true);
            // Placement runs in the action's asset transaction and only when at least one target
            // was found.
            if (!imageTargets.isEmpty())
                getLayoutApplication().placeAdditionalPictures(assetTransaction, assetRef, document, imageTargets, importParam, true);
        }
    }
}
