/*
 * Abstract base of the desktop client application, and the single static application instance per
 * JVM, which only two named concrete subclasses may create. init wires the session: XML editor
 * widgets, the native layout bridge, the asset manager and its server event channels, the
 * registered asset applications, a replacement asset cache that is emptied on connection changes,
 * the path to an external metadata tool, and quit handling. The file, template, image and
 * container caches are built lazily by their getters and dropped on login or logout. Task
 * assignments go from TasksAssignedNotifier to AssetsAssignedHandler, which loads the assets and
 * then posts a TaskAssignedDialogShower to the Swing event thread.
 */
package com.evtator.client.javaclient;

import com.evtator.client.javaclient.actions.LoginAction;
import com.evtator.client.javaclient.assetquery2.AssetQueryWindow4;
import com.evtator.client.javaclient.contenteditor.StructureEditorWidget;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutAssetApplication;
import com.evtator.client.javaclient.layout.communication.LayoutAppEventHandler;
import com.evtator.client.javaclient.layout.communication.LayoutAppNativeUtil;
import com.evtator.client.javaclient.localfolder.LocalFolderWindow;
import com.evtator.client.javaclient.translationmemory.TranslationMemoryEditWidget;
import com.evtator.client.javaclient.util.AssetPromisedFilesDropHandler;
import com.evtator.client.javaclient.util.JavaClientServerActionHandler;
import com.evtator.client.javaclient.xmleditor.AssetRefWidget;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.CustomURLClassLoader;
import com.evtator.client.support.application.ShowAssetHandler;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.serveractions.ServerActionHandler;
import com.evtator.client.support.template.TemplateCache;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AssetManager;
import com.evtator.client.uisupport.application.GenericLogoutAction;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.MessageStatusBarItem;
import com.evtator.client.uisupport.application.StatusBar;
import com.evtator.client.uisupport.application.WindowFactory;
import com.evtator.client.uisupport.application.WindowManager;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.tdd.ClientContainer;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.StaticXMLWidgetFactory;
import com.evtator.model.corpus.generated.AssetBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.rmi.RMIClientType;
import com.evtator.support.util.logging.LoggingFrameworkListener;
import com.evtator.support.xml.AXml;

import de.wim.outldd.OutlookDD;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * Java Client application
 */
public abstract class JavaClientApplication extends RenderingApplication implements LoggingFrameworkListener {

	/**
	 * Resource file names, each paired with a server command name below; the getters further down
	 * return them unchanged.
	 */
	private final static String RES_APPDEF = "javaclient-app-def.xml";
    private final static String RES_DIALOGS = "javaclient-dialogs.xml";
    private final static String RES_PREFS = "javaclient-preferences.xml";

    private final static String CMD_PREFS = "client.javaclient.preferences";
    private final static String CMD_APPDEF = "client.javaclient.app-def";
    private final static String CMD_DIALOGS = "client.javaclient.dialogs";
    private final static String CMD_TABLES = "client.common.tables";
    private final static String CMD_LIST_SERVER_ACTIONS = "client.common.list-server-actions";

    /**
     * Resolved through the custom class loader in getSplashResource, so it is a classpath-relative
     * path with no leading slash.
     */
    public final static String SPLASH_IMG_PATH = "com/evtator/client/javaclient/res/SplashScreenClient.png";

    /**
     * Built lazily by getFileCache2 only while online, closed and dropped on login, and replaced
     * by resetFileCache2.
     */
    private FileCache2 fileCache2;
    private ImageCache imageCache;
    /**
     * Built on the first getTemplateCache call and set to null again on login, so the next call
     * builds a fresh one.
     */
    private TemplateCache templateCache;
    /**
     * Created on demand by getContainer while online; destroyed and nulled after logout.
     */
    private ClientContainer container;
    /**
     * Stays null when the native layout initialization in init fails, and getLayoutAppEventHandler
     * then returns null.
     */
    private LayoutAppEventHandler layoutEventHandler;

