package com.evtator.client.javaclient.layout;
import com.evtator.client.javaclient.layout.communication.LayoutAppCommunication;
import com.evtator.client.javaclient.layout.communication.LayoutAppCommunicationWebSocket;
import com.evtator.client.javaclient.layout.communication.LayoutAppNativeUtil;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutPreferences;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Representation of a Layout process or application, either interactive
 * or running in server mode.
 */
@SuppressWarnings("javadoc")
public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences
{
    private static final Logger logger = Logger.getLogger(LayoutApplication.class.getName());

    private static final int LOCK_WAIT_TIMEOUT = 300000;

    private static final String DEFAULT_COLOR = "Cyan";
    private static final float DEFAULT_BORDER_WIDTH = 2;

    public final static String EPS_PREVIEW_PICT = "pict";
    public final static String EPS_PREVIEW_TIFF = "tiff";
    public final static String EPS_PREVIEW_NONE = "none";

    public final static String REPORT_MINIMAL = "minimal";
    public final static String REPORT_GEOMETRY = "geometry";
    public final static String REPORT_MAXIMAL = "maximal";

    public static final int SECTION_FORMAT_NUMERIC = 0;
    
    /** current communication with the layout application, <code>null</code> if not set up. */
    private final AtomicReference<LayoutAppCommunication> layoutAppComm = new AtomicReference<LayoutAppCommunication>();

    /** application specific native methods */
    private final LayoutAppNativeUtil nativeUtil;

    protected final ApplicationSession appSession;
    protected DocumentHandler documentHandler;
    protected String id;
    protected String name;

    protected final boolean isServerMode;

    /**
     * Lock for exclusive use of the application.
     */
    final Lock lock = new Lock();
    
    /**
     * Preferences xml.
     */
    protected AXml prefXml = AXml.createElement("dummy");

    protected LayoutAllowedItem[] createEpsAllowItems;
    protected LayoutAllowedItem[] createPreviewAllowItems;
    protected LayoutAllowedItem[] createPdfAllowItems;
    protected LayoutAllowedItem[] createPdfPreviewAllowItems;
    protected LayoutAllowedItem[] createIdmlAllowItems;
    protected LayoutAllowedItem[] createXmlAllowItems;
    protected LayoutAllowedItem[] createTextPreviewAllowItems;

    /**
     * Allowed storages from the preferences, <code>null</code> if not configured.
     */
    private List<StorageDef> placeableStorageKeys;

    private boolean markPlaceholderBoxesByName;
    
    private PlacementRule placementRuleAuto;
    private PlacementRule placementRuleManual;
    private int messageTimeoutSec = 600;

    /**
     * Current layout process, <code>null</code> until initialized.
     */
    private volatile LayoutProcessId currentProcessId;

    private final ExprEvaluator expressionEvaluator = new ExprEvaluator();

    private final ArrayList<FileBase> tempFiles = new ArrayList<FileBase>();
    private final List<LayoutDocumentRestore> restoreDocuments = new LinkedList<LayoutDocumentRestore>();

    private LayoutApplicationInteractive interactiveApp;

    private volatile boolean isDisposed;

    private volatile long configureTimestamp;

    private volatile boolean communicationErrorFlag;

    private volatile boolean sessionChangedFlag;

    public static final class FailedLayoutProcesses
    {
        public final LayoutProcessId processId;
        public final Throwable ex;

        FailedLayoutProcesses(LayoutProcessId processId, Throwable ex)
        {
            this.processId = processId;
            this.ex = ex;
        }
    }

    protected LayoutApplication(String id, String name, boolean serverMode)
    {
        this(id, name, serverMode, true);
    }

    /**
     * @param id application id
     * @param name application name
     * @param serverMode true when application is used as server process
     * @param registerAsPreferencesListener true to get notified about changed user preferences
     */
    protected LayoutApplication(String id, String name, boolean serverMode, boolean registerAsPreferencesListener)
    {
        // Created first because later steps in construction may rely on the native helper.
        this.nativeUtil = LayoutAppNativeUtil.create(this);

        this.appSession = ApplicationSession.getSession();
        this.id = id;
        this.name = name;

        this.documentHandler = new DocumentHandler(this);

        this.isServerMode = serverMode;

        UserPreferences prefs = appSession.getUserPreferences();
        // Preferences are applied before the interactive part is created, so settings such as the
        // placement rules are already set when it starts.
        updatePreferences(getPreferencesElement(prefs.getXml()));
        
        // The interactive part exists only outside server mode; every access to interactiveApp
        // assumes that mode.
        if (!isServerMode)
        {
            interactiveApp = new LayoutApplicationInteractive(this);
            interactiveApp.init();
        }
        
        if (registerAsPreferencesListener)
        {
          // This registers the instance globally; dispose removes it again, so instances that
          // register must be disposed.
          AbstractApplication.getInstance().addUserPreferencesListener(this);
        }
    }

    public final void dispose()
    {
        // The flag is set first so that anything checking isDisposed during the remaining teardown
        // sees the instance as gone.
        isDisposed = true;
        AbstractApplication.getInstance().removeUserPreferencesListener(this);

        if (!isServerMode)
        {
            // Skipped in server mode because interactiveApp is never created there.
            interactiveApp.dispose();
        }
    }

    public final boolean isDisposed()
    {
        return isDisposed;
    }
    public LayoutApplicationInteractive getInteractiveApp()
    {
        return interactiveApp;
    }

    /**
     * Overwrite for applications with minimum layout plugin version requirement.
     * @return minimum layout plugin version
     */
    protected int getMinSupportedLayoutApplicationVersion()
    {
        return 0;
    }

    public LayoutAppCommunication getAndUpdateLayoutAppCommunication(LayoutProcessId processId) throws Exception
    {
        return getLayoutAppCommunication(processId, true);
    }
    
    public LayoutAppCommunication getLayoutAppCommunication(LayoutProcessId processId) throws Exception
    {
        return getLayoutAppCommunication(processId, false);
    }

    private LayoutAppCommunication getLayoutAppCommunication(LayoutProcessId processId, boolean doUpdate) throws Exception
    {
        LayoutAppCommunication comm = layoutAppComm.get();
        if (comm == null || !comm.canHandleProcess(processId))
        {
            // A new communication is created whenever none is stored or the stored one cannot
            // serve this process, and it is initialised rather than updated.
            comm = tryInitLayoutAppCommunication(LayoutAppCommunication.create(processId, this, true), processId, false);
            // Only the first successfully initialised communication is stored; a concurrent caller
            // that already set one keeps it.
            layoutAppComm.compareAndSet(null, comm);
            // If the stored communication (possibly set by another thread) can handle this process
            // it is preferred; otherwise the freshly created one is returned without being stored.
            if (layoutAppComm.get().canHandleProcess(processId))
            {
                comm = layoutAppComm.get();
            }
        }
        else if (doUpdate)
        {
            // The stored communication is refreshed in place; a fallback created on failure
            // replaces the stored one inside tryInitLayoutAppCommunication.
            comm = tryInitLayoutAppCommunication(comm, processId, true);
        }
        return comm;
    }

    private LayoutAppCommunication tryInitLayoutAppCommunication(LayoutAppCommunication comm, LayoutProcessId processId, boolean doUpdate) throws Exception
    {
        try
        {
            if (doUpdate)
            {
                comm.update();
            }
            else
            {
                comm.init();
            }
        }
        catch (Exception e)
        {
            // websocket initialization may fail, so try normal communication
            logger.log(Level.WARNING, "Failed to initialize WebSocket communication: " + e, e);
            // Only a WebSocket communication gets a fallback; any other failure is rethrown
            // unchanged.
            if (comm instanceof LayoutAppCommunicationWebSocket)
            {
                comm = LayoutAppCommunication.create(processId, this, false);
                comm.init();

                // ping the layout plugin
                LayoutMessage message = createMessage();
                message.appendCmdPing();
                // The ping goes over the non-WebSocket communication so the plugin's reply carries
                // its application and interface versions.
                comm.executeLayoutMessage(message, processId, false, -1);

                // read the current layout plugin version
                LayoutProcessId newProcessId = LayoutProcessId.createDummy();
                readApplicationAndInterfaceVersion(message, newProcessId);
                // If the plugin already meets the WebSocket minimum, the WebSocket failure has
                // another cause and the fallback is abandoned by rethrowing the original error.
                if (newProcessId.getInterfaceVersion().isGreaterOrEqual(LayoutAppCommunicationWebSocket.minPluginVersion))
                {
                    // not a problem with plugin version, rethrow error
                    throw e;
                }
                logger.info("Reverting to non WebSocket communication: " + comm.getClass().getSimpleName());
                // Only in the update path is the fallback stored here; in the init path the caller
                // stores it through compareAndSet.
                if (doUpdate)
                {
                    layoutAppComm.set(comm);
                }
            }
            else
            {
                throw e;
            }
        }
        return comm;
    }

    public void stopLayoutAppCommunication()
    {
        // The reference is cleared before stop so no other caller picks up a communication that is
        // being stopped.
        LayoutAppCommunication comm = layoutAppComm.getAndSet(null);
        if (comm != null)
        {
            comm.stop();
        }
    }

    public LayoutAppNativeUtil getNativeUtil()
    {
        return nativeUtil;
    }

    public ApplicationSession getSession()
    {
        return appSession;
    }

    public void init()
    {
        if (!isServerMode)
        {
            // Server mode leaves the process id unset; it must be given through
            // setCurrentProcessId before getCurrentProcessIdEx is used.
            this.currentProcessId = nativeUtil.getDefaultProcessId(this);
        }
    }

    public abstract LayoutProcessId.Application getApplicationType();

    public AssetManager getAssetManager()
    {
    	return (AssetManager) AbstractApplication.getInstance().getAssetManager();
    }

    /**
     * @return the current process, may be <code>null</code> if not initialized yet.
     */
    public final LayoutProcessId getCurrentProcessId()
    {
        return currentProcessId;
    }

    /**
     * @return the current process, never <code>null</code>.
     */
    public final LayoutProcessId getCurrentProcessIdEx()
    {
        if (currentProcessId == null)
        {
            throw new IllegalStateException("current processId not set in layout application " + getName());
        }
        return currentProcessId;
    }

    public final void setCurrentProcessId(LayoutProcessId currentProcessId)
    {
        this.currentProcessId = currentProcessId;
    }

    public LayoutQueryWindowController getLayoutWindowController()
    {
        // Throws NullPointerException in server mode, where interactiveApp is null.
        return interactiveApp.getLayoutWindowController();
    }

    public boolean isServerMode()
    {
        return isServerMode;
    }

    /**
     * @return <code>true</code> if the client is able to use the VFS (virtual file system).
     *         The current layout process id is checked too.
     * @see VFileSystemFactory
     */
    public boolean isVFSMode()
    {
        return isVFSMode(getCurrentProcessIdEx());
    }

    /**
     * @return <code>true</code> if the client is able to use the VFS (virtual file system)
     *         with the provided process.
     *
     * @see VFileSystemFactory
     */
    public boolean isVFSMode(LayoutProcessId processId)
    {
        // VFS needs both a file system factory and an interface version of at least 2.8.0, for
        // example 2.8.0 qualifies and 2.7.9 does not.
        return VFileSystemFactory.get() != null && processId.getInterfaceVersion().isGreaterOrEqual(2, 8, 0);
    }


    /**
     * @return <code>true</code> if the client/server communication should switch to unicode.
     */
    public abstract boolean isUTF16Communication(LayoutProcessId processId);

    /**
     * Return used preferences node.
     * @param xml base tree (of preferences)
     * @return node with preferences for this layout application.
     */
    protected abstract AXml getPreferencesElement(AXml xml);

    /**
     * @param mimetype
     * @return <code>true</code> if checkout inside is possible for the provided mimetype.
     */
    public abstract boolean isCheckoutInsidePossible(String mimetype);

    /**
     * @return evtator mimetype id. See {@link Mimetype}
     */
    public abstract String getMimetypeID();

    /**
     * @return array of supported mimetype IDs
     */
    public abstract String[] getMimetypeIDs();

    /**
     * @return preferences XML, never <code>null</code>.
     */
    public AXml getPreferencesXml()
    {
        return prefXml;
    }

    public boolean isSupportedMimetype(String mimetype)
    {
        for (String mime : getMimetypeIDs())
        {
            if (mime.equals(mimetype))
                return true;
        }
        return false;
    }

    public abstract String getMimetypeText();

    public abstract String[] getTextMimetypes();

    /**
     * @return evtator mimetype id. See {@link Mimetype}
     *      or <code>null</code> if not available/used.
     */
    public abstract String getMimetypeTextPreview();

    /**
     * @return Descriptive name of filter usually displayed in the FileChooser for exporting text
     *         for this application and mimetype.
     */
    public abstract String getTextFilterName(String mimetypeText);

    /**
     * @return Descriptive name of "XML" filter.
     */
    public String getXmlFilterName()
    {
        return null;
    }

    /**
     * @return evtator mimetype id. See {@link Mimetype}
     *      or <code>null</code> if not available/used.
     */
    public abstract String getMimetypeBook();

    public abstract boolean isSectionStartAtFirstPage();

    public abstract boolean isInlineTextPreviewPossible();

    public Mimetype getMimetype()
    {
        // The cached entry is looked up by the primary key built from getMimetypeID and may be
        // null when no entry exists.
        return (Mimetype) (Object) appSession.getCachedTables().getEntry(Mimetype.newPk(getMimetypeID()));
    }

    /**
     * @return extension for this layout application
     */
    public String getExtension()
    {
        Mimetype mimetype = getMimetype();
        if (mimetype == null)
        {
            throw new RuntimeException("mimetype not defined for layout application " + getName());
        }
        return mimetype.getExtension();
    }

    /**
     * Checks the application version.
     * @param appVersion version of application as read from process.
     * @throws LayoutException if the application version is not supported.
     */
    public abstract void checkApplicationVersion(VersionNumber appVersion) throws LayoutException;

    /**
     * @param appVersion application version
     * @return the minimum interface (plugin) version required for this application version.
     */
    public abstract VersionNumber getRequiredInterfaceVersion(VersionNumber appVersion);

    /**
     * Checks the interface (plugin) version against the version required for the application version.
     * @param appVersion application version
     * @param interfaceVersion installed interface version
     * @throws LayoutException (wrong-interface-version) if needed plugin version doesn't match.
     */
    public final void checkInterfaceVersion(VersionNumber appVersion, VersionNumber interfaceVersion) throws LayoutException
    {
        VersionNumber requiredVersion = getRequiredInterfaceVersion(appVersion);
        if (!isInterfaceVersionOk(interfaceVersion, requiredVersion))
        {
            // The message shows the application name with its version, the installed interface
            // version and the required minimum.
            throw new LayoutException("LayoutAssetApplication.wrong-interface-version",
                    "Wrong interface version of {0}: installed {1}, required >= {2}",
                    getName() + " " + appVersion, interfaceVersion, requiredVersion);
        }
    }
    
    /**
     * Checks if provided versions fit, typically bigger oder equal
     * Can be overwritten for special versions, for example Beta
     */
    protected boolean isInterfaceVersionOk(VersionNumber version, VersionNumber requiredVersion)
    {
        return version.isGreaterOrEqual(requiredVersion);
    }

    /**
     * Checks the application version matches for the given storage,
     * if not the user will be asked if this shall be continued.
     */
    public void checkAndConfirmApplicationVersion(AssetRef assetRef) throws UserCancelledException
    {
        StorageItem storage = getDocumentStorage(assetRef);
        if (storage == null)
        {
            return;
        }
        String appVersion = storage.getAppVersion();
        if (appVersion == null)
        {
            return;
        }
        // Only major and minor are compared, so for example stored "7.0" matches a running 7.0.3
        // but not 7.1.
        if (canHandleStorageAppVersion(appVersion))
        {
            return;
        }

        // query user
        VersionNumber ver1 = new VersionNumber(appVersion);
        VersionNumber ver2 = getCurrentProcessIdEx().getAppVersion();
        String verDesc1 = getStorageAppVersionDescription(ver1);
        String verDesc2 = getStorageAppVersionDescription(ver2);
        // When both versions map to the same description, major.minor is appended so the dialog
        // can tell them apart, for example "X 7.0" versus "X 7.1".
        if (verDesc1.equals(verDesc2))
        {
            verDesc1 = verDesc1 + " " + ver1.major + "." + ver1.minor;
            verDesc2 = verDesc2 + " " + ver2.major + "." + ver2.minor;
        }

        // The progress display is hidden while the dialog is shown and restored only when the user
        // confirms; cancelling leaves it hidden.
        getProgress().hide();
        String title = appSession.getLocalizedString("layout-wrong-app-version-title", new Object[0]);
        String message = appSession.getLocalizedString("layout-wrong-app-version-message", new Object[] { verDesc1, assetRef.getDisplayName(), verDesc2});
        if (!DialogFactory.showConfirmDialog(title, message, getOwnerWindowComponent()))
        {
            throw new UserCancelledException();
        }
        getProgress().show(0);
    }

    /**
     * Check vfs open allowed, otherwise query user for continuing the operation.
     *
     * @param documentAssetRef
     * @param document
     * @throws UserCancelledException
     */
    public void checkAndConfirmOpenDocument(AssetRef documentAssetRef, LayoutDocument document) throws UserCancelledException, DetailedException
    {
        // nothing to check for documents without slug
        if (document.getSlug().isNull())
        {
            return;
        }

        if (!isVFSMode())
        {
            boolean containsVFSLinks = document.containsVFSLinks();
            if (containsVFSLinks)
            {
                // Server mode cannot ask the user, so a document with VFS links fails outright
                // instead of being opened with placements lost.
                if (isServerMode())
                {
                    appSession.throwDetailedException("error-renderer-open-document-in-non-vfs-mode", new Object[] {documentAssetRef.getDisplayName()});
                }
                else
                {
                    // warning for documents that contain VFS entries and should be opened in non VFS mode
                    getProgress().hide();
                    String title = appSession.getLocalizedString("warning", new Object[0]);
                    String message = appSession.getLocalizedString("layout-application-open-document-in-non-vfs-mode-message", new Object[] {documentAssetRef.getName()});
                    // Fallback text in case no localized message is found for the key.
                    if (message == null)
                    {
                        message = "The document \"" + documentAssetRef.getName() + "\" contains assets that were placed via the evtator virtual file system. "
                                + "But the virtual file system is not available on this client. "
                                + "As a consequence those placements will get lost when the document is opened and saved again.\n\n"
                                + "Continue anyway?";
                    }
                    if (!DialogFactory.showWarningCancelDialog(title, message, getOwnerWindowComponent()))
                    {
                        throw new UserCancelledException();
                    }
                    getProgress().show(0);
                }
            }
        }
    }
    
    /**
     * @param appVersionStr application version like "7.0"
     * @return <code>true</code> if the provided version string can be handled with this LayoutApplication,
     *         <code>false</code> otherwise.
     */
    public boolean canHandleStorageAppVersion(String appVersionStr)
    {
        VersionNumber appVersion = VersionNumber.fromStringNoEx(appVersionStr);
        if (appVersion == null)
        {
            // A version string that cannot be parsed is treated as not handled, so the user is
            // asked to confirm.
            return false;
        }
        VersionNumber applicationVersion = getCurrentProcessIdEx().getAppVersion();
        return appVersion.major == applicationVersion.major && appVersion.minor == applicationVersion.minor;
    }
    
    /**
     * @return the compatible application versions for the provided process.
     *         Typically this list contains just the version of the current client.
     */
    public List<VersionNumber> getCompatibleAppVersions(LayoutProcessId layoutProcess)
    {
        // The default is just the process's own version; subclasses may widen it.
        return Arrays.asList(layoutProcess.getAppVersion());
    }

    /**
     * @return unsorted collection of possible process ids.
     */
    public abstract Collection<LayoutProcessId> getSupportedApplicationIds(boolean serverMode);

    /**
     * @return <code>true</code> when at least one layout application process is running.
     *            <code>false</code> otherwise.
     */
    public final boolean isAnyLayoutProcessRunning()
    {
        for (LayoutProcessId processId : getSupportedApplicationIds(isServerMode()))
        {
            try
            {
                // A failure while checking one process is logged and the next process id is tried,
                // so one bad entry cannot hide another running process.
                if (nativeUtil.checkForRunningProcess(processId, false))
                {
                    logger.info("found running process: " + getName() + " (" + processId.toShortString() + ")");
                    return true;
                }
            }
            catch (Throwable e)
            {
                logger.warning("failed to check for running process \"" + getName() + "\": " + e);
            }
        }
        return false;
    }
    /**
     * Returns the text storage of provided assetRef.
     *
     * @param assetRef asset
     * @param assetElementIndex element index
     * @return matching StorageItem or <code>null</code>
     */
    protected abstract StorageItem getAssetStorageText(AssetRef assetRef, int assetElementIndex);

    public abstract boolean isTextMimetype(String mimetype);

    /**
     * @param assetRef asset
     * @param assetElementIndex element index
     * @return matching StorageItem
     * @throws LayoutRTException if no matching storage item for assetRef found
     * @see #getAssetStorageText(AssetRef, int)
     */
    public StorageItem getAssetStorageTextEx(AssetRef assetRef, int assetElementIndex)
    {
        StorageItem result = getAssetStorageText(assetRef, assetElementIndex);
        if (result == null)
        {
            // Same lookup as getAssetStorageText, but a missing storage becomes an exception
            // carrying the asset and element index.
            throw new LayoutRTException("LayoutAssetApplication.10",
                    "No text storage found for asset {0} and elementIndex {1}",
                     assetRef, assetElementIndex);
        }
        return result;
    }

    public abstract Map<String, String> getTextPreviewReportOptions();

    public abstract boolean isHiddenDocumentAllowed();

    public boolean isSpreadSupported()
    {
        return true;
    }

    public boolean isVariantSpecificContentEnabled()
    {
        // Calls getCurrentProcessIdEx through isVFSMode, so this throws when no current process is
        // set.
        return isVFSMode() && isBoxkeyAttributePrefixSupported();
    }

    public boolean isBoxkeyAttributePrefixSupported()
    {
        return false;
    }

    public static String getStorageAppVersion(LayoutProcessId processId)
    {
        assert processId != null : "processId not set";
        VersionNumber applicationVersion = processId.getAppVersion();
        // A major version of -1 marks an unknown application version, which yields null instead of
        // a string like "-1.x".
        if (applicationVersion.major == -1)
        {
            return null;
        }
        // Storage versions hold only major.minor, for example 7.0.3 becomes "7.0".
        return applicationVersion.major + "." + applicationVersion.minor;
    }

    public abstract String getStorageAppVersionDescription(VersionNumber evtatorVersion);
    public abstract void addApplicationVersionInfo(LayoutProcessId processId);

    /**
     * Prepare application for layout, typically lock application.
     */
    public final void lockApplication(Action action) throws UserCancelledException
    {
        lock.lock(action);
    }

    /**
     * Try to lock application.
     * @return false if wait timeout occurs.
     */
    public final boolean lockApplication(Action action, long timeout) throws UserCancelledException
    {
        return lock.lock(action, timeout);
    }

    /**
     * Try to lock application without wait.
     * @return <code>true</code> when locked, <code>false</code> otherwise.
     */
    public final boolean tryLockApplication(Action action)
    {
        return lock.tryLock(action);
    }

    /**
     * Deletes temp files, clears restore documents and unlocks the application.
     */
    public final void unlockApplication(Action action)
    {
        // Temp files and restore entries belong to the current lock holder and are dropped before
        // the lock is released, so the next holder starts with none.
        deleteTempFiles();
        restoreDocuments.clear();

        if (!isServerMode)
        {
            interactiveApp.unlockApplication(action);
        }
        else
        {
            // In server mode the lock is released here while holding its monitor, matching the
            // synchronisation used when locking.
            synchronized (lock)  // synchronize with lockApplication()
            {
                lock.unlock(action);
            }
        }
    }

    public void addTempFile(FileBase file)
    {
        tempFiles.add(file);
    }

    public void addRestoreDocument(LayoutDocumentRestore restoreDocument)
    {
        restoreDocuments.add(restoreDocument);
    }

    /**
     * Saves a temporarily backup copy of the document, which can be used to rollback changes
     * and restores it into layout application.
     * @param document document to back up
     * @param restoreAction what happens after restore
     * @return restore document handler
     * @throws LayoutException if backup copy fails
     */
    public LayoutDocumentRestore saveDocumentForRestore(LayoutDocument document, int restoreAction) throws UserCancelledException, LayoutException
    {
        LayoutDocumentRestore restoreDocument = createRestoreDocument(document, restoreAction);
        // Registered before the cancel check, so a cancel still leaves the backup in the list to
        // roll back from.
        addRestoreDocument(restoreDocument);
        checkCancelled();
        return restoreDocument;
    }


    /**
     * Remove from the documents to restore.
     */
    public void removeRestoreDocument(LayoutDocumentRestore restoreDocument)
    {
        restoreDocuments.remove(restoreDocument);
    }

    public void removeRestoreDocument(LayoutDocument document)
    {
        LayoutDocumentRestore restoreDocument = getRestoreDocument(document);
        if (restoreDocument != null)
        {
            removeRestoreDocument(restoreDocument);
        }
    }

    public LayoutDocumentRestore getRestoreDocument(LayoutDocument document)
    {
        for (LayoutDocumentRestore restoreDocument : restoreDocuments)
        {
            // Matches by identity, not equals, so only the same document instance is found.
            if (restoreDocument.getDocument() == document)
            {
                return restoreDocument;
            }
        }
        return null;
    }


    /**
     * Rollback of documents used to be set to selection, usually after error.
     */
    public void rollbackDocuments()
    {
        logger.info("rollbackDocuments - start");
        for (LayoutDocumentRestore restoreDocument : restoreDocuments)
        {
            try
            {
                // A failing restore is ignored so the remaining documents are still restored.
                restoreDocument.restore();
            }
            catch (Exception e)
            {}
        }

        try
        {
            if (!isServerMode())
                setCurrentDocumentSelection(getReportedSelection()); // refresh internal document list
        }
        catch (Throwable e)
        {
            logger.log(Level.WARNING, "error in rollback: can't get selected document", e);
        }
        logger.info("rollbackDocuments - finished");
    }

    /**
     * Update local preferences from provided node.
     *
     * @param xml may be <code>null</code>.
     */
    protected void updatePreferences(AXml xml)
    {
        // A null node keeps all current preference values, including the initial dummy element.
        if (xml == null)
        {
            return;
        }
        logger.info("updatePreferences");
        prefXml = xml;
        // Defaults to 600 seconds when the attribute is absent, the same as the field's initial
        // value.
        messageTimeoutSec = xml.getAttrInt("message-timeout-seconds", 600);
        // Server mode places automatically centered and proportional by default; interactive mode
        // defaults to top-left.
        String defaultRuleAuto = isServerMode() ? "centered-proportional" : "top-left";
        placementRuleAuto = PlacementRule.fromString(xml.get("@placement", defaultRuleAuto));
        // No default is given for manual placement; the result for an empty string is decided by
        // PlacementRule.fromString.
        placementRuleManual = PlacementRule.fromString(xml.get("@placement-manual", ""));
        List<LayoutAllowedItem> itemList = new LinkedList<LayoutAllowedItem>();
        // Each block collects the sibling "allow" nodes under one create node; a missing node
        // yields an empty array, never null.
        AXml allowNd = xml.find("create-text-preview.allow");
        while (allowNd != null)
        {
            itemList.add(new LayoutAllowedItem(allowNd));
            allowNd = allowNd.findNext("allow");
        }
        createTextPreviewAllowItems = itemList.toArray(new LayoutAllowedItem[itemList.size()]);
        // The list is reused across blocks, so it must be cleared after each toArray or items
        // would carry over into the next array.
        itemList.clear();

        allowNd = xml.find("create-preview.allow");
        while (allowNd != null)
        {
            itemList.add(new LayoutAllowedItem(allowNd));
            allowNd = allowNd.findNext("allow");
        }
        createPreviewAllowItems = itemList.toArray(new LayoutAllowedItem[itemList.size()]);
        itemList.clear();

        allowNd = xml.find("create-eps.allow");
        while (allowNd != null)
        {
            itemList.add(new LayoutAllowedItem(allowNd));
            allowNd = allowNd.findNext("allow");
        }
        createEpsAllowItems = itemList.toArray(new LayoutAllowedItem[itemList.size()]);
        itemList.clear();

        allowNd = xml.find("create-pdf.allow");
        while (allowNd != null)
        {
            itemList.add(new LayoutAllowedItem(allowNd));
            allowNd = allowNd.findNext("allow");
        }
        createPdfAllowItems = itemList.toArray(new LayoutAllowedItem[itemList.size()]);
        itemList.clear();

        allowNd = xml.find("create-pdf-preview.allow");
        while (allowNd != null)
        {
            itemList.add(new LayoutAllowedItem(allowNd));
            allowNd = allowNd.findNext("allow");
        }
        createPdfPreviewAllowItems = itemList.toArray(new LayoutAllowedItem[itemList.size()]);
        itemList.clear();

        allowNd = xml.find("create-idml.allow");
        while (allowNd != null)
        {
            itemList.add(new LayoutAllowedItem(allowNd));
            allowNd = allowNd.findNext("allow");
        }
        createIdmlAllowItems = itemList.toArray(new LayoutAllowedItem[itemList.size()]);
        itemList.clear();

        allowNd = xml.find("create-xml.allow");
        while (allowNd != null)
        {
            itemList.add(new LayoutAllowedItem(allowNd));
            allowNd = allowNd.findNext("allow");
        }
        createXmlAllowItems = itemList.toArray(new LayoutAllowedItem[itemList.size()]);
        itemList.clear();

        // Read from prefXml, which was just set to the same node as xml.
        markPlaceholderBoxesByName = prefXml.getAttrBoolean("mark-placeholder-boxes-by-name", false);

        // setting for allowed storage keys
        {
            AXml nd = prefXml.find("allowed-storages");
            List<StorageDef> psk;
            // No "allowed-storages" node gives null, meaning not configured, which differs from an
            // empty list given by a node without storage entries.
            if (nd == null)
            {
                psk = null;
            }
            else
            {
                psk = new ArrayList<StorageDef>();
                for (AXml storageNd :  nd.findAll("storage"))
                {
                    String key = storageNd.getAttr("key", null);
                    // Storage entries without a key are skipped; mimetype is optional and may be
                    // null.
                    if (key != null)
                    {
                        String mimetype = storageNd.getAttr("mimetype", null);
                        psk.add(new StorageDef(key, mimetype));
                    }
                }
                // Made unmodifiable so callers cannot change the list shared through this field.
                psk = Collections.unmodifiableList(psk);
            }
            placeableStorageKeys = psk;
        }
    }

    public Window getOwnerWindowComponent()
    {
        Action action = getCurrentAction();
        // Returns null when no action is running, so dialogs then open without an owner window.
        return action != null ? action.getOwnerWindowComponent() : null;
    }
    
    /**
     * Create / register a temporary file.
     *
     * @param prefix  The prefix string to be used in generating the file's name
     * @param suffix  The suffix string to be used in generating the file's name
     * @return temp file that will be deleted when the application is unlocked.
     *
     * @throws LayoutException on file creation failure
     */
    public FileBase createTempFile(String prefix, String suffix) throws LayoutException
    {
        try
        {
            FileBase tempFile = getAssetManager().createTempFile(prefix, suffix);
            // Registered so the file is deleted when the application is unlocked.
            tempFiles.add(tempFile);
            return tempFile;
        }
        catch (IOException e)
        {
            // The IOException is kept as the cause of the LayoutException.
            throw new LayoutException(e, "LayoutAssetApplication.20", "Can't create temp file");
        }
    }

 }
