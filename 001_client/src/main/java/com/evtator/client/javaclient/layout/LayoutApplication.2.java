package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {

    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    /** The used application session.
     */
    protected final ApplicationSession appSession;

    /** ID of the application.
     */
    protected String id;

    /** Name of the application.
     */
    protected String name;

    protected final boolean isServerMode;

    /** The lock for this plug-in, holding the action that currently uses it.
     */
    final Lock lock = new Lock();

    /**
     * @see #getPreferencesXml()
     */
    protected AXml prefXml = AXml.createElement("dummy");

    protected LayoutAllowedItem[] createEpsAllowItems;

    protected LayoutAllowedItem[] createPreviewAllowItems;

    protected LayoutAllowedItem[] createPdfAllowItems;

    protected LayoutAllowedItem[] createPdfPreviewAllowItems;

    protected LayoutAllowedItem[] createIdmlAllowItems;

    protected LayoutAllowedItem[] createXmlAllowItems;

    protected LayoutAllowedItem[] createTextPreviewAllowItems;

    private List<LayoutPreferences.StorageDef> placeableStorageKeys;

    private boolean markPlaceholderBoxesByName;

    /** The placement rule for automatic placements.
     */
    private PlacementRule placementRuleAuto;

    /** The placement rule for manual placements.
     */
    private PlacementRule placementRuleManual;

    /** The timeout for layout messages in seconds.
     */
    private int messageTimeoutSec = 600;

    /** The LayoutProcessId of the currently running layout application.
     */
    private volatile LayoutProcessId currentProcessId;

    private final ArrayList<FileBase> tempFiles = new ArrayList<FileBase>();

    /**
     * The interactive part of this application, or null.
     */
    private LayoutApplicationInteractive interactiveApp;


    /**
     * The list is cleared after deletion, so files that failed to delete are not retried later.
     */
    private void deleteTempFiles() {
        if (!tempFiles.isEmpty()) {
            deleteFilesNoEx(tempFiles);
            tempFiles.clear();
        }
    }

    public static void deleteFileNoEx(FileBase file, boolean logWarning) {
        // Null or missing files are skipped; a failed delete is only logged, never thrown.
        if (file != null && file.exists()) {
            logger.fine("delete file: " + file);
            try {
                file.deleteEx();
            } catch (IOException e) {
                if (logWarning) {
                    logger.log(Level.WARNING, "Can't delete file: " + file, e);
                }
            }
        }
    }

    public static void deleteFilesNoEx(Collection<FileBase> files) {
        // Returns early on an empty collection; a null collection fails here with a
        // NullPointerException.
        if (files.isEmpty()) {
            return;
        }
        for (FileBase file : files) {
            deleteFileNoEx(file, true);
        }
    }

    /**
     * Returns the {@link Progress} of the current {@link #getCurrentAction()}, or the dummy progress.
     */
    public Progress getProgress() {
        // The lock field is read once into a local, so the null check and the call use the same
        // action even if the lock changes in between.
        Action action = lock.lockedByAction;
        return action != null ? action.getProgressListener() : Action.DUMMY_PROGRESS_LISTENER;
    }

    public void setProgressToLayoutExecute() {
        Progress progress = getProgress();
        if (progress != null) {
            progress.progressLog("layout-action-progress-message", new Object[]{name});
        }
    }

    /**
     * Returns the action that currently holds the lock, or null.
     */
    public Action getCurrentAction() {
        return lock.lockedByAction;
    }

    public Action getCurrentActionEx() {
        // Unlike getCurrentAction, this never returns null; callers that require the lock get an
        // IllegalStateException instead.
        Action action = lock.lockedByAction;
        if (action == null) {
            throw new IllegalStateException(getName() + " is not locked");
        }
        return action;
    }

    public DocumentValidator getDocumentValidator() {
        return new DocumentValidator(this);
    }

    /**
     * Throws an UserCancelledException, if the current action is canceled or the current thread is interrupted.
     * @throws UserCancelledException
     */
    protected void checkCancelled() throws UserCancelledException {
        // The action holding the lock takes precedence; the thread's own action is only consulted
        // when the lock is free.
        Action action = getCurrentAction();
        if (action == null) {
            action = Action.getCurrentThreadAction();
        }
        if (action != null) {
            action.checkCanceled();
        }
        // also check the progress listener
        if (getProgress().isCanceled() || Thread.currentThread().isInterrupted()) {
            throw new UserCancelledException();
        }
    }

    public final boolean isOnline() {
        // Reports offline when there is no interactive part, instead of failing.
        return interactiveApp != null && interactiveApp.isOnline();
    }

    public final void readApplicationAndInterfaceVersion(LayoutMessage message, LayoutProcessId result) {
        // The assertion only runs with assertions enabled; otherwise a null result fails later at
        // setVersions.
        assert result != null : "processId not set";
        // set version of the application in the LayoutProcessId
        String versionStr = message.getOutputXml().get("plugin@application_version", "");
        VersionNumber applicationVersion;
        // A missing application version is logged and recorded as unknown, while a missing
        // interface version below makes getEx fail, so only the interface version is mandatory.
        if (versionStr.length() == 0) {
            logger.warning("version of application not set in layout message");
            applicationVersion = VersionNumber.UNKNOWN;
        } else {
            applicationVersion = new VersionNumber(versionStr);
        }

        VersionNumber interfaceVersion = new VersionNumber(message.getOutputXml().getEx("plugin@version"));
        String sessionId = message.getOutputXml().get("plugin@id");

        result.setVersions(sessionId, applicationVersion, interfaceVersion);
    }

    protected LayoutPermissionManager createPermissionManager() {
        return new LayoutPermissionManager(this);
    }

    public LayoutPermissionManager getPermissionManager() {
        // This and the other delegating methods below need an interactive part; without one they
        // fail with a NullPointerException.
        return interactiveApp.getPermissionManager();
    }

    public void addLayoutListener(LayoutListener listener) {
        interactiveApp.addLayoutListener(listener);
    }
    
    public void removeLayoutListener(LayoutListener listener) {
        interactiveApp.removeLayoutListener(listener);
    }

    /**
     * Return the ID of this application.
     */
    public String getID() {
        return this.id;
    }

    public abstract MacAppHandles getMacAppHandles();

    public abstract WinAppHandles getWinAppHandles();

    public abstract LayoutDocument createDocument(AXml xml);

    /**
     * Return the name of this application.
     */
    public String getName() {
        return this.name;
    }

    protected FileBase getLocalFile(AssetRef parentAssetRef, AssetRef assetRef) {
        return LayoutUtil.getLocalFile(parentAssetRef, assetRef, getMimetypeIDs());
    }

    public VersionNumber getDocumentAppVersion(AssetRef parentAssetRef, AssetRef assetRef) {
        // Without a parent the asset itself is used to look up the "master" storage.
        if (parentAssetRef == null) {
            parentAssetRef = assetRef;
        }
        StorageItem storage = null;
        try {
            String[] mimetypes = getMimetypeIDs();
            storage = LayoutUtil.getDocumentAssetStorageEx(parentAssetRef, "master", mimetypes);
        } catch (Exception ex) {
            // the version stays unknown if the storage can't be read
        }

        // Returns null both when the storage can't be read and when it has no application version
        // recorded.
        if (storage != null) {
            String appVersion = storage.getAppVersion();
            if(appVersion==null) {
                return null;
            }
            return new VersionNumber(appVersion);
        }
        return null;
    }

    public PlacementRule getPlacementRuleManual() {
        return this.placementRuleManual;
    }

    public PlacementRule getPlacementRuleAuto() {
        return this.placementRuleAuto;
    }

    /**
     * @return the messageTimeoutSec
     */
    public int getMessageTimeoutSec() {
        return messageTimeoutSec;
    }

    /**
     * Returns the value "@page-area-frame-border-color".
     * 
     * @return the value "Cyan" if not set in the configuration.
     */
    public String getActualAssetElementFrameBorderColor() {
        return this.prefXml.get("@page-area-frame-border-color","Cyan");
    }

    public float getActualAssetElementFrameBorderWidth() {
        // The configured border width is clamped to 0..100; for example 150 becomes 100 and -3
        // becomes 0, and it is 2 when not configured.
        return Math.min(Math.max(this.prefXml.getFloat("@page-area-frame-border-width",2),0),100);
    }

    /**
     * Returns the value "@page-area-frame-color".
     * 
     * @return null if not set in the configuration.
     */
    public String getActualAssetElementFrameColor() {
        return this.prefXml.get("@page-area-frame-color",null);
    }

    public boolean getCheckPictureFilePaths() {
        return this.prefXml.getAttrBoolean("check-picture-file-path", true);
    }

    public boolean getDeletePictureAttributesAtPlacement() {
        return this.prefXml.getAttrBoolean("delete-picture-attributes-at-placement", false);
    }

    public float getPreviewFactor() {
        // The preview factor is clamped to 0.1..10 and is 1 when not configured; for example 0.05
        // becomes 0.1 and 25 becomes 10.
        return Math.min(Math.max(this.prefXml.getFloat("create-preview@factor",1),0.1f),10);
    }

    public float getPreviewResolution() {
        return this.prefXml.getFloat("create-preview@resolution", 72);
    }

    public boolean getPreviewFullResolutionGraphics() {
        return this.prefXml.getBoolean("create-preview@full-resolution-graphics", false);
    }

    public String getPreviewJPEGQuality() {
        return this.prefXml.get("create-preview@jpeg-quality", "excellent" );
    }

    public boolean useExistingPreviewResolution() {
        return this.prefXml.getBoolean("create-preview@use-existing-resolution", true);
    }

    public float getEpsFactor() {
        // The EPS factor uses the same clamp as the preview factor: 0.1..10, and 1 when not
        // configured.
        return Math.min(Math.max(this.prefXml.getFloat("create-eps@factor",1),0.1f),10);
    }

    public String getEpsPreviewFormat() {
        String epsPreviewFormat = this.prefXml.get("create-eps@preview-format", "pict");

        // Only "none", "pict" and "tiff" are passed through; any other configured value falls back
        // to "pict".
        if (epsPreviewFormat.equals("none") || epsPreviewFormat.equals("pict") || epsPreviewFormat.equals("tiff")) {
            return epsPreviewFormat;
        }
        return "pict"; // default
    }

    public String getPdfStyleName() {
        return this.prefXml.get("create-pdf@style-name", null);  // default selected style in application
    }

    public String getPdfPreviewStyleName() {
        return this.prefXml.get("create-pdf-preview@style-name", null);  // default selected style in application
    }

    public float getActualAssetElementFrameShade() {
        // The frame shade is clamped to 0..100 and is 0 when not configured.
        return Math.min(Math.max(this.prefXml.getFloat("@page-area-frame-shade",0),0),100);
    }

    public boolean isAllowedCreateTextPreview(AssetRef assetRef) {
        return this.isAllowed(this.createTextPreviewAllowItems, assetRef);
    }

    public boolean isCreateTextPreviewsPerPage() {
        return this.prefXml.getAttrBoolean("create-text-preview-per-page",true);
    }

    public boolean isAllowedCreatePreview(AssetRef assetRef) {
        return this.isAllowed(this.createPreviewAllowItems, assetRef);
    }

    public boolean isAllowedCreateEps(AssetRef assetRef) {
        return this.isAllowed(this.createEpsAllowItems, assetRef);
    }

    public boolean isAllowedCreatePdf(AssetRef assetRef) {
        return this.isAllowed(this.createPdfAllowItems, assetRef);
    }


    public boolean isAllowedCreatePdfPreview(AssetRef assetRef) {
        return this.isAllowed(this.createPdfPreviewAllowItems, assetRef);
    }

    public boolean isAllowedCreateIdml(AssetRef assetRef) {
        return this.isAllowed(this.createIdmlAllowItems, assetRef);
    }

    public boolean isAllowedCreateXml(AssetRef assetRef) {
        return this.isAllowed(this.createXmlAllowItems, assetRef);
    }

    public boolean isAllowed(LayoutAllowedItem[] items, AssetRef assetRef) {
        // An empty array allows nothing; a null array fails here with a NullPointerException.
        for (LayoutAllowedItem item : items) {
            if (item.isAllowedFor(assetRef)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNewSubInCopyTextEnabled() {
        return this.prefXml.getBoolean("@new-sub-incopy-text-enabled", true);
    }

    public boolean isNewSubInCopyTextTopEnabled() {
        return this.prefXml.getBoolean("@new-sub-incopy-text-top-enabled", true);
    }

    public boolean isNewSubTextEnabled() {
        return this.prefXml.getBoolean("@new-sub-text-enabled", false);
    }
    
    public boolean isContentUpdateAtAutoVariantUpdateEnabled() {
        return this.prefXml.getBoolean("@content-update-at-auto-variant-update", true);
    }
    
    public boolean isAskContentUpdateDifferentSize() {
        return this.prefXml.getBoolean("@ask-content-update-different-size", false);
    }
    
    public boolean isUseActualSizeAtTargetPlacements() {
        return this.prefXml.getBoolean("@use-actual-size-at-target-placement", false);
    }

    public boolean isUseManualPlacementsForAutoClientVariantUpdate() {
        return this.prefXml.getBoolean("@use-manual-placements-for-auto-client-variant-update", true);
    }

    public List<LayoutPreferences.StorageDef> getPlaceableStorageKeys() {
        return this.placeableStorageKeys;
    }

    /**
     * @return true if pictures which are placed via "add pictures"
     *         shall be checked into the corpus if a storage in the corpus this filename
     *         already exists but a new storage key is used.
     */
    public boolean isAddPictureCheckinNew() {
        return this.prefXml.getBoolean("@add-pictures-check-in-new", true);
    }

    /**
     * @return true if pictures which are placed via "add pictures"
     *         shall be checked into the corpus if a storage in the corpus this filename
     *         already exists and the same storage key is used.
     */
    public boolean isAddPictureCheckin() {
        return this.prefXml.getBoolean("@add-pictures-check-in", true);
    }

    /**
     * @return true if pictures which are placed via "add pictures"
     *         shall replace the same storage in the corpus if one exists.
     */
    public boolean isAddPictureReplaceStorage() {
        return this.prefXml.getBoolean("@add-pictures-replace-files", true);
    }

    /**
     * @return true if pictures which are placed via "add pictures"
     *         shall be placed as new files into the corpus
     */
    public boolean isAddPictureNew() {
        return this.prefXml.getBoolean("@add-pictures-new", true);
    }

    public boolean isPlacePictureWithoutFileLink(StorageItem storage) {
        // In VFS mode pictures always keep their file link, whatever is configured.
        if(isVFSMode()) {
            return false;
        }

        // Only the "opi" and "dummy" storage keys can be placed without a file link, and their
        // defaults differ: false for "opi", true for "dummy".
        if ("opi".equals(storage.getKey())) {
            return this.prefXml.getBoolean("@place-opi-pictures-without-file-link", false);
        } else if ("dummy".equals(storage.getKey())) {
            return this.prefXml.getBoolean("@place-dummy-pictures-without-file-link", true);
        }

        return false;
    }

    public boolean isCheckMinimalDPIOnCheckin() {
        return this.prefXml.getAttrBoolean("check-minimal-dpi-on-check-in", false);
    }

    public boolean isPlacePictureViaDataLink() {
        return false;
    }

    /**
     * Check if the picture of a certain storage can be placed via html/rest data-link.
     * 
     * @param processId LayoutProcessId
     * @param placedStorage  the storage of the picture to place
     * @return true if the picture can be placed via data-link, false otherwise
     * @throws LayoutException if it is known that it is not allowed to use a file-data-link
     */
    public boolean checkPlacePictureViaDataLink(LayoutProcessId processId, StorageItem placedStorage) throws LayoutException {
        return this.isPlacePictureViaDataLink();
    }

    /**
     * Check if the layout application can load pictures via /service/layout/picture/{assetid}/{key}/in rest/html GET operation.
     */
    public boolean useRestDataLinks(LayoutProcessId processId) {
        return false;
    }

    /**
     * Get the default maximal width which a new picture box can have.
     * If null is returned no maximal size is set.
     * If a certain size is returned it can not be quaranteed that this maximal size is used if a picture must be placed on an empty picture box.
     * In some cases on existing pictures a fix width/height scaling is used.
     * 
     * @return the default maximal width of new picture boxes or null.
     */
    public Double getMaxWidthOfNewPictureBoxes() {
        // Both maximal sizes are only returned when the limit flag is set; otherwise null means no
        // limit.
        if (!this.prefXml.getBoolean("@limit-size-of-new-picture-box", false)) {
            return null;
        }
        return this.prefXml.getDouble("@new-picture-box-max-width-mm");
    }

    /**
     * Get the default maximal height which a new picture box can have.
     * If null is returned no maximal size is set.
     * If a certain size is returned it can not be quaranteed that this maximal size is used if a picture must be placed on an empty picture box.
     * In some cases on existing pictures a fix width/height scaling is used.
     *
     * @return the default maximal height of new picture boxes or null.
     */
    public Double getMaxHeightOfNewPictureBoxes() {
        if (!this.prefXml.getBoolean("@limit-size-of-new-picture-box", false)) {
            return null;
        }
        return this.prefXml.getDouble("@new-picture-box-max-height-mm");
    }

    /**
     * Check if the pageareas can be replaced (or placed) by duplicating - only possible for a target book document.
     * This operation is not supported until the layout application supports it. Throw a LayoutException if not supported.
     */
    public void checkPlacePageareaByCopy(LayoutProcessId processId) throws LayoutException {
        // Always throws here; only subclasses that support placing by copy can let this pass.
        throw new LayoutException("place-pagearea-by-copy-not-supported", "Placing pageareas by copy" +
                " is not supported for {0}", processId.toShortString());
    }

    /**
     * Returns true if a pagearea can be placed by relation to preferred target (default), false if placed by uid-elem and file copy.
     * 
     * Default true and can be set at layout-editor configuration:
     * <code>
     *   <layout-editor can-place-pagearea-by-relation="true"/>
     * </code>
     */
    public boolean canPlacePageareaByRelation() {
        // This preference comes from the user preferences' "layout-editor" element, not from
        // prefXml.
        AXml prefXml = this.appSession.getUserPreferences().getXml().create("layout-editor");
        return prefXml.getAttrBoolean("can-place-pagearea-by-relation", true);
    }

    public boolean isCheckoutAllDocumentsOfBook() {
        return this.prefXml.getAttrBoolean("check-out-all-documents-of-book", true);
    }

    public boolean isCheckoutDocumentAfterPlacedInBook() {
        return this.prefXml.getAttrBoolean("checkout-document-after-placed-in-book", true);
    }

    public boolean isOpenAllDocumentsOfBook() {
        return this.prefXml.getAttrBoolean("open-all-documents-of-book", false);
    }

    /**
     * Check if dummy pictures shall not be printable in the layout application.
     * 
     * Set <code>mark-dummy-pictures-not-printable="true"</code> in the
     * configuration of the application to activate it.
     */
    public boolean isSuppressPrintForDummyPreview() {
        return this.prefXml.getAttrBoolean("mark-dummy-pictures-not-printable", false);
    }

    /**
     * see {@link #isCreateTargetPlaceholderElements(AssetRef)}
     */
    public boolean isCreateTargetPlaceholderElements() {
        return this.prefXml.getAttrBoolean("create-placeholder-elements", false);
    }

    public boolean isAutoExpandDocumentAsset() {
        return this.prefXml.getAttrBoolean("auto-expand-document-asset", true);
    }

    /**
     * Check if target placeholder elements shall be created.
     * 
     * Set <code>create-placeholder-elements="true"</code> in the
     * configuration of the application to activate it.
     * 
     * @param documentAssetRef  AssetRef of the document
     * 
     * @return true if placeholder elements need to be created
     */
    public boolean isCreateTargetPlaceholderElements(AssetRef documentAssetRef) {
        return this.isCreateTargetPlaceholderElements();  // default
    }

    /**
     * Checks if the box is a placeholder box: it must be a valid box for a placeholder and have a
     * placeholder group key itself, or be a threaded text box whose first text box is not a valid
     * box for a placeholder but has a placeholder group key.
     * 
     * @param currBox  the current box
     * @return true if the box is a placeholder box, false otherwise
     */
    public boolean isPlaceholderBox(LayoutElementBox currBox) {
        // Boxes that are not valid for a placeholder are never placeholder boxes, whatever their
        // group key.
        if (currBox.isValidBoxForPlaceholder()) {
            if (this.getPlaceholderGroupKey(currBox) != null) {
                return true;
            }
            if (currBox.getPreviousTextBoxUid() != null) {
                LayoutElementBox firstBox = currBox.getFirstTextBox();
                // A threaded box also counts when its first text box carries a group key but is
                // not itself a valid placeholder box.
                if (!firstBox.isValidBoxForPlaceholder() && this.getPlaceholderGroupKey(firstBox) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the group id of the box or, if placeholder boxes are marked by name, its name; null if not set
     */
    public Object getPlaceholderGroupKey(LayoutElementBox box) {
        // With name marking off, a group id of -1 means no group; with it on, an empty name means
        // no group.
        if (!this.markPlaceholderBoxesByName) {
            int groupId = box.getGroupId();
            // The group id is boxed to an Integer so that null can stand for no group.
            return groupId != -1 ? groupId : null;
        }

        String name = box.getName();
        return name.length() > 0 ? name : null;
    }

    /**
     * Check if the placement of modified attributes is enabled.
     *
     * Default=true
     *
     * @see #isAllowPlacementOfAttributes()
     */
    public boolean isPlacementOfAttributesOnlyEnabled() {
        return this.prefXml.getAttrBoolean("placement-of-attributes-only-enabled", true);
    }

    /**
     * Check if the placement of attributes is allowed.
     *
     * Set <code>placement-of-attributes-only-enabled</code> in the
     * configuration of the application to change it.
     */
    public boolean isAllowPlacementOfAttributes() {
        return isPlacementOfAttributesOnlyEnabled();
    }

    /**
     * Returns true if collections are hierarchical.
     * If the affected configuration value is not set, then this returns true.
     * 
     * @return true if collections are hierarchical, false if collections are not hierarchical.
     */
    public boolean isHierarchicalCollections() {
        return this.prefXml.getAttrBoolean("hierarchical-collections", true);
    }

    public boolean isDissolveOptionEnabled() {
        return this.prefXml.getAttrBoolean("dissolve-option-enabled", true);
    }

    /**
     * Return true if the "detach" operation is allowed.
     *
     * Default behaviour: allow detach on placed files.
     *
     * Set <code>detach-option-enabled</code> in the
     * configuration of the application to change it.
     * 
     * @return true if the "detach" operation is allowed, false otherwise.
     */
    public boolean isDetachOptionEnabled() {
        return this.prefXml.getAttrBoolean("detach-option-enabled", true);
    }

    public boolean isInlineVfsTextPlacements() {
        // The default depends on the mode: inline text placements are on for interactive clients
        // and off in server mode.
        return this.prefXml.getAttrBoolean("inline-vfs-text-placements", !this.isServerMode());
    }

    /**
     * Whether Apple events shall be used to communicate with the layout application.
     */
    public boolean useAppleEventCommunication() {
        return this.prefXml.getAttrBoolean("use-apple-event-communication", false);
    }

    public long getWebSocketStartTimeoutMs() {
        // The default start timeout is 10000 ms in server mode and 2000 ms otherwise, unless
        // configured.
        int defaultValue = this.isServerMode() ? 10000 : 2000; // longer default in server mode
        return this.prefXml.getAttrLong("web-socket-start-timeout-ms", defaultValue);
    }

    /**
     * Default=true
     *
     * Set <code>cancel-document-with-endnotes="false"</code> in the
     * configuration of the application to avoid the code for endnotes.
     *
     * @return {@code false}, if the code for endnotes should be avoided, default is {@code true}
     */
    public boolean isCancelDocumentWithEndnotes() {
        return this.prefXml.getAttrBoolean("cancel-document-with-endnotes", true);
    }

    /**
     * Get the configured java date format, or defaults to "dd.MM.yyyy".
     * The configuration may contain the attribute
     * <code>placeholder-date-format = "yyyy-MM-dd HH:mm"</code>
     * to specify the format. yyyy means the year, MM means the month and dd the day.
     */
    public String getPlaceholderDateFormat() {
        return this.prefXml.get("@placeholder-date-format", "dd.MM.yyyy");
    }

    public String getPlaceholderTimeFormat() {
        return this.prefXml.get("@placeholder-time-format", "HH:mm");
    }

    public void online(VersionNumber documentAppVersion) throws LayoutException, UserCancelledException {
        // The version-specific properties are set before going online, so they are in effect when
        // the connection starts.
        this.setAppVersionSpecificProperties(documentAppVersion);
        this.online();
    }

    public void online() throws LayoutException, UserCancelledException {
        this.interactiveApp.online();
    }

    public void reportSelection() throws PluginException, UserCancelledException {
        this.setCurrentDocumentSelection(getReportedSelection());
    }

    /**
     * @return the selection report xml
     * @see LayoutApplication#getReportedSelection()
     */
    public AXml getSelectionReportXml() throws PluginException, UserCancelledException {
        return this.interactiveApp.getSelectionReportXml();
    }

    public void offline(boolean doUnregister) throws PluginException, UserCancelledException {
        this.interactiveApp.offline(doUnregister);
    }

    public void setCurrentDocumentSelection(DocumentSelection documentSelection) {
        this.interactiveApp.setCurrentDocumentSelection(documentSelection);
    }

    public final DocumentSelection getCurrentDocumentSelection() {
        return this.interactiveApp.getCurrentDocumentSelection();
    }

    /**
     * Returns the <code>AssetRef</code> of document which is currently used as document selection.
     *
     * @return the <code>AssetRef</code> of the current document or <code>null</code> if no document is selected or known
     */
    public AssetRef getCurrentDocumentAssetRef() {
        return this.interactiveApp.getCurrentDocumentAssetRef();
    }

    /**
     * Finds the asset reference of a document in the asset registry or, if not registered, in the client asset cache.
     *
     * @param document the layout document whose asset id is used
     * @param currVersion the version of the document asset
     * @return the <code>AssetRef</code> for this document, or null if the document has no asset id or the asset was not found
     */
    public AssetRef getDocumentAssetRef(LayoutDocument document, int currVersion) throws Exception {
        long assetId = document.getAssetID();

        // An asset id of -1 means the document is not linked to an asset.
        if(assetId==-1) {
            return null;
        }

        // If we know this asset id we can get the AssetRef
        AssetRegistry assetRegistry = this.appSession.getAssetRegistry();
        AssetRef documentAssetRef = assetRegistry.getRegAsset(assetId, currVersion);

        if(documentAssetRef==null) {
            // Falls back to the client asset cache when the registry doesn't know the asset; the
            // cache key uses 0 as its middle value.
            documentAssetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(assetId, 0, currVersion));
            if(documentAssetRef==null) {
                logger.warning("AssetRef not found for document " + document);
            }
        }
        return documentAssetRef;
    }

    public void setCurrentDocumentSelection(AXml documentXml, String documentKey) {
        this.interactiveApp.setCurrentDocumentSelection(documentXml, documentKey);
    }

    public DocumentSelection getReportedSelection() throws PluginException, UserCancelledException {
        return this.interactiveApp.getReportedSelection();
    }

    /**
     * Get the selected boxes and save it at collection.
     *
     * @param frontDocument  the current used front document
     * @param collection  a list of LayoutElementBoxes to collect data
     */
    public void getCurrentSelectedBoxes(LayoutDocument frontDocument, Collection<LayoutElementBox> collection){
        this.interactiveApp.getCurrentSelectedBoxes(frontDocument, collection);
    }

    public void getCurrentSelectedBoxesEx(LayoutDocument frontDocument, Collection<LayoutElementBox> collection) throws LayoutException {
        this.interactiveApp.getCurrentSelectedBoxesEx(frontDocument, collection);
    }

    /**
     * Report the current front document from the layout application and return the generated xml document hierarchy.
     * @param options   define the layout options how the expand will be done
     * @return a xml document hierarchy of elements and box of the front document.
     */
    public LayoutDocument getFrontDocumentReport(LayoutMessage.ReportOptions options) throws PluginException, UserCancelledException {
        return this.interactiveApp.getFrontDocumentReport(options);
    }

    /**
     * @see #reportDocument(String, LayoutMessage.ReportOptions)
     */
    public void reportDocument(LayoutDocument resultDocument, LayoutMessage.ReportOptions options) throws PluginException, UserCancelledException {
        final String documentUid = resultDocument.getUidEx();
        logger.info("reportDocument [uid="+documentUid+", expandMode="+options.reportMode+"] - start");

        LayoutMessage message = this.createMessage();
        LayoutMessage.ReportCommand reportCommand = message.appendCmdReportDocument(documentUid, options);
        this.executeMessage(message);
        // The existing document object is updated in place, with the output picked out by the key
        // of the report command.
        resultDocument.updateDocument(message.getOutputXml(), reportCommand.getDocumentKey());

        logger.info("reportDocument ["+resultDocument+"] - finished");
    }

    /**
     * Reports the document with the given uid and creates a <code>LayoutDocument</code> out of the report.
     *
     * @param documentUid   the uid of the document
     * @param options       define the layout options how the report will be done
     * @return a <code>LayoutDocument</code> of the document hierarchy of boxes
     */
    public LayoutDocument reportDocument(String documentUid, LayoutMessage.ReportOptions options) throws PluginException, UserCancelledException {

        logger.info("reportDocument [uid="+documentUid+", expandMode="+options.reportMode+"] - start");

        LayoutMessage message = this.createMessage();
        LayoutMessage.ReportCommand reportCommand = message.appendCmdReportDocument(documentUid, options);
        this.executeMessage(message);
        // create the LayoutDocument out of XML
        LayoutDocument resultDocument = this.createDocument(LayoutDocument.findDocumentXmlByKeyEx(message.getOutputXml(), reportCommand.getDocumentKey()));

        logger.info("reportDocument ["+resultDocument+"] - finished");
        return resultDocument;
    }

    public final void configurePlugin(LayoutProcessId processId, int httpServerPort) throws PluginException, UserCancelledException {
        VersionNumber interfaceVersion = processId.getInterfaceVersion();
        // A major version of -1 means the versions were never read from the plugin, so configuring
        // is refused.
        if (interfaceVersion.major == -1) {
            throw new IllegalStateException("configurePlugin called, but interface version is unknown");
        }

        VersionNumber requiredInterfaceVersionPDFX3 = this.getRequiredInterfaceVersionForCommand("config", processId);
        // The config command is only sent if the plugin's interface version meets the required
        // one; otherwise nothing is configured.
        if (requiredInterfaceVersionPDFX3 != null) {
            if (interfaceVersion.isGreaterOrEqual(requiredInterfaceVersionPDFX3)) {
                logger.info("configure " + processId + ": httpServerPort=" + httpServerPort + ", server-mode=" + this.isServerMode());
                final boolean doPlacedElementCreation = isVFSMode(processId);
                // Placement change events can only be on in VFS mode, and then default to true.
                final boolean placementChangeEvent = doPlacedElementCreation && getPreferencesXml().getAttrBoolean("placement-change-events", true);

                LayoutMessage message = this.createMessage();
                message.appendCmdConfig()
                    .setClientVersion(AbstractApplication.getInstance().getVersion())
                    .setHttpPort(httpServerPort)
                    .setServerMode(isServerMode())
                    .setLockingEvent(true)
                    .setPartialDownload(true)
                    .setDPSBoxContent(true)
                    .setPlacementChangeEvent(placementChangeEvent)
                    .setVfsMode(doPlacedElementCreation)
                    .setStoryLink(true)
                    .setEnableTextOnPath(true);
                // The message is sent to the given process with a timeout of -1, not to the
                // current process.
                this.executeMessage(message, processId, true, -1);
            }
        }
    }

    /**
     * Allocates a new layout message.
     * 
     * @return the created message.
     */
    public LayoutMessage createMessage() {
        return new LayoutMessage(this);
    }

    /**
     * Execute the layout message for the current process, logging errors.
     */
    public void executeMessage(LayoutMessage message) throws PluginException, UserCancelledException {
        this.executeMessage(message, true, -1);
    }

    /**
     * Execute the layout message for the current process.
     * @see #executeMessage(LayoutMessage, LayoutProcessId, boolean, int)
     */
    public void executeMessage(LayoutMessage message, boolean logErrors, int timeoutSec) throws PluginException, UserCancelledException {
        // Messages without an explicit process need currentProcessId to be set first; the
        // assertion only checks this when assertions are enabled.
        assert currentProcessId != null : "cannot execute LayoutMessage: currentProcessId not set";
        this.executeMessage(message, this.currentProcessId, logErrors, timeoutSec);
    }
}
