/*
 * Checks out an InCopy text asset, either for editing or read-only. prepareAssetCheckout
 * optionally finds a layout (formular) asset and checks the text's master storages. It then
 * converts older text formats to ICML and opens the document in the InCopy application. For an
 * editable checkout it also saves a restore copy, runs the checks and applies the document
 * changes. assetCheckoutCommit then opens the prepared document's file and applies the reported
 * selection. Looking up the layout asset of a parent asset is delegated to
 * InCopyCheckoutLocalAsset.loadLayoutAsset, which shares this package.
 */
package com.evtator.client.javaclient.layout.incopy;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.LayoutRTException;
import com.evtator.client.javaclient.layout.assetactions.CheckoutAsset;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.ClientAsset;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.LinkedList;
import java.util.List;

/**
 * InCopy variant of CheckoutAsset; every cast through getLayoutApplication assumes the session's
 * layout application is an InCopyApplication.
 */
final class InCopyCheckoutAsset extends CheckoutAsset
{
    public InCopyCheckoutAsset(ApplicationSession appSession, LayoutApplication layoutApplication,
                                     AssetApplication assetApplication, AssetRef assetRef,
                                     int actionID, HistoryLogFunction function, boolean readonly)
    {
        super(appSession, layoutApplication, assetApplication, assetRef, actionID, function, readonly);
    }

    @Override
    protected LayoutDocument prepareAssetCheckout (AssetRef parentAssetRef, AssetRef assetRef, boolean readOnly, AssetRef templateAssetRef) throws LayoutException, UserCancelledException
    {
        try
        {
            logger.info("prepareAssetCheckout (InCopy) [asset=" + assetRef + ", parentAsset=" + parentAssetRef + ", readOnly="+readOnly+"] - start");

            online();

            AssetRef layoutAssetRef = null;

            // A layout asset is looked for only when the InCopy application uses templates;
            // otherwise layoutAssetRef stays null, which later rejects assets with more than one
            // supported text.
            if (getInCopyApplication().useTemplate())
            {
                if (parentAssetRef != null)
                {
                    ClientAsset ca = ClientAsset.wrap(parentAssetRef);
                    long layoutId = ca.getLocalFormularInputID();
                    int layoutContentVersion = ca.getLocalFormularInputContentVersion();
                    // A negative ID means the parent carries no formular input, so the checkout
                    // fails rather than guessing a layout.
                    if (layoutId < 0)
                    {
                        throw new LayoutRTException("InCopyCheckoutAsset.10", "localFormularInputID of parent asset {0} not set", parentAssetRef);
                    }
                    // Loads exactly the content version recorded on the parent, not the latest
                    // one.
                    layoutAssetRef = InCopyCheckoutLocalAsset.loadLayoutAsset(assetTransaction, assetRef, layoutId, layoutContentVersion);
                }
                else
                {
                    // layout asset given as checkout option
                    layoutAssetRef = getOptionAssetRef(13);
                    // Fallback when no checkout option gave a layout: use the formular attached to
                    // the text itself, if any.
                    if (layoutAssetRef == null)
                    {
                        // try to get layout asset of text
                        CheckoutAsset.TextFormular textFormular = getTextFormularAssetRef(assetRef);
                        if (textFormular != null)
                        {
                            layoutAssetRef = textFormular.assetRef;
                        }
                    }
                    if (layoutAssetRef != null)
                    {
                        // Read-only checkouts put the formular next to the local master file;
                        // editable ones use the default target of copyInputFormularToLocalFolder.
                        if (readOnly)
                        {
                            // copy formular into the folder of the local master file
                            StorageItem masterStorage = assetRef.struct().getStorageItem("master");
                            // A text without a master storage cannot take a read-only formular
                            // copy, so the checkout fails here.
                            Check.notNull(masterStorage, "Text has no master storage", assetRef);
                            FileBase localFile = masterStorage.getLocalFileEx();
                            ((InCopyApplication)getLayoutApplication()).copyInputFormularToLocalFolder(layoutAssetRef, assetRef, localFile.getParentFile());
                        }
                        else
                        {
                            ((InCopyApplication)getLayoutApplication()).copyInputFormularToLocalFolder(layoutAssetRef, assetRef);
                        }
                        // Records the chosen layout on the text asset's client wrapper.
                        ClientAsset.wrap(assetRef).setLocalFormularInputAssetRef(layoutAssetRef);
                    }
                }
            }

            // check that only one master storage is allowed if no layout asset was found
            int textStorageCount = 0;
            // Counts the master storages whose mimetype the layout application supports. For
            // example, two supported texts and no layout raise a LayoutException, while zero
            // supported texts always fail, with or without a layout.
            for (StorageItem storage : assetRef.getAsset().struct().getStorageItemIter("master"))
            {
                if (layoutApplication.isSupportedMimetype(storage.getMimetype()))
                {
                    textStorageCount++;
                }
            }

            if (textStorageCount == 0)
            {
                throw new LayoutRTException("InCopyAssetApplication.10", "No InCopy master storage of asset {0} found", assetRef);
            }
            if (textStorageCount > 1 && layoutAssetRef == null)
            {
                throw new LayoutException("InCopyAssetApplication.without-layout-only-one-text-allowed",
                        "InCopy asset {0} contains more than one text and can only be opened with a layout document", assetRef);
            }

            // Conversion runs after validation and before opening, so the document is opened from
            // storages already switched to ICML.
            convertDeprecatedTextFormats(assetRef);

            PageBasedDocument document = ((InCopyApplication)getLayoutApplication()).openInCopyDocumentInitially(parentAssetRef, assetRef, layoutAssetRef,  readOnly);
            // Only editable checkouts are confirmed with the user.
            if (!readOnly)
            {
                layoutApplication.checkAndConfirmOpenDocument(assetRef, document);
            }

            if(!readOnly)
            {
                // The restore copy is taken before the checks, the XML structure update and the
                // document changes run.
                saveDocumentForRestore(document, 0);

                getLayoutApplication().checkDocument(document, assetRef, layoutAssetRef);
                getLayoutApplication().updateXmlStructure(document, assetRef, false);
                executeDocumentChanges(document);
                
                // Optional step controlled by a preference that defaults to false.
                if (layoutApplication.getPreferencesXml().getAttrBoolean("auto-content-update-on-checkout", false))
                {
                    autoContentUpdate(assetRef, document);
                }
            }
            if(readOnly)
            {
                // Read-only documents skip the editing steps and are only saved.
                getLayoutApplication().saveDocument(document, null, true, false);
            }

            logger.info("prepareAssetCheckout (InCopy) [asset=" + assetRef + ", document " + document.toDialog() + "] - finished");
            return document;
        }
        catch (Exception e)
        {
            // Every exception is routed through throwLayoutException; the following return null is
            // reached only if that call returns without throwing.
            LayoutException.throwLayoutException(e);
            return null;
        }
    }

