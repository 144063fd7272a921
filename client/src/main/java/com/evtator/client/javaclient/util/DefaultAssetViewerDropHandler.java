/*
 * Handles drops onto an asset viewer window, and handleDrop is the entry point. It returns early
 * when the session is offline, when there is no drop window or when there is no transferable;
 * otherwise it raises the window and tries the payload kinds in a fixed order. That order is
 * template node, asset tree transferable, asset XML, readable files (otherwise URLs), and finally
 * evtator-asset search URIs. A single file replaces the drop asset's storage or is imported as a
 * new asset, several files open the import window, and URLs become web-page assets that are
 * checked in together. All handlers share the inherited dropWindow and queryComponent, and the
 * enabledDropFiles flag gates the file path.
 */
package com.evtator.client.javaclient.util;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.javaclient.assetquery2.AssetQueryEvents;
import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.importwindow.AssetImporter;
import com.evtator.client.javaclient.importwindow.ImportWindow;
import com.evtator.client.javaclient.uiactions.AssetReplaceStorageUIAction;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.ItemInfo;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AbstractAssetRelCreator;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.DirectedAssetRelType;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.template.ApplyTemplateAction;
import com.evtator.client.support.template.TemplateCallbackHandler;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.dnd.FlavorUtil;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import de.wim.outldd.OutlookDD;

