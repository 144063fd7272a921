package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionController;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.filecache.FileCache3;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.misc.InsetsImageIcon;
import com.evtator.client.support.misc.ScaledImageIcon;
import com.evtator.client.support.protocol.evtator.Handler;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.serveractions.ServerActionHandler;
import com.evtator.client.support.serveractions.ServerActionManager;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.support.xpath.XPathFunctImplClient;
import com.evtator.client.support.xpath.XslExprImplClient;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.ClientDTOUtil;
import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Domain2;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.Role;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileURL;
import com.evtator.support.model.DataObject;
import com.evtator.support.rmi.RMIClientType;
import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Xml;
import com.evtator.support.xml.XmlElementFactory;
import com.evtator.support.xml.XsDateTime;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Abstract base class for applications in the evtator system.
 */
public abstract class AbstractApplication {

    public static final String ICONRES_ASSETTYPE = "assettype-";
    public static final String ICONRES_ASSETREL = "assetrel-";
    public static final String ICONRES_QUERYWINDOW = "querywindow-";
    
    public static final String FS_CONFIG = "config-runtime";
    
    public static final String CMD_LOCALIZED_STRINGS = "client.common.localized-strings";
    
    public static final String RES_LOCALIZED_STRINGS = "client.properties";
    
    public static final String EVTATOR_URL_PREFIX = "evtator:///service/";
    
    protected static final Logger staticLogger = Logger.getLogger(AbstractApplication.class.getName());
    /** Logger for general application messages */
    protected final Logger logger = Logger.getLogger(getClass().getName());
    
    /** FileBase objects for logging, preferences and hosts dirs */
    protected static FileBase loggingDir;
    protected static FileBase preferencesDir;
    protected static FileBase preferencesHostsDir;
    
    /** Generic Map to store properties that can be shared with other apps. */
    protected Map<String, Object> appProperties = new HashMap<String, Object>();
    
    /** admin mode feature */
    private boolean isAdminMode = false;
    private boolean useMasterHostsXml = false;
    
    /** Defines if experimental features should be enabled */
    private boolean isExperimentalMode = false;
    
    private boolean headless = false;


    protected ServerActionManager serverActionManager;

    protected ThreadSafeListeners<ApplicationListener> listenerList
            = new ThreadSafeListeners<ApplicationListener>("ApplicationListener");
    
    /** The instance of the running application.*/
    protected static AbstractApplication instance;

    /** Defines if shutdown is currently active */
    private boolean shutdown = false;

    /** Defines if forced shutdown is active */
    private boolean forceShutdown = false;

    protected Logger enabledStateLogger;

    protected DefaultAssetManager assetManager;

    protected CachedTablesManager cachedTablesManager;
    
    protected ApplicationDefManager appDefManager;
    
    private CustomURLClassLoader customClassLoader;
    
    private String[] commandLineArguments = new String[0];

    private final DefaultSelectionSet selections = new DefaultSelectionSet();
    
    /** HERE IS THE CENTRAL CONNECTION STATE OBSERVABLE
     *  Do not use any other mechanism to find out about the connection state, and do
     *  not use any other locations for the connection state in the client code. */ 
    private final ConnectionObservable connectionObservable = new ConnectionObservable();

    private final ThreadSafeListeners<UserPreferencesListener> userPrefListeners;

    private Properties localizedStrings;
    private Properties defaultLocalizedStrings;

    /**
     * A marker interface which indicates to the startup code that the application
     * requires the installation of a security manager and the enforcement of the
     * dispatch thread access check for Windows GUI classes.
     */
    public interface SecureApplication {
    }
    
    /**
     * An exception for unrecoverable initialization errors. 
     */
    public static class InitializationError extends Error {
        
        /**Standard constructor.*/
        InitializationError(String message) {
            super(message);
        }
        
        /**Standard constructor.*/
        InitializationError(String message, Throwable e) {
            super(message, e);
        }

    }
    
    /**Protected standard constructor.*/
    protected AbstractApplication() {
        this.userPrefListeners = new ThreadSafeListeners<UserPreferencesListener>("UserPreferencesListener");
        // common dto util implementation on client
        ClientDTOUtil.setImpl(new ClientDTOUtilImpl());
        addGlobalExprEvaluatorFunctions();
    }

    /**Secondary initialization method to be called by subclasses AFTER the internal fields are fully instantiated.*/
    protected void init(CustomURLClassLoader customClassLoader) {
        // Mac support is loaded by reflection so the class need not be on the classpath of other
        // platforms; a failure is only logged.
        if (AppEnvironment.isMacintosh()) {
            try {
                Class<?> c = Class.forName("com.evtator.macsupport.MacOSXSupport");
                Method method = c.getMethod("install");
                method.invoke(null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to install Mac OS X support");
            }
        }
        // Every element created through XmlElementFactory from here on is an AXml.
        XmlElementFactory.instance = new XmlElementFactory() {
            public Xml createElement(String qName) {
                return AXml.createElement(qName);
            }
        };
        this.customClassLoader = customClassLoader;
        initLocalizedStrings();
        // experimental mode
        final String experimentalMode = System.getProperty("evtator.experimental.mode", "false");
        // Only the exact string "true" turns experimental mode on, and setExperimentalMode ignores
        // it in secure mode.
        setExperimentalMode("true".equals(experimentalMode));
        
        this.enabledStateLogger = Logger.getLogger("__enabledstate");
        // This logger exists but is silenced until someone raises its level.
        enabledStateLogger.setLevel(Level.OFF);

        this.customClassLoader = customClassLoader;
    }

    /** Register the application specific URLStreamHandlerFactory. */
    protected void registerURLStreamHandlerFactory() {

        // The JVM allows this factory to be set only once; a second call throws an Error.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (protocol.equals("evtator")) {
                    return new Handler.EvtatorURLStreamHandler();
                } else {
                    // Returning null lets the JVM use its built-in handler for other protocols
                    // such as http or file.
                    return null;
                }
            }
        });

    }

    private void initLocalizedStrings() {
        try {
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            InputStream in = classLoader.getResourceAsStream(RES_LOCALIZED_STRINGS);
            if (in == null) {
                System.out.println("SEVERE: No localized strings found!");
                return;
            }

            defaultLocalizedStrings = new Properties();
            defaultLocalizedStrings.load(in);
            // The user file's values override the bundled defaults; keys it lacks fall back to
            // defaultLocalizedStrings.
            localizedStrings = new Properties(defaultLocalizedStrings);
            FileBase resFile = getPreferencesFolder().getChildFile(RES_LOCALIZED_STRINGS);
            // A missing preferences folder throws InitializationError, which is caught below,
            // leaving localizedStrings with the bundled values only.
            if (resFile.exists()) {
                in = new FileInputStream(resFile);
                localizedStrings.load(in);
            }
        } catch (Exception e) {
            System.out.println("SEVERE: Localized strings not found: " + e.getMessage());
        }
    }

    /** Register the passed instance as current application. */
    public void registerApplication(AbstractApplication instance) {
        _setInstance(instance);
    } 

    /** Sets the passed AbstractApplication as the singleton instance. */
    protected void _setInstance(AbstractApplication instance) {
        // A null instance is rejected, so an instance once set is never cleared this way.
        if (instance == null) {
            throw new IllegalStateException("Application instance is null");
        } else {
            AbstractApplication.instance = instance;
        }
    } 

    /** The singleton. */
    public static AbstractApplication getInstance() {
        return instance;
    } 

    /** @return The current client session. */
    public abstract ApplicationSession getSession();
    
    public boolean supportsVFS() {
        return true;
    }
    
    /** Returns the client's current selection */
    public final DefaultSelectionSet getSelections() {
        return selections;
    }

    /** The client command that can be used for server notifications. */
    public String getServerListenerCommandName() {
        return "client.common.refresh-events";
    }

    /** Adds a listener for server events of the given target. Does nothing by default. */
    public void addServerEventListener(String eventTarget, ServerEventListener listener) {
    }

    public void removeServerEventListener(String eventTarget, ServerEventListener listener) {
    }

    /** Returns the actions registry for this application. */
    public abstract ActiveActionsRegistry getActionsRegistry();

    /** Returns the connection observable instance. */
    public final ConnectionObservable getConnectionObservable() {
        return connectionObservable;
    }
    