    /**
     * Constructor
     */
    protected JavaClientApplication() {

        // Only one application may exist: the static instance must still be empty, so a second
        // construction fails before anything is registered.
        if (instance != null) {
            throw new IllegalStateException("application instance already installed");
        }

        // The check uses the runtime class name, so any other subclass is rejected with a
        // SecurityException even if it sits in this package; both accepted classes are final.
        String className = this.getClass().getName();
        if (!className.equals("com.evtator.client.javaclient.JavaClientApplicationImpl") &&
            !className.equals("com.evtator.client.javaclient.JavaClientApplicationSImpl")) {
            throw new SecurityException("attempt to install unknown application class: " + className);
        }

        // set static instance
        _setInstance(this);
    }

    @Override
    protected void init(CustomURLClassLoader customClassLoader) {
        // The base initialization runs before any of the client-specific registration below.
        super.init(customClassLoader);

        // version and build date of About and the error dialogs' details, filled by the build
        try {
            // A missing or unreadable properties file only logs a warning; startup continues.
            About.init(JavaClientApplication.class, "version.properties");
        } catch (IOException e) {
            logger.warning(e.getMessage());
        }

        // register xml editor widgets
        StaticXMLWidgetFactory.registerWidget("assetref", AssetRefWidget.class);
        // Each key is the name under which the static XML widget factory holds the given widget
        // class.
        StaticXMLWidgetFactory.registerWidget("structureeditor", StructureEditorWidget.class);
        StaticXMLWidgetFactory.registerWidget("translationmemorysegmenteditor",
            TranslationMemoryEditWidget.class);

        // Any Throwable, including linkage errors from the native side, is caught so the client
        // still starts without layout support; the user sees a localized error dialog with no
        // parent window.
        try {
            LayoutAppNativeUtil.doStaticInitialization();
            layoutEventHandler = LayoutAppEventHandler.create();
        } catch (Throwable t) {
            String message =
                appSession.getLocalizedString("error-layout-manager-init");
            DetailedException e = new DetailedException(message, t);
            ExceptionDialog.showDialog(null, e, null, logger);
        }

        // Asset manager
        AssetManager assetManager = new AssetManager(appSession);
        installAssetManager(assetManager);
        // The same manager object is registered for both the "AssetEvent" and the "Client" server
        // event channels.
        addServerEventListener("AssetEvent", assetManager);
        addServerEventListener("Client", assetManager);

        // Attach listener for new task notifications
        assetManager.addListener(new TasksAssignedNotifier());

        // asset applications, each under its id; the factory yields null for an unsupported one
        for (AssetApplication assetApplication : AssetApplicationFactory.getInstance().createAssetApplications()) {
            if (assetApplication != null) {
                // Each application is stored under its own ID, which is how isValidLayoutDrag
                // later looks up the layout applications.
                AssetApplicationManager.getInstance().registerAssetApplication(assetApplication.getID(), assetApplication);
            }
        }

        // replace the default asset cache...
        ClientAssetCache assetCache = new ClientAssetCache(500, 500);
        // The new cache subscribes to asset events before it becomes the shared instance that
        // getInstance returns.
        assetCache.attachAssetEventListener();
        ClientAssetCache.setInstance(assetCache);

        // clear the cache whenever we go (on)/offline
        this.getConnectionObservable().addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionStateChanged(ApplicationSession appSession, boolean online, boolean reconnect) {
                // A reconnect keeps the cached assets; only a real switch online or offline
                // empties the cache.
                if (!reconnect) {
                    // Reads the currently installed instance, not the cache built above, so
                    // whichever cache is installed at that time is the one cleared.
                    ClientAssetCache assetCache = ClientAssetCache.getInstance();
                    if (assetCache != null) {
                        assetCache.clear();

                        if (online) {
                            AXml userPreferences = appSession.getUserPreferencesXml();
                            int sizeLimit = userPreferences.getInt("asset@cache-size", -1);
                            // The limit is adjusted only for a positive preference: 20 becomes 50,
                            // 800 stays 800, and a missing value (default -1) or 0 leaves the
                            // current limit as it is.
                            if (sizeLimit > 0) {
                                // adjust lower limit items
                                sizeLimit = Math.max(sizeLimit, 50); // minimum
                                assetCache.setSizeLimit(sizeLimit);
                            }
                        }
                    }
                }
            }
        });

        // set path to exiftool
        String userDir = System.getProperty("user.dir");
        // The tool path is searched in order and stored as an app property only when the found
        // file is executable; a fixed global path is tried last when no platform-specific location
        // produced the property.
        File exiftool = null;
        if (AppEnvironment.isMacintosh()) {
            // standalone app; look in <app bundle>/Contents/Resources/exiftool/exiftool
            if (userDir.endsWith("/Contents/Java")) {
                // Going up one level from the working directory reaches the bundle's Contents
                // folder, e.g. /Applications/Client.app/Contents/Java gives
                // /Applications/Client.app/Contents/Resources/exiftool/exiftool.
                String parentDir = new File(userDir).getParent();
                exiftool = new File(parentDir + "/Resources/exiftool/exiftool");
            }
            // local deployment; look in <client>/exiftool/mac/exiftool
            if (exiftool == null || !exiftool.exists())
                exiftool = new File(userDir + "/exiftool/mac/exiftool");
            // The bundle file is replaced by the client-folder path only when it does not exist,
            // so an existing but non-executable bundle file ends the search on this platform.
            if (exiftool.canExecute()) {
                appSession.getApplication().setAppProperty("evtator.exiftool.path", exiftool.toString());
            }
        } else if (AppEnvironment.isWindows()) {
            // look in <client-root>/exiftool.exe
            exiftool = new File(userDir + "/exiftool.exe");
            // The app subfolder is tried only when the file in the client root is missing.
            if (!exiftool.exists()) {
                // look in <client-root>/app/exiftool.exe
                exiftool = new File(userDir + "/app/exiftool.exe");
            }
            if (exiftool.canExecute()) {
                appSession.getApplication().setAppProperty("evtator.exiftool.path", exiftool.toString());
            }
        }
        // Runs on every platform when no property was set above, and always on platforms that are
        // neither of the two handled ones.
        if (appSession.getApplication().getAppProperty("evtator.exiftool.path") == null) {
            // global installation
            exiftool = new File("/opt/corpus/tools/exiftool/exiftool");
            if (exiftool.canExecute()) {
                appSession.getApplication().setAppProperty("evtator.exiftool.path", "/opt/corpus/tools/exiftool/exiftool");
            }
        }
        // Only reports the outcome on standard error; no other code here branches on it.
        if (appSession.getApplication().getAppProperty("evtator.exiftool.path") != null) {
            System.err.println("using local exiftool installation at " +
                appSession.getApplication().getAppProperty("evtator.exiftool.path"));
        } else {
            System.err.println("No local exiftool installation found! Using fallback on server.");
        }

        // Chief UI instance must treat those events for closing the Client application.
        getUIInstance().addListener(new ApplicationListener() {

            @Override
            public boolean appPrepareQuit() {
                // no veto
                return true;
            }

            @Override
            public void appWillQuit() {
            }

            @Override
            public void appQuit() {
                // Terminate Java Client
                closeApplication();
            }
        });

    }

    /**
     * Returns null when the native layout setup in init threw.
     */
    @Override
    public LayoutAppEventHandler getLayoutAppEventHandler() {
        return layoutEventHandler;
    }

    /**
     * Only registers the observer that reruns configureFromPrefs on each preferences change; no
     * configuration is applied here.
     */
    @Override
    protected void doTimeConsumingInitialization() {
        // add user prefs observer
        this.addUserPreferencesListener(new UserPrefsObserver());
    }

    /**
     * @see com.evtator.client.support.application.AbstractApplication#getClientType()
     */
    @Override
    public RMIClientType getClientType() {
        return RMIClientType.JAVACLIENT;
    }

    @Override
    public String getClientName() {
        return "evtator-Client";
    }

    @Override
    public String getClientUIName() {
        return "evtator Client";
    }

    /**
     * Caches from the previous login are discarded: the file cache is closed and dropped, the
     * template cache dropped and the third cache closed, so the getters rebuild them for the new
     * connection.
     */
    @Override
    public Action createLoginAction(ApplicationSession appSession, RMIClientConnection.LoginParameters loginParams) {
        // clean file caches
        if (fileCache2 != null) fileCache2.close();
        fileCache2 = null;
        templateCache = null;
        closeFileCache3();

        return new LoginAction(appSession, loginParams);
    }

    @Override
    public Action createLogoutAction(ApplicationSession appSession) {
        // On logout this action shows the local folder window for offline mode, and afterwards
        // destroys the container and takes all layout applications offline before the base cleanup
        // runs.
        return new GenericLogoutAction(appSession) {

            @Override
            protected void switchToOfflineModeInEDT() {
                // An already registered local folder window is reused; a new one is initialized
                // before it is shown.
                LocalFolderWindow localFolderWindow = WindowRegistry.getWindow(LocalFolderWindow.class);
                if (localFolderWindow == null) {
                    localFolderWindow = new LocalFolderWindow();
                    localFolderWindow.initWindow();
                }
                localFolderWindow.showWindow();
            }

            @Override
            protected void afterLogout() throws Exception {
                // Nulling the field lets getContainer build a fresh container on the next online
                // use.
                if (container != null) {
                    container.destroy();
                    container = null;
                }
                LayoutApplication.goOfflineFromAllApplications();
                super.afterLogout();
            }
        };
    }

    @Override
    protected AXml createGlobalOfflinePreferences(AXml userprefsXml) {
        // Offline preferences are the base result plus a copy of the saved local-folder-window
        // entry, so that window keeps its settings in local mode.
        AXml result = super.createGlobalOfflinePreferences(userprefsXml);

        /* copy windowmanager local-folder-window setting so the setting is used in local mode */
        AXml windowManagerXml = result.create("windowmanager");
        AXml windowPref = userprefsXml.find("windowmanager.window@name", "local-folder-window");
        if (windowPref != null) {
            // A deep clone is appended, so the offline preferences do not share the node with the
            // user preferences.
            windowManagerXml.appendChild(windowPref.cloneMutableDeep());
        }

        return result;
    }

    @Override
    public URL getSplashResource() {
        return getCustomURLClassLoader().getResource(SPLASH_IMG_PATH);
    }

    /**
     * Deliver icon image for main client application.
     *
     * @return Image
     */
    @Override
    public Image getAppIcon() {
        return getIconImage("evtator-client-app");
    }

    /**
     * Resource file name for application specific preferences.
     */
    @Override
    protected String getFileNameOfPrefRsrcs() {
        return RES_PREFS;
    }

    /**
     * Name for command to get client specific preferences.
     */
    @Override
    public String getClientPreferencesCommand() {
        return CMD_PREFS;
    }

    /**
     * Throws instead of returning null when no subclass has been constructed yet; the cast holds
     * because the constructor only installs subclasses of this class.
     */
    static synchronized public JavaClientApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("application instance not installed");
        }
        return (JavaClientApplication)instance;
    }

    /**
     * @see com.evtator.client.support.application.AbstractApplication#getApplicationSession()
     */
    @Override
    public ApplicationSession getApplicationSession() {
        return appSession;
    }

    public String getDialogsCommand() {
        return CMD_DIALOGS;
    }

    public String getDialogsResource() {
        return RES_DIALOGS;
    }

    public String getAppDefCommand() {
        return CMD_APPDEF;
    }

    @Override
    public String getAppDefResource() {
        return RES_APPDEF;
    }

    public String getTablesCommand() {
        return CMD_TABLES;
    }

    @Override
    public String getListServerActionsCommand() {
        return CMD_LIST_SERVER_ACTIONS;
    }

    /**
     * Reacts only to assignment events, handing them to an action run through the ActionManager;
     * changed, new and removed assets are ignored.
     */
    private class TasksAssignedNotifier implements AssetEventListener {

        @Override
        public void assetsAssigned(final long[] assetIDs, final int[] partyIDs) {
            // handle the notification through the ActionManager
            ActionManager.execute(new AssetsAssignedHandler(appSession, assetIDs, partyIDs));


        }

        @Override
        public void assetsChanged(AssetRef[] assetRefs) {
            // ignore
        }

        @Override
        public void assetsNew(AssetRef[] assetRefs) {
            // ignore
        }

        @Override
        public void assetsRemoved(AssetRef[] assetRefs) {
            // ignore
        }

    }

    /**
     * assetIDs and partyIDs are parallel arrays: partyIDs[i] is the party that assetIDs[i] was
     * assigned to, and the same index is used on the load result.
     */
    private class AssetsAssignedHandler extends Action {

        private long[] assetIDs;
        private int[] partyIDs;

        public AssetsAssignedHandler(ApplicationSession appSession, long[] assetIDs, int[] partyIDs) {
            super(appSession);
            this.assetIDs = assetIDs;
            this.partyIDs = partyIDs;
        }

        @Override
        public String getDescription() {
            return null;
        }

        public void execute() throws Throwable {
            UserPreferences userPreferences = appSession.getUserPreferences();
            // Both preferences default to false, so with neither set nothing is loaded and no
            // sound or message follows.
            final boolean doPlaySound = userPreferences.getXml().getBoolean("application@play-asset-assigned-sound", false);
            final boolean doShowMsg = userPreferences.getXml().getBoolean("application@show-asset-assigned-message", false);
            if (!doPlaySound && !doShowMsg) {
                return;
            }

            final AssetRef[] tempAssetRefs = new AssetRef[assetIDs.length];
            final String dbName = appSession.getDatabaseName();
            // The refs carry only database name and id; revision and relative version are 0.
            for (int i = 0; i < assetIDs.length; i++) {
                tempAssetRefs[i] = AssetFactory.createTempAsset(dbName, assetIDs[i], 0, 0); // will be used in a temporary context anyway so revision and relative version doesn't matter
            }
            // Captured before the asynchronous load so the listener compares against the user of
            // this session at the time of the event.
            final int userID = appSession.getUserID();
            try {
                final LoadAssetsAction loadAction = new LoadAssetsAction(appSession, tempAssetRefs);
                // Only the COMPLETED state is handled; by returning false from invokeOnEDT and
                // invokeAndWait the listener asks not to run on the event thread, which is why
                // dialogs are posted with invokeLater.
                loadAction.addStateListener(new ActionStateListener() {

                    @Override
                    public void stateChanged(Action action, ActionState newState) {
                        if (newState == ActionState.COMPLETED) {
                            logger.info("New task assigned");
                            AssetRef[] resultAssetRefs = loadAction.getResultAssetRefs();
                            int loadedCount = 0;
                            for (int i = 0; i < resultAssetRefs.length; i++) {
                                // A null ref or an asset without a name counts as a failed load
                                // and is skipped without any message.
                                if (resultAssetRefs[i] == null || resultAssetRefs[i].getAsset().getName() == null) {
                                    // asset load failed
                                } else {
                                    loadedCount++;
                                    if (doShowMsg) {
                                        String assetDescr = resultAssetRefs[i].getAsset().getName() + " (" + resultAssetRefs[i].getId() + ")";
                                        String message = null;
                                        // A party equal to the logged-in user selects the user
                                        // text, any other party the group text; e.g. three
                                        // assigned ids with two loaded give two dialogs and, with
                                        // sound enabled, one beep.
                                        if (partyIDs[i] == userID) {
                                            message = appSession.getLocalizedString("newtasksassigned-user", new Object[] {assetDescr});
                                        } else {
                                            message = appSession.getLocalizedString("newtasksassigned-group", new Object[] {assetDescr});
                                        }
                                        // show the dialog later on the EDT
                                        SwingUtilities.invokeLater(new TaskAssignedDialogShower(message, resultAssetRefs[i]));
                                    }
                                }
                            }
                            // At most one beep per notification, however many assets loaded, and
                            // none when every load failed.
                            if (loadedCount > 0 && doPlaySound) {
                                Toolkit.getDefaultToolkit().beep();
                            }
                        }
                    }

                    @Override
                    public boolean invokeOnEDT() {
                        return false;
                    }

                    @Override
                    public boolean invokeAndWait() {
                        return false;
                    }
                });
                // Exceptions propagate unchanged; any other Throwable is wrapped in an Exception.
                executeNextEx(loadAction);
            } catch (Throwable e) {
                if (e instanceof Exception) {
                    throw (Exception)e;
                } else {
                    throw new Exception(e);
                }
            }
        }

    }

    /**
     * Runs on the event thread and picks the dialog's parent window at show time, not when the
     * load was issued.
     */
    private class TaskAssignedDialogShower implements Runnable {

        String message;
        AssetRef tempAssetRef;

        public TaskAssignedDialogShower(String message, AssetRef tempAssetRef) {
            this.message = message;
            this.tempAssetRef = tempAssetRef;
        }

        @Override
        public void run() {
            // try to find the proper parent window (it might have changed since the asset load was issued)
            Window activeWindow = null;
            if (!AppEnvironment.isMacintosh()) {
                // Without an early break the last main window with a component wins; the first
                // main window offering the asset query service ends the search, e.g. main windows
                // A (no query) and B (query) give B.
                for (AppWindowBase appWin : WindowRegistry.getWindows()) {
                    if (appWin.isMainWindow() && appWin.getWindowComponent() != null) {
                        activeWindow = appWin.getWindowComponent();
                        if (appWin.getService(AssetQueryInterface.class) != null) {
                            break;
                        }
                    }
                }
            } else {
                // bring the application to front and use its active window
                MacUIUtilities.activateApplication();
                activeWindow = WindowManager.getActiveWindow();
            }
            String title = appSession.getLocalizedString("info");
            // Option 0 is OK and also the default; only option 1 opens the asset, so closing the
            // dialog does nothing.
            int result = DialogFactory.showOptionDialog(title, message,
                new String[]{appSession.getLocalizedString("newtasksassigned-ok"),
                    appSession.getLocalizedString("newtasksassigned-show")},
                appSession.getLocalizedString("newtasksassigned-ok"), activeWindow);
            if (result == 1) {
                // open asset 'in window' (show the normal asset query window)
                String queryTitle = "ID: " + tempAssetRef.getId();
                XMLAssetQuery query = new XMLAssetQuery(queryTitle);
                query.addCondition("evtator:asset.id", Long.valueOf(tempAssetRef.getId()));

                AssetQueryWindow4.openNewQuery(query, WindowRegistry.resolveAppWindow(activeWindow), false);
            }
        }

    }

    /**
     * Synchronized, so concurrent first calls build and load a single cache; it is registered for
     * asset events once, when built.
     */
    synchronized public TemplateCache getTemplateCache() {
        if (templateCache == null) {
            templateCache = new TemplateCache();
            templateCache.load(false);
            addServerEventListener("AssetEvent", templateCache);
        }
        return templateCache;
    }

    @Override
    public synchronized FileCache2 getFileCache2() {

        // Offline always yields null and leaves any existing cache untouched.
        if (!appSession.isOnline()) {
            return null;
        }

        if (fileCache2 == null) {
            // The cache is named after the database, falling back to the host name when the
            // connection reports no database name.
            String serverName =
                appSession.getRMIConnection().getDatabaseName() != null ? appSession.getRMIConnection().getDatabaseName() : appSession.getRMIConnection().getHostName();
            fileCache2 = createFileCache2(serverName, appSession.isOnline());
        }
        return fileCache2;

    }

    /**
     * Offline returns null; online the container is created once, and if init throws, the
     * exception is ignored and the object assigned before init is returned.
     */
    public ClientContainer getContainer() {
        if (!appSession.isOnline()) {
            return null;
        } else if (container == null) {
            try {
                container = new ClientContainer();
                container.init();
            } catch (Exception e) {
                // nothing to do
            }
        }
        return container;
    }

    @Override
    public ImageCache getImageCache() {
        // Built on the first call; unlike the file and template caches it is not dropped on login.
        if (imageCache == null) {
            imageCache = createImageCache();
        }
        return imageCache;
    }

    /**
     * Every preferences change reapplies the whole configuration, whatever setting changed.
     */
    private class UserPrefsObserver implements UserPreferencesListener {

        @Override
        public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
            configureFromPrefs();
        }
    }

    /**
     * @see com.evtator.client.support.application.AbstractApplication#isJavaClientApplication()
     */
    @Override
    public boolean isJavaClientApplication() {
        return true;
    }

    /**
     * @see com.evtator.client.support.application.AbstractApplication#createNewServerActionHandler(java.lang.String, com.evtator.client.support.action.Action)
     */
    @Override
    public ServerActionHandler createNewServerActionHandler(String commandName, Action action) {
        return new JavaClientServerActionHandler(commandName, action);
    }

    /**
     *  Overwrites {@link RenderingApplication}.isValidLayoutDrag() to be more restrictive.
     */
    @Override
    public boolean isValidLayoutDrag(ApplicationSession appSession, AssetRef[] assetRefs) {

        // An empty or null selection cannot be dragged.
        if (assetRefs == null || assetRefs.length == 0) {
            return false;
        }

        for (AssetRef assetRef : assetRefs) {

            // Every ref must pass all three checks (deletion state NONE or LOCKED, storage ONLINE,
            // ACTUAL relation permission); one failing ref rejects the whole drag.
            Asset asset = assetRef.getAsset();

            // reject deleted assets
            if (asset.getDeletion() != AssetBase.AssetDeletionState.NONE && asset.getDeletion() != AssetBase.AssetDeletionState.LOCKED) {
                return false;
            }

            if (asset.getStorageState() != AssetBase.AssetStorageState.ONLINE) {
                return false;
            } else if (!AssetPermissionManager.getPermissionAssetRel(assetRef, AssetTyping.AssetRelType.ACTUAL)) {
                return false;
            }
        }

        // valid only if a registered layout application is online
        final AssetApplicationManager manager = AssetApplicationManager.getInstance();
        // True when any of the three layout IDs is registered and its layout application is
        // online; each registered ID is cast to LayoutAssetApplication.
        if (manager.isRegisteredApplication("indesign") &&
            ((LayoutAssetApplication)manager.getAssetApplication("indesign")).getLayoutApplication().isOnline())
        {
            return true;
        } else if (manager.isRegisteredApplication("xpress") &&
            ((LayoutAssetApplication)manager.getAssetApplication("xpress")).getLayoutApplication().isOnline())
        {
            return true;
        } else if (manager.isRegisteredApplication("framemaker") && // Adobe FrameMaker
            ((LayoutAssetApplication)manager.getAssetApplication("framemaker")).getLayoutApplication().isOnline())
        {
            return true;
        }

        return false;
    }

    /**
     *  Returns an {@link AssetPromisedFilesDropHandler}, or null if the host has a virtual filesystem.
     */
    @Override
    public CocoaUtil.PromisedFilesDropHandler getPromisedFilesDropHandler(AssetSelection assetSelection) {
        RMIHostsConfig.VirtualFilesystemDef vfsDef = appSession.getRMIConnection().getHost().getVirtualFsDef();

        // A host with a virtual filesystem definition gets no handler.
        if (vfsDef != null) {
            // no promised files drop with a virtual filesystem
            return null;
        }

        return new AssetPromisedFilesDropHandler(assetSelection);
    }

    @Override
    public WindowFactory getWindowFactory() {
        // A new factory is created on every call.
        return new JavaClientWindowFactory();
    }

    @Override
    public StatusBar createStatusBarForWindow(AbstractWindow window) {
        final StatusBar statusBar = super.createStatusBarForWindow(window);
        // The message item is shown unless the user preference hides it; the default is shown.
        if (!appSession.getUserPreferencesXml().getBoolean("application@hide-message-statusbar-item", false)) {
            statusBar.addPlugin(new MessageStatusBarItem(window));
        }
        return statusBar;
    }

    public Object createShowAssetHandler() {
        // Opens a query window for one asset id with no parent window and no query title, unlike
        // the task dialog, which sets "ID: n".
        return new ShowAssetHandler() {

            public void showAsset(long id) {
                XMLAssetQuery query = new XMLAssetQuery();
                query.addCondition("evtator:asset.id", Long.valueOf(id));
                AssetQueryWindow4.openNewQuery(query, null, false);
            }
        };
    }

    /*
     * Outlook drag and drop needs a native library which may not be available.
     */
    @Override
    public boolean isOutlookDataAvailable() {

        // Other platforms return false before the native class is touched.
        if (!AppEnvironment.isWindows()) {
            return false;
        }

        try {
            return OutlookDD.isDataAvail();
        } catch (Exception e) {
            // A thrown Exception is logged as severe and reported as no data available.
            logger.severe("exception by loading of OutlookDD: " + e.getMessage());
            // executable/library probably not available
            return false;
        }
    }

    @Override
    public FileCache2 resetFileCache2() {
        // Unlike getFileCache2, this discards the current cache contents before closing, then
        // always builds a new cache using the same server-name rule.
        if (!appSession.isOnline()) {
            return null;
        } else {
            if (fileCache2 != null) {
                fileCache2.cleanCache();
                fileCache2.close();
                fileCache2 = null;
            }
            logger.info("Reseting cachefile2");
            String serverName = appSession.getRMIConnection().getDatabaseName() != null ? appSession.getRMIConnection().getDatabaseName() : appSession.getRMIConnection().getHostName();
            fileCache2 = createFileCache2(serverName, true);
            return fileCache2;
        }
    }

}
