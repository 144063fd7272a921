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
import com.evtator.client.javaclient.RenderingApplication;
import com.evtator.client.javaclient.export.ExportPreferences;
import com.evtator.client.javaclient.layout.actions.ConvertLayoutDocumentAction;
import com.evtator.client.javaclient.layout.actions.FixPicturePathsAction;
import com.evtator.client.javaclient.layout.actions.LayoutScriptAction;
import com.evtator.client.javaclient.layout.book.BookDocument;
import com.evtator.client.javaclient.layout.book.BookUtil;
import com.evtator.client.javaclient.layout.docmodel.DataLink;
import com.evtator.client.javaclient.layout.docmodel.LayoutElement;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBoxContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementMediaContent;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementText;
import com.evtator.client.javaclient.layout.docmodel.LayoutSlug;
import com.evtator.client.javaclient.layout.docmodel.LayoutXmlStructure;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.docmodel.PlaceTarget;
import com.evtator.client.javaclient.layout.indesign.PluginInstallInfo;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetMetadataMappingAction;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.control.ParallelFileUpload;
import com.evtator.client.support.asset.control.Transaction;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.data.StorageItemUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementFile;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.httpserver.EvtatorClientHttpServer;
import com.evtator.client.support.importexport.ImportPreferences;
import com.evtator.client.support.layout.AssetPlacementBox;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileUtil;
import com.evtator.client.support.vfs.VFileSystemUtil;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dialogs.SelectAssetPlacementDialog;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.generated.StorageItemBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.layout.ScriptLanguage;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.Units;
import com.evtator.support.xml.CXmlUtil;
import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;


/**
 * Representation of a Layout process or application, either interactive
 * or running in server mode.
 */
@SuppressWarnings("javadoc")
public abstract class LayoutApplication implements UserPreferencesListener, LayoutPreferences
{
    /** Logger instance for this class. */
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

    /** The used application session.
     */
    protected final ApplicationSession appSession;
    /** document handler */
    protected DocumentHandler documentHandler;
    /** ID of the application.
     */
    protected String id;
    /** Name of the application.
     */
    protected String name;

    /** Whether the layout application runs in server mode, i.e. without interactive functionality */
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
    
    /** The placement rule for automatic placements.
     */
    private PlacementRule placementRuleAuto;
    /** The placement rule for manual placements.
     */
    private PlacementRule placementRuleManual;
    /** The timeout for layout messages in seconds.
     */
    private int messageTimeoutSec = 600;

    /**
     * Current layout process, <code>null</code> until initialized.
     */
    private volatile LayoutProcessId currentProcessId;

    private final ExprEvaluator expressionEvaluator = new ExprEvaluator();

    /** Temporary files that are not deleted immediately. */
    private final ArrayList<FileBase> tempFiles = new ArrayList<FileBase>();
    private final List<LayoutDocumentRestore> restoreDocuments = new LinkedList<LayoutDocumentRestore>();

    /** Possible additional interactive functionality for the layout application */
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


    final public static class OpenDocumentResult {
        /** the opened document */
        final public LayoutDocument document;

        /** if true the document was already open when asked for the open action. If false we have explicitely opened the document. */
        final public boolean wasOpen;

        /**
         * Constructor
         * @param document the opened document
         * @param wasOpen if true the document was already open when asked for the open action. If false we have explicitely opened the document.
         */
        public OpenDocumentResult(LayoutDocument document, boolean wasOpen) {
            this.document = document;
            this.wasOpen = wasOpen;
       }
    }
    /**
     * Executes a Message with logging of the XML enabled, see
     * {@link #executeMessage(LayoutMessage, LayoutProcessId, boolean, boolean, int)}.
     * @param message The {@link LayoutMessage}
     * @param processId The {@link LayoutProcessId} to use, must not be <code>null</code>
     * @param logErrors Whether to log errors
     * @param timeoutSec The timeout in seconds
     * @throws PluginException On a plugin exception (any exception)
     * @throws UserCancelledException if user cancelled the operation
     */
    public void executeMessage(LayoutMessage message, LayoutProcessId processId, boolean logErrors, int timeoutSec) throws PluginException, UserCancelledException {
        // Convenience overload that always enables XML logging.
        executeMessage(message, processId, logErrors, true, timeoutSec);
    }

    /**
     * Executes a Message via
     * {@link LayoutMessage#execute(LayoutProcessId, boolean, boolean, int)}.
     * Exceptions other than {@link PluginException} and {@link UserCancelledException}
     * are wrapped into a {@link LayoutRTException}.
     * @param message The {@link LayoutMessage}
     * @param processId The {@link LayoutProcessId} to use, must not be <code>null</code>
     * @param logErrors Whether to log errors
     * @param logXml Whether to log the XML
     * @param timeoutSec The timeout in seconds
     * @throws PluginException On a plugin exception (any exception)
     * @throws UserCancelledException if user cancelled the operation
     */
    public void executeMessage(LayoutMessage message, LayoutProcessId processId, boolean logErrors, boolean logXml, int timeoutSec) throws PluginException, UserCancelledException {
        // UserCancelledException is rethrown unchanged, PluginException is rethrown after optional
        // logging, and every other exception is wrapped into a LayoutRTException.
        try {
            // The assertion only runs with assertions enabled; otherwise a null processId is
            // passed on to execute.
            assert(processId != null) : "cannot execute LayoutMessage: processId not set";
            message.execute(processId, logErrors, logXml, timeoutSec);
        } catch (UserCancelledException e) {
            throw e;
        } catch (Exception e) {
            if (logErrors) {
                logger.log(Level.SEVERE, "can't execute layout message", e);
            }
            if (e instanceof PluginException) {
                throw (PluginException) e;
            }
            throw new LayoutRTException("LayoutAssetApplication.40", "Can't execute layout message", e);
        }
    }



    /**
     * Whether the Activate command is supported on current platform. Currently it just means we are NOT on
     * Macintosh platform.
     */
    protected boolean isActivateCommandSupported() {
        // Activation is reported as unsupported on Macintosh only.
        return (!AppEnvironment.isMacintosh());
    }

    /**
     * Requests activation of the application at the end of the current action.
     * In server mode only an error is logged.
     */
    public void activateApplicationAtEndOfAction() {
        // interactiveApp is only used outside server mode; in server mode the call is logged as an
        // error and otherwise ignored.
        if (!isServerMode) {
            interactiveApp.activateApplicationAtEndOfAction();
        } else {
            logger.log(Level.SEVERE, "activateApplicationAtEndOfAction called in server mode");
        }
    }

    /** Activates the application, optionally starting it if not running. In server mode only an error is logged. */
    public void activateApplication(Action action, boolean startIfNotRunning) {
        // Same server mode rule as activateApplicationAtEndOfAction.
        if (!isServerMode) {
            interactiveApp.activateApplication(action, startIfNotRunning);
        } else {
            logger.log(Level.SEVERE, "activateApplication called in server mode");
        }
    }
    /**
     * Selects the layout box within the specified <code>document</code> that holds the
     * specified asset. If one of the <code>selectedBoxes</code> already holds the asset,
     * the next matching box is selected.
     * @param document The document
     * @param assetRef The asset
     * @param selectedBoxes The currently selected boxes
     * @throws Exception if selection not successful
     * @throws UserCancelledException
     */
    public void selectFrame(PageBasedDocument document, AssetRef assetRef, LayoutElementBox[] selectedBoxes) throws Exception, UserCancelledException {
        logger.info("selectFrame [asset=" + assetRef + ", document=" + document + "] - start");
        LayoutElement selectedElement = selectFrameInternal(document, assetRef, selectedBoxes);
        if (selectedElement == null) {
            logger.info("selectFrame [box not found - asset=" + assetRef + ", document=" + document + "] - finished");
        } else {
            logger.info("selectFrame [box=" + selectedElement.getUid() + " - asset=" + assetRef + ", document=" + document + "] - finished");
        }
    }

    /**
     * Select frame implementation
     * @param document Specifies the document of the frame to select.
     * @param assetRef The {@link AssetRef} of the frame to select
     * @param selectedBoxes The previous selection to cycle through possible target frames.
     * @return The first element selected afterwards, or <code>null</code> if there is no matching frame
     * or no asset for the document.
     * @throws UserCancelledException May be thrown after showing an dialog to the user.
     * @throws Exception Any error
     */
    private LayoutElement selectFrameInternal(PageBasedDocument document, AssetRef assetRef, LayoutElementBox[] selectedBoxes) throws Exception, UserCancelledException {
        getProgress().progressLog("action-layout-select-frame", new Object[]{assetRef.getDisplayName()});
        LayoutMessage.ReportOptions options = new LayoutMessage.ReportOptions();
        options.reportMode = "geometry";
        options.structureMode = "minimal";
        // The geometry report refreshes the page positions and z-order that the sort below relies
        // on.
        reportDocument(document, options);
        // collect the boxes holding the asset, ordered by page and position below
        AssetRef documentAssetRef = getDocumentAssetRef(document, -2);
        if (documentAssetRef == null) {
            return null;
        }
        List<LayoutElementBox> targetBoxes = new ArrayList<>();
        for (ChildAssetElementRel elemRel : documentAssetRef.struct().getChildAssetElementRelIter(assetRef.getId(), 0, AssetTyping.AssetRelType.ACTUAL)) {
            LayoutElementBox box = document.getBoxByElementRel(elemRel);
            if (box != null) {
                // An anchored box is replaced by its host box, so the sort uses the host's
                // position; an anchored box and its host on the same page thus count as the same
                // location.
                LayoutElementBox hostBox = box.getHostBox();
                if (hostBox != null) {
                    // we have to deal with the host box in order to fulfill the case host box and anchored box is on same page
                    box = hostBox;
                }
                targetBoxes.add(box);
            }
        }
        // Boxes are ordered by page number, then top to bottom, then left to right, then z-order,
        // and finally by uid, so that repeated calls cycle through them in a stable reading order.
        Collections.sort(targetBoxes, new Comparator<LayoutElementBox>() {
            @Override
            public int compare(LayoutElementBox box1, LayoutElementBox box2) {
                // A box without a page element is treated as lying on page 1.
                int box1PageNumber = 1;
                LayoutElementPage box1Page = box1.getPageElement();
                if (box1Page != null) {
                    box1PageNumber = box1Page.getPaging();
                }
                int box2PageNumber = 1;
                LayoutElementPage box2Page = box2.getPageElement();
                if (box2Page != null) {
                    box2PageNumber = box2Page.getPaging();
                }
                if (box1PageNumber < box2PageNumber) {
                    return -1;
                } else if (box1PageNumber > box2PageNumber) {
                    return 1;
                } else {
                    double box1YPos = box1.getPageY();
                    double box2YPos = box2.getPageY();
                    if (box1YPos < box2YPos) {
                        return -1;
                    } else if (box1YPos > box2YPos) {
                        return 1;
                    } else {
                        double box1XPos = box1.getPageX();
                        double box2XPos = box2.getPageX();
                        if (box1XPos < box2XPos) {
                            return -1;
                        } else if (box1XPos > box2XPos) {
                            return 1;
                        } else {
                            int box1ZOrder = box1.getZOrder();
                            int box2ZOrder = box2.getZOrder();
                            if (box1ZOrder < box2ZOrder) {
                                return -1;
                            } else if (box1ZOrder > box2ZOrder) {
                                return 1;
                            }
                            // A null uid compares as the empty string, which keeps the comparator
                            // total and avoids a NullPointerException.
                            String box1Uid = box1.getUid();
                            if (box1Uid == null) {
                                box1Uid = "";
                            }
                            String box2Uid = box2.getUid();
                            if (box2Uid == null) {
                                box2Uid = "";
                            }
                            return box1Uid.compareTo(box2Uid);
                        }
                    }
                }
            }
        });
        int targetBoxesSize = targetBoxes.size();
        if (targetBoxesSize == 0) {
            return null;
        }
        LayoutElementBox targetBox = targetBoxes.get(0);
        // Cycling only applies when more than one box holds the asset; with one box, or no
        // previous selection, the first box in sort order is always selected.
        if (selectedBoxes != null && selectedBoxes.length > 0 && targetBoxesSize > 1) {
            // when target boxes greater 1 then we must check if the selectedBoxes exist in targetBoxes and we have to use the following entry
            searchLoop: for (int index = 0; index < targetBoxesSize; index++) {
                LayoutElementBox box = targetBoxes.get(index);
                String boxUid = box.getUid();
                if (boxUid != null) {
                    for (LayoutElementBox selectedBox : selectedBoxes) {
                        if (boxUid.equals(selectedBox.getUid())) {
                            // The box after the first previously selected match is chosen,
                            // wrapping around: with 3 target boxes and the selection on index 2,
                            // index 0 is selected next.
                            int selectionIndex = index + 1;
                            if (selectionIndex == targetBoxesSize) {
                                selectionIndex = 0;
                            }
                            targetBox = targetBoxes.get(selectionIndex);
                            break searchLoop;
                        }
                    }
                }
            }
        }
        // select targetBox
        LayoutMessage message = createMessage();
        message.appendCmdSelect(new LayoutElement[] { targetBox });
        String documentKey = message.appendCmdReportSelection(LayoutDocument.getUidOrDf(document)).getDocumentKey();
        executeMessage(message);
        // A cancellation is checked before the selection is stored, so a cancelled action does not
        // overwrite the current selection.
        checkCancelled();
        setCurrentDocumentSelection(message.getOutputXml(), documentKey);
        LayoutElement selectedElements[] = getCurrentDocumentSelection().getSelectedElements();
        // The returned element is the first one reported as selected by the layout side, which
        // need not be the target box.
        return selectedElements.length > 0 ? selectedElements[0] : null;
    }

