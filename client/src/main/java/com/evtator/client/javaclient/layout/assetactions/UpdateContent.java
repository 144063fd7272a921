/*
 * Runs a staged content update for child assets placed in a layout document. The prepare state
 * opens the document, builds one UpdateContentChild per child asset and applies the update, then
 * keeps the document in the inherited layoutDocument field. The commit state saves that document
 * and refreshes the selection, and the rollback state asks the layout application to roll
 * documents back. Prepare must run before commit, because commit does nothing while layoutDocument
 * is still null. The dialog and alt-mode flags are read from the action options on every call and
 * handed to each child during prepare.
 */
package com.evtator.client.javaclient.layout.assetactions;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetAction;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutUtil;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Place/update the content of the asset
 */
public class UpdateContent extends LayoutAssetAction {

    /**
     * These flags are set from the action options at the start of each executeLayoutAction call,
     * so they follow the options of the current call and not the constructor. They are read only
     * in assetUpdateContentPrepare, where each child receives a copy.
     */
    private boolean showConfigDialogs;    // mode indicating whether the config dialog may be shown or not
    private boolean showConfirmDialogs;    // mode indicating whether the confirm dialogs (asking the user) may be shown or not
    private boolean updateContentAltMode; // alt-mode when updating asset content

    public UpdateContent(ApplicationSession appSession, LayoutApplication layoutApplication, AssetApplication assetApplication, AssetRef assetRef,
        int actionID, HistoryLogFunction function) {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function);
    }

    protected void executeLayoutAction(int cmdState) throws Exception {
        Asset asset = assetRef.getAsset();

        // get and set params
        boolean               force = getOptionBoolean(17);
        this.showConfigDialogs      = getOptionBoolean(18);
        this.showConfirmDialogs     = getOptionBoolean(24);
        this.updateContentAltMode   = getOptionBoolean(25);
        // Any cmdState other than 3, 6 or 7 does nothing beyond reading the options above.
        switch (cmdState)
        {
        case 3:
            // prepare
            setProgressToLayoutExecute();

            // Option 3 may be null, in which case prepare opens the document of the action's own
            // asset.
            AssetRef documentAssetRef = getOptionAssetRef(3);
            AssetRef[] childAssetRefs = getOptionAssetRefs(1);
            // The prepared document is stored in the inherited layoutDocument field so that the
            // later commit state saves the same document.
            layoutDocument = assetUpdateContentPrepare(documentAssetRef, assetRef, childAssetRefs, force);

            // set asset manager command to update after the document preparation
            asset.setAssetManagerCmd("update");
            break;

        case 6:
            // commit
            setProgressToLayoutExecute();
            // The local info file is written only after assetUpdateContentCommit returns, so an
            // exception from the save leaves it unwritten.
            assetUpdateContentCommit(layoutDocument);
            assetManager.writeLocalInfoFile(assetRef);
            break;

        case 7:
            // rollback
            getLayoutApplication().rollbackDocuments();
            break;
        }

    }

    /**
     * Prepare the content update of the given child assets in the document.
     */
    private LayoutDocument assetUpdateContentPrepare(AssetRef documentAssetRef, final AssetRef parentAssetRef, AssetRef[] assetRefs, boolean force)
            throws Exception
        {
            // Defaulting to the parent means a call without a document asset updates the children
            // inside the parent's own document.
            if (documentAssetRef == null)
                documentAssetRef = parentAssetRef;

            // logging
            logger.info("assetUpdateContentPrepare [documentAsset=" + documentAssetRef + ", parentAsset=" + parentAssetRef + ", assets=" + Arrays.asList(assetRefs) + ", force="
                + force + "] - start");

            // make sure in online mode
            online();

            // open document
            LayoutApplication.OpenDocumentResult openResult = openDocument(null, documentAssetRef);
            PageBasedDocument document = PageBasedDocument.cast(openResult.document);


            // When the application is set to ask about size differences, checkUpdateContentSizes
            // returns the children to keep, and that collection replaces the array. The children
            // list and the finishing log then cover only the kept assets, and an empty result
            // builds no children at all.
            if (getLayoutApplication().isAskContentUpdateDifferentSize())
            {
                Collection<AssetRef> ar = LayoutUtil.checkUpdateContentSizes(document, documentAssetRef, parentAssetRef, Arrays.asList(assetRefs));
                assetRefs = ar.toArray(new AssetRef[ar.size()]);
            }

            // save document
            if (openResult.wasOpen)
            {
                // An already open document is saved before it is registered for restore, while a
                // document opened just now is only registered.
                saveDocument(document, null, true, false);
                saveDocumentForRestore(document, 1);
            }
            else
            {
                // report that document is new
                saveDocumentForRestore(document, 0);
            }

            // prepare update-content
            boolean geometryLock = AssetUtil.isAutoVariant(parentAssetRef.getAsset());
            // Every child is locked as a child, but geometry is locked only when
            // AssetUtil.isAutoVariant holds for the parent asset.
            boolean childLock = true;

            List<LayoutUtil.UpdateContentChild> children = new ArrayList<>(assetRefs.length);
            // All children get the same lock values and the same force and dialog flags, and only
            // the child asset differs between them.
            for (AssetRef childAssetRef : assetRefs)
            {
                LayoutUtil.UpdateContentChild child = new LayoutUtil.UpdateContentChild(childAssetRef, parentAssetRef);
                child.geometryLock = geometryLock;
                child.childLock = childLock;

                child.showConfigDialogs = this.showConfigDialogs;
                child.showConfirmDialog = this.showConfirmDialogs;
                child.forcePlaceAgain = force;
                child.updateContentAltMode = this.updateContentAltMode;

                children.add(child);
            }

            // do update-content
            LayoutUtil.updateAssetContents(getAssetTransaction(), document, documentAssetRef, children);
            logger.info("assetUpdateContentPrepare [documentUid=" + document.getUid() + ", documentAsset=" + documentAssetRef + ", parentAsset=" + parentAssetRef
                + ", assets=" + Arrays.asList(assetRefs) + " ] - finished");
            return document;
        }

        /**
         * Commit the content update by saving the document.
         *
         * @param document the document whose content was updated.
         * @throws LayoutException if an exception occurs
         */
        private void assetUpdateContentCommit(LayoutDocument document) throws LayoutException
        {
            // A null document means prepare stored none, and the commit then does nothing.
            if (document == null)
                return;

            // logging
            logger.info("assetUpdateContentCommit [document=" + document + " ] - start");

            // save document
            LayoutMessage message = createMessage();
            // The save and the selection report are appended to one message and run together in a
            // single executeMessageNoCancel call. The key returned by the report command is used
            // afterwards with the message's output XML to set the current selection.
            message.appendCmdSave(document, null, false);
            String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
            executeMessageNoCancel(message);

            // update selection information
            setCurrentDocumentSelection(message.getOutputXml(), documentKey);
            logger.info("assetUpdateContentCommit [document=" + document + " ] - finished");
        }
    }
