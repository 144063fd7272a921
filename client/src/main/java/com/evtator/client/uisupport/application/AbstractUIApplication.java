/*
 * Provides the Swing base of the client application. During init it builds the application session
 * and a server listener thread, and it registers the definition, cached-tables, preferences and
 * server-action managers as listeners on named event targets before it starts that thread. User
 * preferences are read from XML resources into the session and written back in two ways: by
 * writePreferencesToDisk and by a background PreferencesWriter thread. Both writers share one lock
 * and one last-save timestamp. The application definition is loaded from local XML into an AppDef
 * holder of icons and UI action infos, and quit runs a fixed sequence: close windows, stop the
 * listener thread, save preferences, log out, clean up. In headless mode the code skips window,
 * look-and-feel and EDT work and runs queued tasks on a timer thread instead.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.AbstractActionStateListener;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationDefManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.application.ChangePasswordAction;
import com.evtator.client.support.application.ClientSpecSupportImpl;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.CustomURLClassLoader;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.application.LoggingManager;
import com.evtator.client.support.application.ServerEventListener;
import com.evtator.client.support.application.ServerListenerThread;
import com.evtator.client.support.application.UIWatchManager;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.application.UserPreferencesManager;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.serveractions.ServerActionHandler;
import com.evtator.client.support.serveractions.ServerActionManager;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.util.Timing;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.actions.ChangePasswordUIAction;
import com.evtator.client.uisupport.actions.LogInOutUIAction;
import com.evtator.client.uisupport.actions.QuitUIAction;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.logging.LoggingWindow;
import com.evtator.client.uisupport.logging.ServerLogger;
import com.evtator.client.uisupport.logging.WindowLogHandler;
import com.evtator.client.uisupport.logging.XMLWindowLogHandler;
import com.evtator.client.uisupport.messages.MessageEventListenerImpl;
import com.evtator.client.uisupport.serveractions.UIServerActionHandler;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.CompensationValues;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorBuilder;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDef;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidgetFactory;
import com.evtator.client.uisupport.xmleditor2.generators.XMLEditorCachedTablesDataGeneratorFactory;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.util.logging.CustomHandler;
import com.evtator.support.util.logging.LoggingFrameworkListener;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XmlIterator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.xml.sax.SAXException;

/**
 * Base class for Swing based UI applications.
 */