//------------------------------------------------------------------------------------------------
// APPLICATION DEFINITION and CACHED TABLES
//------------------------------------------------------------------------------------------------

    /** Returns the cached tables manager. */
    public CachedTablesManager getCachedTablesManager() {
        return cachedTablesManager;
    }
    
    /** Stores the cached table manager for this application. */
    public void installCachedTablesManager(CachedTablesManager cachedTablesManager) {
        this.cachedTablesManager = cachedTablesManager;
    }
    
    /** Returns the global application definition manager. */
    public ApplicationDefManager getApplicationDefManager() {
        return appDefManager;
    }

    /**
     *  Register a DefaultAssetManager.
     */
    public void installAssetManager(DefaultAssetManager assetManager) {
        this.assetManager = assetManager;
    } 
    
    /** Returns the user preferences manager or null if not implemented. */
    public UserPreferencesManager getUserPreferencesManager() {
        return null;
    }

    /** Returns the current asset manager. */
    public DefaultAssetManager getAssetManager() {
        return assetManager;
    }
    
    /** Tries to access locked objects on server side. */
    public LockedObjects getLockedObjects() {
        return null;
    }

    /**
     * Return the local strings from the properties file.
     * @return the localized strings
     */
    public Properties getLocalizedStrings() {
        return localizedStrings;
    }

    /**
     * Return the localized strings from the <code>client.properties</code> resource.
     * @return the default localized strings
     */
    public Properties getDefaultLocalizedStrings() {
        return defaultLocalizedStrings;
    }

    /** Returns the version number; subclasses override this. */
    public String getVersion() {
        return "?.?.?";
    }

    /**@return type of client*/
    public RMIClientType getClientType() {
        return RMIClientType.GENERIC;
    }
    
    /**@return client type name. per default same as {@link #getClientType()}.{@link RMIClientType#getName()} */
    public String getClientName() {
        return getClientType().getName();
    }
    
    /**@return user visible client name */
    public String getClientUIName() {
        return getClientName();
    }

    public String getBuildDate() {
        return "??.??.????";
    }
    
    /** Internal implementation of isAdminMode. */
    protected boolean isAdminModeI() {
        return isAdminMode;
    }
    
    /** Set if admin mode feature is active. This feature is not for the production stage!
     * Ignored in secure mode. */
    public void setAdminMode(boolean isAdminMode) {
        if (AppEnvironment.isSecureMode()) {
            return;
        }
        this.isAdminMode = isAdminMode;
        logger.info("Setting admin mode to: " + isAdminMode);
    }

    protected boolean isExperimentalModeI() {
        return isExperimentalMode;
    }
    
    /** Set if experimental features are active. This feature is not for the production stage!
     * Ignored in secure mode. */
    public void setExperimentalMode(boolean isExperimentalMode) {
        if (AppEnvironment.isSecureMode()) {
            return;
        }
        this.isExperimentalMode = isExperimentalMode;
    }

    public void setLocale(Locale locale) {
        
    }
    
    public void setHeadless(boolean headless) {
        this.headless = headless;
    }
    
    boolean isHeadlessI() {
        return headless;
    }

    public boolean isServer() {
        return false;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Return the supported client languages.
     * @param appSession the application session
     * @return the list of supported languages
     */
    public List<LanguageDef> getSupportedClientLanguages(ApplicationSession appSession) {
        return getSupportedLanguages(appSession, "client_locale");
    }

    /**
     * Return the supported client languages.
     * @param appSession the application session
     * @param langDefAttr the language definition attribute
     * @return the list of supported languages
     */
    private List<LanguageDef> getSupportedLanguages(ApplicationSession appSession, String langDefAttr) {
        final Set<String> localeStrSet = new HashSet<String>();
        final List<LanguageDef> languageList = new ArrayList<LanguageDef>();
        // Offline or without cached tables the list is empty, never null.
        if (appSession != null && appSession.isOnline() && appSession.getCachedTables() != null) {
            final CachedTable<LanguageDef> languageDefTable = appSession
                    .getCachedTables().getTable(LanguageDef.class);
            for (LanguageDef languageDef: languageDefTable.getRecords()) {
                final String localeStr = languageDef.xml().getAttr(langDefAttr);
                // Languages with no attribute are skipped, and only the first language per locale
                // string is kept.
                if (localeStr != null && !localeStrSet.contains(localeStr)) {
                    languageList.add(languageDef);
                    localeStrSet.add(localeStr);
                }
            }
        }
        return languageList;
    }

    /**
     * Return the default locale setting from the server.
     * @return the locale
     */
    public Locale getServerDefaultLocale() {
        return null;
    }
    
    /**Fetches all received server events, if this option is available. For example, if time based fetch modes are available.*/
    public static void fetchServerEventsNow() {
        // Throws NullPointerException if no instance has been registered.
        getInstance().doFetchServerEventsNow();
    }

    public void setLocalizedStrings(Properties localizedStrings) {

    }

    /**Fetches all received server events, if this option is available. For example, if time based fetch modes are available.*/
    protected void doFetchServerEventsNow() {}

    /** Test if the action has to be confirmed by a dialog, i.e. the modifier 0x200 for suppressing dialogs is not set.
     * @param modifiers event modifiers
     * @return True if the action shall be confirmed
     */
    public static boolean doConfirmAction(int modifiers) {
        // Bit 0x200 in the event modifiers suppresses confirmation dialogs.
        boolean suppressDialogs = (modifiers & 0x200) != 0;
        return !suppressDialogs;
    }

    /**
     * Quit this application.
     * Fires the {@link ApplicationListener appPrepareQuit()} event (unless forced), then the
     * {@link ApplicationListener appWillQuit()} and finally the {@link ApplicationListener appQuit()} event,
     * and, optionally, then exits the virtual machine.
     * @param force Force to quit the application, e. g. caused by connection lost.
     * @param doExit If true quit/exit the application, otherwise no call to System.exit()
     * @return Return true if application is quit or will quit, otherwise return false.
     */
    public boolean quitApplication(boolean force, boolean doExit) {
        QuitRunner quitRunner = new QuitRunner(force, doExit);
        return quitRunner.execute();
    }
    
    /**
     * A helper class to run the quit sequence on the event dispatch thread of the GUI
     * (unless headless).
     */
    private final class QuitRunner implements Runnable {
        
        private boolean result;
        private final boolean force;
        private final boolean doExit;
        
        QuitRunner(boolean force, boolean doExit) {
            this.force = force;
            this.doExit = doExit;
        }
        
        public boolean execute() {
            if (AppEnvironment.isHeadless() || SwingUtilities.isEventDispatchThread()) {
                run();
            } else {
                try {
                    // If invokeAndWait fails or is interrupted, result keeps its default false.
                    SwingUtilities.invokeAndWait(this);
                } catch (Throwable ex) {
                    // NOP
                }
            }
            return result;
        }
        
        public void run() {
            result = doQuit(force, doExit);
        }
        
        private boolean doQuit(boolean force, boolean doExit) {
            logger.warning("Application shutdown requested (force=" + force + ")");
            // setShutdown returns false when a shutdown is already running, so a second request
            // returns true at once without firing any events.
            if (!setShutdown(true, force)) {
                return true;
            }
            try {
                if (!iDoQuit(force)) {
                    // Clears the flag so a later quit request can run the whole sequence again;
                    // forceShutdown keeps its last value.
                    setShutdown(false, false);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "exception during shutdown", e);
            }
            if (doExit) {
                System.exit(0);
            }
            return true;
        }
        
        private boolean iDoQuit(boolean force) {
            logger.warning("Application shutdown - start");

            // A forced quit skips appPrepareQuit, so listeners cannot veto it; the first listener
            // returning false stops the rest being asked.
            if (!force) {
                if (!firePrepareQuit()) {
                    return false;
                }
            }

            fireWillQuit();
            
            // With force, a false result from quit() is ignored and appQuit is still fired.
            if (!quit(force) && !force) {
                return false;
            }
            
            fireQuit();
            logger.warning("Application shutdown - finished");
            return true;
        }
        
    }

    /**
     * Optional callback on quit if an application wants to abort the quit
     * sequence by returning false. Returns true by default.
     *
     * @param force if the quit should be executed forced; in this case the result is ignored
     * @return When returning true, the sequence is continued and {@link ApplicationListener#appQuit quit()} is called.
     *   When returning false and not forced, the quit sequence is aborted.
     */
    protected boolean quit(boolean force) {
        return true;
    }

    /** Internal implementation of isShutdown() */
    protected synchronized boolean isShutdownI() {
        return shutdown;
    }

    /** Internal implementation of isForceShutdown() */
    protected synchronized boolean isForceShutdownI() {
        return forceShutdown;
    }

    /** Set the shutdown status */
    private synchronized boolean setShutdown(boolean shutdownActive, boolean isForce) {
        // Passing false only resets shutdown and always returns true; true returns false if a
        // shutdown is already active.
        if (!shutdownActive) {
            // allow to restart a dialog
            shutdown = false;
        } else if (shutdown) {
            return false;
        } else {
            shutdown = true;
            forceShutdown = isForce;
        }
        return true;
    }

    /**
     * Add a shutdown listener which needs pre/post operations for the application quit sequence.
     * @param listener ApplicationListener instance
     */
    public void addListener(ApplicationListener listener) {
        listenerList.addListener(listener);
    }

    /**
     * Remove a registered application listener from list.
     * @param listener ApplicationListener instance
     */
    public void removeListener(ApplicationListener listener) {
        listenerList.removeListener(listener);
    }

    /** Fire prepare shutdown event. */
    private boolean firePrepareQuit() {
        logger.fine("firePrepareQuit");
        Iterator<ApplicationListener > iter = listenerList.iterator();
        while (iter.hasNext()) {
            if (!iter.next().appPrepareQuit()) {
                return false;
            }
        }
        return true;
    }

    /** Fire will shutdown event. */
    private void fireWillQuit() {
        // The log text says "fireQuit" although this fires appWillQuit.
        logger.fine("fireQuit");
        Iterator<ApplicationListener > iter = listenerList.iterator();
        while (iter.hasNext()) {
            iter.next().appWillQuit();
        }
    }

    /** Fire shutdown event. */
    private void fireQuit() {
        logger.fine("fireQuit");
        Iterator<ApplicationListener > iter = listenerList.iterator();
        while (iter.hasNext()) {
            iter.next().appQuit();
        }
    }

    /**
     * Return the command needed to access the client GUI dialogs from server.
     * @return The Command string.
     */
    public abstract String getDialogsCommand();

    /**
     * Return the resource identifier to check the dialogs.
     * @return The resource string.
     */
    public abstract String getDialogsResource();

    /**
     * Return the command needed to access client tables, e. g. asset states, hint types, etc.
     * @return The Command string.
     */
    public abstract String getTablesCommand();

    /**
     * Return the command needed to access client preferences.
     */
    public abstract String getClientPreferencesCommand();

    /**
     * Return the command needed to access the client application definition from server.
     * @return The Command string.
     */
    public abstract String getAppDefCommand();
    
    /**
     * Return the resource identifier of the client application definition.
     * @return The resource string.
     */
    public abstract String getAppDefResource();
    
    /**
     * Return the command needed to fetch the client actions from server.
     * @return The Command string.
     */
    public abstract String getListServerActionsCommand();
    
    /**
     * Return the command needed to fetch the localized strings from server.
     * @return The Command string.
     */
    public String getLocalizedStringsCommand() {
        return CMD_LOCALIZED_STRINGS;
    }

    /** Return the app's standard icon map, with at least the standard (non-Bright) icons keys defined */
    public abstract Map<String, IconSet> getIconMap();

    /** Return the app's Bright icon map, with at least the Bright icons keys defined */
    public abstract Map<String, IconSet> getBrightIconMap();
    
    /**
     * Obtain an icon from the given map.
     * @param iconMap the icon map to search, typically getIconMap or getBrightIconMap
     * @param key the icon's key
     * @return The assosiated icon (or null if not found).
     */
    public static Icon getIcon(final Map<String,IconSet> iconMap, final String key) {
        return getIcon(iconMap, key, -1);
    }
    
    /**
     * Obtain an icon from the given map.
     * @param iconMap the icon map to search, typically getIconMap or getBrightIconMap
     * @param key the icon's key
     * @param targetHeight target icon height
     * @return The assosiated icon (or null if not found).
     */
    public static Icon getIcon(final Map<String,IconSet> iconMap, final String key, final int targetHeight) {
        IconSet is = iconMap.get(key);
        // An unknown key gives null so callers can fall back to a default icon.
        if (is == null) {
            return null;
        }
        return is.getIcon(targetHeight);
    }


    /** Obtain the icon for the given object, using the default background (bright if dark L&F)*/
    public Icon getIcon(final Object obj, final Icon dfltIcon) {
        return getIcon(obj, dfltIcon, Colors.isDarkLookAndFeel(), -1);
    }

    /** Obtain the icon for the given object*/
    public Icon getIcon(final Object obj, final Icon dfltIcon, final boolean useBrightIcon) {
        return getIcon(obj, dfltIcon, useBrightIcon, -1);
    }

    /** Obtain the icon for the given object.
     * @param obj the object to get the icon for, typically an icon key, an Asset, an AssetRef or an AssetRel
     * @param dfltIcon icon to display when the object cannot be identified, or null
     * @param useBrightIcon true if the "Bright" version of icons shall be used
     * @param height target height of the icon or -1 to retrieve default size icon
     */
    public Icon getIcon(final Object obj, final Icon dfltIcon, final boolean useBrightIcon, final int height) {
        if (obj == null) {
            return dfltIcon;
        }
        // Asset icons ignore this map and height; they come from the session.
        final Map<String,IconSet> iconMap = (useBrightIcon ? getBrightIconMap() : getIconMap());
        Icon icon = null;
        if (obj instanceof String) { 
            icon = getIcon(iconMap, (String)obj, height);
        } else if (obj instanceof Asset || obj instanceof AssetRef) {
            final Asset asset;
            if (obj instanceof Asset) {
                asset = (Asset)obj;
            } else {
                asset = ((AssetRef)obj).getAsset();
            }
            icon = getAssetIcon(asset, useBrightIcon);
        } else if (obj instanceof AssetRel<?>) {
            AssetRel<?> assetRel = (AssetRel<?>)obj;
            // Relation icons use the key "assetrel-" followed by the relation type's database
            // value.
            final String key = ICONRES_ASSETREL + assetRel.getType().getDBValue();
            icon = getIcon(iconMap, key, height);
        }

        if (icon == null) {
            // A warning is logged only when a default icon is used; with a null default, a miss
            // stays silent.
            if (dfltIcon != null) {
                logger.warning("No icon found for: " + obj + " - using default icon");
            }
            icon = dfltIcon;
        }
        return icon;
    }

    /** Constructs the name of the Bright version of {@code iconRes} by inserting "-Bright"
     *  before the file extension.
     * @return the resource name or null if {@code iconRes} has no file extension */
    protected static String brightIconRes(String iconRes) {
        // The last dot is used, e.g. "icons/a.b.png" becomes "icons/a.b-Bright.png"; a dot at
        // index 0 gives "-Bright" followed by the whole name.
        final int idx = iconRes.lastIndexOf('.');
        if (idx >= 0) {
            return iconRes.substring(0, idx) + "-Bright" + iconRes.substring(idx);
        }
        return null;
    }

    /** Obtain the icon for the given object, using a default icon if no icon is found,
     * and using the default background (bright if dark L&F)*/
    public Icon getIcon(Object obj) {
        return getIcon(obj, getUnknownIcon());
    }

    /** Obtain the icon for the given object, using a default icon if no icon is found*/
    public Icon getIcon(Object obj, boolean useBrightIcon) {
        return getIcon(obj, getUnknownIcon(), useBrightIcon);
    }

    /** Obtain the icon for the given object, using a default icon if no icon is found
     * @param size target size of the icon or -1 to retrieve default size icon*/
    public Icon getIcon(Object obj, int size) {
        return getIcon(obj, getUnknownIcon(), Colors.isDarkLookAndFeel(), size);
    }

    /** Obtain the icon for the given object, using no icon if no icon is found,
     * and using the default background (bright if dark L&F)*/
    public Icon getIconNoDefault(Object obj) {
        return getIcon(obj, null);
    }
    
    /** An empty default icon. */
    private static final Icon emptyIcon = new Icon() {
        
        @Override
        public int getIconHeight() {
            return 16;
        }
        
        @Override
        public int getIconWidth() {
            return 16;
        }
        
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            
        }
    };

    private static Icon getUnknownIconInit() {
        final URL resURL = AbstractApplication.class.getResource("icons/Unknown-16.png");
        // Falls back to a blank 16x16 icon so UNKNOWNICON is never null.
        if (resURL == null) {
            return emptyIcon;
        }
        return new ImageIcon(resURL);
    }

    private static final Icon UNKNOWNICON = getUnknownIconInit();
    
    /**
     * Return the uknown icon.
     * @return the uknown icon
     */
    public Icon getUnknownIcon() {
        return UNKNOWNICON;
    }
    
    /**
     * Obtain the icon for the given asset, based on its type.
     * @param asset asset to get icon for
     * @param useBrightIcon true to use a bright icon for the given asset
     * @return icon
     */
    public Icon getAssetIcon(Asset asset, boolean useBrightIcon) {
        return getSession().getAssetIcon(asset, useBrightIcon);
    }
    
    /**
     * Get the icon image for the given object.
     * The default implementation can only handle icons that are instances of {@link ImageIcon} or {@link ScaledImageIcon}.
     * Subclasses may add further supported icon types.
     * @param obj object to get icon image for
     * @return icon image, or null if the given object has no icon or the icon cannot be turned into an image
     */
    public Image getIconImage(Object obj) {
        final Icon icon = getIcon(obj);
        if (icon instanceof ImageIcon) {
            return ((ImageIcon)icon).getImage();
        }
        if (icon instanceof ScaledImageIcon) {
            return ((ScaledImageIcon)icon).getImage();
        }
        // A null icon also reaches this path and is logged as "null".
        logger.warning("Cannot get icon image (unsupported icon type "
                + (icon != null ? icon.getClass().getName() : "null"));
        return null;
    }

    /**Returns class loader that can load custom libraries.
     */
    public CustomURLClassLoader getCustomURLClassLoader() {
        return customClassLoader;
    }

    /**@return arguments that had been passed to main(). */
    public String[] getCommandLineArguments() {
        return commandLineArguments;
    }
    
    /**Saves command line arguments passed to main().*/
    public void setCommandLineArguments(String[] commandLineArguments) {
        this.commandLineArguments = commandLineArguments;
    }
    
    /**
     * Automatically load all additional Java libraries in the evtator-client's "customlib".<br>
     * The folder is a sub-folder of the evtator-client's current working directory.
     */
    public static void loadCustomLibs(CustomURLClassLoader cl) throws MalformedURLException {
        final File homeDir = new File(System.getProperty("user.dir", ".")); 
        final File libDir = new File(homeDir, "customlib");
        
        // listFiles returns null when "customlib" is missing or not a folder, which is treated as
        // having no libraries.
        final File[] libFiles = libDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The name check ignores case, so "LIB.JAR" is accepted too.
                name = name.toLowerCase();
                return name.endsWith(".jar") || name.endsWith(".zip");
            }
        });
        if (libFiles == null) {
            return;
        }
        for (File libFile : libFiles) {
            URL libUrl = libFile.toURI().toURL();
            cl.addURL(libUrl);
        }
    }
    
    /**
     * Returns the local folder which either shall to be used to access preferences.
     * The returned folder is accessible to this user (given that it actually was properly created).
     * @exception Error Preferences folder is not resolved yet
     */
    public static FileBase getPreferencesFolder() {
        if (preferencesDir == null) {
            // Throws until resolvePreferencesFolder has run.
            throw new InitializationError("preferences directory not yet set");
        }
        return preferencesDir;
    }
    
    /**
     * Returns the local logging folder which either shall to be used to access log files.
     * The returned folder is accessible to this user.
     * @return preferences folder, if logging folder set by system property is not available
     * @exception Error Neither logging folder nor preferences folder is resolved yet
     */
    public static FileBase getLoggingFolder() {
        if (loggingDir == null) {
            // Without evtator.logging.dir, logs go to the preferences folder.
            return getPreferencesFolder();
        }
        return loggingDir;
    }
    
    /**
     * Return Working Directory (Current Directory)
     * @return working directory, or null
     */
    public static FileBase getWorkingDirectory(){
    	final String userDir = System.getProperty("user.dir");
    	if(userDir == null || userDir.length() == 0){
    		return null;
    	}else{
    		return ClientFileFactory.getInstance().toFileBase(new File(userDir));
    	}
    }
    
    /**
     * Returns the local folder which either shall to be used to access host specific files.
     * The returned folder is accessible to this user.
     * @exception Error Hosts folder is not resolved yet
     */
    public static FileBase getPreferencesHostsFolder() {
        if (preferencesHostsDir == null) {
            throw new InitializationError("preferences hosts directory not yet set");
        }
        return preferencesHostsDir;
    }
    
    /**
     * Reads system properties to determine the preferences and logging folders.
     * In case evtator.preferences.dir is not defined, a default directory
     * in the user's home will be used.
     * @exception Error cannot set preferences folder
     */
    public static void resolvePreferencesFolder() {
        try {
            resolvePreferencesFolderI();
            System.out.println("Using preferences folder: " + preferencesDir.getPath());
            
            resolveLoggingFolderI();
            System.out.println("Using logging folder: " + getLoggingFolder().getPath());
        } catch (Error e) {
            System.err.println("Cannot resolve preferences folder: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (RuntimeException e) {
            System.err.println("Cannot resolve preferences folder: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Normal resolution and setting of preferences folder.
     * @exception Error preferences folder not resolved yet
     */
    private static void resolvePreferencesFolderI() {
        final String userHome = System.getProperty("user.home");
        String prefDirStr = System.getProperty("evtator.preferences.dir");
        System.out.println("java.version=" + System.getProperty("java.version"));
        System.out.println("evtator.preferences.dir=" + prefDirStr);
        System.out.println("user.home=" + userHome);
        System.out.println("user.dir (working directory)=" + System.getProperty("user.dir"));
        System.out.println("evtator.client.version=" + System.getProperty("evtator.client.version"));

        final File workingDir = new File(System.getProperty("user.dir", "."));
        if (prefDirStr == null) {
            final String osName = System.getProperty("os.name");
            staticLogger.finer("Using system properties to define local config folder: os.name=" + osName + ", user.home=" + userHome);
            final String subfolder = "evtator/v4";
            String folderName = "." + subfolder;
            // Windows gets "evtator/v4" in the home folder, Mac
            // "Library/Preferences/evtator/v4", and others the hidden ".evtator/v4".
            if (osName != null && osName.startsWith("Windows")) {
                folderName = subfolder;
            } else if (osName != null && osName.startsWith("Mac")) {
                folderName = "Library/Preferences/" + subfolder;
            }
            File userHomeFile = new File(userHome);
            FileBase configFolder = ClientFileFactory.getInstance().toFileBase(new File(userHomeFile, folderName));
            if (!configFolder.exists()) {
                staticLogger.fine("create new folder '" + configFolder.getAbsolutePath() + "'");
                boolean ret = configFolder.mkdirs();
                if (!ret) {
                    throw new InitializationError("Can't create folder (" + configFolder.getAbsolutePath() + ")");
                }
            } else if (!configFolder.isDirectory()) {
                throw new InitializationError("Preferences directory (" + configFolder.getAbsolutePath() + ") is not a directory");
            }
            preferencesDir = configFolder;
            staticLogger.info("using preferences dir: " + preferencesDir);

            resolvePreferencesHostsFolder();
            return;
        }
        
        try {
            // Check if evtator.preferences.dir parameter contains variable for user home folder
            if (prefDirStr.contains("$USER_HOME") && userHome != null) {
                prefDirStr = prefDirStr.replace("$USER_HOME", userHome);
            }
            // Relative paths are resolved against the working directory, not user.home.
            preferencesDir = resolveFile(workingDir, prefDirStr);
            if (!preferencesDir.exists()) {
                preferencesDir.makeDirs();
            }
            if (!preferencesDir.isDirectory()) {
                throw new InitializationError("preferences dir is not a directory: " + preferencesDir);
            }
            staticLogger.info("using preferences dir: " + preferencesDir);
            resolvePreferencesHostsFolder();
        } catch (MalformedURLException e) {
            throw new InitializationError("Illegal url for preferences dir: " + prefDirStr, e);
        } catch (IOException e) {
            throw new InitializationError("Cannot resolve or create preferences dir: " + prefDirStr, e);
        }
    }
    
    /**
     * Sets logging folder from the system property evtator.logging.dir, if defined.
     * @exception Error logging folder cannot be resolved or created
     */
    public static void resolveLoggingFolderI() {
        String loggingDirStr = null;
        try {
            loggingDirStr = System.getProperty("evtator.logging.dir");
        } catch (Exception e) {
            staticLogger.log(Level.INFO, "Unable to get property evtator.logging.dir", e);
        }
        System.out.println("evtator.logging.dir=" + loggingDirStr);
        if (loggingDirStr == null) {
            return;
        }
        
        try {
            final File workingDir = new File(System.getProperty("user.dir", "."));
            loggingDir = resolveFile(workingDir, loggingDirStr);
            if (!loggingDir.exists()) {
                loggingDir.makeDirs();
            }
            if (!loggingDir.isDirectory()) {
                throw new InitializationError("logging dir is not a directory: " + loggingDir);
            }
            staticLogger.info("using logging dir: " + loggingDir);
        } catch (MalformedURLException e) {
            throw new InitializationError("Illegal url for logging dir: " + loggingDirStr, e);
        } catch (IOException e) {
            throw new InitializationError("Cannot resolve or create logging dir: " + loggingDirStr, e);
        }
    }

    /**
     * Resolve and create the folder for host specific files inside the preferences folder.
     */ 
    public static void resolvePreferencesHostsFolder() {
        // determine host folder name depending on os
        String hostsFolderName = ".hosts";
        final String osName = System.getProperty("os.name");
        // Windows and Mac use a visible "hosts" folder, others a hidden ".hosts".
        if (osName != null && (osName.startsWith("Windows") || osName.startsWith("Mac"))) {
            hostsFolderName = "hosts";
        }

        // create directory (for host files)
        FileBase hostsFolder = ClientFileFactory.getInstance().toFileBase(new File(getPreferencesFolder().getAbsoluteFile(), 
                                                                                   hostsFolderName));

        if (!hostsFolder.exists()) {
            staticLogger.fine("create new folder '" + hostsFolder.getAbsolutePath() + "'");
            // mkdir, not mkdirs: the preferences folder must already exist.
            boolean ret = hostsFolder.mkdir();
            if (!ret) {
                throw new InitializationError("Can't create folder (" + hostsFolder.getAbsolutePath() + ")");
            }
        } else if (!hostsFolder.isDirectory()) {
            throw new InitializationError("Preferences directory (" + hostsFolder.getAbsolutePath() + ") is not a directory");
        }

        preferencesHostsDir = hostsFolder;
        staticLogger.info("using preferences hosts dir: " + preferencesHostsDir);
    }

    public static FileBase getPreferencesHostsServerFolder(String serverName) {
        // Resolving here needs preferencesDir set, otherwise it throws InitializationError.
        if (preferencesHostsDir == null) {
            resolvePreferencesHostsFolder();
        }

        // Characters invalid in Windows file names become '_', then the name is trimmed, e.g.
        // "srv:8080 " becomes "srv_8080".
        serverName = createValidFilename(serverName); // make sure we don't use invalid windows filename chars
        FileBase resFile = ClientFileFactory.getInstance().toFileBase(new File(getPreferencesHostsFolder().getAbsoluteFile(), 
                                                                               serverName));

        if (!resFile.exists()) {
            staticLogger.fine("create new folder '" + resFile.getAbsolutePath() + "'");
            boolean ret = resFile.mkdir();
            if (!ret) {
                throw new InitializationError("Can't create folder (" + resFile.getAbsolutePath() + ")");
            }
        } else if (!resFile.isDirectory()) {
            throw new InitializationError("Preferences directory (" + resFile.getAbsolutePath() + ") is not a directory");
        }

        return resFile;
    }
    
    /**Resolves given file name against {@code contextDir}.
     * @exception IOException at least something like SecurityException*/
    private static FileBase resolveFile(File contextDir, String filePathOrUrl) throws MalformedURLException, IOException {
        
        // Plain paths are turned into file URLs first so the two-argument FileURL can resolve them
        // relative to contextDir.
        if (!filePathOrUrl.startsWith("file:")) {
            filePathOrUrl = new FileURL(filePathOrUrl).toString();
        }
        final FileURL fileUrl = new FileURL(new FileURL(contextDir), filePathOrUrl); 
        // The canonical file removes "." and ".." parts and resolves symbolic links.
        return ClientFileFactory.getInstance().toFileBase(fileUrl.getCanonicalFile());
    }
    
    /**
     * Obtain and return the resource identified by <code>resourceName</code>.
     * This file is extracted from the classpath to the local prefs dir.
     * If the file already exists, it simply will be returned.
     * @param resourceName the name of the resource to get.
     * @return the file identified by the passed names (never null).
     */ 
    public FileBase getResource(String resourceName) {
        logger.finer("Get resource: " + resourceName);
        
        // find file in local prefs
        FileBase resFile = getPreferencesFolder().getChildFile(resourceName); 
        logger.finer("Resource local file name: " + resFile.getAbsolutePath());
        // An existing local copy is never overwritten by the classpath version.
        if (!resFile.exists()) {
            // not in local prefs, extract from classpath
            copyResource(resFile, resourceName);
        }
        return resFile;
    }
    
    /**
     * Check if a master resource exists in default resource directories, i.e. /usr/share (Linux),
     * /Library/Preferences (Mac), All Users (Windows XP), Public (other Windows)
     * @param resourceName resource name to look for in master resource directories
     * @return File object if master resource was found, otherwise null
     * @note When a master resource file was found, user cannot overwrite these settings in his local prefs directory
     */
    public File getMasterResource(String resourceName) {
        logger.info("Check for master resource file: " + resourceName);
        String osName = System.getProperty("os.name").toLowerCase();
        File masterResFile = new File(System.getProperty("user.home"));
        String masterFileWin = "evtator\\" +  resourceName;
        String masterFileUnix = "evtator/" + resourceName;
        try {
            if (AppEnvironment.isWindows()) {
                // On XP the file is looked up under "All Users" next to the user's home folder;
                // other Windows versions use "Public".
                if (osName.contains("xp")) {
                    masterResFile = masterResFile.getParentFile();
                    masterResFile = new File(masterResFile.getAbsolutePath() + "\\All Users\\" + masterFileWin);
                } else if (osName.contains("vista") || osName.contains("windows")) {
                    masterResFile = masterResFile.getParentFile();
                    masterResFile = new File(masterResFile.getAbsolutePath() + "\\Public\\" + masterFileWin);
                }
            } else if (AppEnvironment.isMacintosh()) {
                masterResFile = new File("/Library/Preferences/" + masterFileUnix);
            } else if (osName.contains("linux")) {
                masterResFile = new File("/usr/share/" + masterFileUnix);
            }
            // A hit sets useMasterHostsXml for the whole application, whatever resource was asked
            // for.
            if (masterResFile.exists() && masterResFile.isFile() && masterResFile.getAbsolutePath().contains(resourceName)) {
                logger.info("Master resource " + resourceName + " found at " + masterResFile.getAbsolutePath() + ", no user definitions for this file possible!");
                useMasterHostsXml = true;
                return masterResFile;
            } else {
                logger.finest("No master resource for " + resourceName + " found at: " + masterResFile.getAbsolutePath());
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error checking for master resource: ", e);
            return null;
        }
    }
    
    /**
     * Checks the given file name for invalid chars and replaces them in case
     * @param name file name
     * @return valid file name
     */
    private static String createValidFilename(String name) {
        char[] chars = name.toCharArray();
        boolean replaced = false;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // check for invalid windows chars in filenames
            if ("/\\?\":<>*|".indexOf(c) >= 0) {
                chars[i] = '_';
                replaced = true;
            }
        }
        return (replaced ? String.valueOf(chars) : name).trim();
    }
    
    /**
     * Obtain and return the host specific resource identified by <code>resourceName</code>.
     * This file is extracted from the classpath to the host specific local prefs dir.
     * If the file already exists, it simply will be returned.
     * @param resourceName the name of the resource to get.
     * @param serverName the servername to get host specific resources.
     * @return the file identified by the passed names, or null if no server name is given.
     */ 
    public FileBase getHostsResource(String resourceName, String serverName) {
        logger.finer("Get host resource: " + resourceName);

        // getPreferencesHostsFolder throws before it could return null, so only a null serverName
        // leads to null here.
        if (getPreferencesHostsFolder() == null || getPreferencesHostsFolder().getAbsoluteFile() == null || serverName == null) {
            return null; // no database or host
        }

        serverName = createValidFilename(serverName); // make sure we don't use invalid windows filename chars
        FileBase resFile = ClientFileFactory.getInstance().toFileBase(new File(getPreferencesHostsFolder().getAbsoluteFile(), 
                                                                               serverName));

        if (!resFile.exists()) {
            staticLogger.fine("create new folder '" + resFile.getAbsolutePath() + "'");
            boolean ret = resFile.mkdir();
            if (!ret) {
                throw new InitializationError("Can't create folder (" + resFile.getAbsolutePath() + ")");
            }
        } else if (!resFile.isDirectory()) {
            throw new InitializationError("Preferences directory (" + resFile.getAbsolutePath() + ") is not a directory");
        }

        resFile = resFile.getChildFile(resourceName);
        logger.finer("Resource local file name: " + resFile.getAbsolutePath());
        if (!resFile.exists()) {
            // not in local prefs, extract from classpath
            copyResource(resFile, resourceName);
        } 
        return resFile;
    }
    
    /**
     * Get file name for user resource. 
     * @param resourceName the name of the resource to get
     * @return the path and filename for user resources directory
     */
    public abstract String getUserResourceName(String resourceName);

    /**Copies the given resource to local prefs. Logs the result.*/
    private static void copyResource(FileBase localFile, String resName) {
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        final InputStream is = classLoader.getResourceAsStream(resName);
        // A resource missing from the classpath leaves no local file, so callers get a file that
        // may not exist.
        if (is == null) {
            staticLogger.fine("Couldn't find resource '" + resName + "' in classpath.");
            return;
        }
        
        try {
            // Copies as text in the platform default charset, so binary resources or a differing
            // encoding may change bytes; streams are not closed if an exception occurs.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            BufferedWriter out = new BufferedWriter(new FileWriter(localFile));
            
            final int bufSize = 32 * 1024;
            char[] cc = new char[bufSize];
            int size = in.read(cc);
            while (size > -1) {
                out.write(cc, 0, size);
                size = in.read(cc);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            staticLogger.log(Level.INFO, "Error copying resource: ", e);
            return;
        }

        staticLogger.finer("Copied resource '" + resName + "' to local destination: " + localFile.getAbsolutePath());
    }

    /** setup open server logging */
    public abstract void setupServerLogging(ApplicationSession appSession, String logLevelStr);
    
    /** Returns the server log level as string */
    public abstract String getServerLogginLevelStr();

    /** Returns the FileCache2 of this session.
     * @return FileCache2 or null if not yet created
     */
    public abstract FileCache2 getFileCache2();
    
    /** Returns the FileCache3 of this session.
     * @return FileCache3 or null if not yet created or not implemented
     */
    public FileCache3 getFileCache3() {
        return null;
    }

    protected void closeFileCache3() {
        
    }
    
    /** Resets the FileCache3 of this session.
     * @return FileCache3 or null if not yet created or not implemented
     */
    public FileCache3 resetFileCache3() {
        return null;
    }
    
    /** Resets the FileCache of this session.
     * @return FileCache2 or null if not yet created
     */
    public FileCache2 resetFileCache2() {
        return null;
    }
    
    /** Returns the image cache of this session. */
    public abstract ImageCache getImageCache();

    /** Returns the FileCache2 of this session or null if not possible.
     * @param serverName the server name to create server cache
     * @param isOnline true, if FileCache server access is possible 
     * @exception InitializationError problem creating the FileCache
     */
    protected FileCache2 createFileCache2(String serverName, boolean isOnline) {
        FileBase cacheDir = null;
        if (serverName != null) {
            cacheDir = ClientFileFactory.getInstance().toFileBase(new File(getPreferencesHostsServerFolder(serverName), "filecache"));
            
            // An old cache format is deleted in full before use.
            if (!isCurrentFileCacheDirVersion(cacheDir)) {
                cacheDir.deleteAll();
            }
            return new FileCache2(cacheDir);
        } else {
            logger.warning("No database or host name detected, cannot create filecache!");
        }
        return null;
    }
    
    /** Returns the FileCache3 of this session or null if not possible.
     * @param serverName the server name to create server cache
     * @exception InitializationError problem creating the FileCache
     */
    protected FileCache3 createFileCache3(String serverName) {
        FileBase hostsFolder = null;
        if (serverName != null) {
            hostsFolder = getPreferencesHostsServerFolder(serverName);
            FileCache3 cache = new FileCache3(hostsFolder);
            cache.open();
            return cache;
        } else {
            logger.warning("No database or host name detected, cannot create filecache!");
        }
        return null;
    }
    
    /**
     * Check existing file cache directory for the current version of filecache2 version.
     * If version is not compatible, the whole cache will be deleted, so version specific
     * changes in the cache structures would fail.
     * @param cacheDir cache directory
     * @return true, if filecache2 directory matches current filecache2 format
     */
    protected boolean isCurrentFileCacheDirVersion(FileBase cacheDir) {
        if (!cacheDir.exists()) {
            // A missing folder counts as current, because the cache will be created fresh.
            return true;
        } else {
            try {
                final CXml infoXml = CXmlUtil.parse(cacheDir.getChildFile("info.xml"));
                final String version = infoXml.getAttr("version");
                // Any version other than exactly "4.2-0", or an unreadable info.xml, causes the
                // cache to be deleted.
                return "4.2-0".equals(version);
            } catch (Exception e) {
                logger.warning("Could not read file cache info file. Assume invalid file cache directory."
                               + " Exception: " + e);
                return false;
            }
        }
    }

    /** Creates an image cache.
     * @return the image cache - never null
     */
    protected ImageCache createImageCache() {
        return new ImageCache(10240);
    }

    /** Resets the caches according to the current user preference settings. */
    public void configureFromPrefs() {
        UserPreferences userPrefs = getSession().getUserPreferences();
        if (userPrefs != null && getSession().isOnline()) {
            configureFileCacheFromPrefs(userPrefs);
            configureVFSFromPrefs(userPrefs);
        }
    }

    /** Resets the cache according to the current user preference settings. */
    protected void configureFileCacheFromPrefs(UserPreferences userPrefs) {
        FileCache2 cache2 = getFileCache2();
        if (cache2 != null) {
            int diskCacheSizeLimit = userPrefs.getXml().getInt("application@max-disk-file-cache-mb", 50);
            // The preference is in MB and the limit takes KB, e.g. 50 MB gives 51200.
            cache2.setCacheLimit(diskCacheSizeLimit * 1024);
            
            final String maxImageMemSizeMBStr = userPrefs.getXml().get("application@max-image-memory-size", "30%").trim();
            int maxImageMemSizeMB = -1;
            try {
                if (maxImageMemSizeMBStr.endsWith("%")) {
                    float percent = Float.parseFloat(maxImageMemSizeMBStr.substring(0, maxImageMemSizeMBStr.length() - 1)) / 100;
                    MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();  
                    // E.g. "30%" with a 2048 MB max heap gives 614 MB; if the max heap is
                    // undefined, getMax is -1 and the result is 0.
                    maxImageMemSizeMB = Math.round((mu.getMax() / (1024 * 1024)) * percent);
                } else {
                    maxImageMemSizeMB = Integer.parseInt(maxImageMemSizeMBStr);
                }
            } catch (Exception e) {
                // On a parse error -1 is passed on, e.g. for "abc" or "x%".
                logger.warning("Unable to parse pref application@max-image-memory-size: '" + maxImageMemSizeMBStr + "', assume -1");
            }
            logger.info("Maximum file cache image memory size: " + maxImageMemSizeMB);
            cache2.setMaxImageMemSizeMB(maxImageMemSizeMB);
        }
        FileCache3 cache3 = getFileCache3();
        if (cache3 != null) {
            int diskCacheSizeLimit = userPrefs.getXml().getInt("filecache3@max-disk-cache-size-mb", 10000);
            cache3.setMaxSizeMB(diskCacheSizeLimit);
            int blockPrefetchSize = userPrefs.getXml().getInt("filecache3@block-prefetch-size", 4);
            cache3.setBlockPrefetchSize(blockPrefetchSize);
        }
        ImageCache imageCache = getImageCache();
        if (imageCache != null) {
            MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            float ramCacheSizeLimitFactor = userPrefs.getXml().getInt("application@image-cache-size-percent", 20) / 100f;
            // E.g. 20% of a 1 GiB heap gives 209715 KB; the floor below raises small results to
            // 5120 KB.
            int maxSizeKB = Math.round(mu.getMax() * ramCacheSizeLimitFactor / 1024f);
            maxSizeKB = Math.max(maxSizeKB, 5 * 1024); // minimum size
            imageCache.setSizeLimitKB(maxSizeKB);
        }
    }
    
    /** Resets the cache according to the current user preference settings. */
    protected void configureVFSFromPrefs(UserPreferences userPrefs) {
        VirtualFs vfs = VFileSystemFactory.get();
        if (vfs != null) {
            // The default hides files ending in ".idlk" and names starting with "~" or "._".
            String pattern = userPrefs.getXml().get("application@exclude-pattern-vfs", ".*\\.idlk$|^~.*|^\\._.*");
            vfs.setExcludePattern(pattern);
            boolean enableShortUrl = userPrefs.getXml().getBoolean("vfs@enable-short-url", true);
            ShortUrlUtil.setEnable(enableShortUrl);
        }
    }

    /** Return the state logger or null if not available. */
    public Logger getEnabledStateLogger() {
        return enabledStateLogger;
    }
    
    /**
     * Stop receiving server notification messages.
     */
    public final void stopServerEventProcessing() {
        stopServerEventProcessing(false);
    }
    
    /**
     * Stops server event processing.
     * @param waitUntilNotificationComplete indicate if the current notification shall be completed first
     */
    public void stopServerEventProcessing(boolean waitUntilNotificationComplete) {
        
    }
    
    /**
     * Start receiving server notification messages, processed by handlers.
     */
    public void continueServerEventProcessing() {

    }

    /**Informs on loss of connection to server.
     * @param appSession affected app session
     * @param ex exception reason or null if not exception available
     * @note Application decides how to handle this, but keep consistency of memory data.*/
    public void lostConnectionToServer(ApplicationSession appSession, Throwable ex) {
        
    }
    
    /**
     * Set global properties on application level, not on application session level.
     * @param appDef user interface definition xml
     */
    public void setApplicationDef(AXml appDef) {

    }
    
    /**
     * @return The ServerActionManager housing the various {@link ServerActionHandler}s
     * which handle incoming notification messages from the server and the states of these.
     */
    public ServerActionManager getServerActionManager() {
        return serverActionManager;
    }
    
    /**
     * Obtain primary key object for change event.
     * @param dtoXml change event xml
     * @return key object, typically an Integer, or null
     */
    public Object getKeyForDataObject(AXml dtoXml) {
        return dtoXml.getAttrObject(CachedTable.ATTR_ROWID);
    }
    
    /**
     * Add a listener for user preferences changes.
     * @param listener listener to add
     */
    public final void addUserPreferencesListener(UserPreferencesListener listener) {
        userPrefListeners.addListener(listener);
    }

    /**
     * Remove a listener for user preferences changes.
     * @param listener listener to remove
     */
    public final void removeUserPreferencesListener(UserPreferencesListener listener) {
        userPrefListeners.removeListener(listener);
    }

    /**
     * Invoke listeners to inform about modified user preferences.
     * @param appSession application session
     * @param prefsXml user preferences xml passed to the listeners
     */
    final void fireUserPreferencesChanged(ApplicationSession appSession, final AXml prefsXml) {
        try {
            invokeOnEDT(new Task<Void>() {
                @Override
                public Void run() {
                    // Reads appSession.userPrefs when the task runs, not when the event was fired.
                    for (UserPreferencesListener listener : userPrefListeners) {
                        listener.userPreferencesChanged(appSession, appSession.userPrefs, prefsXml);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in fireUserPreferencesChanged:", e);
        }
    }
   

    /**
     * Helper Wrapper class to provide a defined parent for given ResourceBundle.
     */
    protected static final class ResourceBundleWrapper extends ResourceBundle {
            
        private final ResourceBundle bundle;

        public ResourceBundleWrapper(final ResourceBundle bundle, ResourceBundle parent) {
            this.bundle = bundle;
            this.setParent(parent);
        }

        @Override
        public Object handleGetObject(String key) {
            if (key == null) {
                throw new NullPointerException("handleGetObject: key is null");
            }
            try {
                return bundle.getObject(key);
            } catch (MissingResourceException e) {
                // Returning null lets ResourceBundle look the key up in the parent.
                return null;
            }
        }

        @Override
        public Enumeration<String> getKeys() {
            Set<String> keySet = new HashSet<String>();
            // Merges parent and wrapped keys without duplicates; this needs a parent, or it throws
            // NullPointerException.
            for (Enumeration<String> e = parent.getKeys(); e.hasMoreElements(); ) {
                keySet.add(e.nextElement());
            }
            for (Enumeration<String> e = bundle.getKeys(); e.hasMoreElements(); ) {
                keySet.add(e.nextElement());
            }
            return Collections.enumeration(keySet); 
        }
    }

    
//------------------------------------------------------------------------------------------------
// SERVER LOG SUPPORT
//------------------------------------------------------------------------------------------------
    
    /** Sends the given log message to the server's log.
     * @param log log message */
    public void serverLog(String log) {
        
    }
    
    /**
     * @return The {@link AXml} XML representation of the system information
     */
    public AXml getSystemInfoXML(String rootName) {
        final AbstractApplication app = getInstance();
    	final AXml systemXml = AXml.createElement(rootName);

        final Date date = new Date();
        // Date and time use the JVM default time zone; the timestamp is in XML Schema form.
        systemXml.setAttr("date", new SimpleDateFormat("dd.MM.yyyy").format(date));    	
        systemXml.setAttr("time", new SimpleDateFormat("HH:mm:ss").format(date));
		systemXml.setAttr("timestamp", XsDateTime.fromDate(date).toString());    	
    	final Locale locale = getLocale();
    	if (locale != null) {
    	    systemXml.setAttr("locale", locale.toString());
    	}
    	systemXml.put("client@type", app.getClientType().getName());
    	systemXml.put("client@version", app.getVersion());
    	systemXml.put("client@is-mac", String.valueOf(AppEnvironment.isMacintosh()));
    	systemXml.put("client@is-windows", String.valueOf(AppEnvironment.isWindows()));
    	if (AppEnvironment.isAdminMode()) {
    	    systemXml.setAttr("is-admin-mode", true);
    	}
    	final AXml lafNd = systemXml.create("laf");
    	lafNd.setAttr("background", AppEnvironment.isDarkLookAndFeel() ? "dark" : "bright");
    	lafNd.setAttr("icon-set", AppEnvironment.getIconSetName());
        
        final ApplicationSession appSession = getInstance().getSession();
        systemXml.setAttr("evtator-url-prefix", appSession.getEvtatorUrlPrefix());
        systemXml.setAttr("browser-url-prefix", appSession.getBrowserUrlPrefix());

        // Server, domain, party and role data are only added while online.
        if (appSession.isOnline()) {    	
	    	final RMIClientConnection connection = appSession.getRMIConnection();
	    	final TransactionContext ctx = connection.getTransactionContext();
	    	
	    	final AXml serverNd = AXml.createElement("server");
	    	serverNd.setAttr("database-name", connection.getDatabaseName());
	    	serverNd.setAttr("host-name", connection.getHostName());
		    serverNd.setAttr("name", connection.getServerName());
	    	serverNd.setAttr("version", connection.getServerVersion());
            systemXml.appendChild(serverNd);
	    	
            AXml domain1Xml = null, domain2Xml = null, partyXml = null, roleXml = null;
            CachedTables cachedTables = appSession.getCachedTables();
            if (cachedTables != null) {
                DataObject<?> record = cachedTables.getEntry(Domain1.newPk(ctx.getDomain()));
                if (record != null) {
                    // Deep copies are appended, so the cached records' XML stays unchanged.
                    domain1Xml = record.xml().cloneMutableDeep();
                }
                record = cachedTables.getEntry(Domain2.newPk(ctx.getDomain2()));
                if (record != null) {
                    domain2Xml = record.xml().cloneMutableDeep();
                }
                record = cachedTables.getEntry(Party.newPk(ctx.getUserId()));
                if (record != null) {
                    partyXml = record.xml().cloneMutableDeep();
                }
                record = cachedTables.getEntry(Role.newPk(ctx.getRole()));
                if (record != null) {
                    roleXml = record.xml().cloneMutableDeep();
                }
            }
            // If no cached record exists, a minimal element with only the ID from the transaction
            // context is used.
            if (domain1Xml == null) {
                domain1Xml = AXml.createElement("domain");
                domain1Xml.setAttr("pathid", ctx.getDomain());
            }
            if (domain2Xml == null) {
                domain2Xml = AXml.createElement("domain2");
                domain2Xml.setAttr("pathid", ctx.getDomain2());
            }
            if (partyXml == null) {
                partyXml = AXml.createElement("party");
                partyXml.setAttr("id", ctx.getUserId());
            }
            if (roleXml == null) {
                roleXml = AXml.createElement("role");
                roleXml.setAttr("role", ctx.getRole());
            }
            systemXml.appendChild(domain1Xml);
            systemXml.appendChild(domain2Xml);
            systemXml.appendChild(partyXml);
            systemXml.appendChild(roleXml);
        }

        return systemXml;
    }

    public ServerActionHandler createNewServerActionHandler(String commandName, Action action) {
        return null;
    }
    
    public ActionController getActionController() {
        return null;
    }
    
    /**
     * Invokes the given task on EDT.
     * @param task task instance
     * @return task result
     * @throws Exception
     */
    public <T> T invokeOnEDT(Task<T> task) throws Exception {
        // Runs in the caller's thread; subclasses may move it to the EDT.
        return task.run();
    }

    /**
     * Invokes the given task on EDT without waiting.
     * @param task task instance
     */
    public <T> void invokeOnEDTNoWait(Task<T> task) {
        try {
            task.run();
        } catch (Throwable ex) {
            // Errors and unchecked exceptions pass unchanged; checked ones are wrapped in
            // RuntimeException.
            if (ex instanceof Error) {
                throw (Error)ex;
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            } else {
                throw new RuntimeException(ex);
            }
        }
    }

    public boolean useMasterHostsXml() {
        return useMasterHostsXml;
    }


    public void cleanupAfterLogout(String hostName) {
        // Throws NullPointerException if the session has no user preferences.
        AXml prefXml = getSession().getUserPreferences().getXml();
        final boolean clearFileCache = prefXml.getBoolean("application@clear-filecache-on-logout", false);
        if (clearFileCache) {
            FileCache2 fileCache2 = getFileCache2();
            if (fileCache2 != null) {
                fileCache2.cleanCache();
            }
        }
        closeFileCache3();
    }

    public void checkActionNotOnEDTImpl() { }
    
    /**Must be called from long running actions, e.g. in Action.run() at the beginning.*/
    public static void checkActionNotOnEDT() {
        getInstance().checkActionNotOnEDTImpl();
    }
    
    /**
     * Test if heap space is available for an image with given size.
     * @param w width in pixel
     * @param h height in pixel
     * @return true, if image can be loaded
     * @note Assumes 4 bytes per pixel; color depth and buffer type are not taken into account.
     */
    public static boolean checkEnoughHeapSpaceForImage(int w, int h) {
        // 4 bytes per pixel, computed as long, e.g. 10000 x 10000 gives 400000000 bytes with no
        // int overflow.
        return checkEnoughHeapSpaceForImage((long)w * h * 4L);
    }
    
    /**
     * Test if heap space is available for amount of memory
     * @param amount use memory in byte
     * @return true, if image can be loaded
     */
    public static boolean checkEnoughHeapSpaceForImage(long amount) {
        // heap memory usage
        MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        
        // If the max heap is undefined, getMax is negative and every size is allowed.
        if (mu.getMax() < 0) {
            // maximum heap size is undefined
            return true;
        }
        
        // compute available heap size, keeping a 10 MB reserve
        long freeMem = mu.getMax() - mu.getUsed();
        // Keeps 10 MB in reserve, so with 50 MB free an image may use up to just under 40 MB.
        freeMem -= 10L * 1024L * 1024L;
        return amount < freeMem;
    }

    /** Returns true if the specified app allows for files dragged from it to be dropped in a folder view of a layout. */
    public boolean isValidLayoutDrag(ApplicationSession appSession, AssetRef[] assetRefs) {
        return false;
    }

    public CocoaUtil.PromisedFilesDropHandler getPromisedFilesDropHandler(AssetSelection assetSelection) {
        return null;
    }
    
    protected int installHttpServer() throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns port of running HTTP server.
     * @return HTTP server port, or -1
     */
    public int getHttpServerPort() {
        return -1;
    }
    
    /**
     * Create URL, including custom schema for using in VFS browser.
     * @param fsName file system name
     * @param relUrl relative URL
     * @return custom schema including file system name and path
     * @exception UnsupportedOperationException
     */
    public String createURL(String fsName, String relUrl) {
        throw new UnsupportedOperationException();
    }
    
    // global evaluator functions
    private void addGlobalExprEvaluatorFunctions() {
        ExprEvaluator.addGlobalFunction("userHasAccessToDomain", UserHasAccessToDomainFunction.class);
        XPathFunctImplClient.registerFunctions();
        XslExprImplClient.registerFunctions();
    }
    
    /** 
     * Load the icons defined in appDef into iconMap and brightIconMap.
     */
    public static void loadIconMaps(AXml appDef, Map<String, IconSet> iconMap, Map<String, IconSet> brightIconMap, Logger logger, boolean logExceptions) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        AXml iconRes = appDef.find("application-resource.icon");
        StringBuilder sb = new StringBuilder();
        while (iconRes != null) {
            try {
                final String key = iconRes.getEx("@key");
                final String resource = iconRes.getEx("@resource");
                sb.setLength(0);
                sb.append(resource);
                int insetTop = iconRes.getInt("@inset-top", -1);
                int insetLeft = iconRes.getInt("@inset-left", -1);
                int insetBottom = iconRes.getInt("@inset-bottom", -1);
                int insetRight = iconRes.getInt("@inset-right", -1);
                Insets insets = null;
                // Insets are built only if at least one inset attribute is given; missing sides
                // then count as 0, e.g. only inset-left=2 gives Insets(0, 2, 0, 0).
                if (insetTop >= 0 || insetLeft >= 0 || insetBottom >= 0 || insetRight >= 0) {
                    if (insetTop < 0) {
                        insetTop = 0;
                    }
                    if (insetLeft < 0) {
                        insetLeft = 0;
                    }
                    if (insetBottom < 0) {
                        insetBottom = 0;
                    }
                    if (insetRight < 0) {
                        insetRight = 0;
                    }
                    insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);
                }

                URL iconUrl = classLoader.getResource(resource);
                if (iconUrl != null) {
                    ImageIcon icon = new ImageIcon(iconUrl);
                    if (insets != null) {
                        icon = new InsetsImageIcon(icon.getImage(), insets);
                    }
                    IconSet is = getOrCreateIconSet(iconMap, key);
                    is.addIconDef(new IconSet.DefaultIconDef(icon, resource));
                    // brightIconRes returns null for a resource without an extension;
                    // getResource(null) then throws, and the icon is still kept in the standard
                    // map because it was added first.
                    String brightIconRes = brightIconRes(resource);
                    iconUrl = classLoader.getResource(brightIconRes);
                    if (iconUrl != null) {
                        icon = new ImageIcon(iconUrl);
                        if (insets != null) {
                            icon = new InsetsImageIcon(icon.getImage(), insets);
                        }
                        is = getOrCreateIconSet(brightIconMap, key);
                        // The bright IconSet records the standard resource name, not the "-Bright"
                        // name.
                        is.addIconDef(new IconSet.DefaultIconDef(icon, resource));
                    } else {
                        // Without a "-Bright" variant, the bright map shares the very same IconSet
                        // object as the standard map, so icon defs added to one later show up in
                        // both.
                        brightIconMap.put(key, iconMap.get(key));
                    }
                }
            } catch (Exception e) {
                String msg = "Cannot register icon with key '" + iconRes.get("@key") + "' from resource '" + sb + "'.";
                if (logExceptions) {
                    logger.log(Level.WARNING, msg, e);
                } else {
                    logger.warning(msg);
                }
            } finally {
                iconRes = iconRes.findNext("icon");
            }
        }
        
        // Process iconsets
        Map<String, IconSet> initialIconMap = new HashMap<String, IconSet>(iconMap);
        Map<String, IconSet> initialBrightIconMap = new HashMap<String, IconSet>(brightIconMap);
        Map<String, IconSet> currentIconMap = new HashMap<String, IconSet>();
        Map<String, IconSet> currentBrightIconMap = new HashMap<String, IconSet>();
        for (AXml iconSetsXml = appDef.find("iconsets"); iconSetsXml != null; iconSetsXml = iconSetsXml.findNext()) {
            // find "default" iconset
            for (AXml iconSetXml = iconSetsXml.find("iconset"); iconSetXml != null; iconSetXml = iconSetXml.findNext()) {
                String iconSetName = iconSetXml.get("@name");
                if("default".equals(iconSetName)) {
                    // take icons defined in local resource files to avoid of server dependencies eg: handling icons, login plugin
                    for (AXml iconXml = iconSetXml.find("icon"); iconXml != null; iconXml = iconXml.findNext()) {
                        try {
                            final String key = iconXml.getEx("@key");
                            boolean isFirstForKey = true;
                            for (AXml itemXml = iconXml.find("item"); itemXml != null; itemXml = itemXml.findNext()) {
                                final String path = itemXml.getEx("@path");
                                final String resource = "icons/" + path;
                                // An item drawn for a dark background is the "Bright" icon, so it
                                // goes into the bright map.
                                final boolean isBrightIcon = "dark".equals(itemXml.get("@background"));
                                Map<String, IconSet> im = isBrightIcon ? currentBrightIconMap : currentIconMap;
                                Map<String, IconSet> initialIm = isBrightIcon ? initialBrightIconMap : initialIconMap;
                                int insetTop = itemXml.getInt("@inset-top", -1);
                                int insetLeft = itemXml.getInt("@inset-left", -1);
                                int insetBottom = itemXml.getInt("@inset-bottom", -1);
                                int insetRight = itemXml.getInt("@inset-right", -1);
                                Insets insets = null;
                                if (insetTop >= 0 || insetLeft >= 0 || insetBottom >= 0 || insetRight >= 0) {
                                    if (insetTop < 0) {
                                        insetTop = 0;
                                    }
                                    if (insetLeft < 0) {
                                        insetLeft = 0;
                                    }
                                    if (insetBottom < 0) {
                                        insetBottom = 0;
                                    }
                                    if (insetRight < 0) {
                                        insetRight = 0;
                                    }
                                    insets = new Insets(insetTop, insetLeft, insetBottom, insetRight);
                                }

                                IconSet is = initialIm.get(key);
                                // Only the first item of a key is checked against the snapshot;
                                // later items of the same key go to the current map, so a key
                                // split across both sources can end up with defs in two IconSets.
                                if(isFirstForKey && is != null) {
                                    logger.warning("Icon '" + key + "' defined in both app-def-resources and resources-iconset");
                                } else {
                                    is = getOrCreateIconSet(im, key);
                                }
                                isFirstForKey = false;

                                URL iconURL = classLoader.getResource(resource);
                                if (iconURL != null) {
                                    ImageIcon icon = new ImageIcon(iconURL);
                                    if(insets != null) {
                                        icon = new InsetsImageIcon(icon.getImage(), insets);
                                    }
                                    IconSet.DefaultIconDef iconDef = new IconSet.DefaultIconDef(icon, resource);
                                    is.addIconDef(iconDef);
                                } else {
                                    // resource not provided on client -> load it from server at runtime and scale to specified width/height
                                    int width = itemXml.getAttrInt("width", -1);
                                    int height = itemXml.getAttrInt("height", -1);
                                    // A width or height of -1 means the attribute was absent.
                                    is.addIconDef(new IconSet.ServerIconDef(key, width, height, isBrightIcon));
                                }
                            }

                            // Check if a bright icon has been assigned (background="dark")
                            if (currentBrightIconMap.get(key) == null) {
                                // If not, just take the standard icon
                                currentBrightIconMap.put(key, currentIconMap.get(key));
                            }
                        } catch (Exception e) {
                            // The message reuses sb, which still holds the last
                            // application-resource path, not the iconset item path, and getEx may
                            // itself throw from inside the catch.
                            String msg = "Cannot register icon set icon with key '" + iconXml.getEx("@key") + 
                                    "' from resource '" + sb + "'.";
                            if (logExceptions) {
                                logger.log(Level.WARNING, msg, e);
                            } else {
                                logger.warning(msg);
                            }
                        }
                    }
                }
            }
            // Copy maps over
            iconMap.putAll(currentIconMap);
            brightIconMap.putAll(currentBrightIconMap);
            // Clear temporary maps
            currentIconMap.clear();
            currentBrightIconMap.clear();
        }
    }

    private static IconSet getOrCreateIconSet(Map<String, IconSet> map, String key) {
        IconSet is = map.get(key);
        if (is == null) {
            is = new IconSet(key);
            map.put(key, is);
        }
        return is;
    }
    
    /**
     * Returns handler for "show asset" command with assets and optional arguments.
     */
    public Object createShowAssetHandler() {
        return null;
    }
    
    /** Returns XML with resource definitions for client. */
    public AXml getAppDefXml() {
        return null;
    }

    /**
     * Update default properties for UI components.
     * @param  xml  resource node with UI definition
     */
    public void updateUIProperties(AXml xml) {

    }
    
    /** Defined generic property to be shared with other apps. */
    public void setAppProperty(String key, Object value) {
        appProperties.put(key, value);
    }

    /** Return generic property. */
    public Object getAppProperty(String key) {
        return appProperties.get(key);
    }
    
    /** Returns true if Outlook data is available, so OutlookXyz file drop processing should be active. */
    public boolean isOutlookDataAvailable() {
        return false;
    }
    
    /**
     * Use the system trust store on Windows or Mac if requested by command line argument or system property,
     * otherwise use the default truststore.
     */
    public static void initTrustStore(final String[] commandLineArgs) {
        // Either the command-line flag or the system property evtator.ssl.useSystemTrustStore
        // turns it on.
        final boolean useSystemTrustStore = (Arrays.asList(commandLineArgs).contains("-useSystemTrustStore") ||  
                                             TypeConversion.toBoolean(System.getProperty("evtator.ssl.useSystemTrustStore"), false)); 
        if (useSystemTrustStore) {        
            // Has no effect if the platform's provider is missing; the default trust store stays
            // in use.
            if (AppEnvironment.isWindows() && Security.getProvider("SunMSCAPI") != null) {
                // These properties must be set before the first SSL context is made, or they are
                // not used.
                System.setProperty("javax.net.ssl.trustStoreProvider", "SunMSCAPI");
                System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
            } else if (AppEnvironment.isMacintosh() && Security.getProvider("Apple") != null) {
                System.setProperty("javax.net.ssl.trustStoreProvider", "Apple");
                System.setProperty("javax.net.ssl.trustStoreType", "KeychainStore");
            }
        }
    }
}