    /**
     * Whether we can check-out the <code>childAssetRef</code> inside <code>parentAssetRef</code> i.e. whether some of its elements
     * can be placed inside.
     * @param parentAssetRef The parent asset
     * @param childAssetRef The child asset
     * @return boolean <code>true</code> if the child asset is available, not a transformation, and at least one of its
     * placed elements supports check-out inside.
     */
    public boolean isCheckoutInsidePossible(AssetRef parentAssetRef, AssetRef childAssetRef) {
        Asset childAsset = childAssetRef.getAsset();
        Asset parentAsset = parentAssetRef.getAsset();

        // The asset state is read from childAssetRef again here; any state other than AVAILABLE
        // rules out check-out inside.
        if (childAssetRef.getAsset().getState() != AssetBase.AssetState.AVAILABLE) {
            return false;
        }
        boolean havePlacedElement = false;
        // A single actual relation to the parent that is a transformation rules out check-out
        // inside, whatever the elements allow.
        for (ParentAssetElementRel elemRel : childAssetRef.struct().getParentAssetElementRelIter(parentAsset.getId(),
                parentAsset.getCurrversion(), AssetTyping.AssetRelType.ACTUAL)) {
            if (AssetTransformationUtil.isTransformation((AssetElementRel) elemRel)) {
                return false;
            }
        }
        // not possible if asset depends on multiple place slots
        for (AssetElement childElement : childAssetRef.getAsset().struct().getActualChildSequenceIter()) {
            // Only the current version of the parent is considered, so relations to older parent
            // versions do not block or allow anything.
            List<ParentAssetElementRel> parentElementRels = AssetUtil.getParentAssetElementRelIter(childAsset,
                    parentAsset.getId(), parentAsset.getCurrversion(), childElement.getIdx(),
                    AssetTyping.AssetRelType.ACTUAL).toList();
            if (parentElementRels.size() > 0) {
                String mimetypeID = parentElementRels.get(0).getChildStorageMimetype();
                // An XML element may be related to several parent elements, but at least one of
                // them must allow placing content or attributes.
                if ("text/xml".equals(mimetypeID)) {
                    boolean havePlacedXML = false;
                    for (ParentAssetElementRel parentElementRel : parentElementRels) {
                        int parentIndex = parentElementRel.getParentIdx();
                        AssetElement parentElement = parentAsset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, parentIndex);
                        if (parentElement != null) {
                            if (parentElement.isCanPlaceContent() || parentElement.isCanPlaceAttributes()) {
                                havePlacedXML = true;
                                break;
                            }
                        }
                    }
                    if (!havePlacedXML) {
                        return false;
                    }
                } else {
                    // A non-XML element may sit in at most one place slot of the parent; two or
                    // more relations make check-out inside impossible.
                    if (parentElementRels.size() > 1) {
                        return false;
                    }
                }
                // Every child element with a parent relation still passes the checks above before
                // this flag counts; the result is true only if at least one element's mimetype
                // supports check-out inside, and any failing element returns false at once.
                if (!havePlacedElement && isCheckoutInsidePossible(mimetypeID)) {
                    havePlacedElement = true;
                }
            }
        }
        return havePlacedElement;
    }
    /**
     * Whether we can place the <code>childAssetRef</code> inside the <code>bookAssetRef</code>. <br>
     * The subclasses should override always <code>true</code> if subclass supports books.
     * @param bookAssetRef The place content parent asset i.e "book"
     * @param childAssetRef The place content child asset, i.e. "document" inside the "book"
     * @return boolean <code>false</code> per default.
     */
    public boolean isPlacementInBookPossible(AssetRef bookAssetRef, AssetRef childAssetRef) {
        return false;
    }
    /**
     * Creates a {@link LayoutDocumentRestore} object to supply methods to restore a {@link LayoutDocument}
     * @param document The document to use within the restore action
     * @param restoreAction The restore action
     * @return {@link LayoutDocumentRestore} The restore object
     * @throws LayoutException If some error occurs
     * @throws UserCancelledException On cancellation
     */
    public LayoutDocumentRestore createRestoreDocument(LayoutDocument document, int restoreAction) throws LayoutException, UserCancelledException {
        return new DefaultLayoutDocumentRestore(this, document, restoreAction);
    }
    /**
     * Open the document of an asset.
     * @param parentAssetRef The <code>parent</code> asset of <code>assetRef</code>
     * @param assetRef The asset of the document
     * @return The opened document
     * @throws LayoutException On problems during open action
     * @throws UserCancelledException When user cancelled operation
     */
    public OpenDocumentResult openDocument(AssetRef parentAssetRef, AssetRef assetRef) throws LayoutException, UserCancelledException {
        return documentHandler.openDocument(parentAssetRef, assetRef);
    }
    /**
     * Open a document with default report options.
     * @param localFile The file for the document to open.
     * @param suppressErrors If <code>true</code> the errors are suppressed
     * @param hideDoc If <code>true</code> we can try to move document to back, if we only open it
     * to get target information from it.
     *
     * @return The opened document
     * @throws LayoutException On problems during open action
     * @throws UserCancelledException When user cancelled operation
     */
    public OpenDocumentResult openDocument(FileBase localFile, boolean suppressErrors, boolean hideDoc) throws LayoutException, UserCancelledException {
        return documentHandler.openDocument(localFile, suppressErrors, hideDoc, new LayoutMessage.ReportOptions());
    }
    /**
     * Open a document
     * @param localFile The file for the document to open.
     * @param suppressErrors If <code>true</code> the errors are suppressed
     * @param hideDoc Hide flag (flag to open document in background)
     * @param reportOptions The report options
     * @return The opened document
     * @throws LayoutException On problems during open action
     * @throws UserCancelledException When user cancelled operation
     */
    public OpenDocumentResult openDocument(FileBase localFile, boolean suppressErrors, boolean hideDoc, LayoutMessage.ReportOptions reportOptions) throws LayoutException, UserCancelledException {
        return documentHandler.openDocument(localFile, suppressErrors, hideDoc, reportOptions);
    }

    /**
     * Close a {@link LayoutDocument} without saving; errors are logged as warnings.
     * @param document The document to close.
     */
    public void closeDocumentForce(LayoutDocument document) {
        // Closes without saving; any failure, including cancellation, is only logged, so this can
        // be used on error paths without hiding the original exception.
        try {
            closeDocument(document, false, null);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't close document " + document, e);
        }
    }
    /**
     * Close a {@link LayoutDocument}
     * @param document The {@link LayoutDocument} to be closed
     * @param doSave boolean - if true => save the document before close
     * @param file which is associated to document
     * @throws LayoutException On problems during close action
     * @throws UserCancelledException When user cancelled operation
     */
    public void closeDocument(LayoutDocument document, boolean doSave, FileBase file) throws LayoutException, UserCancelledException {
        documentHandler.closeDocument(document, doSave, file);
    }
    /**
     * Close a {@link LayoutDocument} by its uid.
     * @param documentUid The {@link LayoutDocument#getUid()}
     * @param doSave boolean - if true => save the document before close
     * @param file which is associated to document
     * @throws LayoutException On problems during close action
     * @throws UserCancelledException When user cancelled operation
     */
    protected void closeDocument(String documentUid, boolean doSave, FileBase file) throws LayoutException, UserCancelledException {
        documentHandler.closeDocument(documentUid, doSave, file);
    }
    /**
     * Get the open document whose file is the local file of <code>assetRef</code>.
     * @param parentAssetRef The asset of the parent of the child asset
     * @param assetRef The asset for which we look for an open document.
     * @return The open document or <code>null</code> when no open document found
     * @throws PluginException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public LayoutDocument getOpenDocument(AssetRef parentAssetRef, AssetRef assetRef) throws PluginException, UserCancelledException {
        // The local file of the asset is compared to each open document's file; documents without
        // a file are skipped and the first match wins.
        FileBase localFile = getLocalFile(parentAssetRef, assetRef);
        LayoutDocument[] openDocuments = listOpenDocuments();
        for (int i = 0; i < openDocuments.length; i++) {
            FileBase file = openDocuments[i].getFile();
            if (file != null && FileUtil.isSameFile(file, localFile)) {
                logger.info("found open document for asset " + assetRef + ": " + openDocuments[i]);
                return openDocuments[i];
            }
        }
        logger.info("no open document found for asset " + assetRef);
        return null;
    }
    /**
     * Get the open document for the given file.
     *
     * @param file The document file
     * @return The open document or <code>null</code>
     * @throws PluginException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public LayoutDocument getOpenDocument(FileBase file) throws PluginException, UserCancelledException {
        LayoutDocument[] openDocuments = listOpenDocuments();
        for (int i = 0; i < openDocuments.length; i++) {
            FileBase f = openDocuments[i].getFile();
            // Documents without a file are skipped; the first document whose file matches is
            // returned.
            if (f != null && FileUtil.isSameFile(f, file)) {
                logger.info("found open document for file " + file + ": " + openDocuments[i]);
                return openDocuments[i];
            }
        }
        logger.info("no open document found for file " + file);
        return null;
    }
    /**
     * List the documents that are currently open.
     *
     * @return The list of currently open documents.
     * @throws PluginException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    protected LayoutDocument[] listOpenDocuments() throws PluginException, UserCancelledException {
        logger.fine("listOpenDocuments - start");
        LayoutMessage message = createMessage();
        AXml cmdXml = message.appendCmdDocList().getXml();
        // The output XML lists open documents under the command's key followed by ".documents".
        String documentsKeyPath = (cmdXml.getKey() + ".documents");
        executeMessage(message);
        // The count is taken first and the array sized by it; the loop then walks sibling
        // "document" nodes, so the count and the sibling chain must agree or findNext returns too
        // few nodes.
        int nDocuments = message.getOutputXml().count(documentsKeyPath + ".document");
        AXml documentXml = message.getOutputXml().find(documentsKeyPath + ".document");
        LayoutDocument[] result = new LayoutDocument[nDocuments];
        for (int i = 0; i < nDocuments; i++) {
            result[i] = createDocument(documentXml);
            documentXml = documentXml.findNext("document");
            logger.finer("found open document: " + result[i].toDialog());
        }
        logger.fine("listOpenDocuments - finished");
        return result;
    }
    /**
     * Save Document to saveTo-File.
     * @param document The document to be saved, must not be <code>null</code>
     * @param saveTo The {@link FileBase} to save document to.
     * @param force Whether to force saving
     * @param doSaveAs Whether to save as
     * @throws LayoutException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public void saveDocument(LayoutDocument document, FileBase saveTo, boolean force, boolean doSaveAs) throws LayoutException, UserCancelledException {
        documentHandler.saveDocument(document, saveTo, force, doSaveAs);
     }

    /**
     * Save Document to saveTo-File.
     * @param document The document to be saved, must not be <code>null</code>
     * @param mimetype The output mimetype to use
     * @param assetRef The asset of the document to save.
     * @param saveTo The {@link FileBase} to save document to.
     * @param doSaveAs Whether to save as
     * @param doClose Whether to close the document after saving
     * @throws LayoutException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     *
     */
    public void saveDocument(LayoutDocument document, String mimetype, AssetRef assetRef, FileBase saveTo, boolean doSaveAs, boolean doClose) throws LayoutException, UserCancelledException {
        documentHandler.saveDocument(document, mimetype, assetRef, saveTo, doSaveAs, doClose);
    }

    /**
     * Save Document to saveTo-File with previews for use in DB on check-in.
     * @param document Document to be saved, must not be <code>null</code>
     * @param assetRef The asset of the document to save.
     * @param saveTo File to save document to.
     * @param doSaveAs Whether to save as
     * @param doClose Whether to close the document after saving
     * @throws LayoutException when operation not successful
     * @throws UserCancelledException when user cancelled operation
     */
    public void saveDocumentWithPreviews(LayoutDocument document, AssetRef assetRef, FileBase saveTo, boolean doSaveAs, boolean doClose)
            throws LayoutException, UserCancelledException {
        documentHandler.saveDocumentWithPreviews(document, assetRef, saveTo, doSaveAs, doClose);
    }
    /**
     * Determines selected asset elements relevant for asset checkOut.
     * @param parentAssetRef the parent asset whose child element relations are checked
     * @param assetRefs the assets to look for
     * @return ChildAssetElementRel[] array of selected relevant asset elements
     */
    public ChildAssetElementRel[] getSelectedChildAssetElementRels(AssetRef parentAssetRef, AssetRef assetRefs[]) {
        DocumentSelection documentSelection = getCurrentDocumentSelection();
        // Without a current selection the result is an empty array, never null.
        if (documentSelection == null) {
            return new ChildAssetElementRel[0];
        }
        LayoutDocument document = documentSelection.getDocument();
        List<ChildAssetElementRel> result = new ArrayList<>();
        // Only page based documents can resolve target frames; for other documents the result is
        // empty.
        if (document instanceof PageBasedDocument) {
            PageBasedDocument pageDoc = PageBasedDocument.cast(document);
            for (int i = 0; i < assetRefs.length; ++i) {
                DataObjectIterable<ChildAssetElementRel> childAssetElementRels = parentAssetRef.getAsset().struct()
                        .getChildAssetElementRelIter(assetRefs[i].getAsset().getId(), 0, AssetTyping.AssetRelType.ACTUAL);
                for (ChildAssetElementRel childAssetElementRel : childAssetElementRels) {
                    // Relations whose target frame is not found in the document are left out.
                    LayoutElementBox frame = pageDoc.getTargetFrame(childAssetElementRel);
                    if (frame != null) {
                        result.add(childAssetElementRel);
                    }
                }
            }
        }
        return result.toArray(new ChildAssetElementRel[result.size()]);
    }
    /**
     * Set geometry and other attributes of the frame to check out the given asset to.
     * @param frame the frame
     * @param assetRef the asset
     */
    public void setFrameAttributes(LayoutElementBox frame, AssetRef assetRef) {
        // fill color
        String actualAssetElementFrameColor = getActualAssetElementFrameColor();
        // A null color or the value "none" removes the fill instead of setting it.
        if ((actualAssetElementFrameColor != null) && (!actualAssetElementFrameColor.equals("none"))) {
            frame.setFillColor(actualAssetElementFrameColor);
            frame.setFillTint(getActualAssetElementFrameShade());
        } else {
            frame.removeFillColor();
        }

        // border
        String actualAssetElementFrameBorderColor = getActualAssetElementFrameBorderColor();
        // The border is set only if a color other than "none" is given and the width is non-zero;
        // otherwise the width is set to 0 to hide it.
        if ((actualAssetElementFrameBorderColor != null) && (!actualAssetElementFrameBorderColor.equals("none"))
                && (getActualAssetElementFrameBorderWidth() != 0f)) {
            frame.setBorderColor(actualAssetElementFrameBorderColor);
            frame.setBorderWidth(getActualAssetElementFrameBorderWidth());
            frame.setBorderAlignment("inside");
        } else {
            frame.setBorderWidth(0d);
        }

        // mark the box as non-printing check-out frame labeled with the asset id
        frame.setSuppressPrint(true);
        frame.setIsFrame(true);
        // The label carries the asset id so the frame can be matched to its asset.
        frame.setLabel(assetRef.getAsset().getIdO().toString());
        frame.removeRunaround();
    }
    /**
     * Executes the <b>Document structure changes</b> made to the given <code>document</code> on the layout side.
     * Document structure changes are changes such as adding, modifying, or removing page items, groups,
     * text frames, etc., as well as changing the top-level content structure of the document
     * (sections, stories, articles, textstories, etc.)
     *
     * @param document must not be <code>null</code>
     * @param message The message to use to add execution commands.
     * @param force <code>true</code> execute even when not changed.
     * @throws PluginException on communication errors
     * @throws UserCancelledException
     */
    public void executeDocumentChanges(LayoutDocument document, LayoutMessage message, boolean force)
            throws PluginException, UserCancelledException {
        // With force set, the commands are sent even when the document reports no change.
        if (force || document.isChanged()) {
            getProgress().progressLog("layout-application-fix-document-structure", new Object[] { document.toDialog() });
            message.appendCmdExecute(document);
            String documentKey = message
                    .appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
            executeMessage(message);
            // The document is updated from the report of the same message, so its state matches
            // the layout side after executing the changes.
            document.updateDocument(message.getOutputXml(), documentKey);
        }
    }
    /**
     * Executes the <b>Document structure changes</b> made to the given <code>document</code> on the layout side,
     * if the document is changed.
     *
     * @param document must not be <code>null</code>
     * @throws PluginException on communication errors
     * @throws UserCancelledException
     */
    public void executeDocumentChanges(LayoutDocument document) throws PluginException, UserCancelledException {
        // Nothing is sent when the document is unchanged.
        if (document.isChanged()) {
            LayoutMessage message = createMessage();
            executeDocumentChanges(document, message, false);
        }
    }
    /**
     * Executes the <b>Document structure changes</b> made to the given <code>elements</code> on the layout side.
     * Document structure changes are changes such as adding, modifying, or removing page items, groups,
     * text frames, etc., as well as changing the top-level content structure of the document
     * (sections, stories, articles, textstories, etc.)
     *
     * @param changedLayoutElements must not be <code>null</code>
     * @throws PluginException on communication errors
     * @throws UserCancelledException
     */
    public void executeDocumentChanges(Collection<LayoutElement> changedLayoutElements) throws PluginException, UserCancelledException {
        LayoutMessage message = createMessage();
        executeDocumentChanges(changedLayoutElements, message);
    }
    /**
     * Activates the given document and updates the current document selection.
     * @param document The document to activate
     * @throws PluginException on communication errors
     * @throws UserCancelledException if user cancelled
     */
    public void activateDocument(LayoutDocument document) throws PluginException, UserCancelledException {
        LayoutMessage message = createMessage();
        message.appendCmdSelectDocument(document.getUidEx());
        String documentKey = message.appendCmdReportSelection(document.getUid()).getDocumentKey();
        executeMessage(message);
        setCurrentDocumentSelection(message.getOutputXml(), documentKey);
    }
    /**
     * Executes the layout messages and updates the document of the changed elements.
     *
     * @param changedLayoutElements The elements to fix
     * @param message The message to use to add execution commands.
     * @throws PluginException On a plugin exception (any exception)
     * @throws UserCancelledException if user cancelled the operation
     */
    public void executeDocumentChanges(Collection<LayoutElement> changedLayoutElements, LayoutMessage message) throws PluginException, UserCancelledException {
        // An empty collection sends nothing; otherwise all elements are assumed to belong to the
        // document of the first element, which is the only one reported and updated.
        if (changedLayoutElements.isEmpty()) {
            return;
        }
        LayoutDocument document = changedLayoutElements.iterator().next().getDocument();
        getProgress().progressLog("layout-application-fix-document-structure", new Object[] { document.toDialog() });
        message.appendCmdExecute(changedLayoutElements);
        String documentKey = message
                .appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
        executeMessage(message);
        document.updateDocument(message.getOutputXml(), documentKey);
    }
    /**
     * Exports the frames of <code>assetRef</code> in <code>document</code> into a child document stored as
     * master file of <code>assetRef</code>:
     * <ul>
     * <li> the document file is copied to the asset and opened
     * <li> boxes not belonging to the asset are removed
     * <li> the asset element structure and element relations are updated
     * <li> the child document is saved with previews and closed, and the slugs of the parent document are updated
     * </ul>
     *
     * @param parentAssetRef assetRef of the parent document
     * @param assetRef assetRef of the child document
     * @param document the parent document
     * @param keepOpen whether to keep the child document open
     * @throws LayoutException any error
     * @throws UserCancelledException if user cancelled the operation
     */
    public void exportFrameChildDocument(AssetRef parentAssetRef, AssetRef assetRef, PageBasedDocument document, boolean keepOpen) throws LayoutException, UserCancelledException {
        // mustCloseDocument is true only while the child document is open and not yet closed by
        // the save, so error paths close it exactly in that window.
        boolean mustCloseDocument = false;
        PageBasedDocument childDocument = null;
        try {
            AssetElement rootAssetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            if (rootAssetElement == null) {
                // A missing root element is created so the master storage item has an owner.
                rootAssetElement = assetRef.getAsset().struct().createAssetElement(AssetTyping.AssetRelType.ACTUAL);
            }
            StorageItem storage = rootAssetElement.struct().createOrGetStorageItem("master",
                    getMimetypeID());
            // The file of the master storage item receives a copy of the whole parent document,
            // which is then reduced to the asset's boxes.
            FileBase newDocumentFile = createLocalFile(assetRef.getAsset(), storage, true);
            logger.info("copy document: asset=" + assetRef + ", document=" + document.getUid() + ", sourceFile="
                    + document.getFile() + ", targetFile=" + newDocumentFile);
            // copy document to file of child asset
            FileUtil.copy(document.getFile(), newDocumentFile);
            // The copy is opened with errors suppressed and not hidden.
            childDocument = PageBasedDocument.cast(openDocument(newDocumentFile, true, false).document);
            mustCloseDocument = true;
            // set slug, delete foreign boxes
            logger.info("prepare child document (set slug, delete foreign boxes)");
            LayoutSlug childDocumentSlug = childDocument.createSlug();
            childDocumentSlug.setAssetRefAttributes(assetRef);
            for (LayoutElement element : childDocument.getElements()) {
                // Anchored boxes are never removed here, nor are frames of this asset; they move
                // with their host or are kept.
                if (element.getType() == LayoutElementBox.TYPE &&
                        !((LayoutElementBox) element).isAnchoredBox() &&
                        !(element.isFrame() && element.getAssetID() == assetRef.getId())) {
                    LayoutElementBox parentFrame = element.getParentAssetBox();
                    // A box is kept if any box in its parent asset chain belongs to this asset; it
                    // is removed only if no ancestor does.
                    while (parentFrame != null &&
                            parentFrame.getAssetID() != assetRef.getId()) {
                        parentFrame = parentFrame.getParentAssetBox();
                    }
                    if (parentFrame == null) {
                        element.remove();
                    }
                }
            }
            // Removals are sent to the layout side before the asset structure is derived from the
            // child document.
            executeDocumentChanges(childDocument);
            // Target placeholder elements are synced when creating them is enabled, otherwise
            // deleted.
            LayoutSupport.TargetPlaceholderOption targetPlaceholderOption = isCreateTargetPlaceholderElements() ? LayoutSupport.TargetPlaceholderOption.SYNC
                    : LayoutSupport.TargetPlaceholderOption.DELETE;
            updateAssetElementStructure(assetRef, childDocument, true, true, targetPlaceholderOption);
            getDocumentValidator().syncElementRelsFromPlacements(childDocument, assetRef);
            // save and render previews for asset
            saveDocumentWithPreviews(childDocument, assetRef, newDocumentFile, true, true);
            mustCloseDocument = false;
            // The parent slugs are updated only after the child document is saved; a failure here
            // no longer closes the child.
            updateSlugsOfParentDocument(document, assetRef, childDocument);
        } catch (LayoutException e) {
            if (mustCloseDocument) {
                closeDocumentForce(childDocument);
            }
            throw e;
        } catch (UserCancelledException e) {
            if (mustCloseDocument) {
                closeDocumentForce(childDocument);
            }
            throw e;
        } catch (Exception e) {
            if (mustCloseDocument) {
                closeDocumentForce(childDocument);
            }
            // Exceptions other than LayoutException and UserCancelledException are wrapped into a
            // LayoutException after closing the child document.
            throw new LayoutException(e);
        }
    }

    /**
     * Copies the actual asset element indexes from the frames of the child document onto the
     * matching frames, found by uid, in the parent document; all changes are sent in one
     * executeDocumentChanges call at the end.
     */
    private void updateSlugsOfParentDocument(PageBasedDocument document, AssetRef assetRef,
            PageBasedDocument childDocument) throws PluginException, UserCancelledException
    {
        ArrayList<LayoutElementBox> frames = new ArrayList<LayoutElementBox>();
        childDocument.getRootBoxesOfDocument(frames, assetRef);

        for (int i = 0; i < frames.size(); i++)
        {
            LayoutElementBox frame = frames.get(i);
            LayoutSlug slug = frame.getSlugEx();

            // The index must refer to an existing ACTUAL element of the asset; a missing element
            // counts as an internal error, not as user input.
            AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndex(
                    AssetTyping.AssetRelType.ACTUAL, slug.getActualAssetElementIndex());
            if (assetElement == null)
            {
                throw new LayoutRTException("LayoutAssetApplication.60",
                        "internal error: no actual asset element with index {0} found for asset {1}",
                        slug.getActualAssetElementIndex(), assetRef);
            }

            LayoutElementBox parentDocFrame = document.getBoxByUid(frame.getUid());
            if (parentDocFrame == null)
            {
                throw new LayoutRTException("LayoutAssetApplication.70",
                        "internal error: frame {0} not found in parent document", frame.getUid());
            }

            // The slug is written on the parent document's frame, not on the child frame it was
            // read from.
            slug = parentDocFrame.getSlugEx();
            slug.setActualAssetElementRelChildIndex(assetElement.getIdx());
        }

        ArrayList<LayoutElementBox> childFrames = new ArrayList<LayoutElementBox>();
        // Sub frames take the whole child element relation attributes (relation index 0), while
        // the root frames above only get the element index.
        LayoutDocument.findSubFrames(frames, childFrames);
        for (int i = 0; i < childFrames.size(); i++)
        {
            LayoutElementBox frame = childFrames.get(i);
            LayoutSlug slug = frame.getSlugEx();

            ChildAssetElementRel childElementRel = LayoutUtil.getActualChildElementRelEx(assetRef,
                    slug, 0);

            String uid = frame.getUid();
            // The frame variable is reassigned to the parent document's box with the same uid; the
            // child frame is not used after this.
            frame = document.getBoxByUid(uid);
            if (frame == null)
            {
                throw new LayoutRTException("LayoutAssetApplication.70",
                        "internal error: frame {0} not found in parent document", uid);
            }

            slug = frame.getSlugEx();
            slug.setActualAssetElementRelAttributes(childElementRel);
        }

        executeDocumentChanges(document);
    }

    /**
     * same as {@link #checkDocument(LayoutDocument, AssetRef, AssetRef, boolean)} with forceCorrectionInServerMode=false
     */
    public void checkDocument(LayoutDocument document, AssetRef assetRef, AssetRef templateAssetRef) throws LayoutException, UserCancelledException
    {
        checkDocument(document, assetRef, templateAssetRef, false);
    }

    /**
     * Check the document using the document checker associated with this layout application (see {@link #getDocumentValidator()}).
     * 
     * @param document the document to check
     * @param assetRef the asset of the document
     * @param templateAssetRef the template asset
     * @param forceCorrectionInServerMode whether errors should always be corrected, even in server mode.
     */
    public void checkDocument(LayoutDocument document, AssetRef assetRef, AssetRef templateAssetRef, boolean forceCorrectionInServerMode) throws LayoutException, UserCancelledException
    {
        try
        {
            DocumentValidator documentValidator = getDocumentValidator();
            // The force flag is passed on only in server mode; in other modes the validator keeps
            // its own setting.
            if (isServerMode())
            {
                documentValidator.setForceCorrectionInServerMode(forceCorrectionInServerMode);
            }
            
            documentValidator.checkDocument(PageBasedDocument.cast(document), assetRef, templateAssetRef);
        }
        catch (UserCancelledException exc)
        {
            // UserCancelledException and LayoutException are rethrown unchanged; every other
            // Throwable, including Errors, is wrapped into a LayoutException.
            throw exc;
        }
        catch (LayoutException exc)
        {
            throw exc;
        }
        catch (Throwable exc)
        {
            throw new LayoutException(exc);
        }

    }

    /**
     * Checks the checked out text placed in the document using the document validator.
     */
    public void checkInsideCheckedoutText(PageBasedDocument document, AssetRef documentAssetRef,
            AssetRef textAssetRef) throws UserCancelledException, Throwable
    {
        try
        {
            getDocumentValidator().checkInsideCheckedoutText(document, documentAssetRef, textAssetRef);
        }
        catch (UserCancelledException exc)
        {
            throw exc;
        }
        catch (LayoutException exc)
        {
            throw exc;
        }
        catch (Throwable exc)
        {
            throw new LayoutException(exc);
        }
    }

    /**
     * Same as {@link #updateAssetElementStructure(AssetRef, LayoutDocument, boolean, boolean, LayoutSupport.TargetPlaceholderOption)} 
     * with document tags updated and using {@link LayoutSupport.TargetPlaceholderOption#IGNORE}.
     */
    public void updateAssetElementStructure(AssetRef assetRef, LayoutDocument document, boolean updateAssetFromTags)
            throws LayoutException, UserCancelledException
    {
        updateAssetElementStructure(assetRef, document, true, updateAssetFromTags, LayoutSupport.TargetPlaceholderOption.IGNORE);
    }
    
    /**
     * Same as the variant taking applied snippets, with document tags updated and without applied snippets.
     */
    public void updateAssetElementStructure(AssetRef assetRef, LayoutDocument document, boolean updateDocumentTags, boolean updateAssetFromTags,
            LayoutSupport.TargetPlaceholderOption targetPlaceholderOption) throws LayoutException, UserCancelledException
    {
        // The updateDocumentTags argument is ignored here and true is always passed on.
        updateAssetElementStructure(assetRef, document, true, updateAssetFromTags, targetPlaceholderOption, null);
    }

    /**
     * Updates the structure of the given asset from a page-based document and syncs the target placeholder elements.
     * Other documents are ignored.
     *
     * @param assetRef is the asset of which the structure is updated.
     * @param document is the document to update the asset element structure from.
     * @param updateDocumentTags Whether document tags should be updated.
     * @param updateAssetFromTags Whether the asset should be updated from the document tags.
     * @param targetPlaceholderOption Whether to create or remove target placeholder elements.
     * @param appliedSnippetsOpt Optional collection of applied snippets, may be {@code null}.
     */
    public void updateAssetElementStructure(AssetRef assetRef, LayoutDocument document, boolean updateDocumentTags, boolean updateAssetFromTags,
            LayoutSupport.TargetPlaceholderOption targetPlaceholderOption,
            Collection<SnippetPlacementHandler.SnippetPlaceResult> appliedSnippetsOpt) throws LayoutException, UserCancelledException
    {
        // Documents that are not page-based, for example books, leave the asset and its target
        // placeholders untouched.
        if (document instanceof PageBasedDocument)
        {
            getDocumentValidator().updateAssetElementStructure(
                    assetRef, (PageBasedDocument)document, updateDocumentTags, updateAssetFromTags, appliedSnippetsOpt);
            LayoutSupport.syncTargetPlaceholderElementsFromActualElements(assetRef, targetPlaceholderOption);
        }
    }

    /**
     * {@link UserPreferencesListener#userPreferencesChanged(ApplicationSession, UserPreferences, AXml)} method called when 
     * user preferences change: calls {@link #updatePreferences}.    
     */
    @Override
    public void userPreferencesChanged(ApplicationSession session, UserPreferences preferences, AXml xml)
    {
        updatePreferences(getPreferencesElement(preferences.getXml()));
    }
    
    /**
     * Simple reentrant synchronization lock.
     */
    final class Lock
    {
        volatile Action lockedByAction;
        private Thread lockedByThread;
        private int lockCounter = 0;

        void lock(Action action) throws UserCancelledException
        {
            // Waits at most 300000 ms, about five minutes, for the lock; a timeout is turned into
            // an IllegalStateException while cancellation or interruption surfaces as
            // UserCancelledException.
            if (!lock(action, 300000))
            {
                throw new IllegalStateException("timeout while waiting for lock of asset application " + getName());
            }
        }

        synchronized boolean lock(Action action, long timeout) throws UserCancelledException
        {
            logger.fine("lock application " + getName() + " [action " + action.getID() + "] started");
            Thread thread = Thread.currentThread();
            // Reentrant case: the owning thread only bumps the counter, so every nested lock must
            // be matched by its own unlock before other threads get in.
            if (lockedByThread == thread)
            {
                lockCounter++;
                logger.fine("lock application " + getName() + " finished - lockCounter=" + lockCounter);
                return true;
            }

            long t1 = 0;
            for (;;)
            {
                if (lockedByThread == null)
                {
                    lockedByThread = thread;
                    lockedByAction = action;
                    lockCounter = 1;
                    logger.fine("lock application " + getName() + " finished - lockCounter=1");
                    return true;
                }

                try
                {
                    // wait until lock gets available
                    final long now = System.currentTimeMillis();
                    // The start time is taken on the first pass that has to wait, so the timeout
                    // counts from the first wait, not from the time of the call.
                    if (t1 == 0)
                    {
                        t1 = now;
                    }
                    final long remainingTime = timeout - (now - t1);
                    if (remainingTime <= 0)
                    {
                        break;
                    }
                    // Waits in slices of at most 2000 ms so a cancelled action is noticed within
                    // about two seconds even if no unlock ever calls notifyAll.
                    wait(Math.min(remainingTime, 2000));
                }
                catch (InterruptedException e)
                {
                    // An interrupted wait counts as a user cancel; the interrupt flag is not
                    // restored here.
                    throw new UserCancelledException();
                }

                // check for cancellation
                if (action.isCanceled())
                {
                    // abort waiting for lock
                    throw new UserCancelledException();
                }
            }
            // Reached only when the remaining time has run out; the caller decides whether a
            // timeout is fatal.
            return false;
        }

        /**
         * Non-blocking variant of lock: returns false at once when another thread holds the lock,
         * and never throws on cancellation.
         */
        synchronized boolean tryLock(Action action)
        {
            logger.fine("lock application " + getName() + " [action " + action.getID() + "] started");
            Thread thread = Thread.currentThread();
            if (lockedByThread == thread)
            {
                lockCounter++;
                logger.fine("lock application " + getName() + " finished - lockCounter=" + lockCounter);
                return true;
            }
            if (lockedByThread != null)
            {
                return false;
            }
            lockedByThread = thread;
            lockedByAction = action;
            lockCounter = 1;
            logger.fine("lock application " + getName() + " finished - lockCounter=1");
            return true;
        }

        /**
         * Not synchronized, yet it writes the owner fields and calls notifyAll, which requires the
         * monitor; notifyAll throws IllegalMonitorStateException unless the caller already holds
         * the monitor of this lock.
         */
        boolean unlock(Action action)
        {
            logger.fine("unlock application " + getName() + " [action " + action.getID() + "] started");
            final Thread thread = Thread.currentThread();
            // A thread that does not own the lock gets false and nothing changes.
            if (lockedByThread != thread)
            {
                return false;
            }
            // A nested unlock only decrements and returns false; true means the lock was really
            // released.
            if (lockCounter > 1)
            {
                lockCounter--;
                logger.fine("unlock application " + getName() + " finished - lockCounter=" + lockCounter);
                return false;
            }
            // The action is compared only on the final release, so nested lock calls may pass
            // different actions as long as the outermost action does the final unlock.
            if (lockedByAction != action)
            {
                throw new IllegalStateException("attempt to unlock layout application by foreign action: " + action);
            }

            lockCounter = 0;
            lockedByThread = null;
            lockedByAction = null;
            logger.fine("unlock application " + getName() + " finished - lockCounter=0");
            // Wakes the waiters in lock(Action, long) so they can retry taking the free lock.
            notifyAll();
            return true;
        }

        boolean isLockedByOtherThread()
        {
            // Reads the counter and owner without synchronizing, so the result may already be
            // stale when the caller uses it.
            return lockCounter > 0 && lockedByThread != Thread.currentThread();
        }

        boolean isLocked()
        {
            return lockCounter > 0;
        }
    }
    

    // ----------------------------------------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Hook to check the text link of the given frame.
     */
    public void checkTextLink(LayoutElementBox frame)
    {
        // nothing by default
    }


    // ----------------------------------------------------------------------------------------------------------------------------------------
    // export
    // ----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Exports the given document to the given export file.
     * Opens asset document then calls {@link #exportPageBasedDocument(PageBasedDocument, AssetRef, FileBase, ExportPreferences)} or
     * for books {@link #exportBook(BookDocument, AssetRef, FileBase, ExportPreferences)}.
     * 
     * @param assetRef is the asset of the document
     * @param assetStorage is the storage object of the actual version or {@code null}, if not available.
     * @param exportFile is the file the document content is being exported to.
     * @param exportParam export options.
     */
    public void exportDocument(AssetRef assetRef, StorageItem assetStorage, FileBase exportFile, ExportPreferences exportParam)
            throws LayoutException, IOException, UserCancelledException
    {
        // The application version stored with the actual storage item, if present, selects which
        // application version is brought online; otherwise the default is used.
        VersionNumber appVersion = null;
        if (assetStorage != null)
        {
            String appVersionStr = assetStorage.getAppVersion();
            if (appVersionStr != null)
            {
                appVersion = new VersionNumber(appVersionStr);
            }
        }
        if (appVersion == null)
        {
            online();
        }
        else
        {
            online(appVersion);
        }

        getProgress().progressLog("layout-application-export-document");

        final boolean hideDoc = isHiddenDocumentAllowed();
        // The document is closed here only on failure; on success the export methods close it
        // themselves, for example through the close command in exportPageBasedDocument.
        LayoutDocument document = openDocument(exportFile, true, hideDoc).document;
        logger.info("export " + document);
        boolean ok = false;
        try
        {
            if (document.isBook())
            {
                exportBook(BookDocument.cast(document), assetRef, exportFile, exportParam);
            }
            else
            {
                // exporting included files into a sub folder requires the document to be moved there and reopened
                if ((exportParam.isExportIncludedPictures() || exportParam.isExportIncludedInCopyTexts()) &&
                        exportParam.isCreateSubFolderForIncludedFiles() &&
                        (containsAssetFileLinks(PageBasedDocument.cast(document)) ||
                                ConvertLayoutDocumentAction.mustConvertDocument(PageBasedDocument.cast(document), assetRef, PageBasedDocument.cast(document).getBoxes())))
                {
                    // The open document has to be closed before its file is moved, and it is then
                    // reopened from the new place.
                    closeDocument(document, false, null);
                    
                    exportFile = moveDocumentInSubFolder(exportFile, exportParam);
                    document = openDocument(exportFile, true, hideDoc).document;
                }
                
                exportPageBasedDocument(PageBasedDocument.cast(document), assetRef, exportFile, exportParam);
            }
            ok = true;
        }
        catch (UserCancelledException exc)
        {
            throw exc;
        }
        catch (LayoutException exc)
        {
            throw exc;
        }
        catch (IOException exc)
        {
            throw exc;
        }
        catch (Throwable exc)
        {
            throw new LayoutException(exc);
        }
        finally
        {
            if (!ok)
            {
                closeDocument(document, false, null);
            }
        }
    }
    
    private FileBase moveDocumentInSubFolder(FileBase exportFile, ExportPreferences exportParam) throws IOException
    {
        // sub folder name is document name without extension
        FileBase docFile = exportFile;
        final FileBase dir = exportFile.getParentFile();
        final String docName = exportFile.getName();
        String subFolderName = exportFile.getFileNameWithoutExtension();
        // Example: for "report" without an extension the folder would get the same name as the
        // file, so the file is first renamed to a unique "tmp-report" sibling.
        if (docName.equals(subFolderName))
        {
            // document name has no extension: move the document to a temporary file first,
            // so the folder can get the same name
            final FileBase tempFile = FileUtil.getUniqueFile(dir.getChildFile("tmp-" + docName),
                    FileUtil.getMaxFilenameLength());
            tempFile.renameFromOrCopy(docFile);
            docFile = tempFile;
        }
        FileBase exportDirFile = dir.getChildFile(subFolderName);
        if (exportDirFile.exists())
        {
            // An existing directory is reused only when replacing files is allowed; an existing
            // plain file or a no-replace setting yields a unique directory name instead.
            if (!exportDirFile.isDirectory() || !exportParam.isReplaceFiles())
            {
                exportDirFile = FileUtil.getUniqueFile(exportDirFile, FileUtil.getMaxDirnameLength());
            }
        }
        exportDirFile.makeDirs();
        
        // The original name is kept in the sub folder even if the file was renamed to a temp name
        // before.
        exportFile = exportDirFile.getChildFile(exportFile.getName());
        logger.info("move document into sub folder: " + docFile + " --> " + exportFile);
        exportFile.renameFromOrCopy(docFile);
        
        return exportFile;
    }
    
    private boolean containsAssetFileLinks(PageBasedDocument document)
    {
        // With data links a placed asset link counts; without them any picture frame carrying a
        // non-null slug counts.
        if (document.supportsDataLinks())
        {
            for (DataLink dataLink : document.getDataLinks())
            {
                if (dataLink.isPlacedAsset())
                {
                    return true;
                }
            }
        }
        else
        {
            for (LayoutElementBox box : document.getAllBoxes())
            {
                if (box.isFrame() && !box.getSlug().isNull() && box.isPictureBox())
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Exports a page-based document, then saves and closes it.
     */
    public void exportPageBasedDocument(PageBasedDocument document, AssetRef assetRef, FileBase documentFile, ExportPreferences exportParam)
            throws Throwable
    {
        final ArrayList<LayoutElementBox> boxes = new ArrayList<LayoutElementBox>();
        document.getBoxes(boxes);
        
        // The box list is read before the conversion because mustConvertDocument and the action
        // both need it.
        boolean convertLayoutDocument = ConvertLayoutDocumentAction.mustConvertDocument(document, assetRef, boxes);
        if (convertLayoutDocument)
        {
            new ConvertLayoutDocumentAction(document, assetRef, boxes).startExecution();
        }
        
        boolean useDataLinks = document.supportsDataLinks();
        boolean fixPicturePaths = useDataLinks && isVFSMode() && !document.getDataLinks().isEmpty();
        if (fixPicturePaths)
        {
            FixPicturePathsAction action = new FixPicturePathsAction(document, assetRef);
            // The picture path fix runs only in VFS mode for documents that have data links.
            getCurrentActionEx().executeNextEx(action);
        }
        
        // refresh the flat box list after the document was changed
        if (convertLayoutDocument || fixPicturePaths)
        {
            boxes.clear();
            document.getBoxes(boxes);
        }
        
        // remove article frames if any
        for (LayoutElementBox box : boxes)
        {
            if (box.isArticleFrame())
            {
                logger.info("remove frame: " + box);
                box.delete();
            }
        }

        if (exportParam.isExportIncludedPictures() || exportParam.isExportIncludedInCopyTexts())
        {
            if (exportParam.isExportIncludedPictures())
            {
                getProgress().progressLog("layout-application-export-images");
            }
            if (useDataLinks)
            {
                // When exporting via data links reports false, the frames are used instead as a
                // fallback.
                if (!exportPlacedAssetsByDataLinks(document, assetRef, documentFile, exportParam))
                {
                    exportPlacedPicturesByFrames(document, assetRef, documentFile, exportParam);
                }
            }
            else
            {
                exportPlacedPicturesByFrames(document, assetRef, documentFile, exportParam);
            }
            getProgress().progressLog("layout-application-export-document");
        }
        else if (useDataLinks)
        {
            exportPlacedAssetsByDataLinks(document, assetRef, documentFile, exportParam);
        }

        // execute remaining commands (at least 1 cmd is always there: close document)
        final LayoutMessage message = createMessage();
        if (document.isChanged())
        {
            message.appendCmdExecute(document);
        }
        message.appendCmdClearSlugs(document);
        FileBase file = document.getFileEx();
        message.appendCmdClose(document, true, file);
        executeMessage(message);
    }

    /**
     * Exports the pictures placed in picture frames that reference an asset.
     */
    private void exportPlacedPicturesByFrames(PageBasedDocument document, AssetRef assetRef, FileBase documentFile,
            ExportPreferences exportParam) throws UserCancelledException, Throwable
    {
        ArrayList<LayoutElementBox> exportFrames = new ArrayList<LayoutElementBox>();
        for (LayoutElementBox box : document.getAllBoxes())
        {
            // An asset ID of -1 marks a frame without an asset.
            if (box.isFrame() && box.getAssetID() != -1L && box.isPictureBox())
            {
                exportFrames.add(box);
            }
        }
        if (exportFrames.isEmpty())
        {
            return;
        }

        // The placed assets are loaded once for all frames rather than for each frame.
        List<AssetRef> childAssetRefs = new ArrayList<AssetRef>(loadPlacedAssetsRecursive(assetRef).values());
        final Map<StorageItem, FileBase> storage2File = new HashMap<StorageItem, FileBase>();
        final Set<FileBase> exportFileSet = new HashSet<FileBase>();
        int count = 0;
        final LayoutMessage message = createMessage();
        for (LayoutElementBox frame : exportFrames)
        {
            StorageItem storage = LayoutUtil.getAssetStorageByFrame(frame, assetRef, childAssetRefs, getMimetypeID(), false);
            if (storage == null)
            {
                logger.warning("no storage found for image placed in frame: " + frame.toDialog());
            }
            else
            {
                exportPlacedPicture(storage, frame, frame.getDocument(), documentFile, exportParam, message,
                        storage2File, exportFileSet);
            }

            // commit after each 10 frames
            count++;
            if (count % 10 == 0)
            {
                executeMessage(message);
                message.clear();
            }
        }
        if (message.existsCmds())
        {
            executeMessage(message);
        }
    }

    /**
     * Copies the picture of the given storage next to the document and appends a command relinking the place target to it.
     */
    private void exportPlacedPicture(StorageItem storage, PlaceTarget placeTarget, PageBasedDocument document,
            FileBase documentFile, ExportPreferences exportParam, LayoutMessage message,
            Map<StorageItem, FileBase> storage2File, Set<FileBase> exportFileSet) throws UserCancelledException,
            DetailedException
    {
        final Asset childAsset = storage.getAsset();

        // choose the storage according to the OPI replace mode
        switch (exportParam.getOPIReplaceMode())
        {
            // NONE keeps the storage only if the target already has a file link; otherwise nothing
            // is exported for it.
            case NONE:
                if (placeTarget.getFileLink() == null)
                {
                    storage = null;
                }
                break;
            case LOW_RES:
                // LOW_RES swaps in the "opi" storage of the same element when one exists, HIGH_RES
                // swaps in the "master" one; without a match the original storage is kept.
                if (!"opi".equals(storage.getKey()))
                {
                    StorageItem newStorage = childAsset.struct().getStorageItem("opi", storage.getElementIdx());
                    if (newStorage != null)
                    {
                        logger.info("exchange hires picture with lowres (opi) picture in " + placeTarget + ": " + childAsset);
                        storage = newStorage;
                    }
                }
                break;
            case HIGH_RES:
                if ("opi".equals(storage.getKey()))
                {
                    StorageItem newStorage = childAsset.struct().getStorageItem("master", storage.getElementIdx());
                    if (newStorage != null)
                    {
                        logger.info("exchange lowres (opi) picture with hires picture in " + placeTarget + ": " + childAsset);
                        storage = newStorage;
                    }
                }
                break;
            default:
                break;
        }

        if (storage != null)
        {
            // each storage is exported only once
            FileBase pictureFile = storage2File.get(storage);
            // Several frames that share a storage reuse one exported file, and the copy from the
            // server happens only once per storage.
            if (pictureFile == null)
            {
                FileBase parentDir = documentFile.getParentFile();
                if (exportParam.isCreateLinksFolder())
                {
                    parentDir = parentDir.getChildFile("Links");
                    parentDir.mkdir();
                }
                pictureFile = parentDir.getChildFile(StorageItemUtil.createExportFileName(storage,
                        FileUtil.getMaxFilenameLength(), exportParam.isExportStorageID()));
                // A unique name is chosen when replacing is off, or when another storage in this
                // export already took the same file name.
                if (!exportParam.isReplaceFiles() || exportFileSet.contains(pictureFile))
                {
                    pictureFile = FileUtil.getUniqueFile(pictureFile, FileUtil.getMaxFilenameLength());
                }
                exportFileSet.add(pictureFile);
                storage2File.put(storage, pictureFile);
                AssetMetadataMappingAction.setMetaDataAndCopyFromServer(getCurrentAction(), storage, pictureFile);
            }
            logger.info("export picture " + Asset.getAsset((DataObject) storage) + " (" + placeTarget + "): " + pictureFile);

            final FileLink locator = FileLink.createFromFile(document, pictureFile);
            // A place target is either a frame, which gets an import picture command, or a data
            // link, which gets its URI updated.
            if (placeTarget.saveCast(LayoutElementBox.class) != null)
            {
                LayoutElementBox frame = placeTarget.saveCast(LayoutElementBox.class);
                message.appendCmdImportPicture(frame, locator, frame.getContentType(), "", false, true);
            }
            else
            {
                DataLink dataLink = placeTarget.saveCast(DataLink.class);
                assert dataLink != null;
                message.appendCmdUpdateDataLink(dataLink, locator.getUri());
            }
        }
    }
	
	/**
	 * Writes a placed text's storage to a file next to the document, or into a Links subfolder,
	 * and relinks the data link to that file. A story link is reimported through the file and then
	 * turned into a plain box.
	 */
	private void exportPlacedText(StorageItem storage, DataLink dataLink, PageBasedDocument document, FileBase documentFile, ExportPreferences exportParam, LayoutMessage message, Map<StorageItem,FileBase> storage2File, Set<FileBase> exportFileSet) throws UserCancelledException, DetailedException {
		
		if (dataLink.getFileLink() != null) {
			
			// The same storage placed several times is copied only once. Later links reuse the
			// file already written.
			FileBase textFile = storage2File.get(storage);
			
			if (textFile == null) {
				FileBase parentDir = documentFile.getParentFile();
				
				if ( exportParam.isCreateLinksFolder() ) {
					parentDir = parentDir.getChildFile( "Links" );
					parentDir.mkdir();
				}
				
				textFile = parentDir.getChildFile( StorageItemUtil.createExportFileName(storage, FileUtil.getMaxFilenameLength(), exportParam.isExportStorageID()) );
				
				// A unique name is chosen when replacing is off, or when another storage in this
				// export already claimed the same name, so two storages never overwrite each
				// other.
				if ( !exportParam.isReplaceFiles() || exportFileSet.contains(textFile) ) {
					textFile = FileUtil.getUniqueFile(textFile, FileUtil.getMaxFilenameLength());
				}
				exportFileSet.add(textFile);
				
				storage2File.put(storage, textFile);
				
				AssetMetadataMappingAction.setMetaDataAndCopyFromServer( getCurrentAction(), storage, textFile );
			}
			
			logger.info( "export text " + Asset.getAsset((DataObject) storage) + " (" + dataLink + "): " + textFile );
			
			FileLink locator = FileLink.createFromFile( document, textFile );
			
			if (dataLink.isStoryLink()) {
				String filter = getTextFilterName(getMimetypeText());
				for ( LayoutElementBox targetBox : dataLink.getBoxes() ) {
					importTextWithFileLink( targetBox, locator.getFile(), filter, message, new StoryLinkRemoveHandler(false) );
				}
			}
			else {
				message.appendCmdUpdateDataLink( dataLink, locator.getUri() );
			}
		}
		
	}

	private boolean exportPlacedAssetsByDataLinks(PageBasedDocument document, AssetRef documentAssetRef, FileBase documentFile, ExportPreferences exportParam) throws Exception {
		boolean exportPictures = exportParam.isExportIncludedPictures();
		boolean exportTexts = exportParam.isExportIncludedInCopyTexts();
		List<DataLink> dataLinks = new ArrayList<DataLink>(document.getDataLinks());
		if (dataLinks.isEmpty())
			return false;
		// Text links sort before all other links, and the order within each group is kept because
		// the sort is stable. Texts are therefore handled before the pictures, including pictures
		// anchored inside text.
		Collections.sort(dataLinks, new Comparator<DataLink>() {
			@Override
			public int compare(DataLink l1, DataLink l2) {
				boolean isTextLink1 = isTextLink(l1);
				boolean isTextLink2 = isTextLink(l2);
				if (isTextLink1)
					return isTextLink2 ? 0 : -1;
				return isTextLink2 ? 1 : 0;
			}
			private boolean isTextLink(DataLink dataLink) {
				for (DataLink.Link link : dataLink.getLinks()) {
					if (link.isTextLink())
						return true;
				}
				return false;
			}
		});
		Map<Long, AssetRef> childAssetRefs = loadPlacedAssetsRecursive(documentAssetRef);
		if (childAssetRefs.isEmpty())
			return false;
		
		Map<StorageItem,FileBase> storage2File = new HashMap<StorageItem,FileBase>();
		Set<FileBase> exportFileSet = new HashSet<FileBase>();
		
		LayoutMessage message = createMessage();
		
		Set<AssetRef> parentAssets = new HashSet<AssetRef>();
		int count = 0;
		// Exports each placed asset as an external file, or embeds it, and collects the update
		// commands in one message.
		lblDataLoop: for (DataLink dataLink : dataLinks) {
			if ( dataLink.isPlacedAsset() && (exportPictures || dataLink.isTextLink()) ) {
				for (DataLink.Link link : dataLink.getLinks()) {
					DataLink parentDataLink = link.getParentDataLink();
					// Skips links nested in a non-text parent link, such as content of a placed
					// sub-document. Only top-level links and links inside texts are exported.
					if (parentDataLink != null && !parentDataLink.isTextLink())
						continue lblDataLoop;
				}
				parentAssets.clear();
				for (DataLink.Link link : dataLink.getLinks()) {
					long parentAssetId = link.getParentAssetId();
					// A parent id of 0 or below, or the document's own id, means the link is
					// placed directly in the document.
					if (parentAssetId > 0 && parentAssetId != documentAssetRef.getId()) {
						AssetRef parentAssetRef = childAssetRefs.get(parentAssetId);
						if (parentAssetRef != null)
							parentAssets.add(parentAssetRef);
					}
					else
						parentAssets.add(documentAssetRef);
				}
				AssetRef childAssetRef = null;
				ChildAssetElementRel childElemRel = null;
				// Takes the first parent whose actual element relation resolves to a loaded child
				// asset. If none resolves, the data link is skipped and not counted.
				for (AssetRef parentAssetRef : parentAssets) {
					childElemRel = IterableFj.first( LayoutUtil.getActualChildElementRelsByDataLink(parentAssetRef, dataLink, 0) );
					if (childElemRel == null)
						continue;
					childAssetRef = childAssetRefs.get( childElemRel.getChildAsset() );
					if (childAssetRef != null)
						break;
				}
				if (childAssetRef != null) {
					boolean isTransformation = AssetTransformationUtil.isTransformation((AssetElementRel) childElemRel);
					if ( dataLink.isTextLink() ) {
						FileLink fileLink = dataLink.getFileLink();
						if (fileLink != null) {
							// Text is embedded instead of exported when text export is off, or
							// when the placement is a transformation, since a transformed result
							// has no storage of its own to link.
							boolean embedText = !exportTexts || isTransformation;
							if (embedText) {
								if (!fileLink.isStoryLink()) {
									for (LayoutElementBox targetBox : dataLink.getBoxes())
										importTextWithoutFileLink( targetBox, fileLink.getFile(), null, message, null );
								}
							}
							else {
								StorageItem storage = LayoutSupport.getAssetStorage( childAssetRef, childElemRel, getMimetypeID(), true );
								if (storage == null)
									logger.warning("no storage found for " + childAssetRef + "," + dataLink);
								else
									exportPlacedText(storage, dataLink, document, documentFile, exportParam, message, storage2File, exportFileSet);
							}
						}
					}
					else {
						StorageItem storage = LayoutSupport.getAssetStorage( childAssetRef, childElemRel, getMimetypeID(), true );
						if (storage == null)
							logger.warning("no storage found for " + childAssetRef + "," + dataLink);
						else
							exportPlacedPicture(storage, dataLink, document, documentFile, exportParam, message, storage2File, exportFileSet);
					}
					
					++count;
					// Flushes the accumulated commands every 10 exported links to keep each
					// message bounded. The rest is sent after the loop.
					if (count % 10 == 0) {
						executeMessage(message);
						message.clear();
					}
				}
			}
		}
		// Returns true only if a command was still pending at the end. If the count is an exact
		// multiple of 10, all commands were already flushed and false is returned even though
		// assets were exported.
		if (message.existsCmds()) {
			executeMessage(message);
			return true;
		}
		return false;
	}
	
	private Map<Long, AssetRef> loadPlacedAssetsRecursive(AssetRef rootAssetRef) throws UserCancelledException, Exception {
		// Maps asset id to the loaded reference. A later level may replace an earlier entry with a
		// newer version of the same asset.
		Map<Long, AssetRef> resultAssets = new HashMap<Long, AssetRef>(128);
		Map<Long, AssetCacheKey> keysOfLevel = new HashMap<Long, AssetCacheKey>(128);
		AssetRef[] parentAssets = { rootAssetRef };
		// Breadth-first walk over actual child relations: each pass loads one level of children,
		// and those become the parents of the next pass. The walk ends when a level adds no new or
		// newer keys, so a cycle is loaded at most until its versions stop increasing.
		for (;;) {
			for (AssetRef parentAsset : parentAssets) {
				if (parentAsset != null) {
					for (ChildAssetRel childRel : parentAsset.getAsset().struct().getChildAssetRelIter(AssetTyping.AssetRelType.ACTUAL)) {
						long childAssetId = childRel.getChildAsset();
						// The current version of a child is loaded only when the parent itself is
						// the current version (currversion 0) and the relation has no pending
						// content update. Otherwise the version pinned in the relation is loaded.
						boolean canLoadCurrentVersion = (parentAsset.getCurrversion() == 0 && !childRel.isHasUpdateContent());
						AssetCacheKey key = ( canLoadCurrentVersion ? new AssetCacheKey(childAssetId, 0, 0) : new AssetCacheKey(childAssetId, childRel.getChildVersion(), -1) );
						AssetRef childAsset = resultAssets.get(childAssetId);
						// A child is queued for loading only if it is not loaded yet, or the
						// loaded copy is a fixed version and this relation asks for the current
						// one (version 0 or below) or a newer version. The current version is
						// never replaced by a fixed one.
						if (childAsset == null || childAsset.getCurrversion() != 0 && (key.version <= 0 || key.version > childAsset.getVersion())) { // if not already loaded -> check rel
							AssetCacheKey knownKey = keysOfLevel.get(childAssetId);
							// Same rule within one level: when several parents reference the same
							// child, the key for the current version or the highest version wins.
							// For example, keys for version 3 and then version 5 keep 5, and a key
							// for version 0 is never overwritten.
							if (knownKey == null || knownKey.version != 0 && (key.version <= 0 || key.version > knownKey.version))
								keysOfLevel.put(childAssetId, key);
						}
					}
				}
			}
			if (keysOfLevel.isEmpty())
				break;
			parentAssets = LoadAssetsAction.loadAssetsByKeys(getCurrentAction(), keysOfLevel.values());
			for (AssetRef assetRef : parentAssets) {
				if (assetRef != null)
					resultAssets.put(assetRef.getId(), assetRef);
			}
			// Cleared so that the next level starts with an empty key set. The loop's exit test
			// depends on this.
			keysOfLevel.clear();
		}
		return resultAssets;
	}
	
	/**
	 * Exports every online master document of the book into the book file's folder, then clears
	 * the book's slugs and closes it.
	 */
	private void exportBook(BookDocument bookDocument, AssetRef assetRef, FileBase documentFile, ExportPreferences exportParam) throws Throwable {
		logger.info( "export of book " + assetRef.getDisplayName() + " --> " + documentFile );
		
		FileBase targetFolder = documentFile.getParentFile();
		Action action = getCurrentActionEx();
		
		// export all child documents
		exportParam = exportParam.clonePrefs();
		exportParam.setCreateSubFolderForIncludedFiles(false);
		
		List<AssetRef> childAssets = BookUtil.loadChildAssets(action, assetRef);
		for (AssetRef childAssetRef : childAssets) {
			StorageItem storage = childAssetRef.getAsset().struct().getStorageItem( StorageItem.StorageItemKey.MASTER.getDBValue() );
			if (storage != null && storage.getState() == StorageItemBase.StorageState.ONLINE) {
				String filename = BookUtil.createLocalDocumentFilename(childAssetRef);
				FileBase targetFile = targetFolder.getChildFile(filename);
				// Fails before anything is written for this child rather than overwriting an
				// existing file when replacing is off. Children exported earlier stay written.
				if ( !exportParam.isReplaceFiles() && targetFile.exists() )
					throw new IOException("Cannot export book document: file with same name already exists in the target folder: " + targetFile.getName());
				
				logger.info( "export document of book: " + childAssetRef.getDisplayName() + " --> " + targetFile );
				
				AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication( childAssetRef.getAsset().getActualApplication() );
				
				// The owning application is locked around the export unless it is this layout
				// application, which the current action is already running in.
				boolean mustLock = true;
				if (assetApplication instanceof LayoutAssetApplication) {
					if ( ((LayoutAssetApplication) assetApplication).getLayoutApplication() == this ) // no extra lock for this layout application
						mustLock = false;
				}
				if (mustLock)
					assetApplication.lockApplication(action);
				try {
					assetApplication.export(appSession, childAssetRef, storage, targetFile, exportParam, action);
				}
				finally {
					if (mustLock)
						assetApplication.unlockApplication(action);
				}
			}
		}
		
		// clear slugs of book document and close it
		LayoutMessage message = createMessage();
		message.appendCmdClearSlugs(bookDocument);
		FileBase file = bookDocument.getFileEx();
		message.appendCmdClose(bookDocument, true, file);
		executeMessage(message);
	}
	
	public Mimetype getMimetypeOfFile(FileBase file) {
		CachedTables cachedTables = appSession.getCachedTables();
		if (cachedTables == null)
			return null;
		return cachedTables.getMimetypeUtil().getByFile(file);
	}

	public void unlockCurrentBoxSelection() throws LayoutException, UserCancelledException {
		DocumentSelection selection = getCurrentDocumentSelection();
		if (selection == null)
			return;
		LayoutElementBox[] boxes = selection.getSelectedBoxes();
		if (boxes.length == 0)
			return;
		for (int i = 0; i < boxes.length; i++) {
			LayoutElementBox box = boxes[i];
			logger.info("remove locks from box " + box);
			// Only the three lock attributes are cleared. Labels and frame attributes stay;
			// clearSlugsOfCurrentBoxSelection removes those too.
			box.setAttribute("contentlock", false);
			box.setAttribute("geometrylock", false);
			box.setAttribute("deletelock", false);
		}
		
		executeDocumentChanges( selection.getDocument() );
		checkCancelled();
	}
	
	public void clearSlugsOfCurrentBoxSelection() throws LayoutException, UserCancelledException {
		DocumentSelection selection = getCurrentDocumentSelection();
		if (selection == null)
			return;
		LayoutElementBox[] boxes = selection.getSelectedBoxes();
		if (boxes.length == 0)
			return;
		for (int i = 0; i < boxes.length; i++) {
			LayoutElementBox box = boxes[i];
			logger.info("clear slug of box " + box);
			box.setAttribute("contentlock", false);
			box.setAttribute("geometrylock", false);
			box.setAttribute("deletelock", false);
			box.setLabel(null);
			box.removeFrameAttributes();
		}
	
		executeDocumentChanges( selection.getDocument() );
		checkCancelled();
	}
	
	public void clearAllSlugsOfCurrentDocument() throws LayoutException, UserCancelledException {
		DocumentSelection selection = getCurrentDocumentSelection();
		if (selection == null)
			throw new LayoutException( "LayoutAssetApplication.90", "No document open" ); // Localized:"No document open"
		
		LayoutMessage message = createMessage();
		message.appendCmdClearSlugs( selection.getDocument() );
		executeMessage(message);
		checkCancelled();
	}
	
	public void updatePlaceholdersOfCurrentDocument() throws LayoutException, UserCancelledException {
		AssetRef documentAssetRef = getCurrentDocumentAssetRef();
		if (documentAssetRef == null)
			throw new LayoutException( "LayoutAssetApplication.90", "No document open" ); // Localized:"No document open"
		
		DocumentSelection selection = getCurrentDocumentSelection();
		// Reloads a fresh report of the open document instead of working on the cached selection
		// model.
		LayoutDocument document = reportDocument(selection.getDocument().getUid(), new LayoutMessage.ReportOptions());
		checkCancelled();
		if ( !(document instanceof PageBasedDocument) )
			return;
		
		updateXmlStructure(PageBasedDocument.cast(document), documentAssetRef, false);
		executeDocumentChanges(document);
	}

	public void addNotCheckedinPicturesOfCurrentDocument() throws LayoutException, UserCancelledException {
		AssetRef documentAssetRef = getCurrentDocumentAssetRef();
		if (documentAssetRef == null)
			throw new LayoutException( "LayoutAssetApplication.90", "No document open" ); // Localized:"No document open"

		DocumentSelection selection = getCurrentDocumentSelection();
		LayoutDocument document = reportDocument(selection.getDocument().getUid(), new LayoutMessage.ReportOptions());
		checkCancelled();
		if ( !(document instanceof PageBasedDocument) )
			return;
		
		saveDocument(document, null, true, false); 
		// Keeps a restore copy so that rollbackDocuments can undo partial placement if
		// addNotCheckedinPictures throws.
		saveDocumentForRestore(document, 3); // save document for restore in case of following errors

		boolean ok = false;
		try {
			addNotCheckedinPictures( documentAssetRef, PageBasedDocument.cast(document) );
			ok = true;
		}
		finally {
			if (!ok)
				rollbackDocuments();
		}
		
	}

	protected void addNotCheckedinPictures( AssetRef documentAssetRef, PageBasedDocument document ) throws LayoutException, UserCancelledException {
		// Changes are made on a temporary reference, so nothing touches the original until the
		// transaction commits.
		documentAssetRef = documentAssetRef.createTempAssetRef(); // work on a temporary asset ref
		ImportPreferences importParam = new ImportPreferences(appSession, true);
		Map<PlaceTarget, AssetPlacement> imageTargets = getNotCheckedinPictureBoxes(document, documentAssetRef, null, importParam, true, true);
		
		// Also commits when no pictures were found but collecting them still modified the asset.
		if ( !imageTargets.isEmpty() || documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive() ) { // update asset
			AssetTransaction assetTransaction = new AssetTransaction( getCurrentActionEx(), new AssetRef[]{ documentAssetRef } );
			assetTransaction.registerTransaction( Action.ActionContext.currentContext() );
			try {
				if ( !imageTargets.isEmpty() )
					placeAdditionalPictures(assetTransaction, documentAssetRef, document, imageTargets, importParam, true);
				if ( documentAssetRef.getAsset().isNewDeletedOrModifiedRecursive() ) {
					documentAssetRef.setAssetManagerCmd( "update" );
					documentAssetRef.setFunction(Asset.HistoryFunction.PLACE_ACTUAL);
					getCurrentActionEx().executeNextEx( assetTransaction );
					getAssetManager().writeLocalInfoFile(documentAssetRef);
				}
			}
			catch (Throwable e) {
				LayoutException.throwLayoutException(e);
			}
			finally {
				assetTransaction.unregisterTransaction( Action.ActionContext.currentContext() );
			}
		}
		
		// When no unchecked-in picture was found, the progress window is hidden while the info
		// dialog is shown and then restored.
		if ( imageTargets.isEmpty() ) {
			String message = appSession.getLocalizedString("error-Layout.no-not-checkedin-pictures", new Object[]{document} );
			Action action = getCurrentActionEx().getActiveAction();
			action.hide();
			DialogFactory.showInfoDialog(null, message, action.getOwnerWindowComponent());
			action.show(500); // show progress window again after a delay
		}
	}
	
	/**
	 * Places a single content through the batch method and returns the frame the placement ended
	 * up in, which can differ from the one it was given.
	 */
	public LayoutElementBox placeAssetContent( PageBasedDocument targetDocument, AssetRef targetAssetRef, PlacementInfo placementInfo ) throws UserCancelledException, Exception {
		placeAssetContents(targetDocument, targetAssetRef, Collections.singleton(placementInfo));
		return placementInfo.getTargetFrame();
	}
	
	/**
	 * Outside VFS mode, a box with a placement is locked against deletion, content changes and
	 * child changes, but can still be moved. In VFS mode all locks stay false.
	 */
	public BoxLocking getDefaultLockingForBoxWithPlacement() {
		BoxLocking locking = new BoxLocking();
		if ( !isVFSMode() ) {
			locking.geometryLock = false;
			locking.deleteLock = true;
			locking.contentLock = true;
			locking.childLock = true;
		}
		return locking;
	}
	
	public static class PlacementInfo {
		private PlaceTarget target;
		public PlaceTarget previousVariantTarget;
		private final AssetPlacement placement;
		public ChildAssetElementRel targetAssetElementRel;
		public ChildAssetElementRel actualAssetElementRel;
		public String groupTransformationUrl;
		public boolean deleteContent;
		public BoxLocking boxLocking = new BoxLocking();
		public Double maxBoxWidthMm;
		public Double maxBoxHeightMm;
		private boolean adjustPicturePlacement;
		public boolean adjustLocking = true;
		private PlacementRule placementRule;
		private Double scaleX;
		private Double scaleY;
		private Double offsetX;
		private Double offsetY;
		private Double rotationAngle;
		public boolean autoConvert = true;
		public boolean isNewAsset;
		public boolean updateDataLinkWithoutReload;
		public boolean executeScripts;
		public boolean createElementRelation = true; // relate runtime asset with design asset element by default
		public boolean updateContentElements;
		public LayoutElementPage pageElement;
		public LayoutRectangle newBoxRectangle;
		public boolean ignoreContentUpdate;
		
		public PlacementInfo( AssetPlacement placement, PlaceTarget target ) {
			this.placement = placement;
			this.target = target;
		}
		
		public AssetPlacement getPlacement() {
			return placement;
		}
		
		public void setLocking( BoxLocking locking ) {
			// A null value is rejected because the locking object is read without null checks.
			if (locking == null) {
				throw new IllegalArgumentException( "Box locking must not be set to null" );
			}
			boxLocking = locking;
		}
		
		/**
		 * Each picture adjustment method also sets adjustPicturePlacement. Values that are never
		 * set stay null, meaning no change.
		 */
		public void autoAdjustPicture( PlacementRule placementRule ) {
			adjustPicturePlacement = true;
			this.placementRule = placementRule;
		}
		
		public void scalePicture( double scaleX, double scaleY ) {
			adjustPicturePlacement = true;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
		
		public void translatePicture( double x, double y ) {
			adjustPicturePlacement = true;
			this.offsetX = x;
			this.offsetY = y;
		}
		
		public void rotatePicture( double angle ) {
			adjustPicturePlacement = true;
			this.rotationAngle = angle;
		}
		
		/**
		 * A new frame is created only when both a page and a rectangle are given. Otherwise the
		 * existing target is used.
		 */
		public boolean hasToCreateNewTargetFrame() {
			return pageElement != null && newBoxRectangle != null;
		}

		public PlaceTarget getTarget() {
			return target;
		}

		public LayoutElementBox getTargetFrame() {
			return target.getBox();
		}

		/**
		 * Replaces the target with the box itself, which is used as a place target.
		 */
		public void setTargetFrame(LayoutElementBox targetFrame) {
			this.target = targetFrame;
		}
		
		public AssetRef getSourceAssetRef() {
			return placement.getAssetRef();
		}
		
		public StorageItem getSourceAssetStorage() {
			return placement.getStorage();
		}
		
		public void replaceSourceAssetRef( AssetRef newSourceAssetRef ) {
			placement.replaceAssetRef(newSourceAssetRef);
		}
	}

    
    /**
     * Class with box locking attributes.
     */
    public static class BoxLocking {

        /** The geometry lock attribute. */
        public boolean geometryLock;

        /** The content lock attribute. */
        public boolean contentLock;

        /** The delete lock attribute. */
        public boolean deleteLock;

        /** The child lock attribute. */
        public boolean childLock;

        @Override
        public String toString() {
            return "geometryLock=" + geometryLock + ", contentLock=" + contentLock + ", deleteLock=" + deleteLock
                    + ", childLock=" + childLock;
        }

    }


    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the target document.
     * @param targetAssetRef reference to the asset on which this asset placement is based on.
     * @param placementInfos the placement infos.
     * @throws Exception on any error.
     */
    public void placeAssetContents(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos) throws UserCancelledException, Exception {
        placeAssetContents(targetDocument, targetAssetRef, placementInfos, true);
    }

    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the target document.
     * @param targetAssetRef reference to the asset on which this asset placement is based on.
     * @param placementInfos the placement infos.
     * @param reportDocument if {@code true} the target document will be reported from server to client.
     * @throws Exception on any error.
     */
    public void placeAssetContents(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos, boolean reportDocument) throws UserCancelledException, Exception {
        placeAssetContents(targetDocument, targetAssetRef, placementInfos, 10 /* placementsPerMessage */, reportDocument);
    }

    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the target document.
     * @param targetAssetRef reference to the asset on which this asset placement is based on.
     * @param placementInfos the placement infos.
     * @param placementsPerMessage number of placement operations per message.
     * @param reportDocument if {@code true} the target document will be reported from server to client.
     * @throws Exception on any error.
     */
    private void placeAssetContents(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos, int placementsPerMessage, boolean reportDocument)
            throws UserCancelledException, Exception {

        List<SnippetPlacementHandler.SnippetPlacementJob> snippetPlacementJobs = new ArrayList<SnippetPlacementHandler.SnippetPlacementJob>();
        List<PlacementInfo> nonSnippetPlacementJobs = new ArrayList<PlacementInfo>();

        for (PlacementInfo placementInfo : placementInfos) {
            if (placementInfo instanceof SnippetPlacementHandler.SnippetPlacementJob) {
                snippetPlacementJobs.add((SnippetPlacementHandler.SnippetPlacementJob) placementInfo);
            } else {
                nonSnippetPlacementJobs.add(placementInfo);
            }
        }

        // first place all snippet jobs, then all other jobs
        if (!snippetPlacementJobs.isEmpty()) {
            // Snippet jobs are placed before all other jobs, in a handler of their own, and never
            // go through the batched message path.
            new SnippetPlacementHandler(this).placeSnippets(targetDocument, targetAssetRef, snippetPlacementJobs);
        }

        if (!nonSnippetPlacementJobs.isEmpty()) {
            placeAssetContentsInternal(targetDocument, targetAssetRef, nonSnippetPlacementJobs, placementsPerMessage, reportDocument);
        }
    }

    /**
     * Appends an execute command for given elements to message.<br/>
     * Skips elements already marked as done if parameter {@code markAsDone} is {@code true}.<br/>
     * If parameter {@code markAsDone} is set the elements to execute are marked with attribute <i>_done</i>
     *
     * @param message the layout message where the executes are added.
     * @param elements the list of elements to generate executes for.
     * @param markAsDone if {@code true} the executed elements are marked as done.
     * @return the execute command generated if any, otherwise {@code null}.
     */
    private LayoutMessage.ExecuteCommand appendCmdExecute(LayoutMessage message, Iterable<LayoutElement> elements,
            boolean markAsDone) {
        List<LayoutElement> changedElements = new ArrayList<LayoutElement>();
        for (LayoutElement element : elements) {
            // An element counts as already executed only if it has a uid and carries "_done";
            // elements without a uid are always included, so they are sent again on each call.
            if (markAsDone && element.getUid() != null && element.getAttributeBoolean("_done", false)) {
                continue;
            }
            changedElements.add(element);

            if (markAsDone) {
                // The flag is set without producing a new value, so marking an element does not
                // itself make the document look changed again.
                element.setAttributeNoNewVal("_done", true);
            }
        }
        // Returns null when every element was skipped, and the caller then sends no message at
        // all.
        if (changedElements.isEmpty()) {
            return null;
        }
        return message.appendCmdExecute(changedElements);
    }

    /**
     * Places the given asset contents into document.
     *
     * @param targetDocument the document where the content is placed in.
     * @param targetAssetRef reference to the asset which is the root of the asset tree to which the {@code document} belongs to.
     * @param placementInfos the collection of placement infos.
     * @param placementsPerMessage number of placement operations per message.
     * @param reportDocument if {@code true} the target document will be reported from server to client.
     * @throws Exception on any error.
     */
    private void placeAssetContentsInternal(PageBasedDocument targetDocument, AssetRef targetAssetRef,
            Collection<? extends PlacementInfo> placementInfos, int placementsPerMessage, boolean reportDocument)
            throws UserCancelledException, Exception {
        if (placementInfos.isEmpty()) {
            return;
        }

        // Snapshot of the temp files known before this placement, so the finally block deletes
        // only files added while placing and leaves older entries in the list.
        ArrayList<FileBase> orgTempFiles = new ArrayList<FileBase>(tempFiles);

        LayoutMessage message = createMessage();

        Collection<PageBasedDocument> sourceDocuments = new LinkedList<PageBasedDocument>();
        List<LayoutElementBox> execScriptBoxes = new ArrayList<LayoutElementBox>(placementInfos.size());
        try {
            // detach first existing contents
            boolean haveDetachedSomething = false;
            // All detaches run before any placement, so content removed from a box cannot
            // overwrite content placed into the same box within this call.
            for (PlacementInfo pi : placementInfos) {
                if (pi.getPlacement() == null) { // PlacementInfo may be used to just detach
                    haveDetachedSomething = true;
                    detachOne(pi, targetDocument, targetAssetRef);
                }
            }

            // The detach changes are sent and, if reporting is on, the document is refreshed
            // before placing, so placements start from the server's state after detaching.
            if (haveDetachedSomething && targetDocument.isChanged()) {
                // When the document is not reported back, executed elements are marked "_done" so
                // the later execute over changed elements does not send them a second time.
                appendCmdExecute(message, targetDocument.getChangedElementsForExecute(), !reportDocument);
                message.appendCmdExecute(targetDocument);
                String documentKey = null;
                if (reportDocument) {
                    documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                            .getDocumentKey();
                }
                executeMessage(message);
                if (reportDocument) {
                    targetDocument.updateDocument(message.getOutputXml(), documentKey);
                }
                checkCancelled();
                message.clear();
            }

            int index = 0;
            // The requested batch size is raised to at least 10, so a caller can enlarge batches
            // but never make them smaller; a value of 0 or less also becomes 10, which keeps the
            // modulo below from dividing by zero.
            placementsPerMessage = Math.max(placementsPerMessage, 10);
            for (PlacementInfo pi : placementInfos) {
                // PlacementInfo may be used only to detach
                if (pi.getPlacement() != null) {
                    placeOne(pi, targetDocument, targetAssetRef, message, sourceDocuments);

                    // With 25 placements and a batch size of 10, the message is sent after the
                    // 10th and 20th placement; the last 5 stay in the message and go out with the
                    // final send below, so a batch is never sent empty at the very end.
                    if ((++index % placementsPerMessage) == 0 && index < placementInfos.size()) {
                        // send placements in batches of placementsPerMessage
                        executeMessage(message);
                        message.clear();
                        checkCancelled();
                    }

                    // Boxes whose scripts run on placement are collected without duplicates; a box
                    // shared by several placements gets its scripts run only once.
                    if (pi.executeScripts) {
                        for (LayoutElementBox box : pi.target.getBoxes()) {
                            if (!execScriptBoxes.contains(box)) {
                                execScriptBoxes.add(box);
                            }
                        }
                    }
                }
            }

            String documentKey = null;
            if (reportDocument) {
                documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                        .getDocumentKey();
            }
            executeMessage(message);
            if (reportDocument) {
                // Without a report the local document keeps its edits; applyChanges commits them
                // locally so the state matches what was sent.
                targetDocument.updateDocument(message.getOutputXml(), documentKey);
            } else {
                // apply changes locally instead of reporting the document
                targetDocument.applyChanges();
            }
            checkCancelled();
        } finally {
            // Source documents opened while placing are closed without saving even if placing
            // failed; errors on close are swallowed so that one failing close neither hides the
            // original exception nor stops the temp file cleanup.
            for (LayoutDocument sourceDocument : sourceDocuments) {
                try {
                    closeDocument(sourceDocument, false /* doSave */, null /* file */);
                } catch (Throwable e) {
                    // ignore here
                }
            }

            // delete only the temp files created during this placement
            Iterator<FileBase> iter = tempFiles.iterator();
            while (iter.hasNext()) {
                FileBase file = iter.next();
                if (!orgTempFiles.contains(file)) {
                    deleteFileNoEx(file, true /* logWarning */);
                    iter.remove();
                }
            }
        }

        // adjust locking and picture placement after placing
        for (PlacementInfo pi : placementInfos) {
            // Only placements that ended with an actual element relation get locking or picture
            // placement adjusted; detach-only infos have their relation cleared in detachOne and
            // are skipped here.
            if (pi.actualAssetElementRel == null) {
                continue;
            }
            if(!(pi.adjustLocking || pi.adjustPicturePlacement)) {
                continue;
            }

            LayoutElementBox targetBox = pi.getTarget().saveCast(LayoutElementBox.class);
            // A disposed box is still processed, because it can be resolved again in the updated
            // document; a live multi-state object is left alone.
            if(targetBox == null || (!targetBox.isDisposed() && targetBox.isMultiStateObject())) {
                continue;
            }

            ChildAssetElementRel actualAssetElementRel = pi.actualAssetElementRel;
            // After the document update the original box object may be stale, so the frame is
            // looked up again, first by element relation and then by resolving the old box.
            LayoutElementBox newTargetFrame = targetDocument.getBoxByElementRel(actualAssetElementRel);
            if(newTargetFrame==null) {
                newTargetFrame = targetDocument.resolve(targetBox);
            }
            if (newTargetFrame != null && pi.getSourceAssetStorage() != null) {
                String contentType = newTargetFrame.getContentType();
                // Picture placement is adjusted only for frames holding neither text nor nothing,
                // and only when the frame does not fit itself automatically.
                if (pi.adjustPicturePlacement && !("text".equals(contentType) || "none".equals(contentType)) && !newTargetFrame.isAutoFit()) {
                    adjustPlacementOfPicture(targetDocument, newTargetFrame, pi);
                }

                if (pi.adjustLocking) {
                    BoxLocking locking = null;
                    // Article frames are fully locked except geometry, which follows the
                    // placement's own lock setting.
                    if (newTargetFrame.isArticleFrame()) {
                        locking = new BoxLocking();
                        locking.deleteLock = true;
                        locking.geometryLock = pi.boxLocking.geometryLock;
                        locking.contentLock = true;
                        locking.childLock = true;
                    } else if (newTargetFrame.isTextBox() && !isVFSMode()) {
                        locking = new BoxLocking();
                        locking.deleteLock = true;
                        locking.geometryLock = pi.boxLocking.geometryLock;

                        if (newTargetFrame.isPictureBox()) {
                            // picture boxes get a content lock
                            locking.contentLock = true;
                        } else if (newTargetFrame.isTextBox()) {
                            locking.contentLock = pi.boxLocking.childLock;
                        }
                    } else if (isVFSMode() && !AssetUtil.isAutoVariant(targetAssetRef.getAsset())) {
                        if (newTargetFrame.isFrame()) {
                            locking = new BoxLocking();
                            locking.deleteLock = true;
                            locking.geometryLock = pi.boxLocking.geometryLock;
                            locking.contentLock = true;
                            locking.childLock = true;
                        } else if (newTargetFrame.isTextBox()
                                && (newTargetFrame.hasStoryLinkContent()
                                    || (newTargetFrame.getFileLink() == null
                                        && LayoutSupport.isTextMimetype(pi.getPlacement().getMimetype())))) {
                            // lock also plain text in VFS mode
                            locking = new BoxLocking();
                            locking.contentLock = true;
                        } else {
                            // Any other VFS target takes the placement's locking as given.
                            locking = pi.boxLocking;
                        }
                    }
                    if (locking != null) {
                        LayoutUtil.setBoxLocking(newTargetFrame, locking);
                    }
                }
            }
            // The resolved frame is stored back even when no adjustment ran, so later steps work
            // on the current box object.
            if (newTargetFrame != null) {
                pi.setTargetFrame(newTargetFrame);
            }
        }

        // check whether placed frame assets are involved
        boolean havePlacedPageareas = false;
        for (PlacementInfo pi : placementInfos) {
            if (pi.placement != null) {
                if (isPlacedFrameAsset(pi.placement)) {
                    havePlacedPageareas = true;
                    break;
                }
            }
        }

        boolean mustReportDocument = false;
        // Locking and picture adjustments change the document locally; they are sent here, and a
        // report is scheduled only when reporting is on.
        if (targetDocument.isChanged()) {
            message.clear();
            // send the changed elements of the document to the server
            Iterable<LayoutElement> changedElements = targetDocument.getChangedElementsForExecute();
            if (appendCmdExecute(message, changedElements, !reportDocument) != null) {
                executeMessage(message);
            }
            mustReportDocument = reportDocument;
        }
        checkCancelled();

        // check the picture file paths of placed page areas if supported
        if (havePlacedPageareas && getCheckPictureFilePaths()) {
            message.clear();
            String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                    .getDocumentKey();
            executeMessage(message);
            targetDocument.updateDocument(message.getOutputXml(), documentKey);

            for (PlacementInfo pi : placementInfos) {
                if (pi.placement != null) {
                    if (pi.actualAssetElementRel != null && isPlacedFrameAsset(pi.placement)) {
                        fixPicturePathesOfPlacedPagearea(targetDocument, pi);
                    }
                }
            }
        }
        if (!execScriptBoxes.isEmpty()) {
            // If the placement-done scripts already refreshed the document, the final report is
            // skipped to avoid reporting twice.
            if (executeScriptsOnEvent(targetDocument, targetAssetRef,
                    ScriptResourceAsset.Event.PLACEMENT_DONE, execScriptBoxes, reportDocument)) {
                mustReportDocument = false;
            }
        }

        if (mustReportDocument) {
            message.clear();
            String documentKey = message.appendCmdReportDocument(targetDocument.getUidEx(), new LayoutMessage.ReportOptions())
                    .getDocumentKey();
            executeMessage(message);
            targetDocument.updateDocument(message.getOutputXml(), documentKey);
        }

        // Relation attributes are written last, after every document update, so they describe the
        // final target.
        for (PlacementInfo pi : placementInfos) {
            if (pi.actualAssetElementRel != null) {
                LayoutUtil.setActualAssetElementRelAttributes(pi.actualAssetElementRel, pi.getTarget());
            }
        }
    }


    /**
     * Checks and fixes the picture file paths of a placed page area.
     *
     * @param targetDocument the target layout document
     * @param pi the processed placementInfo
     * @throws Exception on error.
     */
    private void fixPicturePathesOfPlacedPagearea(PageBasedDocument targetDocument, PlacementInfo pi) throws Exception {
        LayoutElementBox targetBox = pi.getTarget().saveCast(LayoutElementBox.class);
        // Same guard as in the adjustment loop: live multi-state objects are skipped.
        if(targetBox == null || (!targetBox.isDisposed() && targetBox.isMultiStateObject())) {
            return;
        }

        Action action = Action.getCurrentThreadActionEx();
        try {
            FixPicturePathsAction fixAction =
                    new com.evtator.client.javaclient.layout.actions.FixPicturePathsAction(targetDocument, pi.getSourceAssetRef());
            action.executeNextEx(fixAction);
        } catch (UserCancelledException e) {
            logger.warning("Checking picture file paths was aborted");
            action.clearExceptionState();
            if (!isServerMode()) {
                DialogFactory.showErrorDialog(null, appSession.getLocalizedString("fix-picture-paths-canceled", new Object[0]), action
                        .getOwnerWindowComponent());
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "error checking picture file paths: " + e.getMessage(), e);
            action.clearExceptionState();
            if (!isServerMode()) {
                LayoutException ex = new LayoutException(e, "DocumentValidator.error.check.pictures", "error checking picture file paths");
                ExceptionDialog.showDialog((AppWindow) action.getOwner(), ex, null /* monitor */, logger);
            }
        }
    }

    /**
     * Detaches existing contents.
     *
     * @param pi the element placement info.
     * @param targetDocument the document where the content is placed in.
     * @param targetAssetRef reference to the asset which is the root of the asset tree to which the {@code document} belongs to.
     */
    private void detachOne(PlacementInfo pi, PageBasedDocument targetDocument, AssetRef targetAssetRef) {

        LayoutElementBox targetFrame = pi.getTargetFrame();

        // For a frame, the child asset linked to the frame's slug is deleted together with its
        // relation before the frame itself is removed.
        if (targetFrame.isFrame()) {
            // delete child asset
            ChildAssetElementRel assetElementRel =
                    LayoutUtil.getActualChildElementRel(targetAssetRef, targetFrame.getSlugEx(), 0);
            if (assetElementRel != null) {
                logger.info("detach asset " + assetElementRel.getChildAsset() + " from box " + targetFrame.getUid());
                AssetUtil.deleteWithAssetRel(assetElementRel);
            }
        }
        pi.actualAssetElementRel = null;

        if (targetFrame.isFrame()) {
            LayoutUtil.removeFrame(targetFrame, false);
        } else {
            boolean hasXmlStructure;

            if (targetFrame.isTextBox()) {
                // Text boxes with story link content keep their content; only the relation is
                // dropped.
                if(targetFrame.hasStoryLinkContent()) {
                    return;
                }

                // For unlinked text boxes with an XML structure only the values are reset, so the
                // structure stays in place for the next placement.
                if (targetFrame.getFileLink() == null) {
                    hasXmlStructure = targetFrame.hasXmlStructure();

                    if (hasXmlStructure) {
                        // reset the values of the XML structure instead of removing the content
                        targetFrame.getXmlStructure().resetValues();
                        return;
                    }
                }
            }

            LayoutUtil.removeBoxContent(targetFrame);
        }
    }

    /**
     * Places one asset contents into document.
     *
     * @param targetDocument the document where the content is placed in.
     * @param targetAssetRef reference to the asset which is the root of the asset tree to which the {@code document} belongs to.
     * @param pi the element placement info.
     * @param message the LayoutMessage where the placement commands are appended to.
     * @param sourceDocumentsOut collection where loaded documents have to be appended.
     * @throws LayoutException on error.
     * @throws UserCancelledException if process was cancelled by user.
     */
    public void placeOne(PlacementInfo pi, PageBasedDocument targetDocument, AssetRef targetAssetRef,
            LayoutMessage message, Collection<PageBasedDocument> sourceDocumentsOut) throws LayoutException,
            UserCancelledException {

        try {

            Action.ActionContext actionContext = Action.ActionContext.currentContext();
            AssetRef sourceAssetRefOrg = pi.getSourceAssetRef();
            AssetRef sourceAssetRef;
            // A source asset already changed in the current action is swapped for its modified
            // version, and the placement info is updated so later steps see that version too.
            if (actionContext.existsModifiedAsset(sourceAssetRefOrg)) {
                sourceAssetRef = actionContext.resolveAsset(sourceAssetRefOrg);
                if (sourceAssetRef != sourceAssetRefOrg) {
                    // use modified asset transparently instead of pre modification asset
                    pi.replaceSourceAssetRef(sourceAssetRef);
                }
            } else {
                sourceAssetRef = sourceAssetRefOrg;
            }

            PlaceTarget target = pi.getTarget();
            StorageItem sourceAssetStorage = pi.getSourceAssetStorage();

            logger.info("place content: document=" + targetDocument.getUid() + ", target=" + target + ", targetAsset="
                    + targetAssetRef + ", sourceAsset=" + sourceAssetRef + ", placement=" + pi.placement + ", deleteContent="
                    + pi.deleteContent + ", placementRule=" + pi.placementRule);
            if (pi.actualAssetElementRel != null) {
                logger.info(" - actualAssetElementRel=" + pi.actualAssetElementRel);
            }

            LayoutSupport.checkMoreActualParentRelsAllowed(targetAssetRef, sourceAssetRef);
            // A source asset without an actual root element is replaced by a temporary asset ref
            // with a newly created root, so an element relation can be attached.
            if (sourceAssetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL) == null) {
                logger.info("must create new actual root element for placed asset: " + sourceAssetRef);
                sourceAssetRef = pi.placement.makeTempAssetRef();
                sourceAssetRef.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            }

            // Existing actual relations of the target, and for a plain box also those of its sub
            // frames, are deleted first so each target ends with exactly one new relation.
            if (pi.actualAssetElementRel == null && pi.createElementRelation) {
                if (target.saveCast(LayoutElementBox.class) != null) {
                    // first delete existing actual element relations of the target box and its sub frames
                    LayoutElementBox targetFrame = target.saveCast(LayoutElementBox.class);
                    deleteElementRelOfPlacement(targetAssetRef, targetFrame);
                    if (!targetFrame.isFrame() && !targetFrame.isMultiStateObject()) {
                        LinkedList<LayoutElementBox> childFrames = new LinkedList<LayoutElementBox>();
                        targetFrame.getSubFrames(childFrames);
                        for (LayoutElementBox childFrame : childFrames) {
                            deleteElementRelOfPlacement(targetAssetRef, childFrame);
                        }
                    }
                } else {
                    deleteElementRelOfPlacement(targetAssetRef, target);
                }

                // A checked-out-inside id of -1 means not checked out; the relation is marked only
                // when the asset is checked out inside this very document.
                boolean isCheckedoutInside = targetAssetRef.getAsset().getCheckedOutInsideId() != -1
                        && targetAssetRef.getAsset().getCheckedOutInsideId() == targetDocument.getAssetID();
                ChildAssetElementRel childElemRel = LayoutUtil.createChildElementRelForPlacement(targetAssetRef, target, pi.placement,
                        isCheckedoutInside ? LayoutUtil.CHECKED_OUT_INSIDE : null);
                pi.actualAssetElementRel = childElemRel;
            }


            if (pi.groupTransformationUrl != null && pi.actualAssetElementRel != null) {
                long collectionId = AssetTransformationUtil.extractAssetIdFromUrl(pi.groupTransformationUrl);
                pi.actualAssetElementRel.setChildCollectionId(collectionId);     // save group id
                pi.actualAssetElementRel.setGroupTransformationUrl(pi.groupTransformationUrl);
            }

            if (target.saveCast(DataLink.class) != null) {
                placeOnDataLink(message, targetDocument, targetAssetRef, pi);
            } else {
                assert target.saveCast(LayoutElementBox.class) != null;
                LayoutElementBox targetBox = target.getBox();

                if (targetBox.isMultiStateObject()) {
                    placeIntoMso(message, targetDocument, targetAssetRef, pi);
                } else if (AssetPlacementUtil.isOnlyAttributes(pi.placement)) {
                    placeMetaData(message, targetBox, targetAssetRef, sourceAssetRef, pi.actualAssetElementRel, pi.boxLocking);
                } else if (sourceAssetStorage != null && sourceAssetStorage.getMimetype().equals(getMimetypeID())) {
                    PageBasedDocument sourceDocument = PageareaUtil.placeSameMimetypeContent(message, targetDocument, targetBox, targetAssetRef,
                            sourceAssetRef, sourceAssetStorage, pi.actualAssetElementRel, pi.boxLocking);
                    if (sourceDocument == null) {
                        // fall back to placing text, picture or XML content
                        placeTextPictureOrXmlContent(message, targetDocument, targetAssetRef, pi);
                    } else {
                        // Opened source documents are handed back to the caller, which closes them
                        // in its finally block.
                        sourceDocumentsOut.add(sourceDocument);
                    }
                } else {
                    placeTextPictureOrXmlContent(message, targetDocument, targetAssetRef, pi);
                }

                if (pi.actualAssetElementRel != null) {
                    LayoutUtil.setExternalUidOfFrameIfPossible(pi.actualAssetElementRel, targetBox);
                }
            }
        } catch (Exception e) {
            // Any exception, cancellation included, is passed to throwLayoutException, which
            // decides what is rethrown.
            LayoutException.throwLayoutException(e);
        }
    }

    private void deleteElementRelOfPlacement(AssetRef targetAssetRef, PlaceTarget target) {
        ChildAssetElementRel assetElementRel = null;
        // A box target uses its first actual relation; a data link target uses only the relation
        // whose parent is the actual root element.
        if (target.saveCast(LayoutElementBox.class) != null) {
            LayoutElementBox box = target.getBox();
            assetElementRel  = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(targetAssetRef, box, 0));
        } else {
            DataLink dataLink = target.saveCast(DataLink.class);
            assert dataLink != null;
            AssetElement rootElement = targetAssetRef.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            if (rootElement != null) {
                for (ChildAssetElementRel elemRel : LayoutUtil.getActualChildElementRelsByDataLink(targetAssetRef, dataLink, 0)) {
                    if (elemRel.getParentIdx() == rootElement.getIdx()) {
                        assetElementRel = elemRel;
                        break;
                    }
                }
            }
        }
        if (assetElementRel != null) {
            logger.info("detach asset " + assetElementRel.getChildAsset() + " from " + target);
            AssetUtil.deleteWithAssetRel(assetElementRel);
        }
    }

    public void adjustPlacementOfPicture(LayoutDocument targetDocument, LayoutElementBox newTargetFrame, PlacementInfo pi) {
        // NOTES:
        // * various combinations of PlacementRule and manual attributes may be allowed,
        //   e.g. use PlacementRule for initial placement, but allow manual placement attributes as well
        boolean haveManualAttributes = ((pi.scaleX != null) || (pi.scaleY != null)
                || (pi.offsetX != null) || (pi.offsetY != null) || (pi.rotationAngle != null));
        // Without manual attributes, a missing rule and TOP_LEFT both leave the image where it is,
        // so no work is needed.
        if (!haveManualAttributes && ((pi.placementRule == null) || (pi.placementRule == PlacementRule.TOP_LEFT))) {
            return;
        }
        LayoutElementImage imageElement = LayoutElementImage.saveCast(newTargetFrame.getContentElement());
        if (imageElement == null) {
            return;
        }
        // NOTES:
        // all placement rules are based on geometry, independent from image element content
        // (exception FIT_BOX, see below).
        double boxWidth = newTargetFrame.getWidth();
        double boxHeight = newTargetFrame.getHeight();
        double imageWidth = imageElement.getWidth();
        double imageHeight = imageElement.getHeight();
        // This guard keeps the divisions in the scaling rules from dividing by zero or producing
        // negative scale factors.
        if ((boxWidth <= 0.0) || (boxHeight <= 0.0)
                || (imageWidth <= 0.0) || (imageHeight <= 0.0)) {
            // insane value - cannot adjust placement
            return;
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("adjust placement of picture: rule="
                    + (pi.placementRule != null ? pi.placementRule : "(manual)")
                    + ", frame=" + newTargetFrame.getUid()
                    + ", boxWidth=" + boxWidth
                    + ", boxHeight=" + boxHeight
                    + ", imageWidth=" + imageWidth
                    + ", imageHeight=" + imageHeight);
        }
        if (pi.placementRule != null) {
            switch (pi.placementRule) {
            case TOP_LEFT:
                // no adjustment
                break;

            case CENTERED:
                // Offsets become negative when the image is larger than the box; the scale is left
                // unchanged. Example: box 100 wide, image 140 wide gives x=-20.
                imageElement.setX((boxWidth - imageWidth) / 2.0);
                imageElement.setY((boxHeight - imageHeight) / 2.0);
                logger.info("center image in frame " + newTargetFrame.getUid() + " (no scale)");
                break;

            case CENTERED_PROPORTIONAL: {
                // Scale by the larger of the two ratios so the image covers the whole frame; any
                // overflow on one axis is split equally on both sides, giving a negative offset.
                // Example: box 200x100, image 100x100 gives scale 2.0, so the image is 200x200 at
                // x=0, y=-50.
                double scaleFactor = Math.max(boxWidth / imageWidth, boxHeight / imageHeight);
                imageElement.setX((boxWidth - (imageWidth * scaleFactor)) / 2.0);
                imageElement.setY((boxHeight - (imageHeight * scaleFactor)) / 2.0);
                imageElement.setScaleX(scaleFactor);
                imageElement.setScaleY(scaleFactor);
                logger.info("center image proportional in frame " + newTargetFrame.getUid() + ": scale=" + scaleFactor);
                break;
            }

            case FIT: {
                // Scales are set independently per axis, so the aspect ratio is not kept and the
                // position is left unchanged. Example: box 200x100, image 100x50 gives scaleX 2.0
                // and scaleY 2.0.
                double scaleX = boxWidth / imageWidth;
                double scaleY = boxHeight / imageHeight;
                imageElement.setScaleX(scaleX);
                imageElement.setScaleY(scaleY);
                logger.info("fit image to size of frame " + newTargetFrame.getUid()
                        + ": width=" + boxWidth
                        + ", height=" + boxHeight
                        + ", scaleX=" + scaleX
                        + ", scaleY=" + scaleY);
                break;
            }

            case FIT_PROPORTIONAL: {
                // Scale by the smaller ratio so the whole image fits inside the frame, then centre
                // the leftover space. Example: box 200x100, image 100x100 gives scale 1.0, so
                // x=50, y=0.
                double scaleFactor = Math.min(boxWidth / imageWidth, boxHeight / imageHeight);
                imageElement.setX((boxWidth - (imageWidth * scaleFactor)) / 2.0);
                imageElement.setY((boxHeight - (imageHeight * scaleFactor)) / 2.0);
                imageElement.setScaleX(scaleFactor);
                imageElement.setScaleY(scaleFactor);
                logger.info("fit image proportional to size of frame " + newTargetFrame.getUid() + ": scale=" + scaleFactor);
                break;
            }

            case FIT_BOX:
                // the only rule that does not put the image into an existing box!
                // the image determines the new size of the target frame
                boxWidth = imageWidth;
                boxHeight = imageHeight;
                if (pi.maxBoxWidthMm != null) {
                    // The maximum is given in millimetres while the box size is in points, so it
                    // is converted before the comparison.
                    boxWidth = Math.min(boxWidth, Units.mm2point(pi.maxBoxWidthMm.doubleValue()));
                }
                if (pi.maxBoxHeightMm != null) {
                    boxHeight = Math.min(boxHeight, Units.mm2point(pi.maxBoxHeightMm.doubleValue()));
                }
                newTargetFrame.setWidth(boxWidth);
                newTargetFrame.setHeight(boxHeight);
                break;

            default:
                break;
            }
        }
        // manual attributes must always be applied after adjusting for the placement rule:
        // they may override modified placement attributes!
        if (haveManualAttributes) {
            // Each manual value replaces only its own attribute, so a rule's scale can survive
            // while its offset is overridden, or the other way round.
            if (pi.scaleX != null) {
                imageElement.setScaleX(pi.scaleX);
            }
            if (pi.scaleY != null) {
                imageElement.setScaleY(pi.scaleY);
            }
            if (pi.offsetX != null) {
                imageElement.setX(pi.offsetX);
            }
            if (pi.offsetY != null) {
                imageElement.setY(pi.offsetY);
            }
            if (pi.rotationAngle != null) {
                imageElement.setRotationAngle(pi.rotationAngle);
            }
        }
    }

    private void placeTextPictureOrXmlContent(LayoutMessage message, PageBasedDocument targetDocument, AssetRef targetAssetRef, PlacementInfo pi)
    throws LayoutException, UserCancelledException {
        // Callers have to create the element relation first, because its URL may be set here and
        // it is linked to the frame.
        assert pi.actualAssetElementRel != null : "Actual elementRel not yet created for placement " + pi.placement;
        try {
            AssetPlacement placement = pi.placement;
            LayoutElementBox targetFrame = pi.getTargetFrame();

            // Override source asset:
            // TODO Maybe assign source asset always at client side?
            AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(placement.getAssetRef());

            // Remove existing content:
            List<LayoutElementBox> childBoxes = targetFrame.getChildBoxesRecursive(true); // to be deleted for replacement
            // The list is built before the deletion loop so that deleted child boxes are still
            // reported in the execute command.
            List<LayoutElement> changedLayoutElements = new ArrayList<LayoutElement>(childBoxes);
            for (int i=0;i<childBoxes.size(); ++i) {
                LayoutElementBox childBox = childBoxes.get(i);
                // Anchored boxes are kept. They still appear in the changed list, because that
                // list was taken from all child boxes.
                if (!childBox.isAnchoredBox()) {
                    childBox.delete();
                }
            }

            boolean isVFS = isVFSMode() && placement.canUseVFS();
            boolean isPlacedXmlContent = false;
            boolean isText = LayoutSupport.isTextMimetype(placement.getMimetype());
            boolean isXml = ("text/xml".equals(placement.getMimetype()));
            if (!isText && !isXml) {
                // Placement of picture
                StorageItem sourceAssetStorage = placement.getStorage();
                if (sourceAssetStorage == null) {
                    throw new Exception("Cannot place picture without a storage item: " + placement + " (" + placement.getClass() + ")");
                }
                FileLink imageLocator = appendCmdImportPicture(sourceAssetRef, sourceAssetStorage, targetFrame, message,
                        pi.deleteContent, pi.isNewAsset);
                if (imageLocator.isVolumePath()) {
                    pi.actualAssetElementRel.setUrl(LayoutUtil.createStorageRefURI(sourceAssetStorage));
                }
                logger.info("import picture: targetFrame=" + targetFrame.getUid() + ", locator=" + imageLocator);
            } else {
                // In server mode no dialog can be shown, so the conversion has to run without user
                // interaction.
                AssetTransformation.Mode mode = isServerMode() ? AssetTransformation.Mode.AUTOMATIC_NO_DIALOGS : AssetTransformation.Mode.SHOW_CONFIG_DIALOG;
                if (!pi.autoConvert) {
                    mode = AssetTransformation.Mode.NO_CONVERSION;
                }
                TransformationInput input = new TransformationInput(placement.getAssetRef(), targetAssetRef, pi.getTargetFrame());
                input.setMode(mode);
                // existing assets are registered with the virtual file system
                FileBase sourceFile = placement.getContentAsFile(input, isVFS, pi.actualAssetElementRel,
                        new VirtualFs.ResolveOption[]{pi.isNewAsset ? null : VirtualFs.ResolveOption.register});
                if (isXml && (targetFrame.canPlaceContent() || targetFrame.canPlaceAttributes())) { // TODO only use XML for icml targets, else text
                    placeXML(sourceFile, targetAssetRef, pi, isVFS);
                    isPlacedXmlContent = true;
                } else {
                    // optionally update a evtator story tag stream instead of overwritting it;
                    // note that this is only available in VFS mode yet, because otherwise no source ICML is present
                    if (pi.updateContentElements && targetFrame.hasStoryLinkContent() && isVFS
                            && AssetPlacementUtil.isTransformation(placement)
                            && "application/vnd.adobe.incopy-icml".equals(placement.getMimetype())) {
                        // target box has a story link:
                        // 1. check if the transformed placement has embedded evtator tags
                        // 2. if yes, update the story link _instead of_ overwritting
                        //    all existing texts.
                        EvtatorTagUpdater tagUpdater = new EvtatorTagUpdater(this, true); // true=only select correct story
                        EvtatorTagUpdater.LayoutEvtatorTags evtatorTags = tagUpdater.getEvtatorTags(targetFrame, sourceFile);
                        if (evtatorTags.exists()) {
                            logger.info("Updating content tags of box " + pi.getTargetFrame().getUid() + " with text " + sourceAssetRef);
                            tagUpdater.updateEvtatorTags(targetFrame, evtatorTags, false, message, pi.actualAssetElementRel); // don't replace paragraph styles - we want to keep paragraphs
                        }
                        else
                        {
                            // no placed cstags in content, use the box content as import
                            placeText(sourceFile, targetAssetRef, pi, message, isVFS);
                        }
                    }
                    else
                    {
                        placeText(sourceFile, targetAssetRef, pi, message, isVFS);
                    }
                }
            }

            // In VFS mode the frame keeps its story link from the text import and is not turned
            // into a placed asset frame. XML content and non-VFS placements are always linked to
            // the asset here.
            if (!isPlacedXmlContent && isVFS) {
                if (targetFrame.isFrame()) {
                    // Reset to last known publication frame attributes:
                    targetFrame.removeFrameAttributes();
                    targetFrame.setSuppressPrint(false);
                }
            } else {
                targetFrame.changeToPlacedAssetFrame(sourceAssetRef, pi.actualAssetElementRel, pi.boxLocking.geometryLock, true);
            }

            // This runs after the frame attributes are reset above, so the reset cannot clear the
            // suppress-print flag again.
            if (this.isSuppressPrintForDummyPreview() && placement.getStorage() != null && "dummy".equals(placement.getStorage().getKey())) {
                targetFrame.setSuppressPrint(true);
            }

            // finish by adding changed layout elements:
            changedLayoutElements.add(targetFrame);
            LayoutElementBoxContent contentElement = targetFrame.getContentElement();
            if (contentElement != null && contentElement.isChanged()) {
                changedLayoutElements.add(contentElement);
            }
            message.appendCmdExecute(changedLayoutElements);
        } catch(Throwable e) {
            LayoutException.throwLayoutException(e);
        }
    }

    private void placeOnDataLink(LayoutMessage message, LayoutDocument targetDocument,
            AssetRef targetAssetRef, PlacementInfo pi)  throws LayoutException, IOException {
        // assert pi.createElementRelation -> pi.actualAssetElementRel != null
        assert pi.actualAssetElementRel != null || !pi.createElementRelation : "Actual elementRel not yet created for placement " + pi.placement;
        DataLink dataLink = targetDocument.resolve((DataLink) pi.getTarget());
        assert dataLink != null : "Data link not found in document: " + pi.getTarget();
        AssetPlacement placement = pi.placement;
        // Override source asset:
        // TODO Maybe assign source asset always at client side?
        AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(placement.getAssetRef());
        StorageItem sourceAssetStorage = placement.getStorage();
        if (sourceAssetStorage == null) {
            throw new LayoutException("Cannot place picture without a storage item: " + placement + " (" + placement.getClass() + ")");
        }
        LayoutProcessId processId = getCurrentProcessIdEx();
        FileLink imageLocator;
        if (isVFSMode()) {
            imageLocator = FileLink.createVirtualFileSystemPath(dataLink.getDocument(), sourceAssetStorage, !pi.isNewAsset);
            if (pi.isNewAsset) {
                String restUrl = VFileSystemUtil.fileUrlToRestUrl(imageLocator.getUri());
                // The last path segment is cut off so that the mapping covers the folder. With an
                // extension folder such as psd/file.psd, the mapping then covers the psd folder.
                restUrl = restUrl.substring(0, restUrl.lastIndexOf('/')); // take into account extensions (e.g. psd/file.psd)
                AbstractApplication.getInstance().getFileCache3().addUrlMapping(Action.ActionContext.currentTransaction(), restUrl, sourceAssetStorage);
            }
        } else if (checkPlacePictureViaDataLink(processId, sourceAssetStorage)) {
            boolean useRestDataLinks = useRestDataLinks(processId);
            imageLocator = FileLink.createEvtatorDataLink(dataLink.getDocument(), sourceAssetStorage, String.valueOf(sourceAssetRef.getId()), useRestDataLinks);
            logger.info("update data link: target=" + dataLink + ", locator=" + imageLocator);
            // register new urls now, instead of waiting for placement from asset makes download failure depending on the execution order
            if (useRestDataLinks && pi.isNewAsset) {
                Transaction ta = Action.ActionContext.currentTransaction();
                EvtatorClientHttpServer httpServer = ((RenderingApplication)RenderingApplication.getInstance()).getHttpServer();
                if (httpServer != null) {
                    // A missing transaction is an error only when an HTTP server is present to
                    // register it with.
                    if (ta == null) {
                        throw new IllegalStateException("No current transaction found");
                    }
                    httpServer.registerTransactionForURI(imageLocator.getUri(), ta);
                }
            }
        } else {
            FileBase sourceFile = getAssetManager().getServerFileEx(sourceAssetStorage);
            imageLocator = FileLink.createFromFile(targetDocument, sourceFile);
            // Only this branch refers to a server file, so only here is the storage reference
            // written into the element relation.
            pi.actualAssetElementRel.setUrl(LayoutUtil.createStorageRefURI(sourceAssetStorage));
        }
        message.appendCmdUpdateDataLink(dataLink, imageLocator.getUri(), pi.updateDataLinkWithoutReload);
    }

    /**
     * Place to data link (add, replace picture).
     *
     * @param sourceAsset The asset to place in the data link
     * @param sourceAssetStorage The storage file of the asset.
     * @param dataLink The data link to use.
     * @param message The layout message containing the add / set data link content
     * @param isNewAsset flag if the placed asset is new
     * @return file link created
     * @throws LayoutException
     * @throws IOException
     */
    FileLink placeOnDataLink(AssetRef sourceAsset, StorageItem sourceAssetStorage, DataLink dataLink,
            LayoutMessage message, boolean isNewAsset)  throws LayoutException, IOException {
        // Override source asset:
        // TODO Maybe assign source asset always at client side?
        AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(sourceAsset);
        LayoutProcessId processId = getCurrentProcessIdEx();
        FileLink imageLocator;
        if (isVFSMode()) {
            imageLocator = FileLink.createVirtualFileSystemPath(dataLink.getDocument(), sourceAssetStorage, !isNewAsset);
            if (isNewAsset) {
                String restUrl = VFileSystemUtil.fileUrlToRestUrl(imageLocator.getUri());
                restUrl = restUrl.substring(0, restUrl.lastIndexOf('/')); // take into account extensions (e.g. psd/file.psd)
                AbstractApplication.getInstance().getFileCache3().addUrlMapping(Action.ActionContext.currentTransaction(), restUrl, sourceAssetStorage);
            }
        } else if (checkPlacePictureViaDataLink(processId, sourceAssetStorage)) {
            boolean useRestDataLinks = useRestDataLinks(processId);
            imageLocator = FileLink.createEvtatorDataLink(dataLink.getDocument(), sourceAssetStorage, String.valueOf(sourceAssetRef.getId()), useRestDataLinks);
            logger.info("update data link: target=" + dataLink + ", locator=" + imageLocator);
            // register new urls now, instead of waiting for placement from asset makes download failure depending on the execution order
            if (useRestDataLinks && isNewAsset) {
                Transaction ta = Action.ActionContext.currentTransaction();
                EvtatorClientHttpServer httpServer = ((RenderingApplication)RenderingApplication.getInstance()).getHttpServer();
                if (httpServer != null) {
                    if (ta == null) {
                        throw new IllegalStateException("No current transaction found");
                    }
                    httpServer.registerTransactionForURI(imageLocator.getUri(), ta);
                }
            }
        } else {
            FileBase sourceFile = getAssetManager().getServerFileEx(sourceAssetStorage);
            imageLocator = FileLink.createFromFile(dataLink.getDocument(), sourceFile);
        }
        message.appendCmdUpdateDataLink(dataLink, imageLocator.getUri());
        return imageLocator;
    }

    private void placeIntoMso(LayoutMessage message, LayoutDocument targetDocument, AssetRef targetAssetRef, PlacementInfo pi
            ) throws LayoutException, UserCancelledException {
        // This handles multi-state objects only. The content goes through the same picture import
        // as a normal frame, but no execute command is appended for the box.
        LayoutElementBox targetBox = pi.getTarget().saveCast(LayoutElementBox.class);
        assert targetBox != null : "no target box";
        assert targetBox.isMultiStateObject() : "not a multi state box";
        AssetPlacement placement = pi.placement;
        // Override source asset:
        // TODO Maybe assign source asset always at client side?
        AssetRef sourceAssetRef = Action.ActionContext.currentContext().resolveAsset(placement.getAssetRef());
        // Placement of picture
        StorageItem sourceAssetStorage = placement.getStorage();
        if (sourceAssetStorage == null) {
            throw new LayoutException("Cannot place picture without a storage item: " + placement + " (" + placement.getClass() + ")");
        }
        FileLink imageLocator = appendCmdImportPicture(sourceAssetRef, sourceAssetStorage, targetBox, message,
                pi.deleteContent, pi.isNewAsset);
        if (imageLocator.isVolumePath()) {
            pi.actualAssetElementRel.setUrl(LayoutUtil.createStorageRefURI(sourceAssetStorage));
        }
        logger.info("import picture: targetFrame=" + targetBox.getUid() + ", locator=" + imageLocator);
    }

    private void placeText(FileBase sourceFile, AssetRef targetAssetRef, PlacementInfo pi, LayoutMessage message, boolean isVFS
            ) throws Exception {
        AssetPlacement placement = pi.placement;
        logger.info("import text: targetFrame=" + pi.getTargetFrame().getUid() + ", mimetype=" + placement.getMimetype() + ", placement=" + placement);
        // a writable source file is a temp file to be deleted later
        if (sourceFile.canWrite()) {
            tempFiles.add(sourceFile);
        }
        String filter = getTextFilterName(placement.getMimetype());
        StoryLinkHandler storyLinkHandler;
        // VFS mode keeps or creates a story link to the asset, while other modes remove any story
        // link. The false argument leaves it to the caller to report changed elements.
        if (isVFS) {
            storyLinkHandler = new StoryLinkUpdateHandler(false, pi.actualAssetElementRel);
        } else {
            storyLinkHandler = new StoryLinkRemoveHandler(false);
        }
        importTextWithoutFileLink(pi.getTargetFrame(), sourceFile, filter, message, storyLinkHandler);
    }


    private void placeXML(FileBase sourceFile, AssetRef targetAssetRef, PlacementInfo pi, boolean isVFS
            ) throws Exception {
        // In VFS mode the XML file is a VFS resource and is not deleted later.
        if (!isVFS) { // delete later (not in VFS mode):
            tempFiles.add(sourceFile);
        }
        AXml contentXml;
        try {
            // Parse errors are logged with the file name and then rethrown unchanged.
            contentXml = CXmlUtil.parse(sourceFile);
        } catch (Exception e) {
            logger.severe("Can't parse XML content file " + sourceFile + ": " + e.getMessage());
            throw e;
        }
        // TODO handle already linked XML content (modify only)
        logger.info("import XML content: targetFrame=" + pi.getTargetFrame().getUid() + ", sourceFile=" + sourceFile);
        LayoutXmlStructure xmlStructure = pi.getTargetFrame().getXmlStructure();
        assert xmlStructure != null : "box " + pi.getTargetFrame() + " has no XML structure attached"; // created and attached by caller
        updateXMLStructureFromPlacedAsset(xmlStructure, targetAssetRef, pi.getSourceAssetRef(), pi.getSourceAssetStorage(), contentXml);
    }


    public FileLink appendCmdImportPicture(AssetRef asset, StorageItem storage, LayoutElementBox box, LayoutMessage message,
            boolean deleteContent, boolean isNewAsset) throws UserCancelledException, LayoutException {
        try {
            // Create the importable link to the picture
            LayoutProcessId processId = getCurrentProcessIdEx();

            // When no file link is used, the picture is placed from a temporary local copy that is
            // kept in tempFiles; the other branches all produce a link to the server file instead.
            boolean useFileLink = !isPlacePictureWithoutFileLink(storage);
            FileLink imageLocator;
            if (!useFileLink) {
                // use a temporary copy of the server file, remembered in tempFiles
                FileBase sourceFile = AbstractAssetApplication.copyFromServerIntoTempFile(getCurrentActionEx(), storage);
                tempFiles.add(sourceFile);
                imageLocator = FileLink.createFromFile(box.getDocument(), sourceFile);
            }
            else {
                if (isVFSMode()) {
                    imageLocator = FileLink.createVirtualFileSystemPath(box.getDocument(), storage, !isNewAsset);
                    // The URL mapping is only registered for new assets, whose files the file
                    // cache does not yet know.
                    if (isNewAsset) {
                        String restUrl = VFileSystemUtil.fileUrlToRestUrl(imageLocator.getUri());
                        // remove the file name from the URL path
                        restUrl = restUrl.substring(0, restUrl.lastIndexOf('/'));
                        AbstractApplication.getInstance().getFileCache3().addUrlMapping(Action.ActionContext.currentTransaction(), restUrl, storage);
                    }
                }
                else if (checkPlacePictureViaDataLink(processId, storage)) {
                    boolean useRestDataLinks = useRestDataLinks(processId);
                    imageLocator = FileLink.createEvtatorDataLink(box.getDocument(), storage, String.valueOf(asset.getId()), useRestDataLinks);
                    if (useRestDataLinks && isNewAsset) {
                        Transaction ta = Action.ActionContext.currentTransaction();
                        EvtatorClientHttpServer httpServer = ((RenderingApplication) RenderingApplication.getInstance()).getHttpServer();
                        // Without a running HTTP server nothing is registered and a missing
                        // transaction is not an error; with one, the data link URI must be bound
                        // to the current transaction.
                        if (httpServer != null) {
                            if (ta == null) {
                                throw new IllegalStateException("No current transaction found");
                            }
                            httpServer.registerTransactionForURI(imageLocator.getUri(), ta);
                        }
                    }
                }
                else {
                    FileBase sourceFile = getAssetManager().getServerFileEx(storage);
                    imageLocator = FileLink.createFromFile(box.getDocument(), sourceFile);
                }
            }

            logger.info("import picture into box " + box.getUid() + ": locator=" + imageLocator + ", deleteContent=" + deleteContent + ", fileLink=" + useFileLink);

            // Add a message to place the picture into the box
            String contentType = "pict";
            message.appendCmdImportPicture(box, imageLocator, contentType, "", deleteContent, useFileLink);
            return imageLocator;
        }
        catch (Exception e) {
            // throwLayoutException always throws, so the return below only satisfies the compiler.
            LayoutException.throwLayoutException(e);
            return null;
        }
    }

    /**
     * Appends a command to import text into the given LayoutElementBox.
     *
     * @param box the LayoutElementBox to import the text into.
     * @param file the FileBase denoting the file containing the text to import.
     * @param textFilterName the filter name to use
     * @param message append document changes to this message
     * @param storyLinkHandler the StoryLinkHandler to apply to the box, may be null
     *
     */
    public void importTextWithFileLink(LayoutElementBox box, FileBase file, String textFilterName, LayoutMessage message, StoryLinkHandler storyLinkHandler) {
        message.appendCmdImportText(box, file, textFilterName, true);
        if (storyLinkHandler != null) {
            storyLinkHandler.execute(box, message);
        }
    }

    /**
     * Appends a command to import text into the given LayoutElementBox without a file link.
     *
     * @param box the LayoutElementBox to import the text into.
     * @param file the FileBase denoting the file containing the text to import.
     * @param textFilterName the filter name to use
     * @param message append document changes to this message
     * @param storyLinkHandler the StoryLinkHandler to apply to the box, may be null
     *
     */
    public void importTextWithoutFileLink(LayoutElementBox box, FileBase file, String textFilterName, LayoutMessage message,
            StoryLinkHandler storyLinkHandler) {
        message.appendCmdImportText(box, file, textFilterName, false);
        if (storyLinkHandler != null) {
            storyLinkHandler.execute(box, message);
        }
    }

    public static abstract class StoryLinkHandler {
        private final boolean appendChangedElements;

        public StoryLinkHandler(boolean executeChangedElements) {
            this.appendChangedElements = executeChangedElements;
        }

        protected abstract void executeInternal(LayoutElementBox box);

        /**
         * The subclass change runs first; the changed box and its content element are then sent
         * only if requested and if they really changed, and nothing is appended when neither
         * changed.
         */
        public void execute(LayoutElementBox box, LayoutMessage message) {
            executeInternal(box);

            if (appendChangedElements) {
                List<LayoutElement> changedElements = new ArrayList<LayoutElement>();
                if (box.isChanged()) {
                    changedElements.add(box);
                }

                LayoutElementBoxContent contentElement = box.getContentElement();
                if ((contentElement != null) && contentElement.isChanged()) {
                    changedElements.add(contentElement);
                }

                if (!changedElements.isEmpty()) {
                    message.appendCmdExecute(changedElements);
                }
            }
        }
    }

    /**
     * StoryLinkHandler that turns the box into a story-link box
     *
     */
    public static final class StoryLinkUpdateHandler extends StoryLinkHandler {
        private final long assetId;
        private final String url;

        public StoryLinkUpdateHandler(boolean appendChangedElements, long assetId, String url) {
            super(appendChangedElements);
            this.assetId = assetId;
            this.url = url;
        }

        public StoryLinkUpdateHandler(boolean appendChangedElements, ChildAssetElementRel elemRel) {
            this(appendChangedElements, elemRel.getChildAsset(), getUrl(elemRel));
        }

        @Override
        protected void executeInternal(LayoutElementBox box) {
            // Content is reset only when the box does not already hold story-link content, so
            // existing story text survives the conversion.
            box.changeToStoryLinkBox(assetId, url, !box.hasStoryLinkContent());
        }

        private static String getUrl(ChildAssetElementRel elemRel) {
            String url = elemRel.getUrl();
            // Only element URLs that already point at a transform are kept; any other or missing
            // URL is rebuilt from the placement of the relation.
            if (url == null || !url.contains("/transform")) {
                AssetPlacementI placement = AssetPlacements.createPlacementFromElementRel(elemRel, false);
                url = placement.toEvtatorURL(false);
            }

            return url;
        }
    }

    /**
     * StoryLinkHandler that turns the box into a non story-link box
     *
     */
    public static final class StoryLinkRemoveHandler extends StoryLinkHandler {
        public StoryLinkRemoveHandler(boolean appendChangedElements) {
            super(appendChangedElements);
        }

        @Override
        protected void executeInternal(LayoutElementBox box) {
            box.changeToNonStoryLinkBox();
        }
    }

    private void placeMetaData(LayoutMessage message, LayoutElementBox targetFrame, AssetRef targetAssetRef, AssetRef sourceAssetRef,
            ChildAssetElementRel actualAssetElementRel, BoxLocking locking) throws LayoutException {
        try {
            LayoutXmlStructure xmlStructure = targetFrame.getXmlStructure();
            if (xmlStructure == null) {
                // no XML structure at this layout box - place attributes into layout box cannot be done
                logger.warning("Cannot place asset attributes: frame " + targetFrame.getUid() + " has no XML structure attached");
            }
            else {
                // Boxes placed by configuration assets take their values from server-resolved task
                // items; all other boxes evaluate XPath expressions against the placed asset.
                if (PlacementMethod.configurationAssets == targetFrame.getPlacementMethod()) {
                    // we have to resolve TaskItems
                    logger.info("place meta data of asset " + sourceAssetRef.getDisplayName() + " (task items) into target box " + targetFrame.getUid());
                    updateXMLStructureFromLayoutBoxTags(xmlStructure, targetAssetRef, sourceAssetRef);

                }
                else {
                    logger.info("place meta data of asset " + sourceAssetRef.getDisplayName() + " (XPath expressions) into target box " + targetFrame.getUid());
                    updateXMLStructureFromPlacedAsset(xmlStructure, targetAssetRef, sourceAssetRef, null, AXml.createElement("content"));
                }

            }
            // The frame is converted even when it has no XML structure, so placement still happens
            // with only a warning about the missing attributes.
            targetFrame.changeToPlacedAssetFrame(sourceAssetRef, actualAssetElementRel, locking.geometryLock, true);
            message.appendCmdExecute(targetFrame);
        }
        catch (Exception e) {
            throw new LayoutException(e);
        }
    }

    /**
     * Query new values from the server by resolving all current layoutbox tags and replace them
     * in the layout documents xmp meta data
     * @param xmlStructure the XML structure whose layoutbox tags are updated
     * @param targetAsset the document
     * @param placedAsset the asset
     * @throws IOException
     */
    public void updateXMLStructureFromLayoutBoxTags(LayoutXmlStructure xmlStructure, AssetRef targetAsset, AssetRef placedAsset)
        throws IOException {

        Set<String> tagKeys = xmlStructure.getAllLayoutBoxTagKeys();
        // With no tag keys no server request is made and the structure stays unchanged.
        if (tagKeys.isEmpty()) {
            return;
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("evtator:///service/assets/asset/id/").append(placedAsset.getId());
        urlBuilder.append("/transform;key=evtator%3Aresolve-layout-task-item-values");
        urlBuilder.append(";target-asset-id=").append(targetAsset.getId());
        urlBuilder.append(";task-items=");

        boolean first = true;
        // Keys are joined with commas in set order, e.g. keys a and b give "task-items=a,b"; the
        // keys are appended unescaped.
        for (String key : tagKeys) {
           if (!first) {
              urlBuilder.append(',');
           }
           urlBuilder.append(key);
           first = false;
        }
        AXml resultXml = (AXml) ApplicationSession.getSession().getRMIConnection().getResourceAs(RMIResultType.XML, urlBuilder.toString()).getResult();

        Map<String, String> tagValuesMap = new HashMap<String, String>();
        for (AXml taskItemXml: resultXml.findAll("task-item")) {
           // A key returned more than once keeps the value of its last task-item.
           tagValuesMap.put(taskItemXml.getAttr("key"), taskItemXml.getAttr("value"));
        }
        LayoutXmlStructure.LayoutTagsUpdateParameters params = new LayoutXmlStructure.LayoutTagsUpdateParameters(this, tagValuesMap);

        xmlStructure.updateLayoutBoxTags(params);
    }

    /** Update the values of the XML structure from the placed asset, its storage item and the target asset */
    public void updateXMLStructureFromPlacedAsset(LayoutXmlStructure xmlStructure, AssetRef targetAsset,
            AssetRef placedAsset, StorageItem placedStorage, AXml contentXml) {
        // The content XML also serves as the default slot, so unprefixed expressions read from the
        // content.
        Map<String, AXml[]> slots = createEvaluatorSlots(contentXml, contentXml);
        slots.put("asset", new AXml[] { placedAsset.getAsset().xml() });

        if (placedStorage != null) {
            slots.put("storage", new AXml[] { placedStorage.xml() });
        }
        else {
            // An empty storage_item element stands in for a missing storage, so expressions using
            // the "storage" slot always find an element.
            slots.put("storage", new AXml[] { AXml.createElement("storage_item") });
        }

        slots.put("targetasset", new AXml[] { targetAsset.getAsset().xml() });
        LayoutXmlStructure.UpdateParameters params = new LayoutXmlStructure.UpdateParameters(this, slots);
        params.onlyExpressions = false;
        xmlStructure.updateValues(params);
    }

    /**
     * Create the slots that will be used by the expression evaluator.
     *
     * <p>This creates at least the default slot name "" returning defaultXml, the slot name "system" returning a info
     * about the evtator system, and the slot name "content" returning contentXml.</p>
     *
     */
    public Map<String, AXml[]> createEvaluatorSlots(AXml defaultXml, AXml contentXml) {
        Map<String, AXml[]> slots = new HashMap<String, AXml[]>();

        AXml systemXml = AbstractApplication.getInstance().getSystemInfoXML("system");
        slots.put("system", new AXml[] { systemXml });

        // Null inputs are replaced by empty elements, so every slot always holds exactly one
        // non-null element.
        if (contentXml == null) {
            contentXml = AXml.createElement("content");
        }
        slots.put("content", new AXml[] { contentXml });
        if (defaultXml == null) {
            defaultXml = AXml.createElement("default");
        }
        slots.put("", new AXml[] { defaultXml });
        return slots;
    }

    /**
     * Returns the mimetype identifier associated with this application.
     *
     * @return the mimetype ID.
     */
    public String getDocumentMimetype() {
        return getMimetypeID();
    }

    /**
     * Returns true if Excel files should be converted when imported.
     *
     * @return true if Excel files should be converted when imported.
     */
    public boolean isConvertExcel() {
        return prefXml.getAttrBoolean("convert-excel", true);
    }

    /**
     * Returns true if Word files should be converted when imported.
     *
     * @return true if Word files should be converted when imported.
     */
    public boolean isConvertWord() {
        return prefXml.getAttrBoolean("convert-word", true);
    }

    /**
     * Returns true if XML files should be converted when imported.
     *
     * @return true if XML files should be converted when imported.
     */
    public boolean isConvertXML() {
        return prefXml.getAttrBoolean("convert-xml", true);
    }


    /**
     * Add the assets contents as elements into the selected boxes of the given document.
     * @param documentAssetRef the document
     * @param assetRef the asset with the text that will be added as text elements
     * @param document the layout document
     * @param showDialog whether to show a confirmation dialog before performing the operation.
     * @throws LayoutException thrown in case of an layout error
     * @throws UserCancelledException thrown when user cancelled operation
     */
    public void executeAddElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document, boolean showDialog)
        throws LayoutException, UserCancelledException {

        // Every failure path, including user cancellation, restores the documents before the
        // exception leaves; unknown Throwables are wrapped so callers only see LayoutException,
        // UserCancelledException or RuntimeException.
        try {
            _executeAddElements(documentAssetRef, assetRef, document, showDialog);
        }
        catch (UserCancelledException e) {
            rollbackDocuments();
            throw e;

        }
        catch (LayoutException e) {
            rollbackDocuments();
            throw e;
        }
        catch (RuntimeException e) {
            rollbackDocuments();
            throw e;
        }
        catch (Throwable e) {
            rollbackDocuments();
            throw new LayoutException(e);
        }
    }

    /**
     * Add the assets contents as elements into the selected boxes of the given document.
     * @param documentAssetRef the document
     * @param assetRef the asset with the text that will be added as text elements
     * @param document the layout document
     * @param showDialog whether to show a confirmation dialog before performing the operation.
     * @throws LayoutException thrown in case of an layout error
     * @throws UserCancelledException thrown when user cancelled operation
     */
    public void _executeAddElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document, boolean showDialog)
        throws Throwable, UserCancelledException {

        AssetManager assetManager = getAssetManager();

        logger.info("addElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - start");

        getDocumentValidator().checkEndnotes(document, documentAssetRef, assetRef, false);

        // load the checked out versions of the document asset and the text asset
        AssetCacheKey[] keys = new AssetCacheKey[] { new AssetCacheKey(documentAssetRef.getId(), 0, -2),
                new AssetCacheKey(assetRef.getId(), 0, -2) };
        // The result array keeps the order of the keys: index 0 is the document asset, index 1 is
        // the text asset, and both local references are replaced with the loaded checked-out
        // versions.
        AssetRef[] assetRefs = LoadAssetsAction.loadAssets(getCurrentActionEx(), keys);
        documentAssetRef = assetRefs[0];
        assetRef = assetRefs[1];
        Check.isTrue(documentAssetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found",
                new Object[] { documentAssetRef });
        Check.isTrue(assetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found",
                new Object[] { assetRef });
        // The text asset must be checked out inside this very document; otherwise adding it as
        // elements of the document would link two independent checkouts.
        Check.isTrue(documentAssetRef.getAsset().getId() == assetRef.getAsset().getCheckedOutInsideId(), "asset {0} is not checkedout inside of asset {1}",
                new Object[] { assetRef, documentAssetRef });


        // report the current document state
        LayoutMessage.ReportOptions options = new LayoutMessage.ReportOptions();
        reportDocument(document, options);

        // Find selected boxes
        ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
        getCurrentSelectedBoxes(document, selectedBoxes);
        Check.isTrue(selectedBoxes.size() > 0, "internal error: no boxes selected", new Object[0]);

        for (LayoutElementBox box : selectedBoxes) {
            // The check applies to the first text box of each selection, not the selected box
            // itself, so a selected frame whose linked text box already holds an asset is rejected
            // too.
            box = box.getFirstTextBox();
            // Check that none of the currently selected boxes has an asset placed already
            if (box.hasPlacedAsset()) {
                throw new LayoutException("Layout.text-already-used", "text asset {0} is already used for asset {1}", assetRef, box.getAssetID());
            }
        }

        if (showDialog) {
            // The progress display is hidden while the modal confirmation is shown and restarted
            // at 0 afterwards; cancelling leaves it hidden and relies on the caller's rollback
            // path.
            getProgress().hide();

            String title = appSession.getLocalizedString("layout-add-element-confirm-dialog-title", new Object[0]);
            String message = appSession.getLocalizedString("layout-add-element-confirm-dialog-message", new Object[] { assetRef.getDisplayName() });

            if (!DialogFactory.showConfirmDialog(title, message, getOwnerWindowComponent())) {
                throw new UserCancelledException();
            }
            getProgress().show(0);
        }

        addElements(documentAssetRef, assetRef, document);

        // mark document and asset for update
        documentAssetRef.getAsset().setAssetManagerCmd("update");
        assetRef.setAssetManagerCmd("update");
        AssetTransaction transaction = new AssetTransaction(getCurrentActionEx(), assetRefs);
        // Only storage items with an existing local file are uploaded; items with no local file or
        // a missing file are skipped without error.
        for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
            FileBase file = storage.getLocalFile();
            if (file != null && file.exists()) {
                AssetManager.copyToServer(getCurrentActionEx(), transaction, storage);
            }
        }
        // The transaction runs before the local info files are written and the assets marked
        // dirty, so those steps reflect the state after the server update.
        getCurrentActionEx().executeNextEx(transaction);

        assetManager.writeLocalInfoFile(documentAssetRef);
        assetManager.writeLocalInfoFile(assetRef);

        // mark the document asset as dirty
        documentAssetRef.getAsset().setDirty(true);
        // The registered asset ref may be a separate object from the loaded checked-out one, so
        // both are marked dirty; it can be null, in which case only the loaded ref is marked.
        AssetRef registeredDocAssetRef = documentAssetRef.getRegisteredAssetRef();
        if (registeredDocAssetRef != null) {
            registeredDocAssetRef.getAsset().setDirty(true);
        }

        // report the current selection
        reportSelection();

        logger.info("addElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - finished --> new frames: "
                + LayoutElement.toUidStringList(selectedBoxes));

    }


    private void addElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document) throws Exception {
        boolean isVFS = isVFSMode();
        // add the text of the given asset as additional elements to the boxes
        saveDocument(document, null, true, false);
        saveDocumentForRestore(document, 1);
        checkCancelled();

        ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
        getCurrentSelectedBoxes(document, selectedBoxes);

        // get storage mimetype
        StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
        String mimetypeId;
        if (storage != null) {
            mimetypeId = storage.getMimetype();
        }
        else {
            mimetypeId = getMimetypeText();
        }
        String textFilterName = getTextFilterName(mimetypeId);

        LayoutMessage message = createMessage();
        for (LayoutElementBox box : selectedBoxes) {
            // always create a new element
            Asset asset = assetRef.getAsset();
            // A fresh element is created on every pass, so each selected box gets its own child
            // asset element, even when several boxes are selected for the same text asset.
            AssetElement rootElement = asset.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
            AssetElement assetElement = asset.struct().createChildElement(rootElement);
            asset.struct().addToSequence(assetElement);
            storage = assetElement.struct().createOrGetStorageItem("master", mimetypeId);

            LayoutUtil.setAssetStorageAttributes(storage, box);


            // Every new relation hangs off the first element in the document's ACTUAL child
            // sequence; that element must exist or this line fails.
            int parentElementIndex = documentAssetRef.getAsset().struct().getFirstInChildSequence(AssetTyping.AssetRelType.ACTUAL).getIdx();
            ChildAssetElementRel elementRel = documentAssetRef.getAsset().struct()
                    .createChildAssetElementRel(parentElementIndex, assetRef.getAsset(), assetElement.getIdx(), AssetTyping.AssetRelType.ACTUAL);
            // -2 is the same current-version value used for the checked-out cache keys above.
            elementRel.setChildCurrversion(-2);
            elementRel.setStorageAttributes(storage, box.canPlaceAttributes());

            // box attributes (xpath)
            LayoutUtil.setActualAssetElementRelAttributes(elementRel, box);

            FileBase localFile = createLocalFile(assetRef.getAsset(), storage, true);
            message.appendCmdExport(box, localFile, textFilterName);
            // In VFS mode the exported file is re-imported as a file link and the box stays a non
            // story-link box; outside VFS the box instead becomes an unlocked placed-asset frame
            // further down.
            if (isVFS) {
                importTextWithFileLink(box, localFile, textFilterName, message, new StoryLinkRemoveHandler(false));
            }


            logger.fine("export text: sourceBox=" + box.getUid() + ", file=" + localFile);


            // Sub frames are moved for each box after its export command is appended, using the
            // index of the element created for that box.
            ArrayList<LayoutElementBox> childFrames = new ArrayList<LayoutElementBox>();
            box.getSubFrames(childFrames);
            for (LayoutElementBox childFrame : childFrames) {
                // move the sub frames into the child asset
                moveSubFrameToChildAsset(childFrame, documentAssetRef, assetRef, assetElement.getIdx());
            }

            if (!isVFS) {
                box.changeToPlacedAssetFrame(assetRef, elementRel, false, false);
                LayoutUtil.setFrameLocking(box, false, false);
            }
            logger.info("addElement[" + assetRef + "]: created new element: " + assetElement);
            logger.info("addElement[" + assetRef + "]: created new elementRel: " + elementRel);
            logger.info("addElement[" + assetRef + "]: created new frame: " + box.getUid());
            logger.info("addElement[" + assetRef + "]: created new local file: " + localFile);

        }
        // Commands collected for all boxes are sent in one message, so a failure leaves none of
        // the boxes partly applied on the layout side before rollback.
        executeDocumentChanges(document, message, true);
        checkCancelled();

    }

  /**
   * Moves all placements of an asset box from a parent asset to a child asset
   * @param subFrame LayoutElementBox to be adjusted
   * @param parentAssetRef AssetRef parent asset
   * @param assetRef AssetRef child asset
   * @param actualElementIndex int the new element index of the box in the child asset, or a
   * negative value if the relation index should be left unchanged
   */
  public void moveSubFrameToChildAsset(
      LayoutElementBox subFrame,
      AssetRef parentAssetRef,
      AssetRef assetRef,
      int actualElementIndex)
  {
    // Boxes without a placed asset have no relations to move.
    if (!subFrame.hasPlacedAsset()) {
      return;
    }

    logger.info("move asset box " + subFrame.toDialog() + " from parent asset " + parentAssetRef.getDisplayName() + " to child asset " + assetRef.getDisplayName());

    // If the box has no relations in the parent asset, only its frame attributes are cleared.
    Collection<ChildAssetElementRel> elementRels = LayoutUtil.getActualChildElementRelsByBox(parentAssetRef, subFrame, 0);

    if (elementRels.isEmpty()) {
      subFrame.removeFrameAttributes();
    }
    else {
      for (ChildAssetElementRel oldElementRel : elementRels) {
        ChildAssetRel oldRel = oldElementRel.getAssetRelEx();
        AssetUtil.deleteWithAssetRel(oldElementRel);
        // An existing actual child relation of the target asset for the same child and version is
        // reused, so moving several element relations does not duplicate the asset relation.
        ChildAssetRel newRel = assetRef.struct().getChildAssetRel(
            oldRel.getChildAsset(),
            oldRel.getChildCurrversion(),
            AssetTyping.AssetRelType.ACTUAL);
        if (newRel == null) {
          newRel = (ChildAssetRel)assetRef.struct().createNewChildFromTemplate((DataObject)oldRel);
        }
        ChildAssetElementRel newElementRel = (ChildAssetElementRel)assetRef.struct().createNewChildFromTemplate((DataObject)oldElementRel);
        // A negative index leaves the relation index and parent index copied from the template
        // unchanged.
        if (actualElementIndex >= 0) {
          int index = assetRef.struct().getChildElementRelNextIndex(
              actualElementIndex,
              oldElementRel.getChildAsset(),
              oldElementRel.getChildIdx(),
              oldElementRel.getKey());
          newElementRel.setRelIdx(index);
          int parentIdx = actualElementIndex;
          // Multi-state objects are attached to the root element of the target asset instead of
          // the given element index.
          if (subFrame.isMultiStateObject()) {
            parentIdx = assetRef.struct().createOrGetRootAssetElement(AssetTyping.AssetRelType.ACTUAL).getIdx();
          }
          newElementRel.setParentIdx(parentIdx);
        }

        // The source id is cleared on the copy, and for text assets the external id too, so the
        // new relation is not taken for the old one.
        newElementRel.setSourceSid(null);
        if (LayoutSupport.isTextAsset(assetRef)) {
          newElementRel.setIdExtern(null);
        }
        // Slug attributes are written back only for ordinary boxes with a slug, keeping the box
        // pointing at the new relation.
        if (subFrame.getSlug().isNull() == false && !subFrame.isMultiStateObject()) {
          subFrame.getSlug().setActualAssetElementRelAttributes(newElementRel);
        }
      }
    }
  }

  public void executeRemoveElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document, boolean showDialog) throws LayoutException, UserCancelledException {
    try {
      _executeRemoveElements(documentAssetRef, assetRef, document, showDialog);
    }
    catch (UserCancelledException e) {
      // Every failure path, including a user cancel, rolls back the documents before rethrowing,
      // so the layout is never left half-modified; any checked exception other than these is
      // wrapped in a LayoutException.
      rollbackDocuments();
      throw e;

    }
    catch (LayoutException e) {
      rollbackDocuments();
      throw e;
    }
    catch (RuntimeException e) {
      rollbackDocuments();
      throw e;
    }
    catch (Throwable e) {
      rollbackDocuments();
      throw new LayoutException(e);
    }
  }

  public void _executeRemoveElements(
      AssetRef documentAssetRef,
      AssetRef assetRef,
      LayoutDocument document,
      boolean showDialog)
      throws Throwable, UserCancelledException
  {
    logger.info("removeElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - start");

    // load checked-out versions of the assets
    AssetCacheKey[] keys = new AssetCacheKey[] {
        new AssetCacheKey(documentAssetRef.getId(), 0, -2),
        new AssetCacheKey(assetRef.getId(), 0, -2)
    };
    AssetRef[] assetRefs = LoadAssetsAction.loadAssets(getCurrentActionEx(), keys);
    // The loaded refs replace the parameters so that every later step, including the transaction,
    // works on the freshly loaded checked-out versions in the same order as the keys.
    documentAssetRef = assetRefs[0];
    assetRef = assetRefs[1];
    Check.isTrue(documentAssetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found", documentAssetRef);
    Check.isTrue(assetRef.getAsset().getState() == AssetBase.AssetState.CHECKED_OUT_VERSION, "checkedout version of asset {0} not found", assetRef);
    // Both assets must be checked out and the placed asset must be checked out inside the document
    // asset; otherwise the relations removed below would belong to the wrong copies.
    Check.isTrue(documentAssetRef.getAsset().getId() == assetRef.getAsset().getCheckedOutInsideId(), "asset {0} is not checkedout inside of asset {1}", assetRef, documentAssetRef);

    // ask the user to confirm the removal
    if (showDialog) {
      // The progress display is hidden while the modal confirmation is shown and restored
      // afterwards; a refusal throws UserCancelledException, which the caller turns into a
      // rollback.
      getProgress().hide();
      String title = appSession.getLocalizedString("layout-remove-element-confirm-dialog-title", new Object[0]);
      String message = appSession.getLocalizedString("layout-remove-element-confirm-dialog-message",
          assetRef.getDisplayName());
      if (!DialogFactory.showConfirmDialog(title, message, getOwnerWindowComponent())) {
        throw new UserCancelledException();
      }
      getProgress().show(0);
    }

    // remove element
    ArrayList<LayoutElementBox> removedBoxes = removeElements(documentAssetRef, assetRef, document);

    // Both assets are marked for update before the transaction so the commit writes their changed
    // relations and elements.
    documentAssetRef.getAsset().setAssetManagerCmd("update");
    assetRef.setAssetManagerCmd("update");

    // commit asset changes
    AssetTransaction transaction = new AssetTransaction(getCurrentActionEx(), assetRefs);
    // Local info files are written only after the commit succeeds, so they reflect the committed
    // state.
    getCurrentActionEx().executeNextEx(transaction);

    // write local info files
    AssetManager assetManager = getAssetManager();
    assetManager.writeLocalInfoFile(documentAssetRef);
    assetManager.writeLocalInfoFile(assetRef);

    // report selection
    reportSelection();

    logger.info("removeElements [asset=" + assetRef + ", documentAsset=" + documentAssetRef + ", document=" + document + "] - finished --> removed frames: " + LayoutElement.toUidStringList(removedBoxes));
  }

  private ArrayList<LayoutElementBox> removeElements(AssetRef documentAssetRef, AssetRef assetRef, LayoutDocument document) throws Exception, UserCancelledException {
    LayoutMessage message = createMessage();

    // save latest document modifications
    message.appendCmdSave(document, null, false);

    // report document state before removing
    LayoutMessage.ReportCommand command1 = message.appendCmdReportDocument(document.getUid(), new LayoutMessage.ReportOptions());
    executeMessage(message);
    document.updateDocument(message.getOutputXml(), command1.getDocumentKey());
    checkCancelled();

    // save document for restore
    saveDocumentForRestore(document, 1);

    // get selected boxes
    ArrayList<LayoutElementBox> selectedBoxes = new ArrayList<LayoutElementBox>();
    getCurrentSelectedBoxes(document, selectedBoxes);

    boolean isVFS = isVFSMode();

    // remove boxes
    message = createMessage();
    List<FileBase> localFileDeleteList = new LinkedList<FileBase>();
    for (LayoutElementBox box : selectedBoxes) {
      // Multi-state boxes are rejected outright; any boxes processed before such a box have
      // already been changed in memory and depend on the caller's rollback.
      if (box.isMultiStateObject()) {
        throw new LayoutException("Selected box " + box.getUid() + " is a multi state box");
      }
      ChildAssetElementRel elementRel;
      if (box.isFrame()) {
        LayoutSlug slug = box.getSlug();
        Check.isFalse(slug.isNull(), "internal error: selected box {0} has no slug", box);

        // remove frame attributes
        LayoutUtil.dissolveAssetBox(getCurrentAction(), box, documentAssetRef, assetRef);

        // remove assetElementRel
        elementRel = AssetUtil.getChildAssetElementRel(documentAssetRef.getAsset(), slug.getActualAssetElementRelParentIndex(), slug.getAssetID(), 0, slug.getActualAssetElementRelChildIndex(), AssetTyping.AssetRelType.ACTUAL, slug.getActualAssetElementRelIndex());
        // The 0 variant may be absent and is skipped, but the -2 variant must exist or the removal
        // stops with an internal error.
        if (elementRel != null) {
          AssetUtil.deleteWithAssetRel(elementRel);
        }

        // remove original
        elementRel = AssetUtil.getChildAssetElementRel(documentAssetRef.getAsset(),
            slug.getActualAssetElementRelParentIndex(),
            slug.getAssetID(),
            -2,
            slug.getActualAssetElementRelChildIndex(),
            AssetTyping.AssetRelType.ACTUAL,
            slug.getActualAssetElementRelIndex());
        Check.notNull(elementRel, "internal error: corresponding elementRel not found for box {0}, slug {1}", box, slug);
        AssetUtil.deleteWithAssetRel(elementRel);
      }
      else {
        // A box without a slug can only be resolved through its file link, which requires the
        // virtual file system and must point into the local folder of the asset being removed.
        if (!isVFS) {
          throw new IllegalStateException("Selected box " + box.getUid() + " has no slug and no virtual file system is available");
        }
        FileLink fileLink = box.getFileLink();
        Check.notNull(fileLink, "Selected box {0} has no file link", box.getUid());
        Check.isTrue(fileLink.isLocalFolderPath(assetRef.getId()), "Selected box {0} has wrong file link: {1}", box.getUid(), fileLink.getUri());

        // remove placed element
        elementRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(documentAssetRef, box, 0));
        if (elementRel != null) {
          AssetUtil.deleteWithAssetRel(elementRel);
        }

        // remove original
        elementRel = IterableFj.first(LayoutUtil.getActualChildElementRelsByBox(documentAssetRef, box, -2));
        Check.notNull(elementRel, "internal error: corresponding elementRel not found for box {0}, asset {1}", box, assetRef);
        AssetUtil.deleteWithAssetRel(elementRel);

        // remove text in frame
        StorageItem storage = assetRef.struct().getStorageItemEx(elementRel.getChildStorageKey(), elementRel.getChildIdx());
        // The frame's text is re-imported from the stored file without a file link, and the
        // handler turns the box into a non-story-link box so it no longer refers to the removed
        // asset.
        importTextWithoutFileLink(box, storage.getLocalFileEx(), getTextFilterName(storage.getMimetype()), message, new StoryLinkRemoveHandler(false));
      }

      // delete element
      AssetElement assetElement = assetRef.getAsset().struct().getAssetElementByIndexEx(AssetTyping.AssetRelType.ACTUAL, elementRel.getChildIdx());
      // Nested element relations are deleted with their asset relations first, then the iterator
      // is cleared, before the element tree itself is deleted.
      for (ChildAssetElementRel childElementRel : assetElement.struct().getChildAssetElementRelIter()) {
        AssetUtil.deleteWithAssetRel(childElementRel);
      }
      assetElement.struct().getChildAssetElementRelIter().removeAll();

      for (StorageItem storage : assetRef.getAsset().getAll(StorageItem.class)) {
        if (storage.getElementIdx() == elementRel.getChildIdx()) {
          // remember existing local files, they are deleted after the document update
          FileBase localFile = storage.getLocalFile();
          if (localFile != null && localFile.exists()) {
            localFileDeleteList.add(localFile);
          }
          storage.delete();
        }
      }

      assetElement.struct().deleteElementTree();
      logger.info("removeElement[" + assetRef + "]: removed element: " + assetElement);
      logger.info("removeElement[" + assetRef + "]: removed elementRel: " + elementRel);
      logger.info("removeElement[" + assetRef + "]: removed frame attributes from box: " + box.getUid());
    }

    // save changes
    message.appendCmdExecute(document);
    // All queued text imports run in one message together with the final report, and the document
    // model is refreshed from its output.
    String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();
    executeMessage(message);
    document.updateDocument(message.getOutputXml(), documentKey);

    checkCancelled();

    // delete the collected local files
    for (FileBase localFile : localFileDeleteList) {
      try {
        // A file that cannot be deleted is only logged; the removal itself is already committed to
        // the document.
        localFile.deleteAllEx();
      }
      catch (IOException e) {
        logger.log(Level.WARNING, "Can't delete file: " + localFile, e);
      }
    }

    return selectedBoxes;
  }

  public List<AssetPlacementBox> getAllOwnPicturePlacements(
      PageBasedDocument document,
      AssetRef parentAssetRef,
      boolean allowDifferentMimetype)
      throws UserCancelledException, Exception
  {
    List<LayoutElementMediaContent> images = new ArrayList<LayoutElementMediaContent>();
    document.getElementsByClass(LayoutElementMediaContent.class, images);
    List<AssetPlacementBox> result = new ArrayList<AssetPlacementBox>(images.size());
    List<LayoutElementBox> pictureBoxes = new ArrayList<LayoutElementBox>(images.size());

    // collect relevant asset keys
    Set<AssetCacheKey> childKeys = new HashSet<AssetCacheKey>(images.size());
    for (LayoutElementMediaContent image : images) {
      // Embedded images and boxes without a placed asset, with asset id -1, or not belonging to
      // the parent asset are skipped; the asset keys are deduplicated by the set but each matching
      // box is kept.
      if (!image.isEmbedded()) {
        LayoutElementBox box = (LayoutElementBox)image.getParentElement();
        if (box != null && box.hasPlacedAsset() && box.getAssetID() != -1 && box.belongsTo(parentAssetRef.getAsset())) {
          ChildAssetRel childRel = LayoutUtil.getActualChildRelForAssetBox(box, parentAssetRef);
          if (childRel != null) {
            AssetCacheKey key = new AssetCacheKey(childRel.getChildAsset(), childRel.getChildVersion(), 0);
            childKeys.add(key);
            pictureBoxes.add(box);
          }
        }
      }
    }

    // With no keys nothing is loaded and an empty list is returned.
    if (childKeys.isEmpty()) {
      return result;
    }

    AssetRef[] childAssets = LoadAssetsAction.loadAssetsByKeys(getCurrentActionEx(), childKeys);
    getPicturePlacements(document, parentAssetRef, allowDifferentMimetype, pictureBoxes, childAssets, result);

    return result;
  }

  // Returns a list of all placed picture assets, that have a box.
  public List<AssetPlacementBox> getAllPicturePlacements(PageBasedDocument document,
      Collection<LayoutElementBox> parentFrames,
      AssetRef parentAssetRef,
      boolean allowDifferentMimetype)
      throws UserCancelledException, Exception
  {
    // collect all subordinate picture boxes
    List<LayoutElementBox> pictureBoxes = new LinkedList<LayoutElementBox>();
    for (LayoutElementBox rootFrame : parentFrames) {
      rootFrame.getSubAssetBoxes(pictureBoxes);
    }
    List<AssetPlacementBox> result = new ArrayList<AssetPlacementBox>(pictureBoxes.size());

    // get assets
    Set<AssetCacheKey> childKeys = new HashSet<AssetCacheKey>(pictureBoxes.size());
    for (Iterator<LayoutElementBox> iter = pictureBoxes.iterator(); iter.hasNext(); ) {
      LayoutElementBox box = iter.next();
      boolean isPictureFrame = false;
      if (box.isPictureBox()) {
        LayoutElementMediaContent image = (LayoutElementMediaContent)box.getContentElement();
        if (image != null && !image.isEmbedded()) {
          ChildAssetRel childRel = LayoutUtil.getActualChildRelForAssetBox(box, parentAssetRef);
          if (childRel != null) {
            AssetCacheKey key = new AssetCacheKey(childRel.getChildAsset(), childRel.getChildVersion(), 0);
            childKeys.add(key);
            isPictureFrame = true;
          }
        }
      }
      // Boxes that are not picture boxes with a non-embedded image and an actual child relation
      // are dropped from the list, so only boxes with a loaded asset reach getPicturePlacements.
      if (!isPictureFrame) {
        iter.remove();
      }
    }

    if (childKeys.isEmpty()) {
      return result;
    }

    AssetRef[] childAssets = LoadAssetsAction.loadAssetsByKeys(getCurrentActionEx(), childKeys);
    getPicturePlacements(document, parentAssetRef, allowDifferentMimetype, pictureBoxes, childAssets, result);

    return result;
  }

  private void getPicturePlacements(
      PageBasedDocument document,
      AssetRef parentAssetRef,
      boolean allowDifferentMimetype,
      List<LayoutElementBox> pictureBoxes,
      AssetRef[] childAssets,
      List<AssetPlacementBox> result)
  {
    for (LayoutElementBox box : pictureBoxes) {
      for (ChildAssetElementRel childElementRel : LayoutUtil.getActualChildElementRelsByBox(parentAssetRef, box, 0)) {
        AssetRef childAsset = AssetUtil.findByIdAndVersion(childAssets, childElementRel.getChildAsset(), childElementRel.getChildVersion());
        // A placed child asset missing from the loaded set is logged and skipped instead of
        // failing the whole collection.
        if (childAsset == null) {
          logger.warning("placed child asset " + childElementRel.getChildAsset() + " (version " + childElementRel.getChildVersion() + ") " + "not found for frame " + box + ",\nchild assets: " + AssetUtil.toDialog(childAssets));
          continue;
        }

        StorageItem storage = LayoutSupport.getAssetStorage(childAsset, childElementRel, document.getMimetype(), allowDifferentMimetype);
        // Placements are added only when a matching storage item and its element exist; with
        // allowDifferentMimetype the storage may differ from the document mimetype.
        if (storage != null) {
          AssetElement element = storage.getElement();
          if (element != null) {
            result.add(new AssetPlacementBox(box, childAsset, element, storage));
          }
        }
      }
    }
  }

  public Map<PlaceTarget, AssetPlacement> getNotCheckedinPictureBoxes(
      PageBasedDocument document,
      AssetRef parentAssetRef,
      Iterable<LayoutElementBox> parentBoxes,
      ImportPreferences importParam, boolean addNewPictures, boolean mustSyncRelations) throws UserCancelledException, LayoutException
  {
    Check.notNull(importParam, "importParam is null");
    try {
      // collect assigned file locators
      Map<FileLink, AssetPlacementFile> myAssetPlacementMap = new HashMap<FileLink, AssetPlacementFile>();
      Map<PlaceTarget, AssetPlacement> result = new HashMap<PlaceTarget, AssetPlacement>();

      // if neither adding new pictures nor preventing duplicates, return an empty map
      if (!addNewPictures && !importParam.isPreventDuplicates()) {
        return result;
      }
      // In virtual file system mode the element relations are first synced from the document
      // placements, so the unused place targets below are computed from current data.
      if (mustSyncRelations && isVFSMode()) {
        assert !parentAssetRef.isRegistered() : "getNotCheckedinPictureBoxes called with registered asset: " + parentAssetRef;
        // sync element relations from the placements in the document
        getDocumentValidator().syncElementRelsFromPlacements(document, parentAssetRef);
      }
      List<PlaceTarget> unusedPlacedTargets = document.getUnusedPlaceTargetsWithFilePath(parentAssetRef, parentBoxes);
      boolean nameWithoutExtension = AssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
      AssetManager assetManager = getAssetManager();
      for (PlaceTarget placeTarget : unusedPlacedTargets) {
        FileLink fileLocator = placeTarget.getFileLink();
        if (fileLocator != null) {
          // check for duplicate
          AssetPlacementFile placement = myAssetPlacementMap.get(fileLocator);
          if (placement == null && importParam.isPreventDuplicates()) {
            // search for duplicate on server
            DefaultAssetManager.ClientFileLocator cfl = imageLocatorToFileLocator(fileLocator, document);
            if (cfl != null) {
              placement = assetManager.findAssetViaFile(getCurrentActionEx(), cfl, importParam.getMatchBitmap());
              if (placement != null) {
                if (logger.isLoggable(Level.INFO)) {
                  logger.info("found matching picture asset on server for file " + fileLocator + " [" + placeTarget + "] --> " + placement);
                }
              }
            }
          }

          if (placement == null && addNewPictures) {
            // check if it really exists
            if (fileLocator.isFile() && fileLocator.exists() && !fileLocator.getFile().isDirectory()) {
              // create pending asset
              AssetRef imageAssetRef = AssetFactory.createTempAsset(appSession, fileLocator.getFile(), parentAssetRef, nameWithoutExtension);
              StorageItem storage = imageAssetRef.getAsset().struct().getStorageItemEx("master");
              AssetElement assetElement = storage.getElementEx();

              placement = new AssetPlacementFile(imageAssetRef, assetElement, storage, -1);
            }
          }

          if (placement != null) {
            myAssetPlacementMap.put(fileLocator, placement);
            result.put(placeTarget, placement);
          }
        }
      }

      return result;
    }
    catch (UserCancelledException e) {
      throw e;
    }
    catch (Exception e) {
      throw new LayoutException(e);
    }
  }

  private DefaultAssetManager.ClientFileLocator imageLocatorToFileLocator(FileLink fileLocator, PageBasedDocument document) {
    // Local files and data links need different locators for the duplicate search on the server.
    if (fileLocator.isFile()) {
      return DefaultAssetManager.ClientFileLocator.forLocalFile(fileLocator.getFile());
    }
    else {
      return DefaultAssetManager.ClientFileLocator.forEvtatorDataLink(fileLocator.getUri());
    }
  }

  /**
   * <p>Gets the file links to external files which are placed in a layout document, before importing it.</p>
   *
   * @param file the file of the document
   * @return a set of file links to external files
   * @throws UserCancelledException if the operation is cancelled
   * @throws LayoutException if the document can't be processed
   */
  public final Set<FileLink> getPlacedFilesOnImport(FileBase file) throws UserCancelledException, LayoutException {
    online();
    // The document is opened only to read its placed files and is always closed in the finally
    // block without saving.
    @SuppressWarnings("resource") LayoutDocument document = openDocument(file, true, isHiddenDocumentAllowed()).document;
    try {
      Set<FileLink> result = document.getPlacedFilesOnImport();
      checkCancelled();
      if (!result.isEmpty() && logger.isLoggable(Level.INFO)) {
        logger.info("placed files of " + file.getName() + ": " + toFileNameList(result));
      }
      return result;
    }
    finally {
      closeDocument(document, false, null);
    }
  }

  private String toFileNameList(Collection<FileLink> files) {
    StringBuilder buf = new StringBuilder();
    buf.append("[");
    for (FileLink file : files) {
      // A length above 1 means an entry follows the opening bracket, so a separator is needed; an
      // empty collection yields "[]".
      if (buf.length() > 1) {
        buf.append(", ");
      }
      buf.append(file.getUri());
    }
    buf.append("]");
    return buf.toString();
  }

    /**
     * Places all assets (pictures and document links) linked to/in the specified asset.
     *
     * @param assetRef The asset for which the contents should be placed in this document.
     * @param placeTargets A map of target boxes/links to asset contents.
     * @param showDialog Specifies whether a dialog is shown to select the pictures to be placed.
     * @return <code>true</code> if some pictures/documents could be placed successfully;
     * <code>false</code> if the placement was completely aborted (no selection, no pictures/documents available for placement).
     * @throws LayoutException Something goes wrong
     */
    public boolean placeAdditionalPictures(AssetTransaction assetTransaction, AssetRef assetRef, PageBasedDocument document, Map<PlaceTarget, AssetPlacement> placeTargets, ImportPreferences importPrefs, boolean showDialog) throws UserCancelledException, LayoutException {
        try {
            if (placeTargets.isEmpty()) {
                return false;
            }

            if (showDialog) {
                Window parent = getOwnerWindowComponent();
                String title = appSession.getLocalizedString("import-select-picture-dialog-title");

                List<AssetPlacement> assetPlacements = new ListSet<AssetPlacement>(placeTargets.size());
                assetPlacements.addAll(placeTargets.values());
                if (assetPlacements.size() > 1) {
                    Collections.sort(assetPlacements, AssetPlacementUtil.createComparatorByAssetName());
                }

                String message;
                if (assetPlacements.size() == 1) {
                    message = appSession.getLocalizedString("import-select-picture-dialog-message-single", assetRef.getAsset().getName());
                } else {
                    message = appSession.getLocalizedString("import-select-picture-dialog-message-multiple", assetRef.getAsset().getName(), assetPlacements.size());
                }

                // The progress display is hidden while the modal dialog is open and shown again
                // afterwards. On cancel it stays hidden, because the exception leaves the method
                // at once.
                getProgress().hide();
                List<AssetPlacement> result = SelectAssetPlacementDialog.showDialog(appSession, parent, title, message, assetPlacements);
                // A null result means the dialog was cancelled. An empty list means nothing was
                // chosen, so the method returns false and places nothing.
                if (result == null) {
                    throw new UserCancelledException();
                }
                getProgress().show(0);
                if (result.isEmpty()) {
                    return false;
                }

                Map<PlaceTarget, AssetPlacement> orgPlaceTargets = placeTargets;

                // Keep only the targets whose placements were selected in the dialog.
                placeTargets = new HashMap<PlaceTarget, AssetPlacement>(placeTargets.size());
                for (Map.Entry<PlaceTarget, AssetPlacement> entry : orgPlaceTargets.entrySet()) {
                    for (AssetPlacement placement : result) {
                        // Placements are matched by identity, not equals, so only the very objects
                        // handed to the dialog are kept. If one placement is shared by several
                        // targets, all of those targets survive the filter.
                        if (entry.getValue() == placement) {
                            placeTargets.put(entry.getKey(), entry.getValue());
                            break;
                        }
                    }
                }
            }

            if (logger.isLoggable(Level.INFO)) {
                logger.info("place additional pictures in asset " + assetRef + ": " + placeTargets.values());
            }

            List<AssetRef> newAssetRefs = new LinkedList<AssetRef>();
            for (AssetPlacement placement : placeTargets.values()) {
                AssetRef imageAssetRef = placement.getAssetRef();
                // An id of zero or less marks an asset not yet stored on the server. Each such
                // asset is uploaded once, even when several targets place it.
                if (imageAssetRef.getAsset().getId() <= 0) {
                    if (!AssetUtil.containsSameAssetRef(newAssetRefs, imageAssetRef))
                        newAssetRefs.add(imageAssetRef);
                }
            }

            if (!newAssetRefs.isEmpty()) {
                logger.info("checkin new picture assets: " + newAssetRefs);
                // Files are uploaded before the metadata mapping and the server step, so that both
                // of these work on assets whose content is already on the server.
                ParallelFileUpload.copyFilesToServer(assetTransaction, newAssetRefs, getCurrentActionEx().getProgressListener());
                AssetRef[] newAssets = newAssetRefs.toArray(new AssetRef[newAssetRefs.size()]);

                // run assetmetadata mapping
                try {
                    // A failed metadata mapping is not fatal. It is logged, and the action's
                    // exception state is cleared so that the check-in below still runs.
                    AssetMetadataMappingAction.doAssetMetadataMapping(newAssets, "check-in-new");
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Cannot extract and map metadata of asset " + assetRef, e);
                    // ignore exception (if any) and clear error state
                    getCurrentActionEx().clearExceptionState();
                }

                for (AssetRef newAssetRef : newAssetRefs) {
                    // This command must be set on every new asset before the server step, which
                    // then checks them in.
                    newAssetRef.getAsset().setAssetManagerCmd("checkin-new");
                }

                if (showDialog) {
                    // This dialog may cancel with UserCancelledException before anything is sent
                    // to the server. It can also rewrite the new assets from the edited XML.
                    showCheckinNewDialog(newAssets);
                }
                assetTransaction.executeServerStep(newAssetRefs);
            }

            boolean placedSomething;
            if (isVFSMode()) {
                placedSomething = placeAdditionalPicturesVFS(assetTransaction, assetRef, document, placeTargets, importPrefs, showDialog);
            } else {
                placedSomething = placeAdditionalPicturesNoVFS(assetTransaction, assetRef, document, placeTargets, importPrefs, showDialog);
            }

            // Mark child assetrels as manual placements, when manual/auto variant.
            if (placedSomething) {
                // The variable is named for manual placement but holds the auto variant test.
                // Relations are marked only for auto variants, and then only relations that are
                // new in this transaction and point to an asset checked in just above.
                boolean isManualPlacement = AssetUtil.isAutoVariant(assetRef.getAsset());
                if (isManualPlacement) {
                    for (ChildAssetElementRel childElemRel : assetRef.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)) {
                        if (childElemRel.isNew() && AssetUtil.findById(newAssetRefs, childElemRel.getChildAsset()) != null) {
                            childElemRel.setIsManualPlacement(isManualPlacement);
                        }
                    }
                }
            }

            return placedSomething;

        } catch (UserCancelledException e) {
            throw e;
        }  catch (LayoutException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new LayoutException(e);
        }

    }


    private boolean placeAdditionalPicturesVFS(AssetTransaction assetTransaction, AssetRef assetRef, PageBasedDocument document, Map<PlaceTarget, AssetPlacement> placeTargets, ImportPreferences importPrefs, boolean showDialog) throws UserCancelledException, Throwable {
        Check.notNull(importPrefs, "ImportPreferences are null");

        for (PlaceTarget pt : placeTargets.keySet()) {
            // The VFS path only handles data links; a box target fails this check before any work
            // is done.
            Check.isTrue(pt instanceof DataLink, "placeAdditionalPicturesVFS must only be called with DataLinks, not with boxes");
        }

        List<PlacementInfo> placementInfos = new ArrayList<PlacementInfo>(10);
        int count = 0;
        final int total = placeTargets.size();
        boolean haveRealImport = false;

        Progress progress = Action.getCurrentThreadAction().getProgressListener();
        progress = progress.createChildProgress("layout-application-progress-place-files", 0, total);

        try {
            Iterator<Map.Entry<PlaceTarget, AssetPlacement>> iter = placeTargets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<PlaceTarget, AssetPlacement> entry = iter.next();
                PlaceTarget target = entry.getKey();
                AssetPlacement placement = entry.getValue();
                AssetRef placedAssetRef = placement.getAssetRef();

                StorageItem storage = placement.getStorage();

                // placed assetrefs are always needed to generate an element relation
                assetRef.struct().createOrGetChildAssetRel(placedAssetRef.getAsset(), AssetTyping.AssetRelType.ACTUAL);
                boolean isNewAsset = true;
                if (placement instanceof AssetPlacementFile && ((AssetPlacementFile)placement).getIdentifiedBy() > 0) {
                    isNewAsset = false;
                }

                switch (importPrefs.getOPIReplaceMode()) {
                case LOW_RES:
                    // In low-res mode the placement itself is rebuilt on the "opi" storage of the
                    // same element index. In high-res mode only the local storage variable is
                    // switched to "master" and the placement is left unchanged. When no matching
                    // storage exists, the original is kept.
                    if (!"opi".equals(storage.getKey())) {
                        StorageItem newStorage = placedAssetRef.getAsset().struct().getStorageItem("opi", storage.getElementIdx());
                        if (newStorage != null) {
                            placement = AssetPlacementUtil.createAssetPlacement(placedAssetRef, newStorage.getElementEx(), newStorage);
                        }
                    }
                    break;
                case HIGH_RES:
                    if ("opi".equals(storage.getKey())) {
                        StorageItem newStorage = placedAssetRef.getAsset().struct().getStorageItem("master", storage.getElementIdx());
                        if (newStorage != null) {
                            storage = newStorage;
                        }
                    }
                    break;
                }

                // A storage that is deleted or has lost its element cannot be placed, so the
                // placement is rebound to the asset ref and its storage is read again.
                if (storage.isDeleted() || storage.getElement() == null) {
                    placement.replaceAssetRef(placedAssetRef);
                    storage = placement.getStorage();
                }

                PlacementInfo pi = createPlacementInfoVFS(placement, target, isNewAsset); 
                placementInfos.add(pi);

                count++;
                // Once any placement in the batch needs a real import, the whole batch counts as a
                // real import.
                haveRealImport |= !pi.updateDataLinkWithoutReload;

                // Batches with a real import are sent every 10 placements,
                // batches of pure data link updates every 100.
                int limit = haveRealImport ? 10 : 100;

                // A batch is flushed when its size reaches the limit or when the last entry is
                // processed, so the tail batch is always sent. Because the limit switches from 100
                // to 10 once a real import joins, a batch that already holds more than 10 entries
                // is flushed at the next multiple of 10 instead; for example, 37 pure updates
                // followed by a real import are sent when the batch reaches 40.
                if ((placementInfos.size() % limit != 0) && iter.hasNext()) {
                    continue;
                }

                progress.progressLog("layout-application-progress-place-files", count, total);
                progress.progress((float)count/total);
                // Integer.MAX_VALUE is passed as the limit, which leaves batch size control to the
                // loop above.
                placeAssetContents(document, assetRef, placementInfos, Integer.MAX_VALUE, false);
                placementInfos.clear();
                // The flag is reset with the batch, so each batch picks its limit only from its
                // own placements.
                haveRealImport = false;

                checkCancelled();
            }

            reportDocument(document, new LayoutMessage.ReportOptions());

        } finally {
            progress.progressEnd();
        }

        reportDocument(document, new LayoutMessage.ReportOptions());

        Set<AssetRef> placedAssets = new HashSet<AssetRef>();
        for (AssetPlacement pl : placeTargets.values()) {
            placedAssets.add(pl.getAssetRef());
        }
        getDocumentValidator().createElementRelsOfNewPlacements(document, assetRef, placedAssets);

        return true;
    }

    private PlacementInfo createPlacementInfoVFS(AssetPlacement placement, PlaceTarget target, boolean isNewAsset) {
        PlacementInfo pi = new PlacementInfo(placement, target);
        pi.deleteContent = false;
        pi.adjustPicturePlacement = false;
        pi.placementRule = PlacementRule.TOP_LEFT;
        pi.setLocking(getDefaultLockingForBoxWithPlacement());
        pi.isNewAsset = isNewAsset;
        pi.executeScripts = true;
        // Element relations are not created per placement here; they are created once after the
        // loop through createElementRelsOfNewPlacements.
        pi.createElementRelation = false;

        // From server version 2018.1 on, data links of new master assets can be updated
        // without reloading the opened document into the layout application.
        DataLink dataLink = target.saveCast(DataLink.class);
        // Reloading can be skipped only for a new asset placed from "master" into a data link
        // without a text resource link, and only when the server reports 2018.1 or later. If the
        // server version cannot be parsed, the result is null and a reload is kept.
        if (isNewAsset && dataLink != null && !dataLink.hasTextResourceLink() && "master".equals(placement.getStorageKey())) {
            VersionNumber serverVersion = VersionNumber.fromStringNoEx(appSession.getRMIConnection().getServerVersion());

            if (serverVersion != null && serverVersion.isGreaterOrEqual(2018, 1, 0)) {
                pi.updateDataLinkWithoutReload = true;
            }
        }

        return pi;
    }


    private boolean placeAdditionalPicturesNoVFS(AssetTransaction assetTransaction, AssetRef assetRef, PageBasedDocument document, Map<PlaceTarget, AssetPlacement> placeTargets, ImportPreferences importPrefs, boolean showDialog) throws UserCancelledException, Throwable {
        Check.notNull(importPrefs, "ImportPreferences are null");

        // Data link targets are replaced by the boxes of this asset before the loop, so total
        // counts the resolved targets.
        placeTargets = resolvePlaceTargets(assetRef, placeTargets);

        List<PlacementInfo> placementInfos = new ArrayList<PlacementInfo>(10);
        int count = 0;
        final int total = placeTargets.size();

        Progress progress = Action.getCurrentThreadAction().getProgressListener();
        progress = progress.createChildProgress("layout-application-progress-place-files", 0, total);

        try {
            Iterator<Map.Entry<PlaceTarget, AssetPlacement>> iter = placeTargets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<PlaceTarget, AssetPlacement> entry = iter.next();
                PlaceTarget target = entry.getKey();
                AssetPlacement placement = entry.getValue();
                AssetRef imageAssetRef = placement.getAssetRef();
                StorageItem storage = placement.getStorage();

                boolean isNewAsset = true;
                if (placement instanceof AssetPlacementFile && ((AssetPlacementFile)placement).getIdentifiedBy() > 0) {
                    isNewAsset = false;
                }

                // Choose the storage according to the OPI replace preference.
                switch (importPrefs.getOPIReplaceMode()) {
                case LOW_RES:
                    if (!"opi".equals(storage.getKey())) {
                        StorageItem newStorage = imageAssetRef.getAsset().struct().getStorageItem("opi", storage.getElementIdx());
                        if (newStorage != null) {
                            placement = AssetPlacementUtil.createAssetPlacement(imageAssetRef, newStorage.getElementEx(), newStorage);
                        }
                    }
                    break;
                case HIGH_RES:
                    if ("opi".equals(storage.getKey())) {
                        StorageItem newStorage = imageAssetRef.getAsset().struct().getStorageItem("master", storage.getElementIdx());
                        if (newStorage != null) {
                            storage = newStorage;
                        }
                    }
                    break;
                }


                StorageItem sourceAssetStorage = placement.getStorage();
                // Video and audio need a reachable server file. If it cannot be fetched, the
                // target is skipped after an error dialog, and count is not increased, so the
                // progress stays below total.
                if (Asset.AssetType.VIDEO.hasMainType(imageAssetRef.getType()) || Asset.AssetType.AUDIO.hasMainType(imageAssetRef.getType())) {
                    try {
                        // try to get a local link if possible
                        getAssetManager().getServerFileEx(sourceAssetStorage);
                        placementInfos.add(createPlacementInfoNoVFS(placement, target, isNewAsset));
                        count++;
                    } catch (Exception e) {
                        Action action = getCurrentAction();
                        if (action == null) {
                            action = Action.getCurrentThreadAction();
                        }
                        if (action != null) {
                            ExceptionDialog.showDialog((AppWindow)action.getOwner(),
                                    new MessageException("error-volume-not-mounted-for-video"), null, logger);
                        }
                    }
                } else {
                    placementInfos.add(createPlacementInfoNoVFS(placement, target, isNewAsset));
                    count++;
                }

                // Unlike the data link path, the batch size here is fixed at 10. A video or audio
                // placement whose file cannot be fetched adds nothing to the batch, so the size
                // may skip past a check. In that case the loop keeps collecting until the batch
                // reaches 10 again or the iterator ends.
                if ((placementInfos.size() != 10) && iter.hasNext()) {
                    continue;
                }
                progress.progressLog("layout-application-progress-place-files", count, total);
                progress.progress((float)count/total);
                placeAssetContents(document, assetRef, placementInfos, false);
                placementInfos.clear();

                checkCancelled();
            }
        } finally {
            progress.progressEnd();
        }

        reportDocument(document, new LayoutMessage.ReportOptions());

        return true;
    }

    /**
     * Returns a new map of place targets and assets based on the given placeTargetsOld.
     * <p>
     * For a link target (data link) the map actually contains all boxes (layout element boxes)
     * that belong to the specified asset,
     * or the original data link in the case
     * that no such boxes are found or one of them is a multi-state object.
     *
     * @return The new map of place targets and assets.
     */
    private Map<PlaceTarget, AssetPlacement> resolvePlaceTargets(AssetRef assetRef, Map<PlaceTarget, AssetPlacement> placeTargetsOld) {

        Map<PlaceTarget, AssetPlacement> placeTargets = new HashMap<PlaceTarget, AssetPlacement>(placeTargetsOld.size());
        for (Iterator<Map.Entry<PlaceTarget, AssetPlacement>> iter = placeTargetsOld.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<PlaceTarget, AssetPlacement> entry = iter.next();
            PlaceTarget target = entry.getKey();
            AssetPlacement placement = entry.getValue();
            if (!(target instanceof DataLink)) {
                placeTargets.put(target, placement);

            } else {
                // Substitute datalink target by all boxes of this link
                // that belong to this asset.
                DataLink dataLink = (DataLink)target;
                boolean foundBox = false;
                boolean foundMSO = false;
                for (LayoutElementBox box : dataLink.getBoxes()) {
                    if (box.belongsTo(assetRef.getAsset())) {
                        if (box.isMultiStateObject()) {
                            // multi-state objects are not used as direct targets
                            foundMSO = true;
                        } else {
                            foundBox = true;
                            placeTargets.put(box, placement);
                        }
                    }
                }

                // The data link itself stays a target when no box of this asset is found, or when
                // any of its boxes is a multi-state object. In that second case the plain boxes
                // found are kept as targets as well.
                if (foundMSO || !foundBox) {
                    placeTargets.put(dataLink, placement);
                }
            }
        }
        return placeTargets;
    }

    private PlacementInfo createPlacementInfoNoVFS(AssetPlacement placement, PlaceTarget target, boolean isNewAsset) {
        PlacementInfo pi = new PlacementInfo(placement, target);
        pi.deleteContent = false;
        pi.adjustPicturePlacement = false;
        pi.placementRule = PlacementRule.TOP_LEFT;
        pi.setLocking(getDefaultLockingForBoxWithPlacement());
        pi.isNewAsset = isNewAsset;
        pi.executeScripts = true;
        pi.createElementRelation = true;
        return pi;
    }


    private void showCheckinNewDialog(AssetRef[] assetRefs) throws UserCancelledException {
        ActionData data = new ActionData();
        data.setAssetRefs(assetRefs);
        data.setXmlEditorDialog("dialog-asset-check-in-new");
        data.setXmlEditorValidating(true);
        boolean modal = ApplicationSession.getSession().getUserPreferencesXml().getBoolean("application@check-in-new-dialog-modal",
                false);
        data.setModalDialog(modal);
        data.setPermissionKey("asset_checkin_new");
        data = getCurrentActionEx().pauseAction(data);
        if (data.isCanceled()) {
            throw new UserCancelledException();
        }

        for (int i = 0; i < data.getAssetRefs().length; i++) {
            AXml newAssetXml = data.getAssetRefs()[i].getAsset().xml();
            // The dialog may return different AssetRef objects. Their XML is deep-copied before
            // the original refs are updated, and the update is done by index, so the returned
            // array must keep the same order and length.
            if (assetRefs[i] != data.getAssetRefs()[i]) {
                newAssetXml = newAssetXml.cloneMutableDeep();
            }
            assetRefs[i].updateFromXml(newAssetXml);
        }
    }

    /**
     * Updates all boxes in the document that are linked to the specified asset
     * by putting the appropriate xml tags into the labels of the boxes.
     *
     * @param document The document in which the boxes should be changed.
     * @param assetRef The asset for which the boxes are linked to.
     * @param updateAssetFromTags If set asset (and asset element) properties will be changed according to the XML tags/properties.
     */
    public void updateXmlStructure(PageBasedDocument document, AssetRef assetRef, boolean updateAssetFromTags) {

        List<LayoutElementBox> boxes = new LinkedList<LayoutElementBox>();
        if (!LayoutSupport.isFrameAsset(assetRef)) {
            document.getAllBoxes(boxes);
            for (Iterator<LayoutElementBox> iter = boxes.iterator(); iter.hasNext();) {
                LayoutElementBox box = iter.next();
                long assetId = box.getSlug().getAssetID();
                // For a non-frame asset, only top-level boxes are kept: those with no parent whose
                // slug has no asset id or this asset's id.
                if (box.getParentUid() == null && (assetId <= 0 || assetId == assetRef.getAsset().getId())) {
                    continue;
                }
                iter.remove();
            }

        } else {
            List<LayoutElement> rootElements = new LinkedList<LayoutElement>();
            document.getRootElementsOfDocument(rootElements, assetRef);
            LayoutUtil.getChildBoxesRecursiveWithoutFrames(rootElements, boxes);
        }

        LayoutUtil.updateXmlPlaceholderTags(boxes, document, assetRef, updateAssetFromTags);
    }


    /**
     * @param assetRef A document asset
     * @return Returns the storage of the document (the current working storage) to be stored on the server again.
     */
    public StorageItem getDocumentStorage(AssetRef assetRef) {
        AssetElement assetElement = assetRef.getAsset().struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        if (assetElement == null) {
            // A document asset with no actual root element has no storage, so null is returned.
            return null;
        }
        return LayoutUtil.getAssetStorage(assetElement, "master", getMimetypeIDs());
    }


    /**
     * Collects the ids of assets that are put into the plugin request when querying the layout document
     * currently edited.
     *
     * @param document The layout document.
     * @param resultAssetIds Receives the id of the current document, if it has one.
     */
    public void getRootAssetIdsOfLayoutQuery(LayoutDocument document, List<Long> resultAssetIds) {
        if (document != null) {
            long assetId = document.getAssetID();
            if (assetId > 0) {
                resultAssetIds.add(assetId);
            }
        }
    }

    /**
     * Returns information about the installed plugin for the specified process.
     *
   * @param processId An object containing the information about the attached application process
   * @return The plugin install info; <code>null</code> by default.
   */
  public PluginInstallInfo getPluginInstallInfo(LayoutProcessId processId) {
      return null;
  }



  public boolean isCheckPluginsSupported() {
      return prefXml.getBoolean("@check-plugins", true);
  }


  /**
   * Returns a text element for the specified box, that contains the text to which the content of the specified box
   * should be changed (as a text preview). Return <code>null</code> if no such element is available.
   *
   * @return The new content of the box, if defined.
   */
  public LayoutElement getLayoutElementForTextPreview(LayoutElementBox box) {
      LayoutElement contentElement = box.getContentElement();
      if (contentElement != null && contentElement.getType() == LayoutElementText.TYPE) {
          return contentElement;
      }
      return null;
  }


  public boolean isReverseSelectionReport() {
      return false;
  }


  public boolean mustShowContentUpdateWarningOnCheckin(AssetRef assetRef) {
      return LayoutSupport.isLayoutDocumentAsset(assetRef) && prefXml.getAttrBoolean("warning-content-update-on-check-in", false);
  }

  public boolean mustShowGeometryUpdateWarningOnCheckin(AssetRef assetRef) {
      return LayoutSupport.isLayoutDocumentAsset(assetRef) && prefXml.getAttrBoolean("warning-geometry-update-on-check-in", false);
  }


  /**
   * @param processId Information about the application attached to the client
   * @return Returns a required interface version for this command.
   * A null value signals that this command is not supported by this client interface, so it would have been rejected.
   */
  public VersionNumber getRequiredInterfaceVersionForCommand(String commandName, LayoutProcessId processId) {
      return VersionNumber.VER1_0;
  }

  /**
   * Checks if the specified command is supported by the specified client interface.
   *
   * @throws LayoutRTException if the command is not supported
   */
  public void checkInterfaceCommandSupported(String commandName, LayoutProcessId processId) throws LayoutRTException {
      // A negative major interface version lets every command through, with no check of the
      // required version.
      if (processId.getInterfaceVersion().major < 0) {
          // negative interface version number signals "allow all commands"
          return;
      }
      VersionNumber requiredVersion = getRequiredInterfaceVersionForCommand(commandName, processId);
      // A null required version means the command is unsupported for this process, whatever
      // interface version is installed.
      if (requiredVersion == null) {
          throw new LayoutRTException("LayoutAssetApplication.interface-command-not-supported-by-application",
                  "The interface command \"{0}\" is not supported for {1}", commandName, processId.getName());
      }
      if (!processId.getInterfaceVersion().isGreaterOrEqual(requiredVersion)) {
          throw new LayoutRTException("LayoutAssetApplication.interface-command-not-supported",
                  "The command \"{0}\" is not supported by this interface version of {1}: installed {2}, required >= {3}", commandName, processId.getName(), processId.getInterfaceVersion(), requiredVersion);
      }
  }


  public boolean isCheckMissingFontsOnCheckout() {
      return prefXml.getAttrBoolean("warning-missing-fonts-on-check-out", false);
  }

  public boolean canCheckMissingFonts(LayoutProcessId processId) {
      return false;
  }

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
            CheckinNewAction checkinNewAction = currentAction.getActiveAction().getParentAction(CheckinNewAction.class);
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
                PlacementRule rule = MiscUtil.dflt(placementRule, placeCommand.getPlacementRule());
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