    /**
     * Rewrites every supported, non-ICML master storage as ICML by opening it in the running
     * application and closing it with a save. The version limit is 6 when CS4 conversion is
     * enabled, otherwise 7. For example, with major version 6 and the flag off, 6 < 7 returns
     * early; with the flag on, 6 < 6 is false and the conversion runs.
     */
    private void convertDeprecatedTextFormats(AssetRef assetRef) throws LayoutException, UserCancelledException
    {
        int limit = ((InCopyApplication)getLayoutApplication()).isConvertIncxForCS4() ? 6 : 7;
        if (layoutApplication.getCurrentProcessIdEx().getAppVersion().major < limit)
        {
            return;     // no conversion for older program versions
        }
        // The storages are collected first so the total is known for the progress messages.
        List<StorageItem> convertStorages = new LinkedList<>();
        for (StorageItem storage : assetRef.getAsset().struct().getStorageItemIter("master"))
        {
            String mimetype = storage.getMimetype();
            if (layoutApplication.isSupportedMimetype(mimetype) && ! mimetype.equals("application/vnd.adobe.incopy-icml"))
            {
                convertStorages.add(storage);
            }
        }
        if (convertStorages.isEmpty())
        {
            return;
        }
        int count = convertStorages.size();
        for (StorageItem storage : convertStorages)
        {
            // Textdatei konvertieren
            getProgress().progressLog("progress-convert-files", new Object[] { count-- });
            FileBase srcTextFile = storage.getLocalFileEx();
            if (!srcTextFile.exists())
            {
                throw new LayoutException("Text file does not exist: " +srcTextFile.getAbsolutePath());
            }
            FileBase targetTextFile = null;
            // A file such as story.incx gets the target story.icml in the same folder; a file
            // already ending in .icml keeps a null target and keeps its file.
            if (!".icml".equals(srcTextFile.getFileExtension()))
            {
                targetTextFile = srcTextFile.getParentFile().getChildFile(srcTextFile.getFileNameWithoutExtension() + ".icml");
            }

            LayoutMessage message = createMessage();
            message.appendCmdOpen(srcTextFile, true, false, true, true, true, true);
            executeMessage(message);

            // uid des Open-Kommandos bestimmen
            AXml outputXml = message.getOutputXml();
            String uid = outputXml.getEx("commands.command.document@uid");

            // Ergebnis speichern
            message = createMessage();
            // Closing needs the uid reported by the executed open command, which is why open and
            // close go out as two separate messages.
            message.appendCmdClose(uid, true, targetTextFile);
            executeMessage(message);

            if (targetTextFile != null)
            {
                // Änderung in Storage an Asset speichern
                storage.setLocalFile(targetTextFile);
            }
            // The mimetype is updated even when the file was not renamed, so a later pass no
            // longer selects this storage.
            storage.setMimetype("application/vnd.adobe.incopy-icml");
        }

    }

    /**
     * Opens the file of the document prepared by prepareAssetCheckout and applies the reported
     * selection; a null document only gets the selection step.
     */
    @Override
    protected void assetCheckoutCommit(LayoutDocument document) throws LayoutException, UserCancelledException
    {
        if (document != null)
        {
            logger.info("assetCheckoutCommit (InCopy) [document " + document.toDialog() + "] - start");
        }
        else
        {
            logger.info("assetCheckoutCommit (InCopy) [no document] - start");
        }
        
        if (document != null)
        {
            openDocument(document.getFileEx(), true, false);
        }

        setCurrentDocumentSelection(getReportedSelection());
        
        if (document != null)
        {
            logger.info("assetCheckoutCommit (InCopy) [document " + document.toDialog() + "] - finished");
        }
        else
        {
            logger.info("assetCheckoutCommit (InCopy) [no document] - finished");
        }
    }

    /**
     * Narrowing cast; fails with ClassCastException if the layout application is not an
     * InCopyApplication.
     */
    private InCopyApplication getInCopyApplication()
    {
        return (InCopyApplication)getLayoutApplication();
    }

}