import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DefaultAssetViewerDropHandler extends AssetViewerDropHandler {

    
    private static final Logger logger = Logger.getLogger(DefaultAssetViewerDropHandler.class.getName());  
    
    /**
     * When false, handleDroppedFiles returns at once, so dropped files are ignored; the flag
     * starts true and only setEnabledDropFiles changes it.
     */
    private boolean enabledDropFiles = true;
    
    /**
     * Leaves the inherited drop window and query component to the superclass defaults; handleDrop
     * logs and ignores any drop while dropWindow is null.
     */
    public DefaultAssetViewerDropHandler() {

    }
    
    /**
     * The superclass keeps both arguments as dropWindow and queryComponent, which every handler
     * below reads.
     */
    public DefaultAssetViewerDropHandler(AppWindow dropWindow, AssetQueryComponent queryComponent) {
        super (dropWindow, queryComponent);
    }

    public void setEnabledDropFiles (boolean enabled) {
        this.enabledDropFiles = enabled;
    }
    
    /**
     * Check for a navigation or template action.
     * 
     * @return true if an action was handled
     */
    private boolean checkAndHandleNavigationAction(final Transferable transferable, final AssetRef dropAssetRef, 
            final ApplicationSession appSession, final boolean optionModifier) {
        
        // checkout asset template
        if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)) {
            
            // The template is applied asynchronously, and true is returned right after start. As a
            // result, handleDrop stops checking other flavors even if loading the template asset
            // later fails.
            AsyncUIAction action = new AsyncUIAction(this.dropWindow, "Apply template") {
                @Override
                protected void execute() throws UserCancelledException, Throwable {
                    
                    long assetId = TemplateUtil.getTransferredAssetId(transferable);
                    // Load full asset!
                    final AssetRef dragAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, assetId, 0);
                    // A template asset that can't be loaded ends the action silently, with nothing
                    // applied.
                    if (dragAssetRef == null)
                        return;
        
                    // default relation type
                    DirectedAssetRelType assetRelInfo = new DirectedAssetRelType(AssetTyping.AssetRelSubType.USER, false);
                
                    // Try to get defined relation types
                    AssetRelCreator assetRelCreator = new AssetRelCreator(DefaultAssetViewerDropHandler.this.dropWindow);              
                    // Relation options are only asked for when there is a drop target, so a drop
                    // on empty space keeps the USER default.
                    List<ItemInfo<DirectedAssetRelType>> options = null;
                    if (dropAssetRef != null)
                        options = assetRelCreator.getOptionList(Collections.singletonList(dragAssetRef), dropAssetRef, null);
                    // A null or empty option list keeps the default; for example, options [A, B]
                    // that don't contain the USER default make A the relation type.
                    if (options != null && options.size() > 0) {
                        boolean foundDefault = false;
                        for (ItemInfo<DirectedAssetRelType> option : options) {
                            if (assetRelInfo.equals(option.item)) {
                                foundDefault = true;
                                break;
                            }
                        }
                        if (!foundDefault) 
                            assetRelInfo = options.get(0).item; // use first possibility instead
                    }
                    
                    // The loaded template, the drop target and the chosen relation type go to
                    // ApplyTemplateAction, whose callback publishes the created asset so the query
                    // component can show it under the drop target.
                    ApplyTemplateAction action = new ApplyTemplateAction(this.appSession, dragAssetRef, dropAssetRef, assetRelInfo.relType, new TemplateCallbackHandler() {
                        public void execCallback(AssetRef assetRef) throws Exception {
                            NotificationCenter.defaultInstance().publish(new AssetQueryEvents.ShowNewAssetsEvent(DefaultAssetViewerDropHandler.this.queryComponent, Collections.singleton(assetRef), dropAssetRef));
                        }
                    });
                    executeNextEx(action);
                }
            };
            action.start();
            return true;
        }
        return false;
    }

    /**
     * Checks if {@link AssetReplaceStorageUIAction} is allowed for the dropAssetRef
     */
    protected boolean isReplaceStorageAllowed(AssetRef dropAssetRef) {
        // Every target is allowed here; an override returning false keeps handleDroppedFiles from
        // enabling the replace-storage action for that target.
        return true;
    }
    
    /**
     * @param assetRelConstrOpt optionally the creation of a relation type
     * @throws UserCancelledException 
     */
    @Override
    public void handleDrop(Transferable transferable, AssetRef dropAssetRef,  
            DirectedAssetRelType assetRelConstrOpt, int dropModifiers, boolean forceSupressConfirmationDialogs, AssetViewerDropHandler.InsertPosition insertPosition) throws UserCancelledException {
        final ApplicationSession appSession = AbstractApplication.getInstance().getSession();

        // An offline session ignores the drop entirely, before the window is raised.
        if (!appSession.isOnline()) {
            return;
        }

        // Without a drop window the drop is logged and ignored.
        if (dropWindow == null) {
            logger.warning("Drop not possible: not on AppWindow");
            return;
        }
        logger.finer("Drop modifiers: " + dropModifiers);
        // The older *_MASK constants and the extended *_DOWN_MASK constants are different bits, so
        // both are tested. Only Ctrl-down is passed on; the rest are just logged.
        boolean isShiftModifier = (dropModifiers & InputEvent.SHIFT_MASK) != 0;
        boolean isShiftDownModifier = (dropModifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        boolean isCtrlModifier = (dropModifiers & InputEvent.CTRL_MASK) != 0;
        boolean isCtrlDownModifier = (dropModifiers & InputEvent.CTRL_DOWN_MASK) != 0;
        boolean isAltModifier = (dropModifiers & InputEvent.ALT_MASK) != 0;
        boolean isAltDownModifier = (dropModifiers & InputEvent.ALT_DOWN_MASK) != 0;
        boolean isMetaModifier = (dropModifiers & InputEvent.META_MASK) != 0;
        boolean isMetaDownModifier = (dropModifiers & InputEvent.META_DOWN_MASK) != 0;
        logger.finer("Shift: " + isShiftModifier + ", ShiftDown:" + isShiftDownModifier);
        logger.finer("Ctrl: " + isCtrlModifier + ", CtrlDown: " + isCtrlDownModifier);
        logger.finer("Alt: " + isAltModifier + ", AltDown: " + isAltDownModifier);
        logger.finer("Meta: " + isMetaModifier + ", MetaDown: " + isMetaDownModifier);

        // ensures window is not minimized.
        Window window = dropWindow.getWindowComponent();
        // Raising the window happens before the null check on the transferable, so even an empty
        // drop brings the window forward.
        window.toFront();
        window.setVisible(true);

        if (transferable == null)
        {
            logger.finer("- transferable is null");
            return;
        }
        
        AppWindowBase originatingWindow = null;
        
        if (checkAndHandleNavigationAction(transferable, dropAssetRef, appSession, isCtrlDownModifier))
            return;
        
        AssetTransferable assetQueryTransferable = JavaClientFlavorUtil.getAssetQueryTransferable(transferable);
        if (assetQueryTransferable != null)
        {
            originatingWindow = assetQueryTransferable.getWindow();
        }
        
        AbstractAssetRelCreator.RelCreatorOptions options = new AbstractAssetRelCreator.RelCreatorOptions();
        options.assetRelConstrOpt = assetRelConstrOpt;
        // Dialogs are suppressed when the caller forces it, or when
        // JavaClientApplication.doConfirmAction says the given modifiers need no confirmation.
        options.suppressDialogs = forceSupressConfirmationDialogs || !JavaClientApplication.doConfirmAction(dropModifiers); 
        
        // Examine the transfer and create the assets
        // ----- Drop of AssetTreeNodeFlavor object ----------------
        if (assetQueryTransferable != null)
        {
            // Transfer of AssetTreeNodeFlavor object
            logger.finer("Transfer of AssetTreeNodeFlavor object");
            // Each asset element is looked up in the session's asset registry; unregistered ones
            // are logged and skipped, so the list may be shorter than the XML or even empty.
            AXml xml = assetQueryTransferable.getXml();
            List<AssetRef> dragAssetRefList = new ArrayList<AssetRef>();
            // For every assets
            for (AXml assetXml = xml.find("asset"); assetXml != null; assetXml = assetXml.findNext("asset"))
            {
                // Find the registered asset
                AssetCacheKey assetPrimKey = AssetCacheKey.createFromXml(assetXml);
                AssetRef childAssetRef = appSession.getAssetRegistry().getRegAsset(assetPrimKey);
                if (childAssetRef != null)
                    dragAssetRefList.add(childAssetRef);
                else
                    logger.warning("Can't find registered asset (" + assetPrimKey + ")");
            }
            // The selection nodes travel with the assets into handleDroppedAssets, unlike the
            // plain XML branch below, which passes null.
            AssetSelectionNode[] assetSelectionNodes = assetQueryTransferable.getAssetSelectionNodes();
            AssetRelCreator assetRelCreator = new AssetRelCreator(dropWindow);
            assetRelCreator.handleDroppedAssets(dragAssetRefList, assetSelectionNodes, dropAssetRef, options);
            return;
        }
        
        // ----- Drop of AXml object ---------------------------------------------
        // A transfer from an AssetData node
        AXml dropXml = FlavorUtil.getTransferXml(transferable);
        if (dropXml != null)
        {
             // Same registry lookup as the asset tree branch, written as a while loop over the
             // asset elements.
             List<AssetRef> dragAssetRefList = new ArrayList<AssetRef>();
            // For every asset
            AXml assetXml = dropXml.find("asset");
            while (assetXml != null)
            {
                // Find the registered asset
                AssetCacheKey assetPrimKey = AssetCacheKey.createFromXml(assetXml);
                AssetRef childAssetRef = appSession.getAssetRegistry().getRegAsset(assetPrimKey);
                if (childAssetRef != null)
                    dragAssetRefList.add(childAssetRef);
                else
                    logger.warning("Can't find registered asset (" + assetPrimKey + ")");
                assetXml = assetXml.findNext("asset");
            }
            AssetRelCreator assetRelCreator = new AssetRelCreator(dropWindow);
            assetRelCreator.handleDroppedAssets(dragAssetRefList, (AssetSelectionNode[])null, dropAssetRef, options);
            return;
        }

        // ----- Drop of file objects ----------------------------------------------
        // Outlook drag data is only considered on Windows
        FileBase[] dropFiles = FlavorUtil.getTransferFiles(transferable, AppEnvironment.isWindows() && OutlookDD.isDataAvail());
        // Files are only handled when at least one entry is readable. This branch returns, so the
        // search-URI check below runs only for URL drops or drops with neither files nor URLs.
        if (isValidDropFiles(dropFiles))
        {
            handleDroppedFiles(appSession, dropAssetRef, dropFiles, originatingWindow, options.suppressDialogs);
            return;
        }
        else
        {
            // ----- Drop of URL objects ----------------------------------------------
            URL[] dropURLs = FlavorUtil.getTransferURLs(transferable);
            // After URLs are checked in there is no return, so the same transferable can also
            // trigger a search below.
            if (dropURLs != null && dropURLs.length > 0)
            {
                handleDroppedURLs(appSession, dropAssetRef, dropURLs, originatingWindow);
            }
        }
        // ----- Drop of asset search URIs ----------------------------------------------
        List<Long> searchAssetIDs = JavaClientFlavorUtil.getSearchAssetIds(transferable);
        if (searchAssetIDs != null && searchAssetIDs.size() > 0)
        {
            // Builds one OR node holding an asset.id condition per ID, so IDs 7 and 9 give id=7 OR
            // id=9.
            XMLAssetQuery query = new XMLAssetQuery();
            Xml orNode = query.createOr();
            for (Long assetId : searchAssetIDs) query.addCondition(orNode, "evtator:asset.id", assetId);
            
            // The query replaces the results of the current query component if there is one;
            // otherwise it opens in a new query window.
            if (this.queryComponent != null) 
                this.queryComponent.getAssetTableModel().executeQuery(query);
            else 
                AssetQueryWindow4.openNewQuery(query, dropWindow, false);
        }

    }

    /**
     * For files drop on an asset. Depending on number of files and other drop parameters, one of the following actions occurs
     * <br>A) One file: unless dialogs are suppressed, a dialog is offered, asking for replace or create asset
     * <br>B) Multiple files: the import window appears
     */
    
    protected void handleDroppedFiles(ApplicationSession appSession, AssetRef dropAssetRef, FileBase[] dropFiles, AppWindowBase originatingWindow, boolean suppressReplaceDialogs) throws UserCancelledException {
        
        if (!this.enabledDropFiles) {
            return;
        }

        // keep only files under the size limit
        FileBase[] filesUnderSizeLimit = UIUtilities.checkFileSizes(dropFiles);
        // checkFileSizes leaves only files within the size limit; if none remain, the drop is
        // aborted with a UserCancelledException.
        if ((filesUnderSizeLimit == null) || (filesUnderSizeLimit.length == 0)) {
            throw new UserCancelledException(false);
        }

        boolean canCheckinNew = AssetPermissionManager.getPermissionCheckinNew();

        // Only when exactly one file remains and AssetImporter treats it as a single file is
        // replace-or-import offered; any other case goes to the import window branch.
        if (filesUnderSizeLimit.length == 1 && AssetImporter.isSingleFile(filesUnderSizeLimit[0]))
        {
            if (dropAssetRef != null && !suppressReplaceDialogs)
            {
                // The action is enabled and given the target and file before its enabled state is
                // read. canReplaceStorages therefore reflects the action's own check for this
                // target and file.
                AssetReplaceStorageUIAction replaceStorageUIAction = (AssetReplaceStorageUIAction)this.dropWindow.getUIAction("asset-replacestorage");
                boolean canReplaceStorages = false;
                if (isReplaceStorageAllowed(dropAssetRef) && replaceStorageUIAction != null) {
                    replaceStorageUIAction.enableAction(true);
                    replaceStorageUIAction.setParameter(dropAssetRef, filesUnderSizeLimit[0]);
                    canReplaceStorages = replaceStorageUIAction.isEnabled();
                } 

                // With both rights the user chooses. Cancel throws, Replace runs the action and
                // returns, and New falls through to importFile.
                if (canReplaceStorages && canCheckinNew) 
                {
                    // dialog: replace or new ?
                    boolean isReplaceAction = showReplaceOrNewOptionDialog(appSession, dropAssetRef, filesUnderSizeLimit[0]);
                    if (isReplaceAction) {
                        if (replaceStorageUIAction != null) {
                            replaceStorageUIAction.actionPerformed();
                            return;
                        }
                    }
                } 
                else if (canReplaceStorages)
                {
                    // dialog: replace ?
                    showReplaceConfirmDialog(appSession, dropAssetRef, filesUnderSizeLimit[0]);
                    // Only reached after the user confirmed, because a refusal throws from
                    // showReplaceConfirmDialog.
                    replaceStorageUIAction.actionPerformed();
                    return;
                }
                // else ignore
                else if (!canCheckinNew)
                {
                    // Neither replacing nor creating is permitted, so the drop is dropped without
                    // a message.
                    return;
                }
            }
            //  checkin new
            if (!canCheckinNew) 
                return;
            // Reached when there is no drop target, when dialogs are suppressed, or when the user
            // picked New. In every case it creates a new asset, related to the target if allowed.
            importFile(filesUnderSizeLimit[0], dropAssetRef);
        }
        else
        {
            // ignore drops from the same window
            if (canCheckinNew && this.dropWindow != originatingWindow)
            {
                // The files are related to the drop asset only when a USER relation on it is
                // permitted; otherwise they are imported without a parent.
                AssetRef parentAssetRef = dropAssetRef;
                // only relate to the drop asset if a user relation is permitted
                if (!AssetPermissionManager.getPermissionAssetRel (dropAssetRef, AssetTyping.AssetRelType.USER))
                    parentAssetRef = null;
                
                // open the import window for the dropped files
                Map<String, Object> properties = new HashMap<String, Object>();
                // The import window reads these values by key when initWindow is called, so the
                // key names must match what it expects.
                properties.put ("parentAssetRef", parentAssetRef);
                properties.put ("dropFiles", filesUnderSizeLimit);
                properties.put ("parentComponent", this.queryComponent);
                
                ImportWindow importWindow = new ImportWindow();
                importWindow.initWindow(properties);              
                importWindow.showWindow();
            }
        }
    }

    /** 
     * Is there really something we could handle?
     */
    protected boolean isValidDropFiles(FileBase[] files) {
        // Returns true as soon as one entry is a readable file or directory; for example, [null,
        // unreadable file, readable folder] gives true, while all-null or all-unreadable gives
        // false.
        if (files == null || files.length == 0)
            return false;
        for (FileBase file : files) {
            if (file!=null && file.canRead()) {
                if (file.isDirectory() || file.isFile())
                    return true;
            }
        }
        return false;
    }
    
    protected void handleDroppedURLs(ApplicationSession appSession, AssetRef dropAssetRef, URL[] dropURLs, AppWindowBase originatingWindow) {
        // Without the check-in-new right, URL drops are ignored without a message.
        boolean canCheckinNew = AssetPermissionManager.getPermissionCheckinNew();

        if (!canCheckinNew) {
            return;
        }
        
        AssetRef parentAssetRef = dropAssetRef;
        // only relate to the drop asset if a user relation is permitted
        if (!AssetPermissionManager.getPermissionAssetRel (dropAssetRef, AssetTyping.AssetRelType.USER))
            parentAssetRef = null;

        List<AssetRef> assetRefList = MiscUtil.newArrayList();
        // Every URL becomes a web-page asset whose application is the default recorded for that
        // type in the cached type definitions.
        Asset.AssetType assetType = Asset.AssetType.WEB_PAGE;
        AssetTypedef assetTypeDef = appSession.getCachedTables().getTable(AssetTypedef.class).getEntry(AssetTypedef.newPk(assetType.getDBValue()));
        String assetApp = assetTypeDef.getDefApplication(); // get it from asset type        
        
        // One temporary asset is made per URL, with the URL string used both as the name and as
        // the evtator:url feature value.
        for (URL url : dropURLs) {
            // create the temp asset
            AssetRef assetRef = AssetFactory.createTempAsset(appSession, assetApp, 
                    assetType.getDBValue(), parentAssetRef);
            // set the resource
            assetRef.getAsset().setName(url.toString());
            String urlFeatureKey = "evtator:url";
            AssetFeature assetFeature = assetRef.getAsset().struct().getAssetFeature(urlFeatureKey);
            // The feature is created only if the temporary asset doesn't already have one, so an
            // existing feature is overwritten rather than duplicated.
            if (assetFeature == null)
                assetFeature = assetRef.struct().createAssetFeature(urlFeatureKey);
            assetFeature.setValueString(url.toString());
            // The parent relation type comes from the parent's actual application, so it can
            // differ between drop targets.
            if (parentAssetRef != null) {
                AssetApplication parentAssetApplication = AssetApplicationManager.getInstance().getAssetApplication(parentAssetRef.getAsset().getActualApplication());
                // create parent asset rel
                assetRef.getAsset().struct().createOrGetParentAssetRel(parentAssetRef.getAsset(), 
                        parentAssetApplication.getDefaultChildRelationType());
            }
            // add it to list of asset refs
            assetRefList.add(assetRef);
        }
        // check in
        AssetRef[] assetRefs = assetRefList.toArray(new AssetRef[assetRefList.size()]);
        // All URL assets are checked in by one action, run with the drop window's progress dialog
        // and default state listener.
        CheckinNewAction action = CheckinNewAction.createInstance(appSession, parentAssetRef, assetRefs, null, false, true);
        action.setOwner(this.dropWindow);
        action.setActionController(AbstractUIApplication.getInstance().getActionController());
        ActionManager.execute(action, this.dropWindow.getProgressDialog(action), this.dropWindow.getDefaultActionStateListener());
        
    }

    /**
     * Import file as Object, add relation.
     */
    protected void importFile(FileBase file, final AssetRef dropAssetRef) {
        final ApplicationSession appSession = this.dropWindow.getSession();
        // the parent asset
        final AssetRef parentAssetRef;
        // default relation type
        final AssetTyping.AssetRelType assetRelType = AssetTyping.AssetRelType.USER;
        // Same rule as for URLs and multi-file drops: the drop asset becomes the parent only if a
        // USER relation on it is permitted.
        if (AssetPermissionManager.getPermissionAssetRel(dropAssetRef, assetRelType))
            parentAssetRef = dropAssetRef;
        else
            parentAssetRef = null;

        // The importer is set up with no import group, the given parent, its dialog shown and a
        // progress listener, all before the async action starts it.
        ImportPreferences importParam = new ImportPreferences (appSession, true);
        final AssetImporter importer = AssetImporter.getInstance(appSession, this.dropWindow, importParam);
        importer.setDontUseImportGroup(true);
        importer.setParentAssetRef(parentAssetRef);
        importer.setShowDialog(true);
        Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(this.dropWindow, appSession.getLocalizedString("action-checkinnew-description"), false);
        importer.setProgressListener(progressDialog);
        importer.setCanKeepOpen(true);
        // Importing runs off the caller's thread. Once importFiles returns, the resulting assets
        // are published so the query component can show them under the drop target.
        AsyncUIAction action = new AsyncUIAction(this.dropWindow, appSession.getLocalizedString("action-checkinnew-description")) {
            @Override
            protected void execute() throws Throwable {
                importer.importFiles(this, new FileBase[] {file}, false, assetRelType, true);
                NotificationCenter.defaultInstance().publish(new AssetQueryEvents.ShowNewAssetsEvent(DefaultAssetViewerDropHandler.this.queryComponent, importer.getResultAssetRefs(), dropAssetRef));
            }
        };
        action.start();
    }

    /**
     * Dialog for replace or checkin new. If dropped single file.
     * @throws UserCancelledException 
     */
    protected boolean showReplaceOrNewOptionDialog(ApplicationSession appSession, AssetRef dropAssetRef, File dropFile) throws UserCancelledException {
        String title = appSession.getLocalizedString("assetquery-drop-file-title");
        String optionCancel = appSession.getLocalizedString("cancel");
        String optionReplace = appSession.getLocalizedString("replace");
        String optionNew  = appSession.getLocalizedString("new");
        
        // The == checks below compare the selected entry with these same String objects, so they
        // identify the choice and don't depend on the text.
        String options[] = {optionNew, optionReplace, optionCancel};
        String message = null;
        message = appSession.getLocalizedString("assetquery-drop-file-replace-or-new", dropFile.getName(), dropAssetRef.getDisplayName());

        int result = DialogFactory.showOptionDialog(title, message, options, optionNew, this.dropWindow.getWindowComponent());

        // A negative result (the dialog was closed) or Cancel throws. Otherwise index 1 (Replace)
        // returns true and index 0 (New) returns false.
        if (result < 0 || (optionCancel == (options[result])))
            throw new UserCancelledException();
        return (optionReplace == options[result]);        
    }

    /**
     * Replace single file storage, confirm to.
     * @throws UserCancelledException 
     */    
    protected void showReplaceConfirmDialog(ApplicationSession appSession, AssetRef dropAssetRef, File dropFile) throws UserCancelledException {
        String title = appSession.getLocalizedString("assetquery-drop-file-title");     
        String message = null;
        message = appSession.getLocalizedString("assetquery-drop-file-replace", dropFile.getName(), dropAssetRef.getDisplayName());
        // A declined confirmation throws UserCancelledException, so the caller never reaches the
        // replace step.
        if (!DialogFactory.showConfirmDialog(title, message, this.dropWindow.getWindowComponent())) {
            throw new UserCancelledException();
        }
    }
}
