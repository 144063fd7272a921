/*
 * Wraps a delegate asset action so that rich-text assets are checked out, checked in and opened
 * read-only through an editor controller, while other assets are handled by the delegate or
 * rejected. The transaction calls each cmd method several times with a state number, and the
 * switch statements act only on the states they list. getType returns a RichTextType for rich-text
 * assets and null otherwise, and a null type decides whether the delegate or an error takes over.
 * The static helpers classify assets and move content: they download it through RMI, then upload
 * edited content and point storages at the uploaded files. All instances share a static counter of
 * running update actions, and a content checkin waits until that counter reaches zero.
 */
package com.evtator.client.support.incopyeditor;

import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetAction;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.DelegateAssetAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetException;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.model.corpus.api.HistoryLogFunction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only one action instance handles all the states of one command, so fields set in an early state,
 * such as contentFile or isLocalFolderUsed, are read again in later states.
 */
public class IncopyEditorAssetAction extends DelegateAssetAction
{
    private static final Logger logger = Logger.getLogger(IncopyEditorAssetAction.class.getName());

    /**
     * Receives the editor callbacks for checkin and checkout states. The constructor accepts null
     * here, and then the asset application is taken from the delegate instead.
     */
    private final IncopyEditorController contentEditorController;
    /**
     * Set in checkout state 0 and read in state 7 to decide whether the local asset folder is
     * removed again.
     */
    private boolean isLocalFolderUsed;
    private AssetRef templateAssetRef;
    /**
     * Written by RichTextType in the prepare states and passed to the controller in the
     * post-commit states. It therefore only has a value when a prepare state of the same instance
     * has run first.
     */
    private FileBase contentFile;
    /**
     * Shared by every instance. It guards updateActionsCounter and is also the monitor that
     * checkins wait on and that decUpdateActionsCounter notifies.
     */
    private static final Object updateActionsCounterLock = new Object();
    // init in static initializer
    private static Integer updateActionsCounter;

    /**
     * The counter starts at zero, so a checkin with no update actions running does not wait.
     */
    static
    {
        updateActionsCounter = new Integer(0);
    }



    public IncopyEditorAssetAction(ApplicationSession appSession, IncopyEditorController contentEditorController, AssetRef assetRef,
            int actionID, HistoryLogFunction function, AssetAction delegate)
    {
        // The application is computed by a static helper because nothing else can be called before
        // the super constructor runs.
        super(appSession, assetApplication(contentEditorController, delegate), assetRef, actionID, function, delegate);
        this.contentEditorController = contentEditorController;
    }

    private static AssetApplication assetApplication(IncopyEditorController contentEditorController, AssetAction delegate)
    {
        if (contentEditorController == null)
            return delegate.getAssetApplication();
        return contentEditorController.getAssetApplication();
    }


    // CHECKIN

    @Override
    public void cmdCheckin(int cmdState) throws Exception
    {
        logger.fine("cmdCheckin " + assetRef + ", cmdState=" + getStateAsString(cmdState));

        // For an asset that is not rich text there is no type, and every state of the checkin is
        // left to the delegate.
        Type type = getType(assetRef);
        if (type == null)
        {
            super.cmdCheckin(cmdState);
            return;
        }

        switch (cmdState)
        {
            // Attribute-only checkins skip the wait and the content preparation but still set the
            // "checkin" command below.
            case 1:
                if (!assetRef.getAsset().isOnlyAttributes())
                {
                    // wait until running update actions are finished
                    boolean haveWaited = false;
                    synchronized (updateActionsCounterLock)
                    {
                        // wait releases the lock, so decUpdateActionsCounter can enter and notify.
                        // The 100 ms timeout makes the loop recheck the counter even when no
                        // notify arrives.
                        while (updateActionsCounter.intValue() > 0)
                        {
                            haveWaited = true;
                            updateActionsCounterLock.wait(100L);
                        }
                    }
                    // The keep-open flag is read before the reload and before checkinPrepare, and
                    // it is written back after them. The flag set for this checkin therefore
                    // survives even if the asset data is replaced.
                    boolean keepOpen = assetRef.getAsset().isKeepOpen();
                    // reload the asset because an update action may have changed it
                    if (haveWaited)
                        LoadAssetsAction.forceLoadAsset(assetTransaction.getActiveAction(), assetRef);
                    // For rich text this hands the editor content to the controller together with
                    // this action.
                    type.checkinPrepare(assetRef);
                    assetRef.getAsset().setContentVersion(assetRef.getAsset().getVersion(1));
                    assetRef.getAsset().setKeepOpen(keepOpen);
                    // only the master storage is kept
                    for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class))
                    {
                        // The constant is compared first, so a storage with a null key is also
                        // deleted.
                        if (!"master".equals(storage.getKey()))
                            storage.delete();
                    }
                }
                assetRef.setAssetManagerCmd("checkin");
                break;

