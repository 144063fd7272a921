/*
 * Lets the user attach a local file to one element of an asset through a select dialog. The
 * dialog's options come from the asset's state, its actual application, whether it has a master
 * storage item, the file's MIME type and the user's permissions. Two options hand off to other
 * actions: replacing the asset's storages, or checking the file in as a new asset related to the
 * selected one. Any other option uploads the file over the RMI connection and runs a server
 * command that returns preview and thumbnail locations and an optional size. It then edits a
 * temporary copy of the asset and checks it in with two transactions, the first marked
 * attributes-only and the second carrying the element and storage changes.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.javaclient.actions.CheckinNewActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.ReplaceStorageAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.api.AssetElementStruct;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Action to assign a file manually to an element.
 * The file is uploaded to the server and the previews are generated there
 * by an RMI command.
 */
public class AssignFileToElementAction extends Action {
    // Members
    private AppWindow window;
    /** AssetRef of selected asset */
    private AssetRef assetRef;
    /** Selected element */
    private AssetElement targetElement;
    /**
     * Local file to attach; its MIME type decides which file-based options are offered and is sent
     * to the preview command.
     */
    private FileBase file;
    /**
     * Name of the server command run synchronously to turn the uploaded file into preview and
     * thumbnail images.
     */
    private static final String CMD_PREVIEW = "preview_maker.clientpreview";

    /**
     * Dialog option whose identity is its localization key. toString returns the localized label
     * so the select dialog can show the option object directly. The chosen option is compared by
     * reference against the final fields below, not through equals.
     */
    private class AssignElementFileOption {
        String key;

        public AssignElementFileOption(String keySuffix) {
            this.key = "action-assign-element-file-option-" + keySuffix;
        }

        public int hashCode() {
            return key.hashCode();
        }

        public boolean equals(Object obj) {
            return obj instanceof AssignElementFileOption && this.key.equals(((AssignElementFileOption) obj).key);
        }

        @Override
        public String toString() {
            // Uses the enclosing action's session, which is why this is a non-static inner class.
            return appSession.getLocalizedString(key);
        }
    }

    /**
     * One instance of each option per action; execute tells the dialog result apart by identity
     * with these fields.
     */
    private final AssignElementFileOption ASSIGN_ELEMENT_FILE_OPTION_PDF = new AssignElementFileOption("pdf");
    private final AssignElementFileOption ASSIGN_ELEMENT_FILE_OPTION_EPS = new AssignElementFileOption("eps");
    private final AssignElementFileOption ASSIGN_ELEMENT_FILE_OPTION_PREVIEW = new AssignElementFileOption("preview");
    private final AssignElementFileOption ASSIGN_ELEMENT_FILE_OPTION_REPLACE_STORAGES = new AssignElementFileOption("replace-storages");
    private final AssignElementFileOption ASSIGN_ELEMENT_FILE_OPTION_NEW_ASSET = new AssignElementFileOption("new-asset");

    /**
     * Constructor.
     *
     * @param appSession
     * @param window
     * @param assetRef
     *            AssetRef of selected asset
     * @param element
     *            Selected element
     * @param file
     *            File to be uploaded
     */
    public AssignFileToElementAction(ApplicationSession appSession, AppWindow window, AssetRef assetRef, AssetElement element, FileBase file) {
        super(appSession);
        this.window = window;
        this.assetRef = assetRef;
        this.targetElement = element;
        this.file = file;
    }

