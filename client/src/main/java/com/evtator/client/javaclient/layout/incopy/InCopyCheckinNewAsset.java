/*
 * Checks in a new asset from InCopy in two steps. assetCheckinNewPrepare decides whether a
 * document is needed and gets it, either the front document or one opened from the asset's master
 * file. It then checks endnotes and requires exactly one text box that starts a thread.
 * assetCheckinNew returns at once for a null document, which the prepare step returns whenever no
 * work is needed. Otherwise it updates the XML structure and makes sure a master storage exists.
 * It creates the local file, imports placed pictures and sends one message to execute, save and
 * maybe close the document. Last it records the file and the first box's attributes.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.assetactions.CheckinNewAsset;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;

import java.util.ArrayList;

/**
 * Handle the saving of InCopy documents.
 * 
 */
final class InCopyCheckinNewAsset extends CheckinNewAsset {

    /**
     * Create action to create new assets from InCopy.
     * @param appSession session with user information.
     * @param layoutApplication The LayoutApplication context.
     * @param assetApplication The assetApplication for modifying asset data.
     * @param function history log function for this action
     */
    public InCopyCheckinNewAsset (ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef, int actionID, HistoryLogFunction function) {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
    }

    @Override
    protected LayoutDocument assetCheckinNewPrepare(AssetRef parentAssetRef, AssetRef assetRef, boolean keepOpen)
            throws LayoutException, UserCancelledException {
        logger.info("assetCheckinNewPrepare (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", keepOpen=" + keepOpen + "] - start");
        // When option 14 is false (it defaults to true), no document is prepared and the null
        // result makes assetCheckinNew do nothing.
        if (! getOptionBoolean(14, true))
            return null;

        boolean mustOpenDocument = false;

        // With ImportPreferences the document is needed only if assets are placed, otherwise the application setting decides
        ImportPreferences importParam = (ImportPreferences)getOption(10);
        // With import preferences present, a document is needed only if at least one asset is
        // placed. With none set, the application's "add picture on new check-in" setting decides.
        if (importParam != null)
            mustOpenDocument = countPlacedAssets() > 0;
        else
            mustOpenDocument = getLayoutApplication().isAddPictureCheckinNew();

        PageBasedDocument document;
        // When option 6 is set, the front document is used and mustOpenDocument is ignored, so the
        // early returns below are skipped.
        boolean useOpenDocument = getOptionBoolean(6);
        
        if (useOpenDocument) {
            online(); // make sure online, normally clients running in incopy are online
            document = PageBasedDocument.cast(getLayoutApplication().getFrontDocumentReport(new LayoutMessage.ReportOptions()));
        }
        else {
            // Each return below yields null and so skips the check-in work. That happens when no
            // document is needed, when there is no master storage or local file, or when the
            // storage mimetype is not supported.
            if (!mustOpenDocument)
                return null;

            StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
            if (storage == null || storage.getLocalFile() == null)
                return null;
            if (!getLayoutApplication().isSupportedMimetype(storage.getMimetype()))
                return null;

            online(); // make sure online, normally clients running in incopy are online
            // The document is opened hidden only when it will be closed afterwards and the
            // application allows hidden documents.
            boolean hideDoc = (! keepOpen) && getLayoutApplication().isHiddenDocumentAllowed();

            document = PageBasedDocument.cast(openDocument(storage.getLocalFile(), true, hideDoc).document);
            // saveDocumentForRestore is called right after opening, before validation or any
            // change is made.
            saveDocumentForRestore(document, 0);
        }

        layoutApplication.getDocumentValidator().checkEndnotes(document, null, assetRef, true);
        
        ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        document.getBoxes(boxes);
        // Only text boxes with no previous text box are counted, so linked boxes count once. For
        // example, box B whose previous uid is A gives a count of 1 and passes, while two unlinked
        // boxes give 2 and throw.
        int countTextBoxes = 0;
        for (LayoutElementBox box: boxes)
            if (box.isTextBox() && box.getPreviousTextBoxUid() == null)
                countTextBoxes ++;
        if (countTextBoxes != 1)
            throw new LayoutRTException("InCopyCheckinNewAsset.10", "No text box or more than one text box in document");

        // For a standalone document, make the document's asset ID match the asset
        if (parentAssetRef == null && document.getAssetID() != assetRef.getId())
            document.setManualAssetID(assetRef.getId());

        logger.info("assetCheckinNewPrepare (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document=" + document + "] - finished");
        return document;
    }

    @Override
    protected void assetCheckinNew(AssetRef parentAssetRef, AssetRef assetRef, LayoutDocument doc, ImportPreferences importParam, boolean keepOpen)
            throws LayoutException, UserCancelledException {
    	PageBasedDocument document = PageBasedDocument.cast(doc);
        try {
            // A null document means the prepare step chose to do nothing, so the method returns
            // without sending any commands.
            if (document == null)
                return;
            logger.info("assetCheckinNew (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document=" + document + ", keepOpen=" + keepOpen + "] - start");
            
            // Commands are collected in one message and sent together at executeMessage. The XML
            // structure update is made before the execute command is added.
            LayoutMessage message = createMessage();

            // update XML structure
            getLayoutApplication().updateXmlStructure(document, assetRef, true);
            message.appendCmdExecute(document);

            StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
            // The front document may have no master storage. In that case a root element and a
            // child element are created and joined with addChild, and the master storage is made
            // on the child with the text mimetype.
            if (storage == null) {
                AssetElementStruct es = assetRef.getAsset().struct();
                AssetElement assetRootElement = es.createAssetElement(AssetTyping.AssetRelType.ACTUAL);
                AssetElement assetElement = es.createAssetElement(AssetTyping.AssetRelType.ACTUAL);
                es.addChild(assetRootElement, assetElement);
                storage = assetElement.struct().createOrGetStorageItem("master", getLayoutApplication().getMimetypeText());
            }
            
            // create local file
            FileBase file = getLayoutApplication().createLocalFile(assetRef.getAsset(), storage, true);

            // import the pictures placed in the document
            importPlacedPictures(assetRef, document, importParam);

            message.appendCmdSave(document, file, false);

            // Close is added after save, so a document that is not kept open is always saved
            // first.
            if (! keepOpen)
                message.appendCmdClose(document, false, null);

            executeMessage(message);
            
            // The document is bound to the new file only after the message has run, when the file
            // has been written.
            document.setFile(file);

            ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
            document.getBoxes(boxes);
            // Only the first box's attributes are copied into the storage. An empty box list
            // leaves the storage attributes unchanged.
            if (!boxes.isEmpty()) {
                LayoutElementBox box = boxes.get(0);
                LayoutUtil.setAssetStorageAttributes(storage, box);
            }
            
            logger.info("assetCheckinNew (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", document=" + document + " - finished");
        } catch (LayoutException e) {
            throw e;
        } catch (UserCancelledException e) {
            throw e;
        } catch (Exception e) {
            throw new LayoutException(e);
        }
    }
}