            // With keep-open, the local info file is rewritten so the asset can stay open locally;
            // otherwise the local folder is removed. The same flag is passed to the controller as
            // forceUnlock.
            case 6:
                if (assetRef.getAsset().isKeepOpen())
                    delegate.writeLocalInfoFile(assetRef);
                else
                    delegate.removeLocalAssetFolder(assetRef);
                contentEditorController.handleCheckin(assetRef, assetRef.getAsset().isKeepOpen());
                break;
        }
    }

    @Override
    public void cmdCheckinNew(int cmdState) throws Exception
    {
        logger.fine("cmdCheckinNew " + assetRef + ", cmdState=" + getStateAsString(cmdState));

        Type type = getType(assetRef);
        // The states below are handled here only when the asset is rich text and the controller
        // reports it as open in the editor. Every other case, including a non-rich-text asset,
        // goes to the delegate.
        if (type != null && type.isOpenedInCopyEditor(assetRef))
        {
            switch (cmdState)
            {
                case 1:
                    type.checkinNewPrepare(assetRef);
                    assetRef.setAssetManagerCmd("checkin-new");
                    break;

                case 6:
                    if (assetRef.getAsset().isKeepOpen())
                        delegate.writeLocalInfoFile(assetRef);
                    else
                        delegate.removeLocalAssetFolder(assetRef);
                    contentEditorController.handleCheckin(assetRef, assetRef.getAsset().isKeepOpen());
                    break;

                // State 7 lets the controller undo what it prepared for the new checkin.
                case 7:
                    contentEditorController.handleCheckinRollback(assetRef);
                    break;
            }
            return;
        }
        super.cmdCheckinNew(cmdState);
    }


    // CHECKOUT

    @Override
    public void cmdCheckout(int cmdState) throws Exception
    {
        logger.fine("cmdCheckout " + assetRef + ", cmdState=" + getStateAsString(cmdState));

        Asset asset = assetRef.getAsset();
        Type type = getType(assetRef);
        // Attribute-only checkouts are allowed for any asset, but a content checkout needs a
        // rich-text type.
        if (type == null && !asset.isOnlyAttributes())
            throw new MessageException("incopy-editor-error-open");

        switch (cmdState)
        {
            // A content checkout only reaches this point for a rich-text asset, and isTemplate
            // returns false for those. The flag is therefore set for such checkouts as well as for
            // attribute-only ones.
            case 0:
                if (!isTemplate(assetRef) || asset.isOnlyAttributes())
                    isLocalFolderUsed = true;
                break;

            // The command chosen here tells the asset manager what to do in the following states.
            // For rich text, checkoutPrepare also stores the prepared local content file in
            // contentFile.
            case 3:
                if (isTemplate(assetRef) && !asset.isOnlyAttributes())
                    asset.setAssetManagerCmd("none"); // bypass asset manager because this is done by special AssetAction and not by the delegate
                else
                    asset.setAssetManagerCmd("checkout");
                
                // On attribute-only checkout no content is prepared
                if (!asset.isOnlyAttributes() && type != null)
                    type.checkoutPrepare(assetRef);
                break;

            // Marks the checkout information of the asset as rich text and records the checked-out
            // application.
            case 5:
                if (!asset.isOnlyAttributes() && type != null)
                    type.checkoutPreCommit(assetRef);
                break;

            // For content, the type writes the local info file and opens the editor. For
            // attribute-only checkouts, only the local info file is written.
            case 6:
                if (!asset.isOnlyAttributes() && type != null)
                    type.checkoutPostCommit(assetRef);
                else
                    delegate.writeLocalInfoFile(assetRef);
                break;

            // Cleans up the local asset folder when state 0 marked it as used.
            case 7:
                if (isLocalFolderUsed)
                    delegate.removeLocalAssetFolder(assetRef);
                break;
        }
    }

    @Override
    public void cmdCheckoutAbort(int cmdState) throws Exception
    {
        logger.fine("cmdCheckoutAbort " + assetRef + ", cmdState=" + getStateAsString(cmdState));

        Asset asset = assetRef.getAsset();
        // No type check is made here, so an abort is handled the same way for any asset.
        switch (cmdState)
        {
            case 3:
                asset.setAssetManagerCmd("checkout-abort");
                break;

            case 6:
                delegate.removeLocalAssetFolder(assetRef);
                contentEditorController.handleCheckoutAbort(assetRef);
                break;
        }
    }

    @Override
    public void cmdCheckoutLocal(int cmdState) throws Exception
    {
        logger.fine("cmdCheckoutLocal " + assetRef + ", cmdState=" + getStateAsString(cmdState));

        Type type = getType(assetRef);
        if (type == null)
            throw new MessageException("incopy-editor-error-open");

        switch (cmdState)
        {
            case 3:
                // When offline and not in a web session, the asset data must come from the local
                // info file, and a failure to read it stops the checkout.
                if (!appSession.isOnline() && !appSession.isWebSession())
                {
                    if (!delegate.readLocalInfoFile(assetRef))
                        throw new Exception("Can't read local info file of asset " + assetRef);
                }
                type.checkoutLocalPrepare(assetRef);
                break;

            case 6:
                contentEditorController.handleCheckoutLocal(templateAssetRef, assetRef);
                break;
        }
    }

    @Override
    public void cmdCheckoutReadonly(int cmdState) throws Exception
    {
        logger.fine("cmdCheckoutReadonly " + assetRef + ", cmdState=" + getStateAsString(cmdState));

        // Read-only opening is only supported for rich-text assets; any other asset gets the same
        // error as a normal checkout.
        Type type = getType(assetRef);
        if (type == null)
            throw new MessageException("incopy-editor-error-open");

        switch (cmdState)
        {
            case 3:
                type.checkoutReadonlyPrepare(assetRef);
                break;

            case 6:
                type.checkoutReadonlyPostcommit(assetRef);
                break;
        }
    }


    /**
     * Returns if the given asset is a rich text asset which should be handled with the CopyEditor 
     */
    public static boolean isRichTextEditorAsset(Asset asset)
    {
        // If attribute isRichTextEditorAsset is set to true then always interpret asset as "Richtext Editor Asset"
        if (asset.xml().getAttrBoolean("isRichTextEditorAsset", false))
            return true;
        // If the master mime type is one of the mime types because of which the CopyEditor is displaying the content
        StorageItem storage = asset.struct().getStorageItem("master");
        // Without a master storage, only the explicit attribute checked above can make an asset
        // rich text.
        if (storage == null)
            return false;
        // The constants are on the left, so a null mime type gives false.
        return "application/x-incopy-interchange".equals(storage.getMimetype())
                || "application/vnd.adobe.incopy-icml".equals(storage.getMimetype());
    }

    /**
     * Check if the given AssetRef represents an asset which must be handled
     * in the structure editor
     */
    public static boolean isStructureEditorAsset(AssetRef assetRef)
    {
        // If it's a rich text asset then "not a structure editor asset"
        if (isRichTextEditorAsset(assetRef.getAsset()))
            return false;

        // Templates count as structure-editor assets whatever their mime type. Rich-text assets
        // were already excluded above.
        if (isTemplate(assetRef))
            return true;

        // If the master mime type is one of the mime types because of which the structure editor is displaying the content
        StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
        // An asset with no master storage yet is treated as a structure-editor asset;
        // storeStructureContent creates that storage as text/xml.
        if (storage == null)
            return true;
        // Any master mime type other than text/xml, and a null one, gives false.
        return "text/xml".equals(storage.getMimetype());
    }
    
    /**
     * True only for a non-rich-text asset that has a master storage and whose asset-flag feature
     * values include "is-input-form".
     */
    public static boolean isTemplate(AssetRef assetRef)
    {
        if (isRichTextEditorAsset(assetRef.getAsset()))
            return false;

        StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
        if (storage == null)
            return false;

        boolean isTemplate = AssetUtil.getFeatureValues(assetRef.getAsset(), "evtator:asset-flag").contains("is-input-form"); 
        return isTemplate;
    }    

    /**
     * Returns a new RichTextType on every call. That object keeps no state of its own and writes
     * to the outer fields, so state still carries between calls.
     */
    private Type getType(AssetRef assetRef)
    {
        if (isRichTextEditorAsset(assetRef.getAsset()))
            return new RichTextType();
        else
            return null;
    }

    /**
     * Returns if the given asset can handled with the CopyEditor
     */
    public static boolean canHandleAsset(Asset asset)
    {
        // Both conditions must hold: a text asset that is also a rich-text asset.
        if (!LayoutSupport.isTextAsset(asset))
            return false;
        if (isRichTextEditorAsset(asset))
            return true;

        return false;
    }




    /**
     * Callbacks through which the action hands prepared content, checkin results, aborts and
     * rollbacks to the editor that shows the asset.
     */
    public interface IncopyEditorController
    {
        AssetApplication getAssetApplication();

        ActionController createActionController();

        /**
         * Prepares checkin of an asset which is displayed in the structure editor
         */
        void prepareCheckinStructureAsset(AssetRef checkedoutTextAssetRef, AbstractAssetAction updateAssetAction) throws Exception;

        /**
         * Prepares checkin of an asset which is displayed in the Richtext Editor
         */
        void prepareCheckinRichTextAsset(AssetRef checkedoutTextAssetRef, AbstractAssetAction updateAssetAction) throws Exception;

        /**
         * Handles a checkin.
         */
        void handleCheckin(AssetRef updatedAssetRef, boolean forceUnlock);

        /**
         * Handles the rollback of a checkin.
         */
        void handleCheckinRollback(AssetRef incopyAssetRef);

        /**
         * Handles an abort of checkout. Handling of temporary content asset is done.
         */
        void handleCheckoutAbort(AssetRef incopyAssetRef);

        /**
         * Handles a checkout local command.
         */
        void handleCheckoutLocal(AssetRef checkedoutContentAssetRef, AssetRef incopyAssetRef) throws Exception;

        /**
         * Handles the result of a checkout.
         */
        void handleCheckoutRichTextAsset(AssetRef incopyAssetRef, boolean readonly, FileBase localContentFileOpt) throws Exception;

        /**
         * Handles the result of a checkout.
         */
        void handleCheckoutStructureAssetTemplate(AssetRef assetTemplateRef, boolean readonly) throws Exception;

        /**
         * Handles the result of a checkout.
         */
        void handleCheckoutStructureAsset(AssetRef inputAssetRef, AssetRef inputTemplateAssetRef, boolean readonly) throws Exception;

        /**
         * Prepares the checkout
         */
        FileBase prepareCheckoutRichTextAsset(AssetRef assetRef, boolean readonly) throws Exception;

        /**
         * Prepares the checkout
         */
        void prepareCheckoutStructureAsset(AssetRef assetRef, boolean readonly) throws Exception;

        /**
         * Selects one of the given template variant keys
         */
        ItemInfo<String> selectTemplateVariantKey(Collection<ItemInfo<String>> variantKeys);

        /**
         * Consulted by cmdCheckinNew through RichTextType to decide whether this action or the
         * delegate handles a new checkin.
         */
        boolean isOpenedInCopyEditor(AssetRef assetRef) throws Exception;
    }


    /**
     * Steps that differ by asset kind, called from the checkout and checkin states. getType only
     * ever returns RichTextType.
     */
    private interface Type
    {

    	// prepare modification of the asset
        void checkoutPrepare(AssetRef assetRef) throws Exception;

    	// prepare the asset
        void checkoutPreCommit(AssetRef assetRef) throws Exception;

    	// handle the checked out asset
        void checkoutPostCommit(AssetRef assetRef) throws Exception;

    	// prepare the local checkout of the asset
        void checkoutLocalPrepare(AssetRef assetRef) throws Exception;

    	// prepare the read-only access of the asset
        void checkoutReadonlyPrepare(AssetRef assetRef) throws Exception;

    	// handle postcommit after Asset Manager
        void checkoutReadonlyPostcommit(AssetRef assetRef) throws Exception;

        /**
         * Called in checkin state 1, after any running update actions have finished.
         */
        void checkinPrepare(AssetRef assetRef) throws Exception;

        /**
         * Called in state 1 of a new checkin, only when the asset is open in the editor.
         */
        void checkinNewPrepare(AssetRef assetRef) throws Exception;

        boolean isOpenedInCopyEditor(AssetRef assetRef) throws Exception;
    }

    /**
     * An inner class, so it uses the outer contentEditorController and delegate and stores into
     * the outer contentFile.
     */
    private class RichTextType implements Type
    {
        @Override
        public void checkoutPrepare(AssetRef assetRef) throws Exception
        {
            // The returned file is kept so that checkoutPostCommit can hand it to the controller
            // in a later state.
            contentFile = contentEditorController.prepareCheckoutRichTextAsset(assetRef, false);
        }

        @Override
        public void checkoutPreCommit(AssetRef assetRef) throws Exception
        {
            Asset asset = assetRef.getAsset();
            // The flag is stored in the checkout information, which is created if missing, so the
            // asset keeps counting as rich text through that attribute check.
            asset.createOrGetCheckedoutInfo(true).setAttr("isRichTextEditorAsset", true);
            asset.setCheckedOutApplication("incopyeditor");
        }

        @Override
        public void checkoutPostCommit(AssetRef assetRef) throws Exception
        {
            // The local info file is written before the editor receives the asset.
            delegate.writeLocalInfoFile(assetRef);
            contentEditorController.handleCheckoutRichTextAsset(assetRef, false, contentFile);
        }

        @Override
        public void checkinPrepare(AssetRef assetRef) throws Exception
        {
            // This outer action is passed as the update action, and the controller receives it
            // together with the asset to check in.
            contentEditorController.prepareCheckinRichTextAsset(assetRef, IncopyEditorAssetAction.this);
        }

        @Override
        public void checkinNewPrepare(AssetRef assetRef) throws Exception
        {
            contentEditorController.prepareCheckinRichTextAsset(assetRef, IncopyEditorAssetAction.this);
        }
        
        /**
         * Nothing is prepared for a local checkout of rich text; the controller gets the asset in
         * state 6.
         */
        @Override
        public void checkoutLocalPrepare(AssetRef assetRef) throws Exception
        {
        }

        @Override
        public void checkoutReadonlyPrepare(AssetRef assetRef) throws Exception
        {
        	// prepare readonly access
            contentFile = contentEditorController.prepareCheckoutRichTextAsset(assetRef, true);
            // "read" tells the asset manager to fetch the content without checking it out.
            assetRef.getAsset().setAssetManagerCmd("read");
            contentEditorController.prepareCheckoutRichTextAsset(assetRef, true);
        }
        
        @Override
        public void checkoutReadonlyPostcommit(AssetRef assetRef) throws Exception
        {
            // Passes true for readonly together with the file from checkoutReadonlyPrepare.
            contentEditorController.handleCheckoutRichTextAsset(assetRef, true, contentFile); 
        }

        @Override
        public boolean isOpenedInCopyEditor(AssetRef assetRef) throws Exception
        {
            return contentEditorController.isOpenedInCopyEditor(assetRef);
        }

    }


    /**
     * Asks the server to convert the asset content and returns it as XML. The command sends the
     * asset id, version and current version, and the reply data slot names the converted file by
     * fsname and relurl. The file is downloaded into a temp file, parsed and deleted, and its
     * CDATA is decoded. Only RMIClientCommandException is wrapped into a DetailedException with a
     * localized title, and other exceptions pass through unchanged.
     */
    public static AXml getRichTextContent(ApplicationSession appSession, AssetRef assetRef, Logger logger) throws Exception {
        Asset asset = assetRef.getAsset();
        StorageItem storage = asset.struct().getStorageItem("master");
        // The master storage is only checked for here; the conversion command identifies the asset
        // by id and versions.
        if (storage==null) throw new AssetException("No master storage");
        RMIClientCommand rmiCommand = null;
        AXml dataXml = null;
        AXml content = null;
        try {
            rmiCommand = appSession.createRmiCommand("content_convert.content-convert-client");
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.put("assets.asset@id", asset.getId());
            cmdXml.put("assets.asset@version", asset.getVersion());
            cmdXml.put("assets.asset@currversion", asset.getCurrversion());
            rmiCommand.setDataSlotXml("", cmdXml);
            rmiCommand.executeSync();
            dataXml = rmiCommand.getDataSlotXml("");
            // A missing reply data slot is treated as an error rather than as empty content.
            if (dataXml == null) {
                throw new Exception("Content conversion: no result");
            } else {
                // download the converted content
                String fsName = dataXml.getEx("@fsname");
                String relUrl = dataXml.getEx("@relurl");

                RMIClientConnection connection = appSession.getRMIConnection();
                FileLocator fileLocator = connection.createFileLocatorForDownload(fsName, relUrl);
                FileBase tmpFile = ClientFileFactory.getInstance().createTempFile("content", ".xml", null);
                connection.getFileEx(fileLocator, tmpFile, -1L, null);
                // The temp file is parsed before it is deleted; if parsing throws, the delete is
                // not reached.
                content = CXmlUtil.parse(tmpFile);
                tmpFile.delete();
                IncopyEditorUtil.decodeCDATA(content);
                rmiCommand.executeNextSync(2);
            }
        } catch(RMIClientCommandException e) {
            logger.log(Level.INFO, "Error while converting content", e);
            throw new DetailedException(appSession.getLocalizedString("error"), e.getMessage(), e);
        } finally {
            // The command is released on every path, including failures and the missing-result
            // case.
            if (rmiCommand!=null) rmiCommand.release();
        }
        return content;
    }

    /**
     * Reads the master storage file directly as XML, without any server conversion, and decodes
     * its CDATA.
     */
    public static AXml getStructureContent(ApplicationSession appSession, AssetRef assetRef, Logger logger) throws Exception {
        Asset asset = assetRef.getAsset();
        StorageItem storage = asset.struct().getStorageItem("master");
        if (storage==null) throw new AssetException("No master storage");

        RMIClientConnection connection = appSession.getRMIConnection();
        FileLocator fileLocator = connection.createFileLocatorForDownload(storage.getFilesysName(), storage.getRelpath());
        AXml content = connection.getResource(fileLocator).getXml();
        IncopyEditorUtil.decodeCDATA(content);
        return content;
    }

    /**
     * Writes edited rich-text XML back to the asset. First the word and character counts of each
     * normstory node are copied to the master storage of the element its idx names. The encoded
     * document is then uploaded and converted by a server command, whose reply lists one file per
     * element index. Each listed file becomes the temp path of that element's master storage, and
     * the local file, if given, is overwritten with the same content afterwards.
     */
    public static void storeRichTextContent(AXml documentXml, ApplicationSession appSession, AssetRef assetRef, FileBase localContentFileOpt, Logger logger) throws Exception {
        Asset asset = assetRef.getAsset();
        StorageItem storage = asset.struct().getStorageItem("master");
        if (storage==null) throw new AssetException("No master storage");

        for (AXml storyNode = documentXml.find("normstory"); storyNode != null; storyNode = storyNode.findNext()) {
            // A missing or non-integer idx gives -1, which is only logged. For example, idx="2"
            // updates the master storage of element 2.
            int elemIdx = storyNode.getAttrInt("idx", -1);
            if (elemIdx>=0) {
                StorageItem storyStorage = assetRef.getAsset().struct().getStorageItem("master", elemIdx);
                if (storyStorage!=null) {
                    // Missing count attributes store -1, and the line count is always reset to -1.
                    storyStorage.setWordcount(storyNode.getAttrInt("word_count", -1));
                    storyStorage.setCharcount(storyNode.getAttrInt("char_count", -1));
                    storyStorage.setLinecount(-1);
                } else {
                    logger.warning("No master storage found for elemIdx="+elemIdx);
                }
            } else { // Shouldn't happen
                logger.warning("Story with non-integer story id encountered: '"+storyNode.getAttr("idx"));
            }
        }

        // The CDATA encoding is applied before export, so the string built below is the encoded
        // form.
        IncopyEditorUtil.encodeCDATA(documentXml);
        StringWriter stringWriter = new StringWriter();
        CXmlUtil.exportXml(stringWriter, documentXml, "UTF-8", false);
        String contentStr = stringWriter.toString();

        RMIClientCommand rmiCommand = null;
        FileLocator targetFileLocator = null;
        AXml dataXml = null;
        try {
            rmiCommand = appSession.createRmiCommand("content_convert.content-update-client");
            targetFileLocator = rmiCommand.createFileLocatorForUpload(asset.getDomainAccess(), storage.getMimetype());
            // The bytes are encoded as UTF-8, matching the encoding declared in the export above.
            InputStream in = new ByteArrayInputStream(contentStr.getBytes(StandardCharsets.UTF_8));
            appSession.getRMIConnection().putInputStream(in, targetFileLocator, 0, -1L, null);

            String fsName = targetFileLocator.getFsName();
            String relUrl = targetFileLocator.getRelURL();
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            cmdXml.put("assets.asset@id", asset.getId());
            cmdXml.put("@fsname", fsName);
            cmdXml.put("@relpath", relUrl);
            cmdXml.put("@mimetype", storage.getMimetype());
            rmiCommand.setDataSlotXml("", cmdXml);
            rmiCommand.executeSync();
            dataXml = rmiCommand.getDataSlotXml("");
            if (dataXml == null) {
                // This exception, the element lookup failure below and any RMI error are all
                // caught below and rethrown as AssetException.
                throw new AssetException("Content conversion: no result");
            } else {
                // assign the converted files to the storages of the asset elements
                for (AXml targetFileXml = dataXml.findEx("targetfiles.file"); targetFileXml != null; targetFileXml = targetFileXml.findNext()) {
                    fsName = targetFileXml.getEx("@fsname");
                    relUrl = targetFileXml.getEx("@relpath");
                    // The index selects the actual asset element, and that element's master
                    // storage is created with the original master mime type if it does not exist.
                    int idx = targetFileXml.getIntEx("@idx");

                    AssetElement assetElement = asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, idx);
                    if (assetElement==null) throw new IllegalStateException("No asset element found for idx="+idx);
                    StorageItem elementStorage = assetElement.struct().createOrGetStorageItem("master", storage.getMimetype());
                    elementStorage.setTempFileSysAndPath(fsName, relUrl);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updating content", e);
            throw new AssetException(e);
        } finally {
            if (rmiCommand!=null) rmiCommand.release();
        }

        // Keep local file in synch with storage on engine side (for caching)
        if (localContentFileOpt != null) {
            OutputStream os = null;
            try {
                os = new FileOutputStream(localContentFileOpt);
                os.write(contentStr.getBytes(StandardCharsets.UTF_8));
            } finally {
                if (os != null)
                    os.close();
            }
        }
    }

    /**
     * Writes edited structure XML into the master storage of the asset. The storage is created
     * under the root element as text/xml when the asset has none. The first child element of
     * documentXml is moved into a new document, with a DOCTYPE added if documentXml carries DTD
     * ids. That document is uploaded as UTF-8, the storage is pointed at the upload as its temp
     * path, and any local file of the storage is rewritten.
     */
    public static void storeStructureContent(AXml documentXml, AssetRef assetRef, Logger logger) throws Exception {
        Asset asset = assetRef.getAsset();
        StorageItem storage = asset.struct().getStorageItem("master");
        if (storage==null) {
            AssetElement rootElement = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            storage = asset.struct().createOrGetStorageItem(rootElement, "master", "text/xml");
        }
        storeDocumentStatistics(documentXml, storage);

        AXml contentXml = documentXml.getFirstChildElement();
        AXml exportXml = AXml.createDocument();

        // Add DOCTYPE declaration if have data
        String dtdPublicId = documentXml.getAttr("dtd-publicid"), dtdSystemId = documentXml.getAttr("dtd-systemid");
        // With root "article", public id P and system id S, this builds: article PUBLIC "P" "S".
        // With only S it builds: article SYSTEM "S". With neither, no DOCTYPE is added.
        if (dtdPublicId != null || dtdSystemId != null) {

            String dtdRef;
            if (dtdPublicId != null) {
                dtdRef = contentXml.getNodeName() + " PUBLIC \"" + dtdPublicId + '"';
                if (dtdSystemId != null)
                    dtdRef += " \"" + dtdSystemId + '"';
            } else {
                 dtdRef = contentXml.getNodeName() + " SYSTEM \"" + dtdSystemId + '"';
            }

            exportXml.appendChild(AXml.createDocType(dtdRef));
        }
        // The node is detached from documentXml before it is appended to the export document, so
        // documentXml loses that child.
        contentXml.remove();
        exportXml.appendChild(contentXml);

        StringWriter stringWriter = new StringWriter();
        CXmlUtil.exportXml(stringWriter, exportXml, "UTF-8", false);
        String contentStr = stringWriter.toString();

        // Uses the current session rather than one passed in.
        ApplicationSession appSession = ApplicationSession.getSession();
        FileLocator targetFileLocator = appSession.getRMIConnection().createFileLocatorForUpload(asset.getDomainAccess(), storage.getMimetype());
        InputStream in = new ByteArrayInputStream(contentStr.getBytes(StandardCharsets.UTF_8));
        appSession.getRMIConnection().putInputStream(in, targetFileLocator, 0, -1L, null);
        storage.setTempFileSysAndPath(targetFileLocator.getFsName(), targetFileLocator.getRelURL());

        // Keep local file in synch with storage on engine side (for caching)
        if (storage.getLocalFile() != null) {
            OutputStream os = null;
            try {
                os = new FileOutputStream(storage.getLocalFile());
                os.write(contentStr.getBytes(StandardCharsets.UTF_8));
            } finally {
                if (os != null)
                    os.close();
            }
        }
    }

    /**
     * Copies the document-level counts; a missing attribute stores -1, and the line count is
     * always -1.
     */
    private static void storeDocumentStatistics(AXml documentXml, StorageItem storage)
    {
        storage.setWordcount(documentXml.getAttrInt("word_count", -1));
        storage.setCharcount(documentXml.getAttrInt("char_count", -1));
        storage.setLinecount(-1);
    }

    /**
     * Same as the overload below with no local content file.
     */
    public static void storeContentAndUpdateAsset(AssetRef checkedoutTextAssetRef, AXml contentXml, AssetAction updateAssetAction, Logger logger)
            throws Exception, UserCancelledException, Throwable
    {
        storeContentAndUpdateAsset(checkedoutTextAssetRef, contentXml, updateAssetAction, null, logger);
    }

    /**
     * Stores the content by asset kind and then, if an update action is given, runs it in its own
     * transaction. isStructureEditorAsset is false for rich-text assets, so the two branches never
     * overlap. When the update action is null, only the content is stored.
     */
    public static void storeContentAndUpdateAsset(AssetRef checkedoutTextAssetRef, AXml contentXml,
             AssetAction updateAssetAction, FileBase localContentFileOpt, Logger logger)
            throws Exception, UserCancelledException, Throwable
    {
        ApplicationSession appSession = ApplicationSession.getSession();

        // check if Structure Editor Asset
        if (isStructureEditorAsset(checkedoutTextAssetRef))
        {
            // store content in corpus
            storeStructureContent(contentXml, checkedoutTextAssetRef, logger); 

            if (updateAssetAction != null)
            { // update asset in database
                AssetTransaction assetTransaction = new AssetTransaction(appSession);
                assetTransaction.add(updateAssetAction);
                // Lets the transaction retry when the asset data is outdated, for example after a
                // concurrent change.
                assetTransaction.setRetryOnOutDatedAssetData(true);
                assetTransaction.startExecution();
            }
        }
        else if (isRichTextEditorAsset(checkedoutTextAssetRef.getAsset()))
        {
            storeRichTextContent(contentXml, appSession, checkedoutTextAssetRef, localContentFileOpt, logger);

            if (updateAssetAction != null)
            {
                // update asset in database
                AssetTransaction assetTransaction = new AssetTransaction(appSession);
                assetTransaction.add(updateAssetAction);
                assetTransaction.setRetryOnOutDatedAssetData(true);
                assetTransaction.startExecution();
            }
        }
        else
        {
            // we should never get here
            throw new Exception("Unsupported type of text asset");
        }
    }

    // Counts running update actions; a checkin waits until they are finished
    public static void incUpdateActionsCounter()
    {
        // Paired with decUpdateActionsCounter; while the count is above zero, content checkins
        // wait in cmdCheckin.
        synchronized(updateActionsCounterLock) {
            updateActionsCounter++;
        }
    }

    /**
     * The count never drops below zero, so an extra decrement is ignored.
     */
    public static void decUpdateActionsCounter()
    {
        synchronized(updateActionsCounterLock) {
            if (updateActionsCounter>0) {
                updateActionsCounter--;
            }
        }
        // A separate block is used for the notify, so if another thread raises the counter in
        // between, no notify is sent. Waiting checkins still recheck every 100 ms.
        synchronized(updateActionsCounterLock) {
            if (updateActionsCounter==0) {
                try {
                    // Wakes every checkin waiting on the lock; each one rechecks the counter in
                    // its loop.
                    updateActionsCounterLock.notifyAll();
                }
                catch(IllegalMonitorStateException e) { // for sanity.
                    logger.severe(e.getMessage());
                }
            }
        }
    }
}