    /**
     * Builds the option list, shows the dialog, then either chains another action or runs upload,
     * preview generation and attachment itself. Chained actions run through executeNextEx and the
     * method returns right after.
     */
    public void execute() throws Throwable {
        // The action stays hidden while the dialog is open and is shown again only once the upload
        // path begins.
        hide();

        Asset asset = assetRef.getAsset();

        // dialog for preview only appears if current asset is not checked out
        // and if there is no master storage item
        StorageItem masterStorage = asset.struct().getStorageItem("master");

        // Options are added in a fixed order: PDF, EPS, PREVIEW, REPLACE_STORAGES, NEW_ASSET.
        // Example: a PDF file on an asset that is not checked out, has application "default" and
        // no master storage yields PDF and PREVIEW, plus the permission-based ones. A PNG yields
        // only PREVIEW from this block.
        List<AssignElementFileOption> selectionItems = new ArrayList<AssignElementFileOption>();
        if (asset.getState() != AssetBase.AssetState.CHECKED_OUT && asset.getState() != AssetBase.AssetState.CHECKED_OUT_VERSION) {
            if (asset.getActualApplication() != null && asset.getActualApplication().equals("default") && masterStorage == null) {
                // An unknown type returns null here, and then no file-based option is offered.
                Mimetype mimeType = appSession.getCachedTables().getMimetypeUtil().getByFile(this.file);

                if (mimeType != null) {
                    String mimeTypeString = mimeType.getMimetype();

                    if ("application/pdf".equals(mimeTypeString)) {
                        selectionItems.add(ASSIGN_ELEMENT_FILE_OPTION_PDF);
                    }

                    if ("application/postscript".equals(mimeTypeString)) {
                        selectionItems.add(ASSIGN_ELEMENT_FILE_OPTION_EPS);
                    }

                    if ("image/gif".equals(mimeTypeString) || "image/jpeg".equals(mimeTypeString) || "image/png".equals(mimeTypeString)
                            || "image/tiff".equals(mimeTypeString) || "application/postscript".equals(mimeTypeString)
                            || "application/pdf".equals(mimeTypeString)) {
                        selectionItems.add(ASSIGN_ELEMENT_FILE_OPTION_PREVIEW);
                    }
                }
            }
        }

        // Storage replacement depends only on permission and on the asset not having the ISSUE
        // main type, not on checkout state.
        if (AssetPermissionManager.getPermissionReplaceStorages(new AssetRef[] { assetRef })
                && !Asset.AssetType.ISSUE.hasMainType(assetRef.getAsset().getType())) {
            selectionItems.add(ASSIGN_ELEMENT_FILE_OPTION_REPLACE_STORAGES);
        }

        if (AssetPermissionManager.getPermissionCheckinNew()) {
            selectionItems.add(ASSIGN_ELEMENT_FILE_OPTION_NEW_ASSET);
        }

        AssignElementFileOption[] selectionItemsArray = selectionItems.toArray(new AssignElementFileOption[selectionItems.size()]);
        String title = null;
        String message = appSession.getLocalizedString("action-assign-element-file-select",
                file.getAbsolutePath(), assetRef.getAsset().getDisplayName());

        AssignElementFileOption dialogResult = (AssignElementFileOption) DialogFactory.showSelectDialog(
                title, message, selectionItemsArray, window.getWindowComponent());
        // A null result means the dialog was dismissed, and nothing is changed.
        if (dialogResult == null) {
            return;
        } else if (dialogResult == ASSIGN_ELEMENT_FILE_OPTION_REPLACE_STORAGES) {
            ReplaceStorageAction action = new ReplaceStorageAction(appSession, assetRef, file);
            action.setShowConfirmDialog(false);
            // Whether the checkin dialog appears follows a user preference that defaults to true
            // when unset.
            action.setShowCheckinDialog(appSession.getUserPreferences().getXml().getBoolean("application@show-replace-storage-dialog", true));

            executeNextEx(action);
            return;
        } else if (dialogResult == ASSIGN_ELEMENT_FILE_OPTION_NEW_ASSET) {
            boolean nameWithoutExtension = AssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
            // Creates a temporary asset from the file, optionally named without its file
            // extension, which is then checked in as new.
            AssetRef newAssetRef = AssetFactory.createTempAsset(appSession, file, assetRef, nameWithoutExtension);

            // Makes the selected asset the TARGET parent of the new asset, so the new asset is
            // linked to it on checkin.
            newAssetRef.getAsset().struct().createOrGetParentAssetRel(assetRef.getAsset(), AssetTyping.AssetRelType.TARGET);

            Map<Integer, Object> options = new HashMap<Integer, Object>();
            options.put(11, Boolean.TRUE);

            Action action = CheckinNewAction.createInstance(appSession, null, new AssetRef[] { newAssetRef }, options, false, true);
            // The listener is attached before the action runs so it receives all of the checkin's
            // state changes.
            ActionStateListener listener = new CheckinNewActionStateListener(window, logger);

            action.addStateListener(listener);

            executeNextEx(action);
            return;
        }

        // These three checks guard the preview path with the same conditions used to offer its
        // options, each reported as a localized DetailedException. masterStorage is still the
        // value read before the dialog. A null actual application passes the second check here,
        // although the option list required non-null.
        if ((asset.getState() == AssetBase.AssetState.CHECKED_OUT) || (asset.getState() == AssetBase.AssetState.CHECKED_OUT_VERSION)) {
            String msg = appSession.getLocalizedString("message-asset-checkedout", asset.getName());
            throw new DetailedException(msg);
        }

        if (asset.getActualApplication() != null && !asset.getActualApplication().equals("default")) {
            // TODO: somehow fallover?
            String msg = appSession.getLocalizedString("action-assign-element-file-only-default-application");
            throw new DetailedException(msg);
        }

        if (masterStorage != null) {
            String msg = appSession.getLocalizedString("action-assign-element-file-master-storage-exists");
            throw new DetailedException(msg);
        }

        // Progress is indeterminate while preparing, becomes determinate during the upload through
        // getProgressListener, and is indeterminate again while the preview is generated.
        setIndeterminateProgress(true);
        progressStart();
        show();

        try {
            AXml resultXml;

            try {
                // rmiCommand is an inherited field. The finally block releases it on success,
                // cancel and failure alike.
                rmiCommand = appSession.createRmiCommand(CMD_PREVIEW);
                AXml xml = AXml.createElement("xml");
                DXml.addNamespaceDecl(xml);
                AXml parameterXml = AXml.createElement("parameters");

                String mimetype = appSession.getCachedTables().getMimetypeUtil().getByFile(file).getMimetype();
                progressLog("action-assign-element-file-progress-copyfile");
                setIndeterminateProgress(false);
                // Upload target is created for the asset's domain access and the file's MIME type.
                // Its filesystem name and relative URL are later passed to the command.
                FileLocator targetFileLocator = appSession.getRMIConnection().createFileLocatorForUpload(asset.getDomainAccess(), mimetype);
                appSession.getRMIConnection().putFileEx(file, targetFileLocator, getProgressListener());
                // A cancel during upload returns without calling the preview command or changing
                // the asset.
                if (isCanceled()) { // user has canceled!
                    return;
                }

                setIndeterminateProgress(true);
                progressLog("action-assign-element-file-progress-genpreview");
                // The request is an xml root with namespace declarations holding one parameters
                // element that carries the MIME type and the temporary location of the uploaded
                // file.
                parameterXml.put("@mimeType", mimetype);
                parameterXml.put("@temp-filesystem", targetFileLocator.getFsName());
                parameterXml.put("@temp-filepath", targetFileLocator.getRelURL());
                xml.appendChild(parameterXml);

                rmiCommand.setDataSlotXml("data", xml);
                rmiCommand.executeSync();
                if (isCanceled()) {
                    return;
                }
                // The result slot is read only after the synchronous run completes without cancel.
                // Its attributes name the filesystems and relative paths of the generated preview
                // and thumbnail.
                resultXml = rmiCommand.getDataSlotXml("result");
            } finally {
                if (rmiCommand != null) {
                    rmiCommand.release();
                }
            }

            String previewFSName = resultXml.get("@previewFSName");
            String previewRelPath = resultXml.get("@previewRelPath");
            String thumbnailFSName = resultXml.get("@thumbnailFSName");
            String thumbnailRelPath = resultXml.get("@thumbnailRelPath");

            // The size is used only when both values are positive. Example: width 210 and height 0
            // leave both at 0, and the element's size is not touched.
            double widthMM = 0;
            double heightMM = 0;
            double tmpWidthMM = resultXml.getAttrDouble("width_mm", 0);
            double tmpHeightMM = resultXml.getAttrDouble("height_mm", 0);
            if (tmpWidthMM > 0 && tmpHeightMM > 0) {
                widthMM = tmpWidthMM;
                heightMM = tmpHeightMM;
            }

            progressLog("action-assign-element-file-progress-attach");
            // create a temp asset ref to hold all changes, so that they are
            // checked in with a single update
            AssetRef tempAssetRef = assetRef.createTempAssetRef();
            // From here asset is the temporary copy, so every edit goes to it. targetElement still
            // belongs to the original asset and is only read for type, index and version.
            asset = tempAssetRef.getAsset();

            AssetTransaction assetTransaction = new AssetTransaction(appSession);
            AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(tempAssetRef);

            // checkout tempAssetRef quick
            asset.setIsOnlyAttributes(true);
            // First transaction: the application's asset action with code 2 on the temp asset
            // while it is marked attributes-only.
            AssetAction assetAction = assetApplication.createAssetAction(appSession, tempAssetRef, 2, null);
            assetTransaction.add(assetAction);

            executeNextEx(assetTransaction);

            // get or create the actual element of the target element in the temp asset
            AssetElement rootActualAssetElement = null;

            // Finds the selected element's counterpart in the temp asset by type and index, then
            // its actual element.
            AssetElement tempTargetAssetElement = tempAssetRef.getAsset().struct().getAssetElementByIndexEx(targetElement.getType(), targetElement.getIdx());
            AssetElement assetElement = tempTargetAssetElement.struct().getActualElement();

            // Without an actual element, one is created as a child of the ACTUAL root, which is
            // itself created if absent, and added to the sequence.
            if (assetElement == null) {
                rootActualAssetElement = tempAssetRef.getAsset().struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);

                AssetElementStruct elementStruct = rootActualAssetElement.getAssetDTO().struct();

                assetElement = elementStruct.createChildElement(rootActualAssetElement);

                elementStruct.addToSequence(assetElement);
            }

            // Both roots are required so the actual root can take the target root's index and
            // version. A missing root aborts with an exception that becomes the localized failure
            // below.
            AssetElement rootTargetAssetElement = tempAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.TARGET);
            if (rootTargetAssetElement == null) {
                throw new NullPointerException("rootTargetAssetElement");
            }