public abstract class AbstractUIApplication extends AbstractApplication
        implements AppWindowListener, LoggingFrameworkListener {

    /**
     * Consulted by mapClass to replace an action class name read from the application definition;
     * a class name without an entry is used unchanged.
     */
    private static final Map<String, String> uiActionsNameMap = new HashMap<>();

    /**
     * Fixed value handed out by getScrollSpeed; being final, nothing in this class can change it.
     */
    private final int scrollSpeed = 6;

    /** Contains default xml definitions for dialogs, e.g. login dialog def */
    private AXml dialogsDef = AXml.createElement("xml");

    /** Application session */
    protected ApplicationSession appSession;

    /**
     * Created in init with the client preferences command and registered on the "CommandManager"
     * event target; null until init has run, and returned by getUserPreferencesManager.
     */
    protected UserPreferencesManager preferencesManager;

    /**
     * Guarded by this object's monitor through setAppDef and getAppDef; stays null until
     * initApplicationDef has loaded a definition, which is why every reader checks for null.
     */
    private AppDef appDef;
    /**
     * Added to the connection observable in init; on every connection state change it interrupts
     * the server listener thread.
     */
    private ConnectionObserver connectionObserver;

    /**
     * Union of the bounds of every screen configuration, null until calculateTotalScreenBounds has
     * run; waiters in getTotalScreenBounds block on this object until setTotalScreenBounds fills
     * it.
     */
    private Rectangle totalScreenBounds;
    /**
     * Created and started in init; the add, remove, fetch and stop helpers all check it for null,
     * so calling them before init does nothing.
     */
    private ServerListenerThread serverListenerThread;
    /**
     * Handed to every XMLEditorDef built by createXMLEditor and rebuildXMLEditor;
     * setCompensationValues swaps null for a fresh instance, so it is never null.
     */
    private CompensationValues compensationValues = new CompensationValues();

    /** Asynchronous actions that currently "running" (E.g. initialization, refresh) */
    private final ActiveActionsRegistry actionsRegistry = new ActiveActionsRegistry();

    /**
     * Null until setupServerLogging runs; then holds either the given level name or the one from
     * the preferences.
     */
    private String serverLogginLevelStr;

    /**
     * Set to true by initDef whenever a definition file cannot be parsed; only the public setter
     * can clear it again.
     */
    private boolean isLocalDefinitionFileMissing = false;

    /**
     * Filled lazily by getPrintPageFormat from the printer job's default page when it is null.
     */
    private PageFormat printPageFormat;

    /**
     * One instance for the lifetime of the application; the getter is final, so subclasses cannot
     * substitute another.
     */
    private final LockedObjects lockedObjects = new LockedObjects();

    /** Application event listeners */
    private final ThreadSafeListeners<ApplicationEventListener> eventListeners =
            new ThreadSafeListeners<>("ApplicationEventListeners");

    /** Scheduler for task execution in headless mode */
    private final java.util.Timer noEDTScheduler = new java.util.Timer("TaskScheduler-no-EDT", true);

    /**
     * Runs at construction, so the two look-and-feel license entries are already in UIManager
     * before init or any window code reads UIManager.
     */
    protected AbstractUIApplication() {
        String[] licenseInfo = {
                "Licensee=Example Licensee",
                "LicenseRegistrationNumber=000000",
                "Product=Synthetica",
                "LicenseType=Enterprise Site License",
                "ExpireDate=--.--.----",
                "MaxVersion=2.31.999"
        };
        UIManager.put("Synthetica.license.info", licenseInfo);
        UIManager.put("Synthetica.license.key", "LICENSE-KEY-PLACEHOLDER");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init(CustomURLClassLoader customClassLoader) {
        // Base initialization runs first, before any manager or listener in this method is
        // created.
        super.init(customClassLoader);

        registerURLStreamHandlerFactory();

        // The client spec support is installed only when a display exists.
        if (!AppEnvironment.isHeadless()) {
            ClientSpecSupportImpl.install();
        }

        // Registers this instance as the application before the session and managers below are
        // built.
        registerApplication(this);

        appSession = new ApplicationSession();

        logger.info("creating ServerListenerThread");
        // The thread is created here but started only at the end of init, so every listener
        // registered in between is attached before the first events are fetched.
        serverListenerThread = new ServerListenerThread(appSession, this.getServerListenerCommandName());

        // The definition manager, the preferences manager and the server action manager all listen
        // on the same "CommandManager" target, so one target carries several listeners.
        this.appDefManager = new ApplicationDefManager();
        addServerEventListener("CommandManager", this.appDefManager);

        if (!AppEnvironment.isHeadless()) {
            this.appDefManager.addApplicationDefListener(WindowManager.getInstance());
            if (serverListenerThread != null) {
                serverListenerThread.setAppDefListenerForLocale(this.appDefManager);
            }
        }

        // One listener instance serves both the "Client" and the "server" targets; subclasses can
        // turn it off by overriding useApplicationEventListener.
        if (useApplicationEventListener()) {
            ApplicationServerEventListener appEventListener = new ApplicationServerEventListener(appSession);
            addServerEventListener("Client", appEventListener);
            addServerEventListener("server", appEventListener);
        }

        // The manager is installed first; the registration below then reaches it through the
        // inherited cachedTablesManager field.
        installCachedTablesManager(new CachedTablesManager());

        // setup cached tables manager server listener
        addServerEventListener("CacheManager", cachedTablesManager);

        // in the application the projectpermission cache entry
        // must be updated after cache changetable events
        getCachedTablesManager().addCachedTablesListener(new CachedTablesListener() {
            // A change of all tables does nothing here; only single-table changes are checked
            // below.
            @Override
            public void tablesChanged() { }

            @Override
            public void tableChanged(String table, Collection<CachedTables.RecordEvent> recordsChanged) {
                // Only these four tables affect the session's cached permission fields. A change
                // to any of them invalidates those fields and makes every window recompute its UI
                // actions. Changes to other tables are ignored.
                if ("party".equals(table) ||
                        "party_role".equals(table) ||
                        "role_permission".equals(table) ||
                        "permission_key".equals(table)) {
                    appSession.invalidateCachedFields();

                    // Windows that offer no UIActionController service are skipped.
                    for (AppWindowBase window : WindowRegistry.getWindows()) {
                        UIActionController controller = window.getService(UIActionController.class);
                        if (controller != null) {
                            controller.updateUIActions();
                        }
                    }
                }
            }
        });

        // setup preferences listener
        preferencesManager = new UserPreferencesManager(getClientPreferencesCommand());
        // Built from the command returned by getClientPreferencesCommand and fed with events from
        // the "CommandManager" target.
        addServerEventListener("CommandManager", preferencesManager);

        // A ServerActionManager is created only when a list command is defined; otherwise none is
        // created here.
        if (getListServerActionsCommand() != null) {
            logger.info("install ServerActionManager");
            serverActionManager = new ServerActionManager();
            addServerEventListener("CommandManager", serverActionManager);
        } else {
            logger.info("command to load serverActions is not defined - don't install ServerActionManager");
        }

        // A failure to create the message listener is logged and init continues without it.
        try {
            if (useMessageEventListener()) {
                addServerEventListener("message", MessageEventListenerImpl.instantiate(appSession));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "can't instantiate MessageEventListener" + ex);
        }

        // Starts the session with an empty "root" dialog definition, so getDialogDefinitionXml
        // returns a node before any definition arrives.
        appSession.setDialogDefinitionXml(AXml.createElement("root"));

        // update ui properties on preferences changed
        if (!AppEnvironment.isHeadless()) {
            // Each preferences change re-registers the CSS UI properties found in the new
            // preferences XML.
            addUserPreferencesListener(new UserPreferencesListener() {
                @Override
                public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
                    updateUIProperties(prefsXml);
                }
            });
        }

        // initializeLoggingFramework relies on the preferences read here, so it has to be called
        // after init.
        readPreferences();

        ConnectionObservable connectionObservable = getConnectionObservable();
        connectionObserver = new ConnectionObserver();
        connectionObservable.addConnectionListener(connectionObserver);

        // Start server listener thread
        logger.info("starting ServerListenerThread");
        // Started only after all listeners above are attached.
        serverListenerThread.start();

        // Make sure that quit() method is called as soon as the last window has been closed
        if (!AppEnvironment.isHeadless()) {
            // Registering as AppWindowListener routes window close events to winClosing and
            // winClosed, which ask for confirmation and quit after the last main window.
            WindowRegistry.addAppWindowListener(this);
        }

        if (!AppEnvironment.isHeadless()) {
            // start preferences writer thread
            PreferencesWriter preferencesWriterThread = new PreferencesWriter();
            // The writer's constructor adds its own preferences listener, and it then polls in the
            // background as a daemon thread.
            preferencesWriterThread.start();
        }

    }

    /**
     * init builds its session with new ApplicationSession() directly, so overriding this method
     * alone does not change the session init uses.
     */
    protected ApplicationSession createApplicationSession() {
        return new ApplicationSession();
    }

    /**
     * Casts the base class's static instance; a ClassCastException follows if the registered
     * application is not a UI application.
     */
    public static AbstractUIApplication getInstance() {
        return (AbstractUIApplication) instance;
    }

    /**
     * Performs application initialization that is said to be time consuming in a background timer thread,
     * so that the GUI can be painted first.
     * <p>By default {@link Locale#getAvailableLocales()} is executed and the total screen bounds are calculated.
     */
    public void executeTimeConsumingInitializationAsync() {
        // The task runs once, immediately, on a timer thread of its own;
        // doTimeConsumingInitialization therefore runs off the EDT.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Locale.getAvailableLocales();
                if (!AppEnvironment.isHeadless()) {
                    // Computing the bounds here calls setTotalScreenBounds, which wakes any thread
                    // waiting in getTotalScreenBounds; in headless mode no bounds are set by this
                    // task.
                    calculateTotalScreenBounds();
                }
                doTimeConsumingInitialization();
            }
        };

        // A daemon timer, so its thread does not keep the JVM alive.
        java.util.Timer scheduler = new java.util.Timer(true);
        scheduler.schedule(task, 0);
    }

    public int getScrollSpeed() {
        return scrollSpeed;
    }

    /**
     * Unions the bounds of every configuration of every screen device. For example, two screens of
     * 1920x1080 placed side by side at x=0 and x=1920 yield a rectangle of 3840x1080 at 0,0.
     */
    private void calculateTotalScreenBounds() {
        Rectangle bounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice [] gs = ge.getScreenDevices();
        for ( int j = 0; j < gs.length; j++ ) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration [] gc = gd.getConfigurations();
            for ( int i=0; i < gc.length; i++ ) {
                bounds = bounds.union(gc[i].getBounds());
            }
        }
        setTotalScreenBounds(bounds);
    }

    /**
     * Override for performing time consuming application initialization tasks.
     * Runs in a background thread, not on the EDT.
     * @see #executeTimeConsumingInitializationAsync()
     */
    protected void doTimeConsumingInitialization() {
    }

    /**
     * Blocks until the bounds are set, since it passes wait=true.
     */
    public synchronized Rectangle getTotalScreenBounds() {
        return getTotalScreenBounds(true);
    }

    /**
     * Gets the total screen bounds
     * @param wait true == blocks until these become available, otherwise null
     *             may return for guaranteed non-blocking such calls.
     */
    public synchronized Rectangle getTotalScreenBounds(boolean wait) {
        // Runs under this object's monitor; wait() releases it, so setTotalScreenBounds can enter
        // and store the bounds.
        try {
            if (wait) {
                // Loops because wait() can return without a notify; the warning logs a Throwable
                // so the caller's stack shows who had to wait.
                while (totalScreenBounds == null) {
                    logger.log(Level.WARNING, "Must wait for totalScreenBounds", new Throwable());
                    wait();
                }
            } else if (totalScreenBounds == null) {
                logger.warning("Total screen bounds not yet available");
            }
            return totalScreenBounds;
        } catch (InterruptedException e) {
            // On interrupt returns null; catching the InterruptedException leaves the thread's
            // interrupt flag cleared.
            return null;
        }
    }

    /**
     * Check.notNull rejects null, so once set the field never goes back to null and the waiting
     * loop above can end.
     */
    private synchronized void setTotalScreenBounds(Rectangle bounds) {
        Check.notNull(bounds, "setTotalScreenBounds: bounds are null");
        totalScreenBounds = bounds;
        // notifyAll wakes every thread blocked in getTotalScreenBounds, not just one.
        this.notifyAll();
    }

    @Override
    public ActiveActionsRegistry getActionsRegistry() {
        return actionsRegistry;
    }

    public boolean isLocalDefinitionFileMissing() {
        return isLocalDefinitionFileMissing;
    }

    public void setLocalDefinitionFileMissing(boolean isLocalDefinitionFileMissing) {
        this.isLocalDefinitionFileMissing = isLocalDefinitionFileMissing;
    }

    /**
     * If true (default), then an instance of {@link ApplicationServerEventListener} is created and attached
     * to client/service queue.
     * @return true, use ApplicationServerEventListener, false don't use it
     */
    protected boolean useApplicationEventListener() {
        // Default is true; subclasses return false to skip creating the listener in init.
        return true;
    }

    /**
     * Controls whether an instance of {@link MessageEventListenerImpl} is created and registered.
     * By default only when not running headless.
     * @return Whether to use MessageEventListener
     */
    protected boolean useMessageEventListener() {
        return !AppEnvironment.isHeadless();
    }

    public void setPrintPageFormat(PageFormat printPageFormat) {
        this.printPageFormat = printPageFormat;
    }

    /**
     * The default page is fetched from the printer job once and cached; setting null through the
     * setter makes the next call fetch it again.
     */
    public PageFormat getPrintPageFormat() {
        if (printPageFormat == null) {
            printPageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
        return printPageFormat;
    }


    /**
     * Initialize logging framework. Activates log handlers as configured in preferences.
     * UserPreferences must be loaded before to be able to configure the logging framework.
     * Must be invoked after #readPreferences().
     */
    public void initializeLoggingFramework(boolean enableFileHandlers) {
        // In secure mode no LoggingManager and no UIWatchManager are created.
        if (AppEnvironment.isSecureMode()) {
            return;
        }

        // always need a LoggingManager
        UserPreferences userPreferences = appSession.getUserPreferences();
        // The instance is not kept here. This object is passed in twice and implements
        // LoggingFrameworkListener, whose loggingInitialized and logHandlerCreated methods are
        // below.
        new LoggingManager(appSession, userPreferences, this, this, enableFileHandlers);

        // only for non-headless
        if (!AppEnvironment.isHeadless()) {
            // The UI watch manager exists only when a display is present.
            new UIWatchManager(appSession, this);
        }
    }

    /**
     * Empty hook: no look-and-feel is set up here.
     */
    public static void initLookAndFeel() {
    }

    /**
     * Each sort icon is replaced only when its resource is found; otherwise the look-and-feel's
     * own icon stays.
     */
    public static void initUIProperties() {
        String resName = "/com/evtator/client/uisupport/application/res/sorticon_up.gif";
        URL iconURL = AbstractUIApplication.class.getResource(resName);
        if (iconURL != null) {
            UIManager.put("Table.sortIconUp", new ImageIcon(iconURL));
        }
        resName = "/com/evtator/client/uisupport/application/res/sorticon_down.gif";
        iconURL = AbstractUIApplication.class.getResource(resName);
        if (iconURL != null) {
            UIManager.put("Table.sortIconDown", new ImageIcon(iconURL));
        }
        // Copies the active selection background to the deactivated key, so selected rows keep
        // their color when the table loses focus.
        UIManager.put("Table.selectionBackground.deactivated", UIManager.get("Table.selectionBackground"));
        if (AppEnvironment.isWindows()) {
            // On Windows, a failure to load the native library, including an UnsatisfiedLinkError,
            // is only printed and logged; the font setting below still runs.
            try {
                 System.loadLibrary("harfbuzz");
            } catch (Throwable e) {
                System.out.println("Failed to load library 'harfbuzz': " + e);
                staticLogger.warning("Failed to load library 'harfbuzz': " + e);
            }
            // The text area font is set to the tree font only on Windows.
            UIManager.put("TextArea.font", UIManager.get("Tree.font"));
        }

        // content provided by AppDefIcon
        UIManager.put("PopupMenuButton.arrow", new AppDefIconUIResource("popup-indicator"));
        UIManager.put("PopupMenuButton.arrow.disabled", new AppDefIconUIResource("popup-indicator-disabled"));
        UIManager.put("ETabbedPane.tabBackgroundIconActive", new AppDefIconUIResource("tabbed-pane-tab-active"));
        UIManager.put("ETabbedPane.tabBackgroundIcon", new AppDefIconUIResource("tabbed-pane-tab"));

        // browser icons expanded
        String browserExpandedIconKey = "Browser.expandedIcon";

        // The bundled arrow icon is used only when the look-and-feel provides no expanded icon of
        // its own.
        if (UIManager.getIcon(browserExpandedIconKey) == null) {
            UIManager.put(browserExpandedIconKey, Resources.getIcon("res/arrow-right.png", Colors.getBackground()));
        }

    }

    /**
     * Registers the "css-styles" entries of the "uiproperties" elements as UI properties.
     * {@literal <uiproperties>
     *  <css-styles key="">css</css-styles>
     * </uiproperties>
     *}
     * @param xml the user preferences XML containing the UI properties
     */
    public void updateUIProperties(AXml xml) {
        // Each css-styles element that has both a key and a text becomes a one-element list stored
        // under that key. A later element with the same key replaces an earlier one. For example,
        // key "X" with text "color:red" stores ["color:red"] under "X". In headless mode nothing
        // is registered.
        if (!AppEnvironment.isHeadless()) {
            // register css styles as ui properties
            for (AXml uiPropsXml : xml.findAll("uiproperties")) {
                for (AXml styleXml : uiPropsXml.findAll("css-styles")) {
                    String key = styleXml.getAttr("key");
                    String css = styleXml.getTextValue();
                    if (key != null && css != null) {
                        List<String> cssRules = new ArrayList<>(1);
                        cssRules.add(css);
                        UIManager.put(key, cssRules);
                    }
                }
            }
        }
    }

    @Override
    public String getVersion() {
        // Read from About's properties; it is "?.?.?" when About.init was never called or the
        // resource lacks "version".
        return About.getVersion();
    }

    public String getBuildDate() {
        return About.getBuildDate();
    }

    public CompensationValues getCompensationValues() {
        return compensationValues;
    }

    public void setCompensationValues(CompensationValues compensation) {
        // Null is replaced by a default instance, so editors built later never receive null.
        if (compensation == null) {
            compensation = new CompensationValues();
        }
        this.compensationValues = compensation;
    }

    @Override
    public final LockedObjects getLockedObjects() {
        return lockedObjects;
    }

    /**
     * Gets the LoginAction implementation suited for the specific application.
     * @param appSession   the application session
     * @param autoLoginParameters login information to be used for automatic login (optional)
     * @return the created login action or null
     */
    public abstract Action createLoginAction(ApplicationSession appSession, RMIClientConnection.LoginParameters autoLoginParameters);

    /**
     * Gets the LogoutAction implementation suited for the specific application
     * @param appSession   the session
     * @return the created logout action or null
     */
    public abstract Action createLogoutAction(ApplicationSession appSession);

    public abstract URL getSplashResource();

    public abstract Image getAppIcon();

    @Override
    public void setLocale(Locale locale) {
        logger.info("setLocale: " + locale);
        appSession.setLocale(locale);
        Locale.setDefault(locale);
    }

    public void loggingInitialized() {
    }

    /**
     * Only WindowLogHandler instances get the session; other handler types pass through unchanged.
     */
    public void logHandlerCreated(CustomHandler handler) {
        if ((handler instanceof WindowLogHandler)) {
            ((WindowLogHandler) handler).setSession(this.appSession);
        }
    }


    /**
     * Does nothing before init has created the listener thread.
     */
    protected void doFetchServerEventsNow() {
        if (serverListenerThread != null) {
            serverListenerThread.fetchEventsNow();
        }
    }

    @Override
    public AssetManager getAssetManager() {
        // Casts the inherited asset manager; a ClassCastException follows if it is of another
        // type.
        return (AssetManager) assetManager;
    }

    @Override
    public ApplicationSession getSession() {
        return appSession;
    }

    /**
     * Same result as getInstance; both cast the base class's single instance.
     */
    public static AbstractUIApplication getUIInstance() {
        return (AbstractUIApplication) AbstractApplication.getInstance();
    }


    /**
     * Before init there is no listener thread, so listeners added then are silently dropped;
     * register them after init.
     */
    public void addServerEventListener(String eventTarget, ServerEventListener listener) {
        if (serverListenerThread != null) {
            serverListenerThread.addEventListener(eventTarget, listener);
        }
    }

    /**
     * Does nothing before init, like addServerEventListener.
     */
    public void removeServerEventListener(String eventTarget, ServerEventListener listener) {
        if (serverListenerThread != null) {
            serverListenerThread.removeEventListener(eventTarget, listener);
        }
    }

    /**
     * Set (default) dialogs definition from resource
     */
    private synchronized void setDefaultDialogsDef(AXml dialogsDef) {
        // Synchronized together with the getter, so readers see the most recent definition.
        this.dialogsDef = dialogsDef;
    }

    /**
     * Get (default) dialogs definition from resource
     */
    public synchronized AXml getDefaultDialogsDef() {
        return dialogsDef;
    }

    /**
     * @return {@link ApplicationSession}
     */
    public ApplicationSession getApplicationSession() {
        return appSession;
    }

    /**
     * @return The name of preferences file.
     * @see #getResource(String)
     */
    protected abstract String getFileNameOfPrefRsrcs();

    /**
     * Reads the user preferences from resource and sets into UserPreferences.
     */
    public void readPreferences() {
        // Reads the global preferences file, not a server- or user-specific one.
        readPreferences(null, null);
    }

    /**
     * With both a server and a login name, reads the user's file from that server's hosts folder;
     * otherwise it reads the global file. A missing file or any other read error leaves an empty
     * "xml" root instead. The result always replaces the preferences XML held by the session.
     */
    public void readPreferences(String serverName, String loginName) {
        AXml xml = null;
        String prefRsrcsFileName = this.getFileNameOfPrefRsrcs();
        try {
            File prefFile;

            if (serverName != null && loginName != null) {
                // host and user specific preferences file
                prefFile = this.getHostsResource(this.getUserResourceName(prefRsrcsFileName, loginName), serverName);
            } else {
                prefFile = this.getResource(prefRsrcsFileName);
            }

            // Normalizes the parsed document before the logging sections are checked.
            xml = CXmlUtil.parse(prefFile);
            xml.normalize();
            // logging settings may be invalid, reset them in that case
            AXml loggingXml = xml.find("logging3");
            AXml loggingSetupXml = xml.find("logging3-setup");
            // The logging setup counts as invalid if either section is missing, has no handler or
            // no logger, or the setup section has no child element.
            boolean isInvalid = loggingXml == null || loggingXml.find("handler") == null || loggingXml.find("logger") == null ||
                                loggingSetupXml == null || loggingSetupXml.getFirstChildElement() == null;
            if (!isInvalid) {
                // logging elements found, check if the logging elements have default properties
                assert loggingXml != null;
                // Even a complete-looking section is invalid unless it has handlers for both
                // window log handler classes and loggers named "." and "com.evtator.".
                if (loggingXml.find("handler@class", WindowLogHandler.class.getName()) == null) {
                    isInvalid = true;
                }
                if (loggingXml.find("handler@class", XMLWindowLogHandler.class.getName()) == null) {
                    isInvalid = true;
                }
                if (loggingXml.find("logger@name", ".") == null) {
                    isInvalid = true;
                }
                if (loggingXml.find("logger@name", "com.evtator.") == null) {
                    isInvalid = true;
                }
            }
            // Both logging sections are dropped together, even if only one is faulty, so one is
            // never kept without the other.
            if (isInvalid) {
                if (loggingXml != null) {
                    loggingXml.remove();
                }
                if (loggingSetupXml != null) {
                    loggingSetupXml.remove();
                }
            }
        } catch (FileNotFoundException e) {
            this.logger.info(
                "Preferences file does not yet exist \"" + prefRsrcsFileName + " or \"" + this.getUserResourceName(prefRsrcsFileName) + "\""
            );
            // A missing file is normal on first start and is logged only at info level.
            xml = AXml.createElement("xml");
        } catch (Exception e) {
            this.logger.log(
                Level.WARNING,
                "Cannot read preferences file \"" + prefRsrcsFileName + " or \"" + this.getUserResourceName(prefRsrcsFileName) + "\"",
                e
            );
            xml = AXml.createElement("xml");
        }

        // Namespace declarations are added on every path, including the empty fallback, so later
        // lookups such as "xe:xmleditor-preferences" resolve.
        DXml.addNamespaceDecl(xml);
        XMLEditor.addNamespaceDecl(xml);

        // set xml into UserPreferences
        UserPreferences prefs = this.appSession.getUserPreferences();
        // Replaces whatever preferences XML the session held before.
        prefs.setXml(xml);
    }

    /** Exclusive locks */
    private final Lock writePrefLock = new ReentrantLock();
    /**
     * Time of the last save, shared by writePreferencesToDisk and PreferencesWriter; it stays 0
     * until the first save, so the first background check that has pending changes already passes
     * the interval test.
     */
    private final AtomicLong preferencesSaveTimestamp = new AtomicLong();

    /**
     * This is the public version. Writes the preferences to server specific and global (from local
     * file system) file. Supports multi thread locks.
     * @see #writePreferencesToDiskInternal(boolean)
     */
    public final void writePreferencesToDisk() {
        // Waits at most 5 seconds for the lock. If it cannot get the lock or is interrupted, it
        // returns without writing or logging.
        try {
            if (writePrefLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                try {
                    logger.info("writing preferences to disk");
                    writePreferencesToDiskInternal(true);
                    // Reached only when the internal write returned without throwing; the
                    // background writer measures its interval from this value.
                    preferencesSaveTimestamp.set(System.currentTimeMillis());
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Cannot write preferences to disk: " + e.getMessage(), e);
                } finally {
                    writePrefLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Works on a deep copy of the preferences: first it writes the global offline file if
     * saveGlobalPrefs allows it, then, only while online, the server- and user-specific file. Any
     * Exception is logged and swallowed.
     */
    protected void writePreferencesToDiskInternal(boolean saveGlobalPrefs) {
        String resPrefs = getFileNameOfPrefRsrcs();
        try {
            // get user prefs and copy the original (non readonly) xml
            UserPreferences userPrefs = appSession.getUserPreferences();
            // Cleared before writing and not restored if a later step fails.
            userPrefs.setChanged(false);

            // A deep mutable copy, so cleanup and removing the "rmi" section leave the live
            // preferences untouched.
            AXml userPrefXml = userPrefs.getXml().cloneMutableDeep();
            this.cleanupPreferencesBeforeSave(userPrefXml);

            // first, save global offline preferences
            if (saveGlobalPrefs && userPrefXml.getBoolean("application@save-offline-preferences", true)) {
                AXml globalPrefXml = this.createGlobalOfflinePreferences(userPrefXml);

                // read global preferences file and insert into the globalPrefXml "rmi" section
                AXml rmiManagerXml = globalPrefXml.create("rmi");

                // Existing "rmi" children of the global file are carried over; if that file cannot
                // be parsed, the failure is only logged and the write goes ahead without them.
                FileBase globalPrefFile = this.getResource(resPrefs);
                if (globalPrefFile.exists()) {
                    try {
                        AXml globalPrefs = CXmlUtil.parse(globalPrefFile);
                        AXml globalRmiManagerXml = globalPrefs.find("rmi");
                        if (globalRmiManagerXml != null) {
                            rmiManagerXml.appendChildren(globalRmiManagerXml.cloneMutableDeep());
                        }
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "Cannot read/parse global preferences file", e);
                    }
                }

                // add the host information to global "rmi" section
                if (appSession.isOnline()) {
                    // Keeps one host_info element per host name, created on first login to that
                    // host, and records the host as "lasthost" and the current login as that
                    // host's "lastuser".
                    String hostName = appSession.getRMIConnection().getHostName();
                    AXml myHostInfo = rmiManagerXml.find("host_info@value", hostName);
                    if (myHostInfo == null) {
                        myHostInfo = AXml.createElement("host_info");
                        rmiManagerXml.appendChild(myHostInfo);
                    }
                    rmiManagerXml.setAttr("lasthost", hostName);
                    myHostInfo.setAttr("value", hostName);
                    myHostInfo.setAttr("lastuser", appSession.getRMIConnection().getLoginName()); // also in secure mode
                }

                // normalize and write the global preferences file
                globalPrefXml.normalize();
                // The global file is written through writeXmlToFile.
                writeXmlToFile(globalPrefFile, globalPrefXml);
            }

            // second, we want to have server/user specific preferences in a separate server specific file in /hosts. To be able to do this,
            // we must remove the rmi manager xml from the user preferences xml - in any case.
            if (appSession.isOnline()) {
                // The "rmi" section belongs only in the global file, so it is removed from the
                // copy before the host file is written.
                userPrefXml.remove("rmi"); // remove rmi section from UserPref element

                String dbName = appSession.getRMIConnection().getDatabaseName();
                // The folder is named after the database, or after the host when the connection
                // reports no database; initDef and setApplicationDef use the same rule.
                String folderName = dbName != null ? dbName :  appSession.getRMIConnection().getHostName();
                // The file name carries the login, for example "prefs.xml" becomes
                // "prefs-user1.xml", inside the server's hosts folder.
                FileBase prefFile = this.getHostsResource(this.getUserResourceName(resPrefs), folderName);

                if (prefFile != null) {
                    userPrefXml.normalize();
                    writeXmlToFile(prefFile, userPrefXml);
                } else {
                    logger.log(Level.WARNING, "Cannot write host preferences, not logged in into server?");
                }

                // The disk cache is saved together with the host preferences, and so only while
                // online.
                FileCache2 fileCache2 = this.getFileCache2();
                if (fileCache2 != null) {
                    fileCache2.saveDiskCache();
                }
            }
        } catch (Exception e) {
            logger.log(
                    Level.WARNING,
                    "Cannot write preferences file to \"" +
                            resPrefs + "\" or \"" + this.getUserResourceName(resPrefs) + "\"",
                    e
            );
        }

    }

    /**
     * Writes to a sibling ".tmp" file first, for example "prefs.xml.tmp". That file is parsed back
     * before the target is touched, so a write that fails or yields unreadable XML throws and
     * leaves the existing file in place.
     */
    private void writeXmlToFile(FileBase file, AXml xml) throws IOException, SAXException {
        FileBase tempFile = file.getParentFile().getChildFile(file.getName() + ".tmp");

        xml.exportXmlPretty(tempFile, "UTF-8");
        CXmlUtil.parse(tempFile); // parse again immediately to verify the written file

        if (file.exists()) {
            file.deleteEx();
        }
        // The old file is deleted first, then the temporary file takes its place by rename or
        // copy.
        file.renameFromOrCopy(tempFile);

        // check if file has been saved
        if (!file.exists()) {
            // Fails loudly if neither rename nor copy produced the target file.
            throw new IOException("saved preferences file does not exist: " + file);
        }
    }

    /**
     * Builds a new root with the same element name that keeps only machine-wide settings. These
     * are the entries for the logging window and the two setup dialogs, the XML editor
     * preferences, both logging sections, and flat copies of the "rmi" and "asset" elements.
     */
    protected AXml createGlobalOfflinePreferences(AXml userprefsXml) {
        AXml result = AXml.createElement(userprefsXml.getNodeName());

        // add namespaces
        XMLEditor.addNamespaceDecl(result);
        DXml.addNamespaceDecl(result);

        // recover the window manager element
        AXml windowManagerXml = result.create("windowmanager");
        // Only these three window entries are kept; all other window preferences stay in the
        // user's host file.
        for (AXml windowPref : userprefsXml.findAll("windowmanager.window")) {
            String windowKey = windowPref.getAttr("name");
            if ("logging-window".equals(windowKey) ||
                    "dialog-setup-logging".equals(windowKey) ||
                    "dialog-setup-hosts".equals(windowKey)) {
                windowManagerXml.appendChild(windowPref.cloneMutableDeep());
            }
        }

        // now, recover all/some additional elements
        AXml xml = userprefsXml.find("xe:xmleditor-preferences");
        if (xml != null) {
            result.appendChild(xml.cloneMutableDeep());
        }

        xml = userprefsXml.find("logging3");
        if (xml != null) {
            xml = xml.cloneMutableDeep();
            // The version attribute is cleared on the copy only; the user preferences keep theirs.
            xml.setAttr("version", null);
            result.appendChild(xml);
        }

        xml = userprefsXml.find("logging3-setup");
        if (xml != null) {
            result.appendChild(xml.cloneMutableDeep());
        }

        xml = userprefsXml.find("rmi"); // take this from current userprefsXml
        if (xml != null) {
            result.appendChild(xml.cloneMutableFlat()); // be flat, we add state also to xml
        }

        xml = userprefsXml.find("asset"); // take this from current userprefsXml
        if (xml != null) {
            result.appendChild(xml.cloneMutableFlat()); // be flat, we add state also to xml
        }

        result.normalize();
        return result;
    }

    /**
     * Clean up redundant window components by comparing with existing component definitions.
     * <p>Note: This is a rather expensive operation
     */
    protected void cleanupPreferencesBeforeSave(AXml userprefsXml) {
        // For each window instance, collects the component references used by its layout and then
        // checks each component preference once. A Throwable is logged and printed, and removals
        // already done stay done.
        try {
            // Iterate all windows
            List<AXml> doneNodes = new ArrayList<>();
            List<AXml> removeNodes = new ArrayList<>();
            // A missing window name becomes an empty string, which checkDComponentPref compares
            // with each reference's window key.
            for (AXml windowPref : userprefsXml.findAll("windowmanager.window")) {
                String windowKey = windowPref.getAttr("name", "");

                // Iterate window instances
                for (AXml instancePref : windowPref.findAll("instances.instance")) {
                    // Both lists are reset per instance, so the done and remove bookkeeping never
                    // crosses window instances.
                    doneNodes.clear();
                    removeNodes.clear();

                    // Remove "dcomponent-prefs" which are not used by the window layout
                    // (this happens e.g. when a component definition was removed)
                    AXml layoutXml = instancePref.find("dlayout");
                    // Stays empty when the instance has no layout, so no preference group counts
                    // as used.
                    List<CRef> usedComponents = new ArrayList<>();
                    if (layoutXml != null) {
                        findComponentRefs(layoutXml, usedComponents);
                    }

                    // Iterate "dcomponent-pref" elements
                    for (AXml componentPref : instancePref.findAll("dcomponent-prefs.dcomponent-pref")) {
                        // A single check can mark a whole group of sibling preferences as done;
                        // those are skipped here instead of being checked again.
                        if (!doneNodes.contains(componentPref)) {
                            checkDComponentPref(windowKey, componentPref, usedComponents, doneNodes, removeNodes);
                        }
                    }

                    // Removal waits until the scan is over, so the elements being walked are not
                    // changed mid-iteration.
                    for (AXml componentPref : removeNodes) {
                        componentPref.remove();
                    }

                }
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "cleanup preferences", e);
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first and stops at each dcomponent-ref, whose children are not
     * searched. References that fail to parse are skipped.
     */
    private void findComponentRefs(AXml node, Collection<CRef> result) {
        if ("dcomponent-ref".equals(node.getNodeName())) {
            // A missing or malformed "ref" attribute yields null here.
            CRef ref = CRef.fromUriNoEx(node.getAttr("ref"));
            if (ref != null) {
                result.add(ref);
            }
            return;
        }

        // Iterate child nodes, recursive
        for (AXml child : node.findAll()) {
            // Recurses into every child element.
            findComponentRefs(child, result);
        }
    }

    /**
     * Check if this component preference element must be removed. This is the case
     * if the component definition no longer exists or is not used (then only the newest
     * version is kept).
     */
    private void checkDComponentPref(String windowKey, AXml componentPref, List<CRef> usedComponents,
                                     List<AXml> doneNodes, List<AXml> removeNodes) {
        // Marks a preference for removal when its reference is unparsable, belongs to another
        // window, or has no component definition or instance definition. If the layout uses any
        // member of its group, only the used members are kept. Otherwise only the newest
        // preference of the group is kept, and it is re-keyed to the group. On any Exception the
        // element itself is removed.
        try {
            doneNodes.add(componentPref);

            // Fetch the component definition
            CRef ref = CRef.fromUriNoEx(componentPref.getAttr("ref"));
            if (ref == null || !windowKey.equals(ref.getWindowKey())) {
                // Always remove preferences for wrong window key
                removeNodes.add(componentPref);
                return;
            }

            // Get the component definition element
            AXml componentDefXml = DockingUtil.getComponentDefinition(ref);
            // Definition and instance definition are looked up separately; a missing one of either
            // is enough to drop the preference.
            if (componentDefXml == null) {
                // Remove preferences without definition
                removeNodes.add(componentPref);
                return;
            }
            AXml componentXml = DockingUtil.getComponentInstanceDefinition(ref);
            if (componentXml == null) {
                // Remove preferences without component element
                removeNodes.add(componentPref);
                return;
            }

            // We have a valid reference
            CRef groupRef = ref.getGroupRef();
            // Group membership is tested as a string prefix of this URI.
            String groupUri = groupRef.toURI();

            // Check if the group reference is used within the window layout.
            // In this case, we have to keep all preferences for this component group.
            boolean isUsed = false;
            // One layout reference inside the group is enough to keep the group's used
            // preferences.
            for (CRef r : usedComponents) {
                if (r.toURI().startsWith(groupUri)) {
                    isUsed = true;
                    break;
                }
            }
            if (isUsed) {
                // The component is used in the window layout, must not remove
                XmlIterator<AXml> iter = new XmlIterator<>(componentPref);
                // Each element the iterator yields from this preference is examined, but only
                // those whose reference starts with the group URI are marked done.
                while (iter.hasNext()) {
                    AXml prefXml = iter.next();
                    String refUri = prefXml.getAttr("ref", "");
                    if (!refUri.startsWith(groupUri)) {
                        // Not for this component group
                        continue;
                    }
                    doneNodes.add(prefXml);
                    // Inside a used group, a member survives only if its exact URI appears among
                    // the layout references.
                    if (!containsUri(prefXml.getAttr("ref", ""), usedComponents)) {
                        // Remove this reference
                        removeNodes.add(prefXml);
                    }
                }
                return;
            }

            // Find the newest preferences for the given component ref
            AXml newestPref = findNewestPrefs(componentPref, ref, groupRef);

            // Remove all other refs
            XmlIterator<AXml> iter = new XmlIterator<>(componentPref);
            // Same walk as above, but now every group member except the newest is marked for
            // removal.
            while (iter.hasNext()) {
                AXml prefXml = iter.next();
                String refUri = prefXml.getAttr("ref", "");
                if (!refUri.startsWith(groupUri)) {
                    // Not for this component group
                    continue;
                }
                doneNodes.add(prefXml);
                // Compared by identity, as findNewestPrefs returns one of these very elements.
                if (prefXml != newestPref) {
                    // Not the newest, remove
                    removeNodes.add(prefXml);
                }
            }

            // Store the group ref on the kept preferences
            newestPref.setAttr("ref", groupUri);
        } catch (Exception e) {
            logger.log(Level.WARNING, "cleanup preferences", e);
            e.printStackTrace();
            // A preference that raised an exception is dropped rather than kept half-checked.
            removeNodes.add(componentPref);
        }
    }

    /**
     * Exact string match of URIs, unlike the prefix test used for groups.
     */
    private boolean containsUri(String uri, Collection<CRef> refs) {
        for (CRef r : refs) {
            // The URI is rebuilt for every reference on each call.
            if (r.toURI().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the newest preferences for a given component
     */
    private AXml findNewestPrefs(AXml firstPref, CRef ref, CRef groupRef) {
        // Starts at firstPref and follows findNext, considering only group members that have a
        // parsable reference and a "timestamp" attribute. The latest timestamp wins. If none
        // qualifies, firstPref is returned.
        String groupUri = groupRef.toURI();
        // Starting at 0 means only a timestamp after the epoch can win outright.
        long newestTimestamp = 0;
        CRef bestRef = ref;
        AXml bestPrefXml = firstPref;
        // Timestamps are parsed in this day-first pattern with milliseconds; the formatter is
        // local to the call.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss.SSS");

        AXml prefXml = firstPref;
        while (prefXml != null) {
            String refUri = prefXml.getAttr("ref", "");
            // Siblings outside the group are skipped, but the walk continues past them.
            if (!refUri.startsWith(groupUri)) {
                // Not for this component group
                prefXml = prefXml.findNext();
                continue;
            }

            final CRef candidateRef = CRef.fromUriNoEx(refUri);
            if (candidateRef != null) {
                String timestampStr = prefXml.getAttr("timestamp");
                // Elements without a timestamp never replace the current best.
                if (timestampStr != null) {
                    long timestamp = -1;
                    try {
                        // An unparsable timestamp stays -1 and so never beats the starting 0.
                        timestamp = formatter.parse(timestampStr).getTime();
                    } catch (ParseException e) { /* ignore */ }

                    // For example, candidates stamped 500 and 900 milliseconds after the epoch
                    // leave the second as best with newestTimestamp 900.
                    if (timestamp > newestTimestamp) {
                        bestRef = candidateRef;
                        bestPrefXml = prefXml;
                        newestTimestamp = timestamp;
                    } else if (timestamp == newestTimestamp) {
                        // same timestamp...
                        if (candidateRef.getObjectId() == -1 ||
                            (bestRef.getObjectId() < candidateRef.getObjectId())) {
                            // On equal timestamps the candidate wins if its object id is -1 or
                            // larger than the current best's.
                            bestRef = candidateRef;
                            bestPrefXml = prefXml;
                        }
                    }
                }
            }
            prefXml = prefXml.findNext();
        }
        // Either the first preference or the newest candidate found.
        return bestPrefXml;
    }

    /**
     * Creates an editor according to the given parameters.
     */
    public XMLEditor createXMLEditor(AppWindowBase owner, String dialogKey, AXml editorDefXml, AXml[] contentXmls,
            CachedTableGenerator cachedTablesResolver, CachedTableGenerator filteredCachedTablesResolver,
            Map<String, XMLWidgetFactory> widgetFactories, boolean readOnly) throws XMLEditorException {
        // Collects the arguments into a builder and delegates to createXMLEditor(builder), which
        // adds the preferences, the system slot and the cached-table generators.
        AppXMLEditorBuilder builder = AppXMLEditorBuilder.create()
                .setEditorDefXml(editorDefXml)
                .setCachedTablesGenerator(cachedTablesResolver)
                .setFilteredCachedTablesGenerator(filteredCachedTablesResolver)
                .setOwnerWindow(owner)
                .setDialogKey(dialogKey)
                .setContentXml(contentXmls)
                .setReadonly(readOnly);
        // Goes through the application method rather than builder.build(), so the editor
        // definition is always attached.
        return createXMLEditor(builder);
    }

    public XMLEditor createHeadlessXMLEditor(String dialogKey, AXml editorDefXml, AXml[] contentXmls,
            CachedTableGenerator cachedTablesResolver, CachedTableGenerator filteredCachedTablesResolver,
            Map<String, XMLWidgetFactory> widgetFactories, boolean readOnly) throws XMLEditorException {
        // Same as the windowed variant but with no owner and the headless flag set.
        AppXMLEditorBuilder builder = AppXMLEditorBuilder.create()
                .setEditorDefXml(editorDefXml)
                .setCachedTablesGenerator(cachedTablesResolver)
                .setFilteredCachedTablesGenerator(filteredCachedTablesResolver)
                .setDialogKey(dialogKey)
                .setContentXml(contentXmls)
                .setReadonly(readOnly)
                .setHeadless(true);
        return createXMLEditor(builder);
    }

    /**
     * build() routes back through the application so the editor definition and generators are
     * attached; buildInternal exists because createXMLEditor cannot call build() without recursing
     * into itself.
     */
    public static class AppXMLEditorBuilder extends XMLEditorBuilder<AppXMLEditorBuilder> {

        public AXml editorDefXml;
        public CachedTableGenerator cachedTablesGenerator;
        public CachedTableGenerator filteredCachedTablesGenerator;

        /**
         * When true, build and rebuild put the session's current preferences XML into the
         * "preferences" slot.
         */
        public boolean withUserPreferencesSlot;


        public AppXMLEditorBuilder setEditorDefXml(AXml editorDefXml) {
            this.editorDefXml = editorDefXml;
            return this;
        }

        public AppXMLEditorBuilder setCachedTablesGenerator(CachedTableGenerator cachedTablesGenerator) {
            this.cachedTablesGenerator = cachedTablesGenerator;
            return this;
        }

        public AppXMLEditorBuilder setFilteredCachedTablesGenerator(CachedTableGenerator filteredCachedTablesGenerator) {
            this.filteredCachedTablesGenerator = filteredCachedTablesGenerator;
            return this;
        }

        public AppXMLEditorBuilder setWithUserPreferencesSlot(boolean v) {
            this.withUserPreferencesSlot = v;
            return this;
        }

        public static AppXMLEditorBuilder create() {
            return new AppXMLEditorBuilder();
        }

        /**
         * Sets the preferences slot first, then lets the application create the editor.
         */
        @Override
        public XMLEditor build() {
            // Reads the preferences XML at build time, so each build sees the current state.
            if (withUserPreferencesSlot) {
                setSlot("preferences", ApplicationSession.getSession().getUserPreferencesXml());
            }
            return AbstractUIApplication.getInstance().createXMLEditor(this);
        }

        /**
         * Refreshes the preferences slot, then rebuilds the given editor through the application
         * with this builder's fields.
         */
        public void rebuild(XMLEditor xmlEditor) {
            if (withUserPreferencesSlot) {
                setSlot("preferences", ApplicationSession.getSession().getUserPreferencesXml());
            }
            AbstractUIApplication.getInstance().rebuildXMLEditor(xmlEditor, this);
        }

        /**
         * Calls the base builder directly; only createXMLEditor should use it, after it has set
         * the editor definition.
         */
        public XMLEditor buildInternal() {
            return super.build();
        }
    }


    /**
     * Combines the builder's definition XML, the XML editor preferences and the compensation
     * values into an XMLEditorDef, and adds the "system" slot before building. Generator factories
     * are registered only for generators that are set.
     */
    XMLEditor createXMLEditor(AppXMLEditorBuilder builder) throws XMLEditorException {
        // May be null when the preferences contain no XML editor section.
        AXml prefsXml = appSession.getUserPreferences().getXml().find("xe:xmleditor-preferences");
        XMLEditorDef editorDef = new XMLEditorDef(builder.editorDefXml, prefsXml, compensationValues);
        AXml systemXml = getSystemInfoXML("system");
        // Replaces any "system" slot the caller set on the builder.
        builder.setSlot("system", systemXml);
        builder.setEditorDef(editorDef);
        XMLEditor xmlEditor = builder.buildInternal();
        // The factory keys "cachedtables" and "filtered_cachedtables" are registered only when the
        // builder has the matching generator.
        if (builder.cachedTablesGenerator != null) {
            xmlEditor.putXmlDataGeneratorFactory("cachedtables",
                    new XMLEditorCachedTablesDataGeneratorFactory(builder.cachedTablesGenerator)
            );
        }
        if (builder.filteredCachedTablesGenerator != null) {
            xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables",
                    new XMLEditorCachedTablesDataGeneratorFactory(builder.filteredCachedTablesGenerator)
            );
        }
        return xmlEditor;
    }

    /**
     * Rebuilds an existing editor from the session's dialog definition, using the editor's own
     * compensation values rather than the application's.
     */
    public void updateXMLEditorDef(XMLEditor xmlEditor) {
        AXml prefsXml = appSession.getUserPreferences().getXml().find("xe:xmleditor-preferences");
        XMLEditorDef editorDef = new XMLEditorDef(appSession.getDialogDefinitionXml(), prefsXml,
                xmlEditor.getCompensationValues());
        xmlEditor.rebuildAll(editorDef);
    }

    /**
     * Forwards every builder field, including its slots map, to the full rebuild.
     */
    void rebuildXMLEditor(XMLEditor xmlEditor, AppXMLEditorBuilder builder) throws XMLEditorException {
        rebuildXMLEditor(xmlEditor, builder.dialogKey, builder.editorDefXml, builder.contentXml, builder.cachedTablesGenerator,
                builder.filteredCachedTablesGenerator, builder.readonly, builder.slots);
    }


    /**
     * Rebuilds without cached-table generators, so any factories the editor already has stay
     * registered.
     */
    public void rebuildXMLEditor(XMLEditor xmlEditor, String dialogKey, AXml editorDefXml, AXml[] contentXmls,
            boolean readOnly) throws XMLEditorException {
        rebuildXMLEditor(xmlEditor, dialogKey, editorDefXml, contentXmls, null, null, readOnly);
    }


    /**
     * @see #createXMLEditor
     */
    public void rebuildXMLEditor(XMLEditor xmlEditor, String dialogKey, AXml editorDefXml, AXml[] contentXmls,
            CachedTableGenerator cachedTablesResolver, CachedTableGenerator filteredCachedTablesResolver, boolean readOnly)
                throws XMLEditorException {
        // Passes no slots; the full overload then starts from an empty map.
        rebuildXMLEditor(xmlEditor, dialogKey, editorDefXml, contentXmls, cachedTablesResolver, filteredCachedTablesResolver, readOnly, null);
    }

    /**
     * @see #createXMLEditor
     */
    public void rebuildXMLEditor(XMLEditor xmlEditor, String dialogKey, AXml editorDefXml, AXml[] contentXmls,
            CachedTableGenerator cachedTablesResolver, CachedTableGenerator filteredCachedTablesResolver, boolean readOnly,
            Map<String, AXml[]> slots) throws XMLEditorException {
        // A caller's map is modified, since its "system" entry is replaced below.
        slots = slots != null ? slots : new HashMap<>();
        XMLEditorDef editorDef = null;
        // Without definition XML, rebuildAll receives a null definition.
        if (editorDefXml != null) {
            AXml prefsXml = appSession.getUserPreferences().getXml().find("xe:xmleditor-preferences");
            editorDef = new XMLEditorDef(editorDefXml, prefsXml, compensationValues);
        }
        if (cachedTablesResolver != null) {
            xmlEditor.putXmlDataGeneratorFactory("cachedtables",
                    new XMLEditorCachedTablesDataGeneratorFactory(cachedTablesResolver)
            );
        }
        if (filteredCachedTablesResolver != null) {
            xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables",
                    new XMLEditorCachedTablesDataGeneratorFactory(filteredCachedTablesResolver)
            );
        }
        AXml systemXml = getSystemInfoXML("system");
        // Every rebuild gets a fresh system-info slot.
        slots.put("system", new AXml[] { systemXml });

        xmlEditor.rebuildAll(editorDef, contentXmls, slots, dialogKey);
        // Only switches readonly on; passing false leaves whatever state rebuildAll produced.
        if (readOnly) {
            xmlEditor.setReadonly(true);
        }
    }

    /**
     * Create a {@link Progress} that is used by the caller to display the progress of a lengthy action.
     * @param window         the owner window, may be null
     * @param description    progress text for initial display
     * @param action         the action whose progress is displayed, may be null
     * @param disableWindow  boolean flag that determines whether the given window should be disabled
     *                       while the Progress is executing
     * @return               the created Progress
     */
    public Progress getProgressDialog(AppWindowBase window, String description, Action action, boolean disableWindow) {
        // maybe we can use window's progress listener
        if (window != null) {
            // The window's own progress listener is tried first. An AbstractWindow has to supply
            // one, while other window types may fall through to the options below.
            Progress progressListener = window.getProgressListener(action, disableWindow);
            if (progressListener == null && window instanceof AbstractWindow) {
                throw new IllegalStateException("Window " + window + " returns no progress listener");
            }
            if (progressListener != null) {
                if (description != null) {
                    progressListener.progressMessage(description);
                }
                // The description, if given, is shown before the listener is returned.
                return progressListener;
            }
        }

        // A toolbar dialog is used only when the window is to be disabled and it implements the
        // container interface.
        if (disableWindow && window instanceof ToolBarProgressDialogContainer) {
            return getToolBarProgressDialog(window, description, action, 0.33f);
        }

        java.awt.Window parent = (window != null) ? window.getWindowComponent() : null;
        // Fallback: a standalone progress dialog, owned by the window's AWT component when there
        // is a window.
        DefaultProgressDialog progressDialog = new DefaultProgressDialog(appSession, parent, description, "", false, action);
        // Delays the popup so short actions finish without showing the dialog.
        setProgressDialogMillis(progressDialog);
        return progressDialog;
    }

    /**
     * Shortcut with no action attached.
     */
    public Progress getProgressDialog(AppWindow window, String description, boolean disableWindow) {
        return getProgressDialog(window, description, null, disableWindow);
    }

    /**
     * The window must be a ToolBarProgressDialogContainer whose dialog is a ToolBarProgressDialog;
     * otherwise the casts throw.
     */
    private Progress getToolBarProgressDialog(AppWindowBase window, String description, Action action, float fraction) {
        ToolBarProgressDialogContainer container = (ToolBarProgressDialogContainer) window;
        ToolBarProgressDialog dialog = (ToolBarProgressDialog) container.getProgressDialog(action);
        if (dialog == null) {
            // A null dialog is an error, not a reason to fall back to another dialog.
            throw new IllegalStateException("ToolBarProgressDialog.getProgressDialog returned null");
        }
        if (action != null) {
            // With an action, the dialog's cancel callback targets it.
            dialog.setCancelCallback(action);
        }
        dialog.progressMessage(description);
        return dialog;
    }


    /**
     * Configures millis to decide to popup the progress dialog
     */
    public void setProgressDialogMillis(DefaultProgressDialog progressDialog) {
        // Popup decision delay of 1000, passed to the dialog's millis-to-decide setting.
        progressDialog.setMillisToDecideToPopup(1000);
    }

    /**
     * A null name returns null without marking the file as missing.
     */
    private AXml initDef(String resourceName, boolean startup) {
        if (resourceName == null) {
            return null;
        }
        try {
            // if not at startup, use the server/user specific file in hosts/<server-name> dir
            AXml result;
            // After startup the user's copy in the server's hosts folder is read, named after the
            // database or else the host; at startup the global resource is read.
            if (!startup) {
                String serverName = appSession.getRMIConnection().getDatabaseName() != null ?
                        appSession.getRMIConnection().getDatabaseName() : appSession.getRMIConnection().getHostName();

                result = CXmlUtil.parse(getHostsResource(getUserResourceName(resourceName), serverName));
                logger.info("Local definition file loaded: " + getHostsResource(getUserResourceName(resourceName), serverName));
            } else {
                result = CXmlUtil.parse(getResource(resourceName));
                logger.info("Local definition file loaded: " + resourceName);
            }
            return result;
        } catch (Exception e) {
            // Any failure, including a missing file, sets the missing flag and returns null
            // instead of throwing.
            setLocalDefinitionFileMissing(true);
            logger.info("Couldn't find or load local definition file " + resourceName + " or " + getUserResourceName(resourceName) + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Inserts "-" plus the login before the first dot. For example "prefs.xml" with login "user1"
     * gives "prefs-user1.xml", and "a.b.xml" gives "a-user1.b.xml".
     */
    public String getUserResourceName(String resName, String loginName) {
        // A name without a dot is returned unchanged after a warning.
        if (resName.indexOf(".") == -1) {
            logger.warning("Invalid resource name found: " + resName);
            return resName;
        }
        if (loginName == null) {
            // A null login falls back to the connection's login, then to "unknown-user".
            loginName = appSession.getRMIConnection().getLoginName() != null ? appSession.getRMIConnection().getLoginName() : "unknown-user";
        }
        resName = resName.substring(0, resName.indexOf(".")) + "-" + loginName + resName.substring(resName.indexOf("."));
        return resName;
    }

    /**
     * Uses the connection's current login.
     */
    public String getUserResourceName(String resName) {
        return this.getUserResourceName(resName, null);
    }

    /**
     * Retrieve the application definition
     *
     * @param appDefResourceName  name of resource to be loaded or null
     * @param dialogsResourceName name of dialogs definition resource to be loaded or null
     * @param startup     true means that the specified resources are loaded as they are. Otherwise,
     *                    the server/user specific local definitions are loaded.
     */
    public void initApplicationDef(String appDefResourceName, String dialogsResourceName, boolean startup) {
        // Loads both files the same way; a failed load yields null and sets the missing flag.
        AXml appDef = initDef(appDefResourceName, startup);
        AXml dialogsXml = initDef(dialogsResourceName, startup);

        if (appDef != null) {
            Map<String, IconSet> iconMap = new HashMap<>();
            Map<String, IconSet> brightIconMap = new HashMap<>();
            // In headless mode the definition is kept with empty icon and action maps; no icons
            // are loaded.
            if (AppEnvironment.isHeadless()) {
                Map<String, UIActionInfo> uiActionInfos = new HashMap<>();
                setAppDef(new AppDef(appDef, iconMap, brightIconMap, uiActionInfos));
            } else {
                // Fills both icon maps from the definition before the actions are read.
                AbstractApplication.loadIconMaps(appDef, iconMap, brightIconMap, logger, true);
                Map<String, UIActionInfo> uiActionInfos = new HashMap<>();
                // Every action element inside every actions element is registered by its key.
                for (AXml actionsXml : appDef.findAll("actions")) {
                    for (AXml actionXml : actionsXml.findAll("action")) {
                        try {
                            // getEx throws when the key or class attribute is missing; the catch
                            // below logs it and skips only that action.
                            String actionKey = actionXml.getEx("@key");
                            String className = mapClass(actionXml.getEx("@class"));

                            // check exists key
                            if (uiActionInfos.get(actionKey) != null) {
                                // The first definition of a key wins; later duplicates are
                                // skipped.
                                logger.info("Action key '" + actionKey + "' is defined multiple times. Ignore definition...");
                                continue;
                            }
                            uiActionInfos.put(actionKey, new UIActionInfo(className, actionXml));
                        } catch (Throwable e) {
                            // The failing action is skipped and the remaining ones are still
                            // registered.
                            logger.log(Level.WARNING, "Cannot register UIAction '" + actionXml.get("@key") + "'.", e);
                        }
                    }
                }
                setAppDef(new AppDef(appDef, iconMap, brightIconMap, uiActionInfos));
            }
        }
        // Without a dialogs file the hard-coded change-password dialog definition is used,
        // replacing any earlier dialogs definition.
        if (dialogsXml != null) {
            this.setDefaultDialogsDef(dialogsXml);
        } else {
            setDefaultDialogsDef(ChangePasswordDialogHardcoded.xml()); // use hard coded definition as fallback
        }
    }

    /**
     * Returns the name from uiActionsNameMap when one is stored, otherwise the name itself.
     */
    private String mapClass(String className) {
        String alternativeName = uiActionsNameMap.get(className);
        return alternativeName != null ? alternativeName : className;
    }

    /**
     * Saves under the resource name from getAppDefResource.
     */
    public void setApplicationDef(AXml appDef) {
        this.setApplicationDef(appDef, getAppDefResource());
    }

    /**
     * While online, exports first to the user's file in the server's hosts folder, then always to
     * the global preferences folder. It then reloads from the hosts copy.
     */
    private void setApplicationDef(AXml appDef, String resName) {
        try {
            // The server folder is named after the database, or after the host when no database
            // name is reported.
            if (appSession.isOnline()) {
                String name = appSession.getRMIConnection().getDatabaseName() != null ?
                        appSession.getRMIConnection().getDatabaseName() : appSession.getRMIConnection().getHostName();
                FileBase appDefHostsFile = getPreferencesHostsServerFolder(name).getChildFile(getUserResourceName(resName));
                logger.info("saving local app-def: " + resName + " --> " + appDefHostsFile);
                appDef.exportXml(appDefHostsFile, "UTF-8");
            }

            FileBase appDefFile = getPreferencesFolder().getChildFile(resName);
            logger.info("saving local app-def: " + resName + " --> " + appDefFile);
            logger.log(Level.FINEST, "saving local app-def: " + resName, appDef);
            appDef.exportXml(appDefFile, "UTF-8");
        } catch (Exception e) {
            logger.log(Level.INFO, "Couldn't store application def to local config folder: ", e);
            // After a failed export the in-memory definition is left as it was.
            return;
        }
        // update app-def in memory
        initApplicationDef(resName, null, false);
    }

    /**
     * Stores the given localized strings as "client.properties" in the preferences folder.
     */
    public void setLocalizedStrings(Properties localizedStrings) {
        // Writes the properties as "client.properties" in the preferences folder; any failure is
        // logged at info level and otherwise ignored.
        try {
            FileBase locStringsFile = getPreferencesFolder().getChildFile("client.properties");
            logger.info("saving local localized strings: client.properties --> " + locStringsFile);
            // Opening the stream replaces any existing file of that name.
            FileOutputStream out = new FileOutputStream(locStringsFile);
            localizedStrings.store(out, null);
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Couldn't store localized strings to local config folder: ", e);
            return;
        }
    }

    /**
     * Null when no definition is loaded or no window element has the given key.
     */
    public AXml getWindowDef(String key) {
        AppDef appDef = this.getAppDef();
        if (appDef == null) {
            return null;
        }
        return appDef.getXml().find("window@key", key);
    }

    /**
     * Same as #getWindowDef but throws a runtime exception if xml is null
     */
    public AXml getWindowDefEx(String key) {
        AXml windowDef = getWindowDef(key);
        // Throws a runtime exception whose message names the key.
        Check.notNull(windowDef, "no window definition found for key {0}", key);
        return windowDef;
    }

    /**
     * Also hands the definition XML to the session, so both always hold the same definition.
     */
    protected synchronized void setAppDef(AppDef appDef) {
        this.appDef = appDef;
        // Reads the nested class's private field directly; a null appDef argument throws here.
        getSession().setApplicationDefinitionXml(appDef.xml);
    }

    protected synchronized AppDef getAppDef() {
        return appDef;
    }

    public synchronized AXml getAppDefXml() {
        if (appDef == null) {
            return null;
        }
        return appDef.xml;
    }

    /**
     * Without a definition a new empty map is returned, so changes to it affect nothing.
     */
    @Override
    public Map<String, IconSet> getIconMap() {
        AppDef appDef = this.getAppDef();
        if (appDef == null) {
            // A fresh map on every call while no definition is loaded.
            return new HashMap<>();
        }
        return appDef.getIconMap();
    }

    @Override
    public Map<String, IconSet> getBrightIconMap() {
        AppDef appDef = this.getAppDef();
        if (appDef == null) {
            return new HashMap<>();
        }
        return appDef.getBrightIconMap();
    }

    /**
     * Null when no definition is loaded or the key is unknown.
     */
    public UIActionInfo getUIActionInfos(String key) {
        AppDef appDef = this.getAppDef();
        if (appDef == null) {
            return null;
        }
        return appDef.getUiActionInfos().get(key);
    }

    /**
     * Remembers server log level. If parameter levelStr is null, the server log level
     * from the user preferences is used (default "OFF").
     * @param appSession the session
     * @param levelStr the desired log level to be set on server
     */
    public void setupServerLogging(ApplicationSession appSession, String levelStr) {
        // A null level falls back to logging3-setup@serverloglevel from the preferences, and then
        // to "OFF".
        if (levelStr == null) {
            UserPreferences prefs = appSession.getUserPreferences();
            levelStr = prefs.getXml().get("logging3-setup@serverloglevel", "OFF");
        }
        // Only stored here; nothing in this class sends it to the server.
        serverLogginLevelStr = levelStr;
    }

    /**
     * Returns the ServerLoggingLevel String set by setupServerLogging(appSession, levelStr), possibly null.
     */
    public String getServerLogginLevelStr() {
        return serverLogginLevelStr;
    }


    /**
     * Cleanly shut down the application.
     * @return false if closing a window was refused and force is false
     */
    protected boolean quit(boolean force) {
        // Closes windows, stops the listener thread, saves preferences, logs out and cleans up, in
        // that order. Unless force is set it stops at the first window that refuses to close. Any
        // Throwable is shown or logged, and true is still returned.
        try {
            // A call off the EDT is only reported with a printed stack trace; shutdown continues.
            if (!AppEnvironment.isHeadless() && !SwingUtilities.isEventDispatchThread()) {
                new Exception("not in EDT").printStackTrace();
            }

            // close windows
            if (!AppEnvironment.isHeadless()) {
                // Window preferences are saved once up front, which is why the close parameters
                // below turn saving off.
                savePreferencesOfAllWindows();

                List<AppWindow> windows = WindowRegistry.getAppWindows();
                AppWindowBase.CloseParameters closeParams = new AppWindowBase.CloseParameters();
                closeParams.force = force;
                // Prevents each window from saving its preferences a second time while closing.
                closeParams.savePreferences = false;

                // First close non-frame windows
                logger.info("closing open windows...");
                // Non-frame windows close first, then frames in a second pass; a refusal aborts
                // the quit unless forced.
                for (AppWindow window : windows) {
                    if (!window.isClosed() && !window.isClosing() && !window.isFrame() && !window.close(closeParams)) {
                        // abort quitting unless forced
                        if (!force) {
                            return false;
                        }
                    }
                }

                // Then close all frame windows
                for (AppWindow window : windows) {
                    // Second pass over the same list, now for frames only.
                    if (!window.isClosed() && !window.isClosing() && window.isFrame() && !window.close(closeParams)) {
                        // abort quitting unless forced
                        if (!force) {
                            return false;
                        }
                    }
                }
            }

            // stop the server listener thread
            if (this.serverListenerThread != null) {
                this.logger.info("stop server event listener thread...");
                // Stopping the listener first keeps server events from arriving during logout and
                // cleanup.
                serverListenerThread.stopListener();
            }

            // store preferences
            if (!AppEnvironment.isHeadless()) {
                // Written before logout; the host-specific file is written only while the session
                // reports online.
                writePreferencesToDisk();
            }
            // Subclass hook that runs after preferences are written and before logout.
            prepareQuitBeforeLogout();

            VirtualFs virtualFs = VFileSystemFactory.get();
            if (virtualFs != null) {
                VFileSystemFactory.dispose(virtualFs);
            }

            // stop the plug-in framework the login started (evtator.osgi.enabled)
            if (OSGiFramework.getFramework() != null) {
                // Shuts down the plug-in framework only when one was started.
                OSGiFramework.getExtender().shutdownOSGiFramework(logger, true, 0);
            }

            // Logout
            logger.info("logout...");
            // Logs out after the steps that still need the session.
            this.appSession.getRMIConnection().logout();

            prepareQuitAfterLogout();

            // cleanup local folder
            logger.info("cleanup local folder");
            // Local asset folders marked as deleted are removed after logout.
            if (getAssetManager() != null) {
                getAssetManager().removeDeletedLocalAssetFolders();
            }

            if (this.serverListenerThread != null) {
                this.logger.info("waiting for server event listener to terminate...");
                // Waits up to 1000 milliseconds for the listener thread to end.
                serverListenerThread.waitUntilTerminated(1000);
            }

        } catch (Throwable e) {
            // Without a display the error is printed and logged instead of shown in a dialog.
            if (!AppEnvironment.isHeadless()) {
                ExceptionDialog.showDialog(null, e, "Internal error during shutdown", logger);
            } else {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Internal error during shutdown", e);
            }
        }

        // True even after an internal error; false is returned only when a window refused to close
        // without force.
        return true;
    }

    /**
     * Empty hook for subclasses; it runs just before logout.
     */
    protected void prepareQuitBeforeLogout() {
    }

    protected void prepareQuitAfterLogout() {
    }

    @Override
    public void winCreated(AppWindow win) {
    }

    @Override
    public boolean winClosing(AppWindow win) {
        // Only a main window closing outside a shutdown is checked. Any other close is allowed at
        // once.
        if (!AppEnvironment.isShutdown() && win.isMainWindow()) {
            logger.info("Window closing: " + win + " (#open " + WindowRegistry.countOpenMainWindows() + ")");
            // other main windows are still open
            if (WindowRegistry.countOpenMainWindows() > 1) {
                // With two or more main windows open, this one may close without asking.
                return true;
            }
            logger.info("Attempt to close the last open window");

            // if it is the last main window then ask user to quit application
            if (!QuitUIAction.showQuitConfirmDialog(appSession, win.getWindowComponent())) {
                // Declining the quit confirmation vetoes the close.
                return false;
            }
        }
        return true;
    }

    @Override
    public void winClosed(AppWindow win) {
        // quit if the last window closed
        if (win.isFrame() && WindowRegistry.countOpenMainWindows() <= 0) {
            // Reached only when a frame closed and no main window is left open.
            ActiveActionsRegistry actionRegistry = getActionsRegistry();

            // A pending login or logout action prevents quitting here.
            for (Action action : actionRegistry.getActions()) {
                // don't quit if a login or logout action is active
                if (action instanceof GenericLoginAction) {
                    logger.info("login action currently active ==> don't quit application");
                    return;
                } else if (action instanceof GenericLogoutAction) {
                    logger.info("logout action currently active ==> don't quit application");
                    return;
                }
            }
            logger.info("Last window closed");
            // The last window is gone, so the application quits without force.
            quitApplication(false, true);
        }
    }

    @Override
    public void titleChanged(AppWindow win, String newTitle) {
    }

    public ServerListenerThread getServerListenerThread() {
        return serverListenerThread;
    }

    /**
     * Handle exceptions received from the server event processing thread.
     * Logout and show error to user
     */
    public void lostConnectionToServer(ApplicationSession appSession, final Throwable ex) {
        // Logs out asynchronously; the error dialog is shown only once the logout reaches a final
        // state.
        GenericLogoutAction.executeLogoutActionAsync(
            new AbstractActionStateListener(true, false) {
                @Override
                public void stateChanged(Action action, Action.ActionState newState) {
                    // Intermediate states are ignored; only a final state opens the dialog.
                    if (newState.isCompleteState()) {
                        // get the active window
                        Window owner = WindowManager.getActiveWindow();
                        // The dialog is owned by the active application window if one can be
                        // resolved; otherwise it has no owner.
                        AppWindowBase appWindow = WindowRegistry.resolve(owner);
                        if (appWindow != null) {
                            ExceptionDialog.showDialog(appWindow, ex, null, AbstractUIApplication.this.logger);
                        } else {
                            ExceptionDialog.showDialog(null, ex, null, AbstractUIApplication.this.logger);
                        }
                    }
                }
            }
        );
    }

    /**
     * Interrupts the server listener thread on connection state changes.
     */
    private final class ConnectionObserver implements ConnectionListener {
        @Override
        public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
            if (serverListenerThread != null) {
                // Interrupting breaks the thread out of any interruptible sleep or wait; how it
                // reacts is up to ServerListenerThread.
                serverListenerThread.interrupt();
            }
        }
    }

    /**
     * Holds version data shared by the whole process in one static Properties object.
     */
    public static final class About {
        private static Properties properties = new Properties();

        /**
         * Loads the resource relative to the given class; a missing resource throws IOException.
         * Calling it again adds to or overrides the earlier keys.
         */
        public static void init(Class<?> applicationClass, String versionResourceName) throws IOException {
            InputStream in = applicationClass.getResourceAsStream(versionResourceName);
            if (in == null) {
                throw new IOException("resource not found: " + versionResourceName + " (base class: " + applicationClass.getName() + ")");
            }
            properties.load(in);
        }

        public static String getVersion() {
            // "?.?.?" until a loaded resource supplies "version".
            return properties.getProperty("version", "?.?.?");
        }

        public static String getBuildDate() {
            return properties.getProperty("date", "??.??.????");
        }
    }

    /**
     * Returns null for every size here.
     */
    public static Icon getApplicationIcon(int width, int height) {
        return null;
    }

    /**
     * @return The mac os application icon image in the given width, or null.
     */
    private static Image getMacApplicationIcon(int width) {
        // Looks up a macOS application class by reflection and calls its static getIconImage(int).
        // Any failure, including a missing class, is printed and yields null.
        try {
            Class<?> osxApplicationClass = Class.forName("ch.randelshofer.quaqua.osx.OSXApplication");
            Method method = osxApplicationClass.getMethod("getIconImage", Integer.TYPE);
            return (Image) method.invoke(null, width);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing before init has created the listener thread.
     */
    public void stopServerEventProcessing(boolean waitUntilNotificationComplete) {
        ServerListenerThread listenerThread = getServerListenerThread();
        if (listenerThread != null) {
            listenerThread.stopEventProcessing(waitUntilNotificationComplete);
        }
    }

    /**
     * Does nothing before init has created the listener thread.
     */
    @Override
    public void continueServerEventProcessing() {
        ServerListenerThread listenerThread = getServerListenerThread();
        if (listenerThread != null) {
            listenerThread.continueEventProcessing();
        }
    }

    /**
     * Bundles the definition XML with its icon maps and action infos. The constructor stores the
     * given maps as they are, and the getters return those same maps.
     */
    public static final class AppDef {
        private final AXml xml;
        private final Map<String, IconSet> iconMap;
        private final Map<String, IconSet> brightIconMap;
        private final Map<String, UIActionInfo> uiActionInfos;

        public AppDef(AXml appDef, Map<String, IconSet> iconMap, Map<String, IconSet> brightIconMap, Map<String, UIActionInfo> uiActionInfos) {
            this.xml = appDef;
            this.iconMap = iconMap;
            this.brightIconMap = brightIconMap;
            this.uiActionInfos = uiActionInfos;
        }

        public AXml getXml() {
            return xml;
        }

        public Map<String, IconSet> getIconMap() {
            return iconMap;
        }

        public Map<String, IconSet> getBrightIconMap() {
            return brightIconMap;
        }

        public Map<String, UIActionInfo> getUiActionInfos() {
            return uiActionInfos;
        }
    }

    /**
     * Pairs the action class name, after mapClass, with the action's XML element.
     */
    public static final class UIActionInfo {
        public final String actionClass;
        public final AXml xml;

        public UIActionInfo(String actionClass, AXml xml) {
            this.actionClass = actionClass;
            this.xml = xml;
        }
    }

    /**
     * Gets the default locale for server specific strings and content.
     */
    @Override
    public Locale getServerDefaultLocale() {
        // Without a definition, returns German without logging. When the definition lacks the
        // locale element, it logs and returns German. An element without a language yields null.
        // For example, language "en" with country "GB" gives en_GB, and a missing country or
        // variant becomes an empty string.
        if (appDef != null) {
            // Create the locale from the server's default locale found in the app-def
            AXml localeXml = appDef.xml.find("server-default-locale");
            if (localeXml != null) {
                String language = localeXml.get("@language");
                String country = localeXml.get("@country", "");
                String variant = localeXml.get("@variant", "");
                // A missing language gives null rather than the German fallback.
                if (language == null) {
                    return null;
                }
                return new Locale(language, country, variant);
            } else {
                logger.severe("No default server locale found in app-def");
            }
        }
        // Fall back to German
        return new Locale("de");
    }


    /**
     * Forwards the text to every global ServerLogger. When none exists and no logging window is
     * open, opens a logging window on the EDT and logs the text there. Without a display nothing
     * happens.
     */
    public void serverLog(String log) {
        // no logging window in headless mode
        if (AppEnvironment.isHeadless()) {
            return;
        }
        boolean haveLogged = false;
        // Every registered server logger gets the same text.
        for (ServerLogger serverLogger : WindowRegistry.getGlobalServices(ServerLogger.class)) {
            serverLogger.log(log);
            haveLogged = true;
        }
        // A new window is opened only if no server logger handled the text and no logging window
        // exists.
        if (!haveLogged && WindowRegistry.getWindow(LoggingWindow.class) == null) {
            // Opened directly on the EDT, or queued to it from any other thread.
            if (SwingUtilities.isEventDispatchThread()) {
                openLoggingWindowInEDT(log);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        openLoggingWindowInEDT(log);
                    }
                });
            }
        }

    }

    /**
     * Builds and shows the window, then logs the text into its own ServerLogger when it offers
     * one.
     */
    private void openLoggingWindowInEDT(String log) {
        LoggingWindow window = new LoggingWindow();
        window.initWindow();
        window.showWindow();
        ServerLogger serverLogger = window.getService(ServerLogger.class);
        if (serverLogger != null) {
            serverLogger.log(log);
        }
    }

    /**
     * Each call returns a new handler for the given command and action.
     */
    public ServerActionHandler createNewServerActionHandler(String commandName, Action action) {
        return new UIServerActionHandler(commandName, action);
    }

    /**
     * With a display, runs the task on the EDT and waits for its result. Headless, it runs the
     * task in the calling thread.
     */
    public <T> T invokeOnEDT(Task<T> task) throws Exception {
        if (!AppEnvironment.isHeadless()) {
            return UIUtilities.invokeAndWaitEx(task);
        } else {
            return task.run();
        }
    }

    /**
     * With a display the task is queued on the EDT. Headless, it runs on the single scheduler
     * thread after a 10 millisecond delay.
     */
    @Override
    public <T> void invokeOnEDTNoWait(final Task<T> task) {
        if (!AppEnvironment.isHeadless()) {
            UIUtilities.invokeNoWait(task);
        } else {
            // headless: run the task in the scheduler thread
            noEDTScheduler.schedule(new TimerTask() {
                // Errors and runtime exceptions are rethrown as they are; checked exceptions are
                // wrapped in a RuntimeException.
                @Override public void run() {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        if (e instanceof Error) {
                            throw (Error) e;
                        } else if (e instanceof RuntimeException) {
                            throw (RuntimeException) e;
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }, 10);
        }
    }

    /**
     * Always false here.
     */
    public boolean isJavaClientApplication() {
        return false;
    }

    /**
     * Takes host, user and password from "-host=", "-user=" and "-password=" arguments, for
     * example "-host=srv1" gives host "srv1". Without both host and user, it reads "<client
     * type>.autologin" through the connection. Returns true only when a login action was started.
     */
    private boolean doAutoLogin(String[] args) {
        RMIClientConnection.LoginParameters autoLoginInfo = new RMIClientConnection.LoginParameters();
        // Later arguments with the same prefix override earlier ones.
        for (String arg : args) {
            if (arg.startsWith("-host=")) {
                // The substring offsets match the prefix lengths: 6 for "-host=" and "-user=", 10
                // for "-password=".
                autoLoginInfo.host = arg.substring(6);
            } else if (arg.startsWith("-user=")) {
                autoLoginInfo.setLoginName(arg.substring(6));
            } else if (arg.startsWith("-password=")) {
                // The password is kept as a char array, never as a String.
                autoLoginInfo.password = arg.substring(10).toCharArray();
            }
        }

        // The file is consulted only when the arguments lack a host or a user; it may return null.
        if (autoLoginInfo.host == null || autoLoginInfo.getLoginName() == null) {
            try {
                String autoLogonFilename = this.getClientType().getName() + ".autologin";
                autoLoginInfo = appSession.getRMIConnection().readAutoLoginFile(autoLogonFilename);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "cannot read auto logon file: " + e.getMessage(), e);
                System.err.println("cannot read auto logon file: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        // When the file gives a host but no user, the connection writes or deletes the file; a
        // failure ends auto login.
        if (autoLoginInfo != null && autoLoginInfo.host != null && autoLoginInfo.getLoginName() == null) { // missing user
            try {
                String autoLogonFilename = this.getClientType().getName() + ".autologin";
                appSession.getRMIConnection().writeOrDeleteAutoLoginFile(autoLogonFilename);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "cannot write auto logon file: " + e.getMessage(), e);
                System.err.println("cannot write auto logon file: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        // Any non-null login data, even without a user, starts a login action.
        if (autoLoginInfo != null) {
            logger.info("auto login");
            autoLoginInfo.enableAutoLogin = true;
            executeAutoLoginAction(autoLoginInfo);
            return true;
        }
        return false;
    }

    /**
     * The UI listener falls back to the login dialog on failure; the headless one quits.
     */
    private void executeAutoLoginAction(RMIClientConnection.LoginParameters params) {
        Action loginAction = this.createLoginAction(appSession, params);
        ActionStateListener actionStateListener = AppEnvironment.isHeadless() ?
                new AutoLoginStateListenerHeadless() : new AutoLoginStateListener();

        GenericLoginAction.executeLoginActionAsync(loginAction, actionStateListener);
    }

    /**
     * Headless there is no dialog, so the application quits with force. With a display, the login
     * UI action is run on the EDT without waiting.
     */
    private void showLoginDialog() {
        if (AppEnvironment.isHeadless()) {
            logger.log(Level.SEVERE, "Attempt to open login dialog in headless mode ==> must quit application",
                    new IllegalStateException());
            new IllegalStateException("Attempt to open login dialog in headless mode ==> must quit application").printStackTrace();
            quitApplication(true, true);
        } else {
            UIUtilities.invokeNoWait(new Task<Void>() {
                @Override
                public Void run() throws Exception {
                    LogInOutUIAction login = new LogInOutUIAction(appSession);
                    login.actionPerformed(null);
                    return null;
                }
            });
        }
    }

    /**
     * Starts the auto login or, if not possible, shows the login dialog.
     */
    public final void startLoginAction(String[] args) {
        // Arguments are stored before the auto-login attempt reads them.
        setCommandLineArguments(args);
        boolean autoLoginActionStarted = doAutoLogin(args);

        if (!autoLoginActionStarted) {
            // Headless without auto-login data the application quits with force.
            if (AppEnvironment.isHeadless()) {
                System.err.println("Auto login not possible: no login information found ==> Must quit");
                logger.severe("Auto login not possible: no login information found ==> Must quit");
                quitApplication(true, true);
            }
            // show login dialog ...
            showLoginDialog();
        }
    }

    /**
     * Handles the end of an auto login with a display. An expired password leads to a password
     * change and another auto login. Any other failure leads to the login dialog.
     */
    private final class AutoLoginStateListener extends DefaultActionStateListener {
        public AutoLoginStateListener() {
            // Passes this application's logger to the base listener.
            super(null, AbstractUIApplication.this.logger, true);
        }

        @Override
        public void stateChanged(Action action, Action.ActionState newState) {
            // Only final states are handled; the base class runs first.
            if (newState.isCompleteState()) {
                super.stateChanged(action, newState);
                // An expired password starts the password change instead of the login dialog.
                if (ChangePasswordUIAction.isPassWordExpiredError(action) && !AppEnvironment.isHeadless()) {
                    ChangePasswordAction cpwAction = ChangePasswordAction.createInstance(appSession);
                    // The change action's info dialog is turned off.
                    cpwAction.setShowInfoDialog(false);
                    new AsyncUIAction(null, cpwAction) {
                        /** COMPLETED: login again, CANCELED: quit */

                        @Override
                        protected void doInEventDispatchThread(Action.ActionState state) {
                            if (state == Action.ActionState.COMPLETED) {
                                // After a successful change, logs in again with the connection's
                                // current login parameters.
                                executeAutoLoginAction(appSession.getRMIConnection().getLoginParameters());
                            } else if (state == Action.ActionState.CANCELED) {
                                // Canceling the password change ends the application.
                                AbstractApplication.getInstance().quitApplication(true, true); // must quit
                            }
                        }
                    }.start();
                } else if (newState != Action.ActionState.COMPLETED) {
                    // A canceled or failed login falls back to the interactive login dialog.
                    showLoginDialog();
                }
            }
        }

        /**
         * Returns false for invokeAndWait.
         */
        @Override
        public boolean invokeAndWait() {
            return false;
        }

    }

    /**
     * Handles the end of a headless auto login. Any outcome other than COMPLETED is printed,
     * logged and ends the application.
     */
    private final class AutoLoginStateListenerHeadless implements ActionStateListener {

        @Override
        public void stateChanged(Action action, Action.ActionState newState) {
            if (newState.isCompleteState()) {
                // Checks the action's own state once a final state has been reported.
                if (action.getState() != Action.ActionState.COMPLETED) {
                    if (action.getState() == Action.ActionState.CANCELED) {
                        System.err.println("Auto login was canceled (must quit)");
                        logger.severe("Auto login was canceled (must quit)");
                    } else {
                        // The failure cause may be null; it is printed only when present.
                        Throwable ex = action.lastException();
                        System.err.println("Auto login failed (must quit): " + ex);
                        if (ex != null) {
                            ex.printStackTrace();
                        }
                        logger.log(Level.SEVERE, "Auto login failed (must quit)", ex);
                    }
                    // With no display there is no login dialog to fall back to, so the application
                    // quits.
                    quitApplication(true, true); // must quit
                }
            }
        }

        /**
         * Returns false, since headless mode has no EDT.
         */
        @Override
        public boolean invokeOnEDT() {
            return false;
        }

        @Override
        public boolean invokeAndWait() {
            return false;
        }

    }

    /**
     * Whether the user can select the auto login mode in the login dialog.
     */
    public boolean isAllowedToSelectAutoLoginMode() {
        // Always false here.
        return false;
    }

    /**
     * Logs a stack trace only when a display exists, the system property "warn.edt.problems" is
     * true and the caller is on the EDT.
     */
    public void checkActionNotOnEDTImpl() {
        // Boolean.getBoolean reads the system property, not an environment variable.
        if (!AppEnvironment.isHeadless() && Boolean.getBoolean("warn.edt.problems") && SwingUtilities.isEventDispatchThread()) {
            logger.log(Level.SEVERE, "Background action performed synchronously on EDT", new Throwable());
        }
    }

    /**
     * Always false here.
     */
    public static boolean isSynthetica() {
        return false;
    }

    @Override
    public UserPreferencesManager getUserPreferencesManager() {
        return preferencesManager;
    }

    /**
     * Gets the window factory.
     */
    public WindowFactory getWindowFactory() {
        // Always null here.
        return null;
    }

    /**
     * Background thread that writes changed user preferences to disk,
     * at most once per {@link #SAVE_INTERVAL_MS}.
     */
    private final class PreferencesWriter extends Thread {
        /**
         * Minimum gap between two background saves: 60000 milliseconds.
         */
        private static final int SAVE_INTERVAL_MS = 60000; // 1 minute interval

        /**
         * Time of the last unsaved change, 0 when nothing is pending. It is volatile because the
         * preferences listener, this thread and an EDT runnable all write it.
         */
        private volatile long mustSaveTimestamp;

        /**
         * Runs as a daemon thread, so it never keeps the JVM alive.
         */
        PreferencesWriter() {
            super("PreferencesWriter");
            setDaemon(true);

            // remember the time of every preferences change
            addUserPreferencesListener(new UserPreferencesListener() {
                @Override
                public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
                    // Each preferences change stamps the current time.
                    mustSaveTimestamp = System.currentTimeMillis();
                }
            });
        }

        @Override
        public void run() {
            // Polls until shutdown. A save is queued only for a change newer than the last save
            // and once the interval has passed.
            while (!AppEnvironment.isShutdown()) {
                try {
                    // Wakes every 10 seconds; an interrupt only shortens the sleep.
                    sleep(10000); // check every 10 seconds
                    if (!AppEnvironment.isShutdown()) {
                        // While offline, pending changes are discarded and nothing is written.
                        if (!appSession.isOnline()) { // no modifications possible while offline
                            mustSaveTimestamp = 0;
                            continue;
                        }
                        // Changes flagged on the preferences also count, even if no listener event
                        // arrived.
                        if (appSession.getUserPreferences().isChanged()) {
                            mustSaveTimestamp = System.currentTimeMillis();
                        }
                        // For example, with a last save at 0 s, a change at 15 s and checks at 20
                        // s and 60 s: the check at 20 s waits, and the check at 60 s queues the
                        // write.
                        long t = preferencesSaveTimestamp.get();
                        if (mustSaveTimestamp > t && System.currentTimeMillis()-t >= SAVE_INTERVAL_MS) {
                            // The write is queued to run on the EDT.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the global offline file and writes only the
                                    // host-specific file.
                                    writePreferencesToDisk(false);
                                    // The pending mark is cleared after the write attempt.
                                    mustSaveTimestamp = 0;
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        /**
         * See writePreferencesToDiskInternal
         */
        private void writePreferencesToDisk(boolean deleteEmptySubDir) {
            // Does not wait for the lock; if the public writer holds it, this round is skipped.
            try {
                // tryLock with 0 milliseconds only takes a free lock.
                if (writePrefLock.tryLock(0, TimeUnit.MILLISECONDS)) {
                    try {
                        long t = preferencesSaveTimestamp.get();
                        // Shutdown, online state and interval are checked again under the lock,
                        // since they may have changed while the runnable was queued.
                        if (!AppEnvironment.isShutdown() && appSession.isOnline() && System.currentTimeMillis()-t >= SAVE_INTERVAL_MS) {
                            writePreferencesToDiskInternal(false);
                            preferencesSaveTimestamp.set(System.currentTimeMillis());
                        }
                    } catch (Throwable e) {
                        logger.log(Level.SEVERE, "Cannot write preferences to disk: " + e.getMessage(), e);
                    } finally {
                        writePrefLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Global way to fire an application event. The event is propagated to all windows registered
     * in the {@link WindowRegistry} and to all {@link ApplicationEventListener}s.
     */
    public void fireApplicationEvent(ApplicationEvent event) {
        // Must be called on the EDT; CSSwingUtilities.checkOnEDTEx checks this.
        CSSwingUtilities.checkOnEDTEx();
        // A null event is rejected before any window or listener sees it.
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }

        logger.info("fire global application event: " + event);

        // call windows
        for (AbstractWindow window : WindowRegistry.getWindows(AbstractWindow.class)) {
            // Windows are notified first, then the registered listeners.
            window.applicationEvent(event);
        }

        // now call listeners
        for (ApplicationEventListener listener : this.eventListeners) {
            // Listeners are notified in the iteration order of ThreadSafeListeners.
            listener.applicationEvent(event);
        }
    }

    /**
     * Listeners are held in a thread-safe listener list, so they may be added from any thread.
     */
    public void addApplicationEventListener(ApplicationEventListener listener) {
        this.eventListeners.addListener(listener);
    }

    public void removeApplicationEventListener(ApplicationEventListener listener) {
        this.eventListeners.removeListener(listener);
    }

    /**
     * Saves preferences of all windows and removes the preferences of unused window instances.
     */
    public static void savePreferencesOfAllWindows() {
        // Without a display there are no windows, so nothing is saved.
        if (AppEnvironment.isHeadless()) { // no windows around
            return;
        }
        // Off the EDT the call re-queues itself to the EDT and returns at once, so the preferences
        // are not yet saved when it returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            UIUtilities.invokeNoWait(new Runnable() {
                @Override
                public void run() {
                    savePreferencesOfAllWindows();
                }
            }, 0);
            return;
        }

        // List of window keys of which there are instances
        Set<String> windowKeys = new ListSet();

        // store preferences of all known windows
        for (AppWindow window : WindowRegistry.getAppWindows()) {
            // Collects each key once, since the ListSet keeps keys unique.
            windowKeys.add(window.getKey());
            // Each open window saves its own preferences.
            window.savePreferences();
        }

        // remove preferences of unused instances
        for (String key : windowKeys) {
            // Keys with no open instance keep their stored instance preferences.
            int instanceCount = WindowRegistry.getInstanceCount(key);
            if (instanceCount > 0) {
                // Fetches the instance element at index instanceCount, without creating it; that
                // element and those the iterator yields from it are then removed.
                AXml instancePref = WindowRegistry.getInstancePreferenceElement(key, instanceCount, false);
                for (Iterator<AXml> it = new XmlIterator<>(instancePref, true).iterator(); it.hasNext();) {
                    AXml nd = it.next();
                    // Removes each element the iterator yields.
                    nd.remove();
                }
            }
        }
    }

    /**
     * Each call creates a new status bar for the given window.
     */
    public StatusBar createStatusBarForWindow(AbstractWindow window) {
        return new StatusBar(window);
    }

    /**
     * Modal quit dialog with an indeterminate progress bar that the user cannot close. showDialog
     * shows it only once; close hides and disposes it later on the EDT.
     */
    public static final class QuitDialog extends JDialog {

        /**
         * Set by the first showDialog or close. A close before showDialog therefore makes any
         * later showDialog do nothing.
         */
        private final AtomicBoolean opened = new AtomicBoolean();

        /**
         * Creates a new modal QuitDialog that shows an indeterminate progress bar while
         * shutting down the application.
         *
         * @param message  The message to be shown in the dialog
         * @param owner    The window that owns this modal dialog.
         */
        public QuitDialog(String message, Frame owner) {
            // Owned by the given frame, so it is centered on it when shown.
            super(owner);
            // create (infinity) progress dialog
            setModal(true);

            JProgressBar progressBar = new JProgressBar();
            // Indeterminate, since shutdown has no measurable progress.
            progressBar.setIndeterminate(true);

            Box box = Box.createVerticalBox();
            box.add(Box.createVerticalGlue());
            box.add(new JLabel(message));
            box.add(Box.createVerticalStrut(5));
            box.add(progressBar);
            box.add(Box.createVerticalGlue());

            JPanel mainPane = new JPanel(new BorderLayout());
            mainPane.setBackground(Colors.getBackground());
            mainPane.add(box, BorderLayout.CENTER);
            mainPane.setBorder(BorderFactory.createMatteBorder(5,5,5,5,Colors.getBackground()));

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(mainPane, BorderLayout.CENTER);

            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // won't get closed per accident.
        }

        public void close() {
            // getAndSet returns true only when showDialog or an earlier close already set the
            // flag; a first close before showing just sets it.
            if (opened.getAndSet(true)) {
                // Hiding and disposing are queued to the EDT, so close can be called from any
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setVisible(false);
                        dispose();
                    }
                });
            }
        }

        public void showDialog() {
            // Only the first call shows the dialog. Because it is modal, setVisible blocks the
            // calling thread until the dialog is hidden.
            if (opened.compareAndSet(false, true)) {
                // Fixed 200x80 size, centered on the owner.
                setSize(new Dimension(200,80));
                setLocationRelativeTo(getOwner());
                setVisible(true);
            }
        }

    }

    /**
     * Replacement event queue that records where each posted event came from. It reports
     * dispatches that take longer than the threshold, together with both the dispatching stack and
     * the posting stack.
     */
    public static class CheckingEventQueue extends EventQueue {
        /**
         * Guards against pushing the queue more than once.
         */
        private static boolean isInstalled = false;

        /**
         * Pushes the queue onto the system event queue on the first call; later calls do nothing.
         */
        public static void ensureIsInstalled() {
            if (!isInstalled) {
                Toolkit.getDefaultToolkit().getSystemEventQueue().push(new CheckingEventQueue());
                isInstalled = true;
            }
        }

        /**
         * Maps each posted event to a Throwable that captures the posting stack.
         */
        private final Map<AWTEvent, Throwable> invocationStore = MiscUtil.newHashMap();

        /**
         * Captures the caller's stack for every posted event; headless posts also print a warning
         * trace.
         */
        @Override
        public void postEvent(AWTEvent theEvent) {
            if (AppEnvironment.isHeadless()) {
                new Exception("Something executed on EDT in headless mode").printStackTrace();
            }
            invocationStore.put(theEvent, new Throwable());
            super.postEvent(theEvent);
        }

        /**
         * Times each dispatch and drops the recorded posting stack afterwards.
         */
        @Override
        protected void dispatchEvent(final AWTEvent event) {
            // Timing is taken at FINEST level.
            Timing t = new Timing(Level.FINEST);
            super.dispatchEvent(event);
            // The message is built lazily by a Value, only when the step exceeds the 250
            // threshold.
            t.stepEnd("Dispatch AWT event", 250, new Value<Object>() {

                @Override
                public Object get() {
                    // Events that did not pass through postEvent have no recorded stack, so the
                    // posting part is left empty.
                    Throwable invocationThrowable = invocationStore.get(event);
                    String invocationTrace = "";
                    if (invocationThrowable != null) {
                        invocationTrace = "\nInvocation:\n"+ AppletUtil.getStackTraceAsString(invocationThrowable);
                    }
                    return event +"\n" + AppletUtil.getStackTraceAsString(new Throwable()) + invocationTrace;
                }
            });
            // Removes the entry so the map does not keep dispatched events.
            invocationStore.remove(event);
        }
    }

    /**
     * Creates a command for UIAction execution.
     *
     * @param commandXml  If {@code commandXml} is a cs:command, its name is used as UIAction key and
     *                    a cs:param named "key" is passed as "key" attribute. Otherwise the element
     *                    must have an "action" attribute.
     *                    If the UIAction creates a command, that command is returned; otherwise a
     *                    command is returned that performs the UIAction synchronously.
     * @param params      Used to resolve the required UIActionController.
     */
    public AsyncCommand createCommand(AXml commandXml, Object... params) {
        // Turns command XML into an AsyncCommand through a UI action. It returns null when the
        // input, the controller, the action key or the action is missing, or when the action is
        // disabled.
        if (commandXml == null) {
            return null;
        }
        // first, resolve UIActionController
        UIActionController controller = null;
        // The first UIActionController among the parameters is used; any others are ignored.
        for (Object param : params) {
            if (param instanceof UIActionController) {
                controller = (UIActionController) param;
                break;
            }
        }
        if (controller == null) {
            logger.warning("Cannot create command. No UIActionController given.");
            return null;
        }
        // Second, create or get matching UI action instance
        AXml uiActionXml;
        // A cs:command uses its name as the action key. For example, a command named "open" with a
        // param named "key" valued "k1" gives action="open" and key="k1" on a copy.
        if (commandXml.getNodeName().equals("cs:command")) {
            // <command>
            String actionKey = commandXml.getAttr("name");
            if (actionKey == null) {
                logger.warning("Cannot create command. Command name (action key) missing.");
                return null;
            }
            // Works on a deep copy so the caller's command element is not changed.
            uiActionXml = commandXml.cloneMutableDeep();
            uiActionXml.setAttr("action", actionKey);

            // search for param with name='key', maybe it is a action-key
            AXml paramXml = commandXml.find("cs:param@name", "key");
            // The key is copied only when the param exists and has a value.
            if (paramXml != null && paramXml.getAttrObject("value") != null) {
                uiActionXml.setAttr("key", paramXml.getAttrObject("value"));
            }
        } else {
            // <other>
            if (commandXml.getAttr("action") == null) {
                // Any other element must carry an "action" attribute itself.
                logger.warning("Cannot create command. Action key missing.");
                return null;
            }
            // Used as is, without copying.
            uiActionXml = commandXml;
        }

        // The controller may return an existing instance or a new one for this XML.
        final UIAction uiAction = controller.getOrCreateUIActionInstance(uiActionXml);
        if (uiAction == null) {
            return null;
        }

        // A new action finishes its second init phase; an existing one is refreshed, so its
        // enabled state reflects current data.
        if (!uiAction.isInitialized()) {
            uiAction.initPhase2();
        } else {
            // in this case we must refresh
            uiAction.refresh();
        }

        // A disabled action produces no command.
        if (!uiAction.calculateEnabledState()) {
            logger.warning("UIAction " + uiAction + " is not enabled");
            return null;
        }
        // An action that supplies its own command runs asynchronously through it.
        final AsyncCommand command = uiAction.createCommand(commandXml);
        if (command != null) {
            logger.info("Execute (asynchronous) command on UIAction " + uiAction);
            return command;
        }
        logger.info("Execute UIAction " + uiAction);
        // emulate synchronous command
        return new AsyncCommand() {
            @Override
            public Object getResult() {
                return null;
            }

            @Override
            public void execute(AsyncCommandCallback callback) {
                // must be called on EDT
                CSSwingUtilities.checkOnEDTEx();

                // we must execute always actionPerformed of UIAction
                uiAction.actionPerformed(null);

                // with callback?
                if (callback != null) {
                    callback.commandFinished(this);
                }
            }
        };
    }

    /**
     * Get the localized text of the "OK" button.
     * @return the OK button text translated to the session's locale
     */
    public static final String getOkButtonText() {
        // Static, yet it reads the string through the current session's locale.
        return ApplicationSession.getSession().getLocalizedString("ok-button-text");
    }

    /**
     * Get the localized text of the "Cancel" button.
     * @return the Cancel button text translated to the session's locale
     */
    public static final String getCancelButtonText() {
        // Static, yet it reads the string through the current session's locale.
        return ApplicationSession.getSession().getLocalizedString("cancel-button-text");
    }

    /**
     * Unsupported here: every call throws.
     */
    public Transferable createAssetTransferable(AppWindowBase appWindow, AssetRef[] assets) {
        throw new UnsupportedOperationException();
    }

}
