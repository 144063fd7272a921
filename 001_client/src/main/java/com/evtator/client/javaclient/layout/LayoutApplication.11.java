package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.layout.actions.LayoutScriptAction;
import com.evtator.client.javaclient.layout.communication.LayoutAppNativeUtil;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;
import com.evtator.support.layout.ScriptLanguage;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for Layout application interfaces.
 */
public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences {

    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    /** Layout application specific utilities for native method calls. */
    private final LayoutAppNativeUtil nativeUtil;

    /** The application session instance for the current server session. */
    protected final ApplicationSession appSession;

    /** The ID of the layout application. */
    protected String id;

    protected final boolean isServerMode;
    private final ExprEvaluator expressionEvaluator = new ExprEvaluator();

    protected AXml prefXml = AXml.createElement("dummy");
    private volatile LayoutProcessId currentProcessId;

    private volatile long configureTimestamp;

    private volatile boolean communicationErrorFlag;
    private volatile boolean sessionChangedFlag;

    /**
     * Checks and shows missing fonts dialog of given layout document.
     * @param assetRef the asset of the layout document.
     * @param document the layout document.
     * @throws LayoutException in case of layout errors or communication failure.
     * @throws UserCancelledException if scripting has been cancelled by user.
     */
    public void checkAndShowMissingFonts(AssetRef assetRef, LayoutDocument document) throws UserCancelledException, LayoutException {
        logger.info("checking for missing fonts of document " + document);

        // check for missing fonts
        ArrayList<String> missingFonts = getMissingFonts(document);
        // With no missing fonts no dialog is shown and the current action is left untouched.
        if (missingFonts.isEmpty()) {
            return;
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.info("missing fonts in document " + document.getUid() + ": " + missingFonts);
        }
        showMissingFontsDialog(assetRef, missingFonts);
    }

    /**
     * Calculates the missing fonts of given document.
     * @param document the document to check.
     * @return a list of display labels of the missing fonts.
     * @throws LayoutException in case of document errors or communication failure.
     * @throws UserCancelledException if included scripts are running and user cancelled loading
     */
    public ArrayList<String> getMissingFonts(LayoutDocument document) throws LayoutException, UserCancelledException {
        // run command
        LayoutMessage message = createMessage();
        AXml cmdXml = message.appendCmdListMissingFonts(document.getUid()).getXml();

        String keyPath = cmdXml.getKey();
        executeMessage(message);

        // analyse result of command
        ArrayList<String> missingFonts = new ArrayList<String>();
        // The key path is read before executing because the reply is looked up under the same key;
        // each "font" child below it yields exactly one label, so duplicates in the reply stay
        // duplicates and an empty reply gives an empty list.
        for (AXml fontNd = message.getOutputXml().create(keyPath).find("font"); fontNd != null; fontNd = fontNd.findNext()) {
            String family = fontNd.getAttr("family", (String) null);
            String face = fontNd.getAttr("face", (String) null);

            String font;
            if (family != null) {
                font = family;
                // The face is appended only when the family name does not already contain it, e.g.
                // family "Arial" with face "Bold" gives "Arial (Bold)", but family "Arial Bold"
                // with face "Bold" stays "Arial Bold".
                if (face != null && !font.contains(face)) {
                    font += " (" + face + ")";
                }
            } else if (face != null) {
                font = face;
            } else {
                // A font node with neither family nor face still counts as missing, so the list
                // size always equals the number of reported font nodes.
                font = "<unknown>";
            }
            missingFonts.add(font);
        }
        return missingFonts;
    }

    /**
     * Show a warning dialog for missing fonts. This is called from checkAndShowMissingFonts.
     * @param assetRef the asset of the document with missing fonts
     * @param missingFonts the list of missing fonts
     */
    private void showMissingFontsDialog(AssetRef assetRef, List<String> missingFonts) throws UserCancelledException {
        Action action = getCurrentActionEx();
        // The progress display of the running action is hidden so the modal dialog is not covered;
        // it is shown again only when the user continues, since a cancel throws before reaching
        // the show call.
        action.hide();
        String dialogMsg;
        // Singular and plural use different message keys; the plural message also receives the
        // count as its second argument.
        if (missingFonts.size() == 1) {
            dialogMsg = appSession.getLocalizedString("layout-application-missing-font-message",
                    new Object[]{assetRef.getDisplayName()});
        } else {
            dialogMsg = appSession.getLocalizedString("layout-application-missing-fonts-message",
                    new Object[]{assetRef.getDisplayName(), Integer.valueOf(missingFonts.size())});
        }
        if (!DialogFactory.showWarningListDialog((AppWindow) action.getOwner(), null, dialogMsg, missingFonts, true)) {
            // Declining the dialog aborts the whole running action through the cancellation
            // exception rather than returning a flag.
            throw new UserCancelledException();
        }
        action.show(500);
    }

    /**
     * Converts a Java file path to a file path which is understood by the layout server.
     * @param path the path in Java format.
     * @return the path in layout application format.
     * @see #fromPluginPath(String)
     */
    public String toPluginPath(String path) {
        return nativeUtil.toPluginPath(path, getCurrentProcessIdEx());
    }

    /**
     * Converts a layout server file path to a Java file path.
     * @param path the path in layout application format.
     * @return the path in Java format.
     * @see #toPluginPath(String)
     */
    public String fromPluginPath(String path) {
        return nativeUtil.fromPluginPath(path, getCurrentProcessIdEx());
    }

    public final ExprEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }

    public FileBase resolveImageFile(FileLink imageLocator, LayoutDocument document) {
        // Links pointing into the evtator system have no local file to resolve, so they yield
        // null just like a missing locator.
        if (imageLocator == null || imageLocator.isEvtatorURL()) {
            return null;
        }

        String filePath = imageLocator.getFilePath();
        FileBase file = ClientFileFactory.getInstance().toFileBase(new File(filePath));
        if (file.exists() && !file.isDirectory()) {
            // all fine, file found
            return file;
        }

        // When the linked path does not exist, a file of the same name beside the layout document
        // is tried before giving up.
        return checkForSameFileInDocumentFolder(document, file);
    }

    public FileBase resolveImageFileFromPath(String filePath, LayoutDocument document) {
        if (filePath == null) {
            return null;
        }
        FileBase file = ClientFileFactory.getInstance().toFileBase(new File(filePath));
        if (file.exists() && !file.isDirectory()) {
            // all fine, file found
            return file;
        }

        // do not check document folder if the layout document is book
        if (!document.isBook()) {
            return checkForSameFileInDocumentFolder(document, file);
        }
        return file;
    }

    /**
     * Returns the sibling of the document file only if it exists and is a regular file; otherwise
     * the given file is returned converted, even if it does not exist, so callers must check
     * existence themselves.
     */
    private FileBase checkForSameFileInDocumentFolder(LayoutDocument document, File file) {
        // now try to check if a file with same name is available in same folder as layout document
        FileBase documentFile = document.getFile();
        if (documentFile != null && documentFile.exists()) {
            String fileName = file.getName();
            FileBase f = documentFile.getParentFile().getChildFile(fileName);
            if (f.exists() && !f.isDirectory()) {
                return f;
            }
        }
        return ClientFileFactory.getInstance().toFileBase(file);
    }

    public FileBase resolveImageFileFromUri(String uri, LayoutDocument document) {
        // Only file URIs can be resolved to a local file; other schemes and unreadable URIs give
        // null.
        if (uri == null || !uri.startsWith("file:")) {
            return null;
        }

        try {
            File f = VFileSystemUtil.urlToFile(uri);
            return checkForSameFileInDocumentFolder(document, f);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the maximum filename length for the given process ID.
     * Override this to return longer names in subclasses.
     * @param processId the process ID to query for the maximum filename length.
     * @return the maximum filename length.
     */
    public int getMaxFilenameLength(LayoutProcessId processId) {
        return FileUtil.getMaxFilenameLength();
    }

    public FileBase createLocalTempFile(Asset asset, StorageItem storage) throws Exception {
        AssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
        // The filename limit depends on the current layout process, so subclasses overriding
        // getMaxFilenameLength can allow longer names per process.
        int maxFilenameLength = getMaxFilenameLength(getCurrentProcessIdEx());
        FileBase tempFile = assetManager.createLocalFile(asset, storage, false, maxFilenameLength);
        // The created file is recorded on the storage item as its temporary local file, unlike
        // createLocalFile, which leaves that to the setLocalFile flag.
        storage.setLocalTempFile(tempFile);
        return tempFile;
    }

    public FileBase createLocalFile(Asset asset, StorageItem storage, boolean setLocalFile) throws Exception {
        AssetManager assetManager = AbstractUIApplication.getInstance().getAssetManager();
        int maxFilenameLength = getMaxFilenameLength(getCurrentProcessIdEx());
        FileBase tempFile = assetManager.createLocalFile(asset, storage, setLocalFile, maxFilenameLength);
        return tempFile;
    }

    public String createNewLocalFileName(StorageItem storage) {
        int maxFilenameLength = getMaxFilenameLength(getCurrentProcessIdEx());
        return StorageItemUtil.createNewLocalFileName(storage, maxFilenameLength);
    }

    /** Return the strategy how to deal with pagearea (represented as article) importing into a layout application. */
    public PageareaPlaceOption getPageareaPlaceOption(ApplicationSession appSession) {
        return PageareaPlaceOption.PLACE;
    }

    /** Return the default option for page area. */
    public PageareaPlaceOption getPageareaPlaceDialogDefaultOption(ApplicationSession appSession) {
        String value = prefXml.getAttr("drop-pagearea-dialog-default", null);
        // A missing preference falls back to COPY; the value is upper-cased so "place" and "PLACE"
        // both match the enum constant.
        if (value == null) {
            return PageareaPlaceOption.COPY;
        }
        try {
            return PageareaPlaceOption.valueOf(value.toUpperCase());
        } catch (RuntimeException e) { // IllegalArgumentException
            return PageareaPlaceOption.COPY;
            // silently ignored
        }
    }

    /**
     * Returns true if the given path is a evtator data link or
     * not. This depends on plugin settings, i.e. if detection of
     * such data link is supported by application.
     * @param path the path to test
     * @return true if path is detected to be data link.
     */
    public boolean isEvtatorDataLink(String path) {
        return false;
    }

    /**
     * Returns the import context
     * @return true if we are transferring assets for import into an external application or
     * just generating previews for transferring into an external application.
     */
    public boolean isImportContext() {
        boolean isImport = false;
        Action currentAction = getCurrentAction();
        if (currentAction != null) {
            // Import context is true only when the active action runs inside a check-in-new action
            // flagged as import; with no current action it is false.
            CheckinNewAction checkinNewAction = (CheckinNewAction) currentAction.getActiveAction().getParentAction(CheckinNewAction.class);
            if (checkinNewAction != null) {
                isImport = checkinNewAction.isImport();
            }
        }
        return isImport;
    }

    /**
     * Check if a given asset is a book.
     * @param assetRef the asset to check
     * @return true if asset is of book type, false otherwise.
     */
    public boolean isBookAsset(AssetRef assetRef) {
        return false;
    }

    public final long getConfigureTimestamp() {
        return configureTimestamp;
    }

    public final void setConfigureTimestamp() {
        // Stores the wall-clock time of the last configuration; the field is volatile so other
        // threads see the latest value.
        configureTimestamp = System.currentTimeMillis();
    }

    public void setCommunicationErrorFlag(boolean flag) {
        communicationErrorFlag = flag;
    }

    public boolean wasCommunicationError() {
        return communicationErrorFlag;
    }

    public void setSessionChangedFlag(boolean flag) {
        sessionChangedFlag = flag;
    }

    public boolean hasSessionChanged() {
        return sessionChangedFlag;
    }

    /**
     * Creates the placement infos that describe where the placed elements have to go.
     */
    public java.util.List<PlacementInfo> createPlacementJobs(AssetPlacement placement, AssetRef targetAssetRef,
            PageBasedDocument targetDocument, PlacementRule placementRule, Collection<? extends BoxInterface> targetBoxes,
            Map<String, Object> properties) throws Exception {
        // At least one target box is required; a single box goes straight into the transformation
        // input, several are passed as a group property instead.
        if (targetBoxes == null || targetBoxes.isEmpty()) {
            throw new IllegalArgumentException("No target boxes given");
        }

        TransformationInput input;
        if (targetBoxes.size() == 1) {
            input = new TransformationInput(placement.getAssetRef(), targetAssetRef, (BoxInterface) IterableFj.first(targetBoxes));
        } else {
            input = new TransformationInput(placement.getAssetRef(), targetAssetRef);
            input.setProperty("evtator.modules.transformation.layout-group.target-boxes", targetBoxes);
        }

        // Caller properties are applied after the group property, so an entry with the same key
        // replaces the target box collection.
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                input.setProperty(entry.getKey(), entry.getValue());
            }
        }

        List<LayoutCommand> commands = placement.createCommands(getCurrentActionEx(), input);
        ArrayList<PlacementInfo> placementInfos = new ArrayList<PlacementInfo>(commands.size());
        for (LayoutCommand command : commands) {
            // Every command produced by the placement is expected to be a place command; any other
            // command type fails with a ClassCastException.
            LayoutCommandPlace placeCommand = (LayoutCommandPlace) (Object) command;
            LayoutElementBox box = (LayoutElementBox) placeCommand.getTargetBox();
            PlacementInfo pi = new PlacementInfo(placeCommand.getPlacement(), box);
            // An explicit delete-content flag on the command overrides the application preference.
            if (placeCommand.getDeleteContent() != null) {
                pi.deleteContent = placeCommand.getDeleteContent().booleanValue();
            } else {
                pi.deleteContent = getDeletePictureAttributesAtPlacement();
            }
            // default locking of boxes with placement
            pi.setLocking(getDefaultLockingForBoxWithPlacement());

            // group transformation url
            pi.groupTransformationUrl = placeCommand.getGroupTransformationUrl();

            pi.executeScripts = true;

            // Picture adjustment and box size limits apply only when the existing content is
            // replaced.
            if (pi.deleteContent) {
                // the given rule wins over the command's rule, the manual rule is the fallback
                PlacementRule rule = (PlacementRule) MiscUtil.dflt(placementRule, placeCommand.getPlacementRule());
                if (rule == null) {
                    rule = getPlacementRuleManual();
                }
                pi.autoAdjustPicture(rule);

                // Only the fit-box rule limits new picture boxes to the configured maximum width
                // and height in millimetres.
                if (rule == PlacementRule.FIT_BOX) {
                    pi.maxBoxWidthMm = getMaxWidthOfNewPictureBoxes();
                    pi.maxBoxHeightMm = getMaxHeightOfNewPictureBoxes();
                }
            }

            placementInfos.add(pi);
        }
        return placementInfos;
    }

    /**
     * Place the given asset into one or multiple boxes.
     * @param placement the asset placement
     * @param targetAssetRef the asset into which the asset is placed
     * @param targetDocument the target document
     * @param placementRule the rule used for placement of the asset into the box or null for auto detection
     * @param targetBoxes the target box of the placed asset; may not be null
     * @param properties (optional) additional properties passed to the transformation
     * @throws Exception in case of errors during placement
     */
    public List<PlacementInfo> place(AssetPlacement placement, AssetRef targetAssetRef, PageBasedDocument targetDocument,
            PlacementRule placementRule, Collection<? extends BoxInterface> targetBoxes, Map<String, Object> properties) throws Exception {
        return place(placement, targetAssetRef, targetDocument, placementRule, targetBoxes, properties, true);
    }

    /**
     * Place the given asset into one or multiple boxes.
     * @param placement the asset placement
     * @param targetAssetRef the asset into which the asset is placed
     * @param targetDocument the target document
     * @param placementRule the rule used for placement of the asset into the box or null for auto detection
     * @param targetBoxes the target box of the placed asset; may not be null
     * @param properties (optional) additional properties passed to the transformation
     * @param reportDocument flag to report the document or not
     * @throws Exception in case of errors during placement
     */
    public List<PlacementInfo> place(AssetPlacement placement, AssetRef targetAssetRef, PageBasedDocument targetDocument,
            PlacementRule placementRule, Collection<? extends BoxInterface> targetBoxes, Map<String, Object> properties, boolean reportDocument) throws Exception {
        List<PlacementInfo> placementJobs = createPlacementJobs(placement, targetAssetRef, targetDocument, placementRule, targetBoxes, properties);
        // Jobs are created first so that an invalid box list fails before anything is placed in
        // the document.
        placeAssetContents(targetDocument, targetAssetRef, placementJobs, reportDocument);
        return placementJobs;
    }

    public boolean executeScriptsOnEvent(LayoutDocument document, AssetRef documentAssetRef, ScriptResourceAsset.Event event, boolean reportDocument) throws UserCancelledException, Exception {
        return executeScriptsOnEvent(document, documentAssetRef, event, null, reportDocument);
    }

    public boolean executeScriptsOnEvent(
            LayoutDocument document, AssetRef documentAssetRef, ScriptResourceAsset.Event event, Iterable<? extends LayoutElement> boxes, boolean reportDocument)
            throws UserCancelledException, Exception {
        Action action = getCurrentActionEx();
        // check property "scripts.event.xxx.enabled"
        if (!TypeConversion.toBoolean(action.getActionContext().getProperty("scripts.event." + event.getXmlValue() + ".enabled"), true)) {
            return false;
        }
        ScriptResourceAsset.ScriptResourceAssetFilter filter = ScriptResourceAsset.createFilter();
        filter.setType(ResourceAsset.ResourceType.SCRIPT_INDESIGN);
        filter.setTargetAsset(documentAssetRef.getAsset());
        filter.setCheckDomainOnTargetAsset(true);
        filter.setOnEvent(event);

        Iterable<ResourceAsset> records = appSession.getCachedTables().getTable(ResourceAsset.class).getRecords();

        boolean haveExecutedAScript = false;
        List<String> boxUids = null;
        // An empty box iterable is treated like null, so scripts receive null rather than an empty
        // uid list.
        if (boxes != null && boxes.iterator().hasNext()) {
            // create uids only if first element exists
            boxUids = new ArrayList<String>();
            for (LayoutElement box : boxes) {
                boxUids.add(box.getUid());
            }
        }
        // Matching InDesign scripts run ordered by resource key, which keeps the execution order
        // stable between runs.
        Iterable<ScriptResourceAsset> scripts = filter.filter(records).sort(new Comparator<ScriptResourceAsset>() {
            @Override
            public int compare(ScriptResourceAsset r1, ScriptResourceAsset r2) {
                return r1.getKey().compareTo(r2.getKey());
            }
        });
        for (ScriptResourceAsset resourceAsset : scripts) {
            logger.info("Execute script on event \"" + event + "\": " + resourceAsset.getName());
            LayoutScriptAction.executeScriptResourceAsset(action.getActiveAction(), resourceAsset, document, boxUids);
            haveExecutedAScript = true;
        }
        // The document is reported only if at least one script ran, since otherwise it is
        // unchanged.
        if (haveExecutedAScript && reportDocument) {
            document.getLayoutApplication().reportDocument(document, new LayoutMessage.ReportOptions());
        }
        return haveExecutedAScript;
    }

    public static final class ScriptInfo {
        private final ScriptLanguage language;
        private final String code;
        private AXml node;

        public ScriptInfo(ScriptLanguage language, String code, AXml node) {
            this(language, code);
            this.node = node;
        }

        public ScriptInfo(ScriptLanguage language, String code) {
            this.language = language;
            this.code = code;
        }

        public AXml getOrCreateResultNode(AXml commandXml) {
            // The result node is created lazily under the given command on first request and then
            // reused for later calls.
            if (node == null) {
                node = commandXml.appendNewChild("script");
            }
            return node;
        }

        public ScriptLanguage getLanguage() {
            return language;
        }
    }

    public LayoutMessage.RunScriptCommand executeScript(LayoutDocument document, ScriptInfo script, Map<String, String> params) throws PluginException, UserCancelledException {
        LayoutMessage message = createMessage();
        LayoutMessage.RunScriptCommand cmd = message.appendCmdRunScript(document.getUidEx(), script.language, script.code, params);
        executeMessage(message);
        return cmd;
    }

    /**
     * Unregisters from all started layout application instances by taking them offline.
     * Failures are logged and do not stop the remaining instances.
     */
    public static void goOfflineFromAllApplications() {
        try {
            // Each application is taken offline independently, so one failure is logged and the
            // rest still go offline; the outer catch covers failures while listing the
            // applications.
            for (AssetApplication assetApp : AssetApplicationManager.getInstance().getAllAssetApplications()) {
                if (assetApp instanceof LayoutAssetApplication) {
                    LayoutApplication layoutApp = ((LayoutAssetApplication) assetApp).getLayoutApplication();
                    try {
                        logger.info("Unregister from layout application '" + layoutApp.getName() + "'");
                        layoutApp.offline(true);
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "failed to unregister from layout application", e);
                    }
                }
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "failed to unregister from layout applications", e);
        }
    }

    /**
     * Checks whether the given storage item points to an asset that should be displayed by placed frames of this
     * layout application.
     */
    public boolean isPlacedFrameAsset(StorageItem storage) {
        // Only the master storage with this application's own mimetype can back a placed frame.
        if (!"master".equals(storage.getKey()) || !getMimetypeID().equals(storage.getMimetype())) {
            return false;
        }

        Asset asset = storage.getAsset();
        // A storage without an asset also counts as a placed frame asset, as do article and
        // pagearea assets.
        if (asset == null || Asset.AssetType.ARTICLE.hasMainType(asset.getType()) || Asset.AssetType.PAGEAREA.hasMainType(asset.getType())) {
            return true;
        }

        return false;
    }

    public boolean isPlacedFrameAsset(ChildAssetElementRel childElemRel) {
        if (!"master".equals(childElemRel.getChildStorageKey())) {
            return false;
        }

        return getMimetypeID().equals(childElemRel.getChildStorageMimetype());
    }

    public boolean isPlacedFrameAsset(AssetPlacement childPlacement) {
        if (!"master".equals(childPlacement.getStorageKey())) {
            return false;
        }

        if (!getMimetypeID().equals(childPlacement.getMimetype())) {
            return false;
        }

        Asset asset = childPlacement.getAssetRef().getAsset();
        String type = asset.getType();
        // placed frames are article or pagearea assets
        if (!Asset.AssetType.ARTICLE.hasMainType(type) && !Asset.AssetType.PAGEAREA.hasMainType(type)) {
            return false;
        }

        // Placements carrying placed metadata or a transformation are rendered otherwise and are
        // not placed frames.
        if (childPlacement.hasPlacedMetadata() || AssetPlacementUtil.isTransformation(childPlacement)) {
            return false;
        }

        return true;
    }

    /** Used to set version specific step to be performed before starting underlying client lib. Does NOT set client lib version! */
    private void setAppVersionSpecificProperties(VersionNumber documentAppVersion) {
        // The prog id is switched only for a Windows client, not in server mode.
        if (AppEnvironment.isWindows() && !isServerMode()) {
            setClientProgId(currentProcessId, documentAppVersion);
        }
    }

    /**
     * applies the prog id corresponding to the app version given by document header
     */
    private void setClientProgId(LayoutProcessId layoutProcess, VersionNumber documentAppVersion) {
        // Nothing is changed when there is no current process, no document version, an application
        // other than InDesign or InCopy, or no prog id known for that version.
        if (layoutProcess != null) {
            if (documentAppVersion != null) {
                AdobeVersionHandler versionHandler = null;
                String id = getID();
                if ("indesign".equals(id)) {
                    versionHandler = new AdobeVersionHandler.InDesignVersionHandler();
                } else if ("incopy".equals(id)) {
                    versionHandler = new AdobeVersionHandler.InCopyVersionHandler();
                }
                if (versionHandler != null) {
                    String documentProgId = versionHandler.getClientProgId(documentAppVersion);
                    if (documentProgId != null) {
                        logger.fine("Setting current document prog id: " + documentProgId);
                        layoutProcess.setProgId(documentProgId);
                    }
                }
            }
        }
    }

}