            // When the actual element already existed, the ACTUAL root was not fetched yet.
            if (rootActualAssetElement == null) {
                rootActualAssetElement = tempAssetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
                if (rootActualAssetElement == null) {
                    throw new NullPointerException("rootActualAssetElement");
                }
            }

            rootActualAssetElement.setTargetIdx(rootTargetAssetElement.getIdx());
            rootActualAssetElement.setVersion(rootTargetAssetElement.getVersion());

            // Links the actual element to the selected target element by index and version.
            assetElement.setTargetIdx(targetElement.getIdx());
            assetElement.setVersion(targetElement.getVersion());

            // remove old storage items for the given element
            for (StorageItem storage : asset.getAll(StorageItem.class)) {
                // Every storage item of this actual element is deleted and replaced below; each
                // other storage item is flagged to be held at the server.
                if (storage.getElementIdx() == assetElement.getIdx()) {
                    storage.delete();
                } else {
                    // keep all other storage items at the server
                    storage.setHoldAtServer(true);
                }
            }

            // set asset element size
            if ((heightMM > 0) && (widthMM > 0)) {
                assetElement.setWidthMm(widthMM);
                assetElement.setHeightMm(heightMM);
            }

            // create pdf / eps storage items as needed
            StorageItem assetStorage = null;
            // PDF and EPS also store the original local file on the element; PREVIEW stores only
            // the generated images.
            if (dialogResult == ASSIGN_ELEMENT_FILE_OPTION_PDF) {
                assetStorage = assetElement.struct().createOrGetStorageItem("pdf", "application/pdf");
                assetStorage.setLocalFile(file);
            } else if (dialogResult == ASSIGN_ELEMENT_FILE_OPTION_EPS) {
                assetStorage = assetElement.struct().createOrGetStorageItem("eps", "application/postscript");
                assetStorage.setLocalFile(file);
            }

            // create preview / thumbnail storage items
            assetStorage = assetElement.struct().createOrGetStorageItem("preview", "image/jpeg");
            assetStorage.setTempFileSysAndPath(previewFSName, previewRelPath);

            assetStorage = assetElement.struct().createOrGetStorageItem("thumbnail", "image/jpeg");
            assetStorage.setTempFileSysAndPath(thumbnailFSName, thumbnailRelPath);

            assetTransaction = new AssetTransaction(appSession);

            // check in the preview / changed asset element of the temporary asset ref
            assetAction = assetApplication.createAssetAction(appSession, tempAssetRef, 0, null);

            asset.setIsOnlyAttributes(false);
            assetTransaction.add(assetAction);
            executeNextEx(assetTransaction);

            progressEnd();
        } catch (Exception e) {
            logger.log(Level.WARNING, "preview generation failed!", e);
            String msg = appSession.getLocalizedString("action-assign-element-file-failed");
            throw new DetailedException(msg, e.getMessage(), e);
        }
    }

    /**
     * Localized text describing this action.
     */
    public String getDescription() {
        return appSession.getLocalizedString("action-assign-element-file-description");
    }
}
