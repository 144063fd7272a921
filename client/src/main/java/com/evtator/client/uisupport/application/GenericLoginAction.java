/*
 * Logs the client in to an RMI server and then loads, in a fixed order, the data the client needs
 * while online: preferences, localized strings, cached tables, server actions, application and
 * dialog definitions, an optional virtual filesystem and OSGi bundles. execute() wraps
 * executeInternal(), which either switches to offline mode when no host is given or calls
 * doLogin() for the configured host and then for each of its backup hosts until one succeeds.
 * doLogin() returns connection failures as values so the backup loop can go on, but throws an
 * invalid login or an RMI interface mismatch. Any failure other than PasswordExpiredException
 * makes execute() log out and set the connection observable offline. The flag set by cancel() is
 * polled between loading steps, and proxy credentials come either from the host configuration or
 * from a modal dialog run on the event dispatch thread.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.UserErrorException;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationDefManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesManager;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesManager;
import com.evtator.client.support.application.osgi.Extender;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.PasswordExpiredException;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.serveractions.ServerActionManager;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.Party;
import com.evtator.server.rmi.ProxyTunnel;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Login action that does login and loads other (cached) data from server
 * that's needed afterwards.<br>
 */
public class GenericLoginAction extends Action {

    /**
     * The reference is final but the object is not: the backup-host loop overwrites its host
     * field, so after a backup login it names the host actually used rather than the one the
     * caller passed.
     */
    private final RMIClientConnection.LoginParameters loginParams;
    /**
     * Captured once from the session at construction; every login, logout and version check in
     * this action goes through this same connection.
     */
    private final RMIClientConnection rmiConnection;
    /**
     * Receives the online or offline state for the session: offline on any failure or when no host
     * is given, online only after all loading steps have passed.
     */
    private ConnectionObservable      connectionObservable;
	/**
	 * Set by cancel() and polled between the loading steps of executeInternal(); the first check
	 * that sees it true throws UserCancelledException.
	 */
	private boolean isCanceled = false;
    /** If true creates Virtual Filesystem after the login. */
    protected boolean createVFS = true;
    /**
     * Collects errors that should not abort the login; in this class only a failed virtual
     * filesystem creation is added, and the login still completes afterwards.
     */
    protected final List<Throwable> postponedExceptions = new ArrayList<Throwable>();

    /**
     * Same as the two-argument form, without registering a state listener.
     */
    public static void executeLoginActionAsync(final Action loginAction) {
        GenericLoginAction.executeLoginActionAsync(loginAction, null);
    }

    /**
     * Registers the listener before the thread starts, so it sees every state change of the run,
     * and returns at once while the login runs on a separate thread.
     */
    public static void executeLoginActionAsync(final Action loginAction, ActionStateListener actionStateListener) {
        if (actionStateListener != null) {
            loginAction.addStateListener(actionStateListener);
        }

        Thread thread = new Thread("LoginAction") {
            @Override
            public void run() {
                try {
                    loginAction.startExecution();
                }
                catch (Throwable ex) {
                    // Only the exception's string form is logged, without its stack trace; nothing
                    // is rethrown, so callers learn about failures only through the listener or
                    // the action's own state.
                    Logger.getLogger(loginAction.getClass().getName()).log(Level.SEVERE, "login action failed: "+ex);
                }
            }
        };
        // As a non-daemon thread it keeps the JVM running until the login has finished, even if
        // every other non-daemon thread has ended.
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Create LoginAction with LoginParameters.<br>
     * The parameters must not be null.
     */
	public GenericLoginAction(ApplicationSession appSession, RMIClientConnection.LoginParameters params) {
        super(appSession);

        // Every later step reads loginParams, including its host field, so a missing object is
        // rejected here instead of surfacing as a NullPointerException on the login thread.
        if (params == null) {
        	throw new IllegalArgumentException("no login parameters given");
        }

        this.loginParams = params;
        this.rmiConnection = appSession.getRMIConnection();
        this.connectionObservable = getApplication().getConnectionObservable();
	}

    /**
     * Translates whatever executeInternal() throws: PasswordExpiredException passes unchanged, a
     * user error or DetailedException is rethrown after a logout, and anything else becomes a
     * DetailedException.
     */
    public void execute() throws Throwable {
        try {
            executeInternal();
        }
        catch (PasswordExpiredException px) {
            // No logout and no offline switch here, so the connection state stays as the failed
            // login left it for whoever handles the expired password.
            throw px;   // this is special -> extra handling
        }
        catch (UserErrorException ex) {
            logoutOnError();
            throw ex;
        }
        catch (DetailedException dx) {
            // we really do not want to expose any (server-) internal stuff to the user... -> clear properties
            dx.setSensitiveInformation(true);

            logoutOnError();
            throw dx;
        }
        catch (Throwable ex) {
            // Only the message of the original throwable is carried over; the original exception
            // is not attached as a cause, so its stack trace is not available from the rethrown
            // exception.
            DetailedException dex = new DetailedException(ex.getMessage());
            // we really do not want to expose any (server-) internal stuff to the user... -> clear properties
            dex.setSensitiveInformation(true);

            logoutOnError();
            throw dex;
        }

        // close the splash window
        if (!AppEnvironment.isHeadless()) {
            SplashWindow splashWin = SplashWindow.getInstance();
            if (splashWin!=null) {
                splashWin.close();
            }
        }
    }

    /**
     * Logout and switch to offline on error.
     */
    private void logoutOnError() {
        // logout() swallows its own errors, so the offline state is set even when the server
        // cannot be reached to log out.
        logout();
        connectionObservable.setIsOnline(appSession, false);
    }

    /**
     * To be implemented by subclasses. Will be called before the offline mode is set
     * when no host is given.
     */
    protected void willSwitchToOfflineMode() throws Exception {
    }

    /**
     * To be implemented by subclasses. Will be called after a successful login, before the
     * online mode is set.
     */
    protected void willSwitchToOnlineMode() throws Exception {
    }

    /**
     * To be implemented by subclasses. Will be called at the end of this login action when no
     * host is given and the offline mode has been set.
     */
    protected void switchToOfflineMode() throws Exception {
    }

    /**
     * To be implemented by subclasses. Will be called at the end of a successful login action,
     * after the online mode has been set.
     */
    protected void switchToOnlineMode() throws Exception {
    }

    /**
     * Runs every login step on the calling thread; an exception from any step aborts the rest, and
     * execute() then logs out.
     */
    private void executeInternal() throws Throwable {
        // The action is a no-op on an existing connection, so running it twice does not log in a
        // second time or reload any data.
        if (rmiConnection.isOnline()) { // do not do a login, if already online
        	return;
        }

        setIndeterminateProgress(true); // show progress bar, if possible
        // With a null host this logs a progress message for the offline path before the branch
        // below is taken.
        progressLog("login-progress-login", loginParams.host);

        // explicitly set mode offline, if there is no host to log in to
        if (loginParams.host == null) {
            // Offline mode: the subclass hook runs first, then the state is set offline and the
            // dialog definitions are reloaded for the session before the optional OSGi start and
            // the final hook.
            willSwitchToOfflineMode();
            connectionObservable.setIsOnline(appSession, false);
            ApplicationDefManager appDefManager = getApplication().getApplicationDefManager();
            appDefManager.reloadDialogDefinitions(appSession);
            // starting OSGi in offline mode
            if (TypeConversion.toBoolean(System.getProperty("evtator.osgi.enabled", "false"), false)) {
            	progressLog("login-progress-start-osgi", loginParams.host);
            	try {
	            	OSGiFramework framework = OSGiFramework.getFramework();
	                // A framework that already exists is reused, so repeated logins start OSGi
	                // only once; start failures are logged and do not stop the offline switch.
	                if (framework == null) {
	                	Extender extender = OSGiFramework.getExtender();
                        extender.startOSGiFramework(logger);
	                }
            	}
            	catch (Exception e) {
            		logger.log(Level.SEVERE, "Cannot install OSGi framework", e);
            	}
            }
            
            switchToOfflineMode();
			return;
        }

        // save last host and autologin
        if (loginParams.getLoginName() != null) {
            readLocalPreferences(loginParams.host, loginParams.getLoginName());
        }
        UserPreferences prefs = appSession.getUserPreferences();
        AXml prefsXml = prefs.getXml();
        // The last host and the auto-login flag are put into the preferences before any attempt,
        // so they are already set even if every login then fails.
        prefsXml.put("rmi@lasthost", loginParams.host);
        prefsXml.put("rmi@autologon", loginParams.enableAutoLogin);


        String masterHost = loginParams.host;
        // Looks up the host entry in the hosts XML only to find its backup hosts; the connection
        // itself is configured from the hosts config inside doLogin.
        AXml hostsXml = appSession.getRMIConnection().getHosts().find("hosts.host@name", masterHost);
        Throwable loginException = null;

        logger.info("Trying to login to: "+masterHost);
        // The master alone is tried when the host has no entry, no backuphosts element, or an
        // empty one; otherwise the master is tried first and the backups only if it fails.
        if (hostsXml == null || hostsXml.find("backuphosts") == null || hostsXml.find("backuphosts").countChildElements() <= 0) {
            // only try to login to master
            loginException = doLogin(prefs);
        }
        else {
            // try to login to one of the backuphosts
            loginException = doLogin(prefs);
            // A thrown exception from doLogin (invalid login, interface mismatch) leaves
            // executeInternal right away, so backups are only tried for returned connection
            // failures.
            if (loginException != null) {
                RMIHostsConfig hostsConfig = rmiConnection.getHostsConfig();

                AXml hostAltXml = hostsXml.find("backuphosts").getFirstChildElement();
                // Walks the backup hosts in document order and stops at the first successful
                // login or a cancelled proxy prompt. Backup names not found in the hosts config
                // are skipped without touching loginException, so if the last backup is unknown
                // the failure from the previous attempt is kept.
                while (hostAltXml != null && loginException!=null && !(loginException instanceof UserCancelledException)) {
                    String altHost = hostAltXml.getEx("@name");
                    RMIHostsConfig.Host host = hostsConfig.getHost(altHost);
                    if (host != null) {
                        loginException = null;
                        progressLog("login-progress0", altHost);
                        // doLogin reads the host from loginParams, so overwriting it here makes
                        // the next attempt connect to the backup host.
                        loginParams.host = altHost;
                        readLocalPreferences(host.getName(), loginParams.getLoginName());
                        logger.info("Trying to login to: "+altHost);
                        loginException = doLogin(prefs);
                    }

                    hostAltXml = hostAltXml.getNextSiblingElement();
                }
            }
        }

        // Set only when the master and every known backup failed, or when the proxy prompt was
        // cancelled.
        if (loginException != null) {
            logger.warning("Login to all specified hosts failed!");

            // if it is a UserErrorException, DetailedException or UserCancelledException: pass it through
            if (loginException instanceof UserErrorException || loginException instanceof DetailedException || loginException instanceof UserCancelledException) {
                // These types already carry a user-facing message, so they are rethrown as they
                // are.
                throw loginException;
            }
            else {
                // The message names the master host even when the last failure came from a backup;
                // the original failure stays attached as the cause and its message is passed as
                // detail text.
                throw new DetailedException(appSession.getLocalizedString("login-failed", masterHost), loginException.getMessage(), loginException);
            }
        }

        logger.info("client token: "+rmiConnection.getClientToken());

        // SUCCESSFULLY DONE WITH LOGIN...
		String loginName = rmiConnection.getLoginName();

        VersionNumber serverVersion = VersionNumber.fromStringNoEx(rmiConnection.getServerVersion());

        // Admin mode is only decided when the caller asked for it; the parsed server version tells
        // handleSecureAdminMode whether the server must authorize it.
        if (loginParams.isCheckAdminMode) {
            handleSecureAdminMode(serverVersion);
        }

		AbstractApplication.getInstance().getFileCache3(); // ensure fileCache is initialized

        Locale locale = rmiConnection.getLocale();
        // The application locale changes only when the server reports one, but the locale-changed
        // event below fires in either case, possibly with null.
        if(locale != null) {
            AbstractApplication.getInstance().setLocale(locale);
        }

        ApplicationDefManager appDefManager = getApplication().getApplicationDefManager();
        appDefManager.fireLocaleChanged(locale);

        // One of several cancellation checkpoints; each sits after a step that may take long, so a
        // cancel takes effect at the next step boundary rather than mid-step.
        if (isCanceled) throw new UserCancelledException();

        // Stores the login name the connection reports, which can differ from the one in the
        // parameters, for example when none was given there.
        prefs.getXml().put("rmi@lastuser", loginName);

        progressLog("login-progress-setup-server-logging");
        // Server logging is set up through the UI application instance with a null second
        // argument.
        AbstractUIApplication.getUIInstance().setupServerLogging(appSession, null);

        if (isCanceled) throw new UserCancelledException();

        // A version mismatch outside admin mode is turned into a UserCancelledException, because
        // handleServerExceptionClientVersion has already told the user and logged the reason.
        if (!checkClientVersion()) throw new UserCancelledException();

        progressLog("login-progress-load-localization");
        // The locale event fires a second time after the strings are reloaded, so listeners that
        // reacted to the first event can pick up the server-side texts.
        appDefManager.reloadLocalizedStrings(this);
        appDefManager.fireLocaleChanged(locale);


		progressLog("login-progress-load-cached-tables");
        // The default reloads all cached tables; instances from a previous session are cleared
        // first so no stale data survives into the new one.
        if (isLoadCachedTables()) {
            CachedTables.clearAllInstances();
            loadCachedTables();
            if (isCanceled) throw new UserCancelledException();
        }

        // Only the two named application classes, matched by class-name prefix, require a system
        // user; every other application forbids one.
        String appClass = appSession.getApplication().getClass().getName();
        boolean requiresSystemUser = appClass.startsWith("com.evtator.client.serviceclient.ServiceClientApplication") ||
                                     appClass.startsWith("com.evtator.client.render.JavaRenderApplication");

        Party party = appSession.getParty();
        if (party == null) {
            throw new IllegalStateException("party is null! cannot continue without party information");
        }
        // check whether the application requires (or forbids) a system user
        boolean isSystemUser = (party.xml().getInt("@issystem")==0) ? false : true;
        String login = appSession.getParty().getLogin();
        // On a mismatch in either direction the session is invalidated and the problem is reported
        // through throwDetailedException with a localized key that receives the login name.
        if( requiresSystemUser && !isSystemUser ) {
            appSession.invalidate();
            appSession.throwDetailedException(new IllegalStateException("You must be a system user!"), "login-needs-system-user", login);
        }
        else if ( !requiresSystemUser && isSystemUser ) {
            appSession.invalidate();
            appSession.throwDetailedException(new IllegalStateException("You must not be a system user!"), "login-needs-non-system-user", login);
        }

        progressLog("login-progress-load-server-actions");
        ServerActionManager manager = AbstractApplication.getInstance().getServerActionManager();
        // Without a ServerActionManager this step is skipped instead of failing the login.
        if (manager != null) {
            manager.loadServerActionsSync(this);
        }
        if (isCanceled) throw new UserCancelledException();

        // Headless clients skip both the application and the dialog definitions, since they show
        // no UI.
        if (!AppEnvironment.isHeadless()) {
            progressLog("login-progress-load-app-def");
            appDefManager.reloadApplicationDefinitions(this);
	        if (isCanceled) throw new UserCancelledException();
        }

        //skip loading dialog definitions for non-UI stuff
        if (!AppEnvironment.isHeadless()) {
	        progressLog("login-progress-load-dialogs-def");
	        appDefManager.reloadDialogDefinitions(this);
	        if (isCanceled) throw new UserCancelledException();
        }

        progressLog("login-progress-load-preferences");
        UserPreferencesManager userPrefManager = AbstractApplication.getInstance().getUserPreferencesManager();
        // Unlike the server action step, a missing preferences manager aborts the login.
        if (userPrefManager == null) {
            throw new IllegalStateException("cannot load user preferences after login: no UserPreferencesManager");
        }
        userPrefManager.loadPreferencesFromServer(this);
        if (isCanceled) throw new UserCancelledException();

        // Checks that none of the loading steps above has dropped the connection before the client
        // is reported online.
        if (!rmiConnection.isOnline()) {
        	throw new IllegalStateException("login successfull, but rmiConnection.isOnline() = false");
        }

        // Runs only when the flag is set and the application supports a virtual filesystem, and a
        // filesystem is created only if the current host defines one; errors go to
        // postponedExceptions.
        if (createVFS && AbstractApplication.getInstance().supportsVFS()) {
	        try {
	            // here set and get Virtual File System if VFSDefinition exists
	            RMIHostsConfig.VirtualFilesystemDef vfsDef = rmiConnection.getHost().getVirtualFsDef();
	            if (vfsDef != null) {
	                VFileSystemFactory.getOrCreateVirtualFsEx();
	            }
	        }
	        catch (Throwable e) {
	            Exception ex = new DetailedException(appSession.getLocalizedString("vfs_create_error_client"), e);
	            postponedExceptions.add(ex);
	        }
		}

        // starting OSGi
        if (TypeConversion.toBoolean(System.getProperty("evtator.osgi.enabled", "false"), false)) {
        	progressLog("login-progress-start-osgi", loginParams.host);
        	// Remembers whether the framework start failed, so bundles are loaded from the server
        	// only when the start succeeded; failures in either step are logged and do not stop
        	// the login.
        	boolean error = false;
        	Extender extender = null; 
        	try {
            	extender = OSGiFramework.getExtender();
            	OSGiFramework framework = OSGiFramework.getFramework();
                if (framework == null) {
                    extender.startOSGiFramework(logger);
                }
        	}
        	catch (Exception e) {
        		error = true;
        		logger.log(Level.SEVERE, "Cannot install OSGi framework", e);
        	}
        	
            if (!error) {
            	progressLog("login-progress-load-osgi-bundles", loginParams.host);
        		try {
	                assert extender != null;
	                extender.loadBundlesFromServer(this, logger);
	        	}
	        	catch (Exception e) {
	        		logger.log(Level.SEVERE, "Cannot load or install OSGi bundles", e);
	        	}
            }
        }

        ((AbstractUIApplication)getApplication()).setLocalDefinitionFileMissing(false);


        // The last hook before the state flips online; an exception here still makes execute() log
        // out, with all data already loaded.
        willSwitchToOnlineMode();

		// switch to online mode!
		String autoLogonFilename = AbstractApplication.getInstance().getClientType().getName()+".autologin";
		rmiConnection.writeOrDeleteAutoLoginFile(autoLogonFilename);
        // The state is set online only after every loading step has succeeded, so listeners never
        // see a half-loaded session as online.
        connectionObservable.setIsOnline(appSession, true);

        // Set Keycloak logout flag and token refresh interval after successful login
        boolean doKeycloakLogout = appSession.getUserPreferencesXml().getBoolean("application@keycloak-logout", true);
        rmiConnection.setKeycloakLogoutEnabled(doKeycloakLogout);
        if(doKeycloakLogout)
        {
            int tokenRefreshInterval = appSession.getUserPreferencesXml().getInt("application@token-refresh-interval-minutes", 0);
            rmiConnection.setTokenRefreshIntervalMinutes(tokenRefreshInterval);
        }

        // The final subclass hook, run after the online state is already visible to listeners.
        switchToOnlineMode();
    }

    /** Overrides to return <code>false</code> if loading of all cached tables is not needed. */
    protected boolean isLoadCachedTables() {
        // Subclasses returning false skip both the clearing and the reload of cached tables.
        return true;
    }

    /**
     * Without secure admin mode on the server, admin mode is granted directly; with it, the server
     * must authorize the login name first.
     */
    private void handleSecureAdminMode(VersionNumber serverVersion) throws Exception {
        if (!serverVersion.isSecureAdminMode()) {
            AbstractApplication.getInstance().setAdminMode(true);
        }
        else {

            boolean adminModeAllowed = false;
            adminModeAllowed = rmiConnection.authorizationForAdminMode(loginParams, loginParams.getLoginName());


            if (adminModeAllowed) {
                AbstractApplication.getInstance().setAdminMode(true);
            }
            else {
                // On denial the action is hidden for the warning dialog, headless clients only get
                // no dialog, and the login continues without admin mode.
                hide();
                if (!AppEnvironment.isHeadless()) {
                	DialogFactory.showWarningDialog("", appSession.getLocalizedString("switch-to-admin-failed"), getOwnerWindowComponent());
                }
                show();
            }

        }
    }

    /**
     * sets hosts dependent user preference file to read from.
     */
    private void readLocalPreferences(final String hostName, final String loginName) {
        // set host dependent user preference file to read from
        RMIHostsConfig.Host host = rmiConnection.getHostsConfig().getHost(hostName);
        // A host missing from the hosts config makes the whole login fail with
        // IllegalStateException instead of falling back to shared preferences.
        if (host == null) {
        	throw new IllegalStateException("host \""+hostName+"\" not found in host.xml");
        }
        else {
			ReadLocalPrefsTask task = new ReadLocalPrefsTask(host, loginName);

			// Headless runs read on the current thread; otherwise invokeAndWait blocks the login
			// thread until the event dispatch thread has read them, so later steps see the loaded
			// preferences.
			if (AppEnvironment.isHeadless()) {
			    task.run();
			}
			else {
				UIUtilities.invokeAndWait(task);
			}
        }
    }

    /**
     * Swing Task thread to read local prefs in event dispatch thread.
     */
    private final class ReadLocalPrefsTask implements Runnable {

        /**
         * Host and login name are captured here so the read on the event dispatch thread uses the
         * values from the time of the call.
         */
        private final RMIHostsConfig.Host host;
        private final String loginName;

        ReadLocalPrefsTask(final RMIHostsConfig.Host host, final String loginName) {
            this.host = host;
            this.loginName = loginName;
        }

        public void run() {
            // The preferences folder is the host's database name when set, else the host name, so
            // hosts sharing a database share one folder.
            String folderName = host.getDatabaseName() != null ? host.getDatabaseName() : host.getName();
            AbstractUIApplication.getUIInstance().readPreferences(folderName, loginName);
            // The application is reconfigured from the new preferences only when its second file
            // cache already exists.
            if (AbstractApplication.getInstance().getFileCache2() != null) {
                AbstractApplication.getInstance().configureFromPrefs();
            }
        }
    }

	/**
	 * Returns null on success; a cancelled proxy credential dialog returns a
	 * UserCancelledException, which the caller rethrows without trying backup hosts. Connection-level
	 * failures (refused, I/O, SSL, unknown host, other throwables) are returned rather than thrown
	 * so the caller can try a backup host; an invalid login or an RMI interface mismatch is thrown
	 * and stops the backup loop.
	 */
	private Throwable doLogin(UserPreferences prefs) throws DetailedException, RMIClientCommandException {
		// Stays null on success and holds the failure returned to the backup loop otherwise.
		Throwable connectionFailedEx = null;
        RMIHostsConfig hostConfig = rmiConnection.getHostsConfig();
        // Without a hosts config or with an unknown host there is no proxy setup and messages name
        // the host as "?".
        RMIHostsConfig.Host host = hostConfig != null ? hostConfig.getHost(loginParams.host) : null;
        String hostName = host != null ? host.getName() : "?";
        // Each message pairs a localized string with an English fallback passed to MiscUtil.dflt;
        // they are built before the attempt because several catch blocks use them.
        String connectionFailedMsg =  MiscUtil.dflt(ApplicationSession.getSession().getLocalizedString("connection-failed-error",hostName), "Connection to " + hostName + " failed.");
        String insecureConnectionMsg = MiscUtil.dflt(ApplicationSession.getSession().getLocalizedString("connection-insecure-error",hostName), "The identity of the server \"" + hostName + "\" can't be verified.");
        String insecureConnectionDetails = MiscUtil.dflt(ApplicationSession.getSession().getLocalizedString("connection-insecure-error-details",hostName), "The certificate for this server is invalid. You might be connecting to a server that is pretending to be \"" + hostName + "\", which could put your confidential information at risk. Would you like to connect to the server anyway?");

		try {
			if (host != null && host.getProxy() != null) {
				RMIHostsConfig.Proxy proxy = host.getProxy();
				logger.info("Use proxy: " + proxy.getHost() + ":" + proxy.getPort());

				if (proxy.isAuthenticationRequired()) {
					logger.info("Use authentification");

					// show authentication dialog if user name or password is not set by configuration
					PasswordAuthentication pa = getPasswordAuthentication(proxy);
					if (pa == null) {
						return new UserCancelledException();
					}
					// Installs a JVM-wide default Authenticator that keeps answering proxy requests
					// with these credentials after login.
					Authenticator.setDefault(new ProxyAuthenticator(pa));
				}

				// The proxy settings are passed to the tunnel before connecting, so the login
				// below goes through the proxy.
				ProxyTunnel.setProxy(proxy.getType(), proxy.getHost(), proxy.getPort());
			}
			else {
				// Clears any proxy left from an earlier attempt, so a backup host without a proxy
				// is not reached through the previous host's proxy.
				ProxyTunnel.setProxy(0, null, 0);
			}

			// Throws on every failure; everything after it only runs for an established
			// connection.
			rmiConnection.login(loginParams);
			// The proxy in use, or null, is published as an application property.
			AbstractApplication.getInstance().setAppProperty("proxy", host != null ? host.getProxy() : null);

			if (host != null) {
			    // With no user name in the parameters, preferences can only be read now, using the
			    // host and login name the server reports, and the last host is overwritten with
			    // the server's host name.
			    if (loginParams.getLoginName() == null) {   // if no user name set than read saved preferences of this user
    				readLocalPreferences(rmiConnection.getHostName(), rmiConnection.getLoginName());
                    prefs.getXml().put("rmi@lasthost", rmiConnection.getHostName());
			    }
            }
		}
        catch (ConnectException ex) {
            // Refused connections become a client exception with the localized message and are
            // returned, so the next backup host is tried.
            Logger.getLogger(GenericLoginAction.class.getName()).log(Level.SEVERE, "login action failed: "+ex);
			connectionFailedEx = new  RMIClientCommandException(connectionFailedMsg, ex);
        }
        catch (ConnectIOException ex) {
            Logger.getLogger(GenericLoginAction.class.getName()).log(Level.SEVERE, "login action failed: "+ex);
            // An SSL failure under ConnectIOException gets the certificate message and detail
            // text, with the SSLException as cause; other I/O failures get the plain connection
            // message.
            if (ex.getCause() instanceof SSLException) {
                connectionFailedEx = new  RMIClientCommandException(insecureConnectionMsg, insecureConnectionDetails, (Exception)ex.getCause());
            }
            else {
                connectionFailedEx = new  RMIClientCommandException(connectionFailedMsg, ex);
            }
        }
        catch (UnknownHostException ex) {
            // The unknown-host message uses the host name from the config, not the raw parameter.
            Logger.getLogger(GenericLoginAction.class.getName()).log(Level.SEVERE, "login action failed: "+ex);
            String msg =  MiscUtil.dflt(ApplicationSession.getSession().getLocalizedString("unknown-host-error",hostName), "Unknown host: " + hostName);
            connectionFailedEx = new  RMIClientCommandException(msg, ex);
        }
        catch (RMIServerException rx) {
            // is it wrong user name? -> change to UserErrorException
            if ("invalidLogin".equals(rx.getKey())) {
                throw new UserErrorException(rx.getMessage(), null);
            }

        	// does server and client match?
        	if (isWrongRMIInterfaceVersion(rx)) {
        		throwUnsupportedClientVersion(rx);
        	}

            // otherwise, throw the exception as usual...
            throw new RMIClientCommandException(rx);
        }
        catch (Throwable ex) {
        	// does server and client match?
        	if (isWrongRMIInterfaceVersion(ex)) {
        		throwUnsupportedClientVersion(ex);
        	}

            connectionFailedEx = ex;
        }

		if (connectionFailedEx != null) {
			logger.info("Login to "+hostName+ " failed...");
		}

	    return connectionFailedEx;
	}

    /**
     * Checks the exception and its direct cause only; for example a wrapper whose cause says
     * "unrecognized method hash" matches, but the same message two causes deep does not.
     */
    private static boolean isWrongRMIInterfaceVersion(Throwable ex) {
		if (isWrongRMIInterfaceVersionInternal(ex)) {
			return true;
		}

		return isWrongRMIInterfaceVersionInternal(ex.getCause());
    }

    /**
     * Checking whether server and client has the same RMI interfaces by looking at the message of the
     * exception thrown when a client connects to a server with a different RMI interface version.
     */
	private static boolean isWrongRMIInterfaceVersionInternal(Throwable ex) {
    	// Needed because the caller passes getCause(), which is null for an exception without a
    	// cause.
    	if (ex == null) {
    		return false;
    	}

        String message = ex.getMessage();
		if (message == null) {
			return false;
		}

        // Matches either of the two message fragments anywhere in the message text.
        return message.contains("invalid method hash") || message.contains("unrecognized method hash");
    }

    /**
     * Informs user that client may not match server. Throws DetailedException with a short message.
     * @param cause the original exception that is for diagnostics
     * @throws com.evtator.client.support.exception.DetailedException
     */
	private void throwUnsupportedClientVersion(Throwable cause) throws DetailedException {
		// Always uses the abort wording, even in admin mode, since ownMessageForAdminMode is
		// false; fetching the download link may load preferences from the server first.
		AbstractApplication application = AbstractApplication.getInstance();
		throw new DetailedException(getWrongClientVersionMessage(application.getVersion(),
				getClientDownloadLink(application), false),
				null, cause);
	}

    /**
    * Lets the server check the client version.
    * @return false if the version does not match and not in admin mode
    */
    private boolean checkClientVersion() throws RMIServerException {
    	// Both exception types are handled alike: the user is told and the check fails outside
    	// admin mode, while in admin mode the action is shown again and login continues.
    	progressLog("login-progress-check-client-version");
        try {
            rmiConnection.getRMIConnection().checkClientVersion();
        }
        catch (RemoteException rx) {
            handleServerExceptionClientVersion();
            if (!AppEnvironment.isAdminMode()) {
                return false;
            }
			// handleServerExceptionClientVersion hid the action, so it is shown again before login
			// goes on.
			show();
        }
        catch (RMIServerException rsx) {
            handleServerExceptionClientVersion();
            if (!AppEnvironment.isAdminMode()) {
                return false;
            }
            show();
        }
        return true;
    }

	private void handleServerExceptionClientVersion() {
		AbstractApplication application = AbstractApplication.getInstance();
		String downloadLinkOpt = getClientDownloadLink(application);
		// The message names the client version and, when present, the download link; in admin mode
		// it uses the admin-specific wording.
		String message = getWrongClientVersionMessage(application.getVersion(), downloadLinkOpt, true);

		hide();
        // In admin mode a mismatch is only a warning because login proceeds; otherwise it is
        // logged as severe because login stops.
        logger.log(  (AppEnvironment.isAdminMode()
			         ? Level.WARNING
			         : Level.SEVERE), message);
        if (!AppEnvironment.isHeadless()) {
        	DialogFactory.showWarningDialog("", message, getOwnerWindowComponent(), downloadLinkOpt);
        }
	}

	private String getClientDownloadLink(AbstractApplication application) {
		// Preferences are refreshed from the server only while the session is online, so the link
		// reflects the server's setting; a failure is logged and the locally held value is used.
		if (appSession.isOnline()) {
			try {
				application.getUserPreferencesManager().loadPreferencesFromServer(this);
			}
			catch (Exception e) {
				logger.warning("Could not load client preferences from server.");
			}
		}
		// May be null when the preference is not set.
		String downloadLinkOpt = appSession.getUserPreferencesXml().get("application@client-download-link");
		return downloadLinkOpt;
	}

	private String getWrongClientVersionMessage(String clientVersion, String downloadLinkOpt,
	                                            boolean ownMessageForAdminMode) {
		// Chooses one of four keys; for example a non-empty link, ownMessageForAdminMode true and
		// admin mode give "wrong-client-version-admin-download" with the version and the link as
		// arguments, while an empty link outside admin mode gives "wrong-client-version-abort".
		if (downloadLinkOpt != null && !downloadLinkOpt.isEmpty()) {

			return appSession.getLocalizedString(ownMessageForAdminMode && AppEnvironment.isAdminMode()
				         ? "wrong-client-version-admin-download"
				         : "wrong-client-version-abort-download", clientVersion, downloadLinkOpt);
		}
		else {
			return appSession.getLocalizedString(ownMessageForAdminMode && AppEnvironment.isAdminMode()
								? "wrong-client-version-admin"
				                : "wrong-client-version-abort", clientVersion);
		}
	}

    /**
     * Returns the names of the cached tables for partial loading.
     *
     * @return by default <code>null</code>, meaning to load full cached tables. Subclasses may return a non-null value if
     *         partial loading is required.
     */
    protected Collection<String> getNeededCachedTableNames() {
        // Null means the full set; a subclass returning names limits the reload to those tables.
        return null;
    }

    protected void loadCachedTables() throws CachedTablesManager.CantLoadCachedTablesException {
        CachedTablesManager cachedTablesManager = getApplication().getCachedTablesManager();
        try {
            // Uses the session locale, so the tables are loaded in the locale in effect after the
            // server's locale was applied.
            cachedTablesManager.reloadCachedTables(appSession, appSession.getLocale(), true, false, getNeededCachedTableNames());
        }
        catch (CachedTablesManager.CantLoadCachedTablesException exc) {
        	// The logout happens before rethrowing, so the connection is closed even for callers
        	// other than execute(); execute() then logs out again, which logout() tolerates.
        	logout();
        	throw exc;
        }
    }

    /**
     * Logout silently ignoring any exception thrown by logout.
     */
    protected void logout() {
        try {
            // Every throwable, including errors, is swallowed, so callers can log out
            // unconditionally.
            rmiConnection.logout();
        }
        catch (Throwable t) { /* do nothing */ };
    }

    public void cancel() {
        // The flag is set after the superclass cancel, and the connection is logged out directly;
        // unlike logout(), an exception from this logout propagates to the caller of cancel().
        super.cancel();
        isCanceled = true;
        rmiConnection.logout();
    }

    public String getDescription() {
        return appSession.getLocalizedString("login-description");
    }

    /**
     * Get password to log in to proxy.
     * If there is username and password in host.xml this information is used.
     * If there is no username or password user is asked for it.
     */
    private PasswordAuthentication getPasswordAuthentication(RMIHostsConfig.Proxy proxy) {
    	// Configured credentials are used only when both name and password are non-empty;
    	// otherwise the dialog is shown prefilled with whatever the configuration has.
    	if (proxy.getUsername() != null
    		&& proxy.getUsername().length() > 0
            && proxy.getPassword() != null
            && proxy.getPassword().length() > 0) {

    	    return new PasswordAuthentication(proxy.getUsername(), proxy.getPassword().toCharArray());
    	}
    	else {
            // ask the user
    		hide();
    	    // The action is hidden while the credentials dialog is open and shown again
    	    // afterwards.
    	    String title = appSession.getLocalizedString("authentication");
    	    String message = appSession.getLocalizedString("authenticate-at", proxy.getHost());
    	    Window ownerWindow = getOwnerWindowComponent();
    	    // Blocks until the dialog closes; returns null when the user cancels or the dialog
    	    // could not be run, which doLogin reports as a cancellation.
    	    PasswordAuthentication pa = AuthenticationDialog.getPasswordAuthentication(title, message, proxy.getUsername(), proxy.getPassword(), appSession, ownerWindow);
    	    show();
    	    return pa;
    	}
    }

    /**
     * Hands out the proxy credentials to proxy authentication requests only; servers asking for
     * their own authentication get none.
     */
    private class ProxyAuthenticator extends Authenticator {

    	/**
    	 * The credentials given to every proxy request after installation; the same object is
    	 * handed out each time.
    	 */
    	private PasswordAuthentication passwordAuthentication;

    	public ProxyAuthenticator(PasswordAuthentication passwordAuthentication) {
    		this.passwordAuthentication = passwordAuthentication;
    	}

        protected PasswordAuthentication getPasswordAuthentication() {
            return getRequestorType() == RequestorType.PROXY ? passwordAuthentication : null;
        }
    }

    /**
     * Dialog to ask user for proxy credentials.
     */
    private static class AuthenticationDialog extends JDialog implements ActionListener {

        /**
         * Title, message and prefilled values are stored before init() so the layout code can read
         * them.
         */
        private String title;
        private String message;
        private String username;
        private String password;

        /**
         * Null until OK is pressed; Cancel or closing the window leaves it null.
         */
        private PasswordAuthentication result;
        private JTextField userNameField;
        private JPasswordField passwordField;
        private JButton okButton;
        private JButton cancelButton;

        public AuthenticationDialog(Frame frame, ApplicationSession appSession, String title, String message, String username, String password) {
            // Modal, so setVisible(true) in DialogRunner blocks until one of the buttons disposes
            // the dialog.
            super(frame, true);

            this.title = title;
            this.message = message;
            this.password = password;
            this.username = username;

            init(appSession);
        }

        public AuthenticationDialog(Dialog dialog, ApplicationSession appSession, String title, String message, String username, String password) {
            super(dialog, true);

            this.title = title;
            this.message = message;
            this.password = password;
            this.username = username;

            init(appSession);
        }

        /**
         * Builds a three-row grid: the message spanning both columns, then the user name row and
         * the password row, with the buttons below.
         */
        private void init(ApplicationSession appSession) {
            setTitle(title);
            getContentPane().setLayout(new BorderLayout());

            // create dialog
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

            JPanel editorPanel = new JPanel();
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();

            editorPanel.setLayout(gridbag);
            constraints.fill = GridBagConstraints.HORIZONTAL;

            JLabel messageLabel = new JLabel();
            messageLabel.setText(message);
            constraints.weightx = 0.0;
            constraints.gridx = 0;
            constraints.gridy = 0;
            // The message spans both columns so the label and field columns line up beneath it.
            constraints.gridwidth = 2;
            constraints.insets = new Insets(6, 12, 0, 0);
            gridbag.setConstraints(messageLabel, constraints);
            editorPanel.add(messageLabel);

            // user name
            JLabel labelUser = new JLabel();
            labelUser.setText(appSession.getLocalizedString("labelUser"));
            constraints.weightx = 0.0;
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.insets = new Insets(6, 12, 0, 0);
            gridbag.setConstraints(labelUser, constraints);
            editorPanel.add(labelUser);

            // Fields are prefilled from the configuration when values exist, so the user only
            // fills in what is missing.
            userNameField = new JTextField(15);
            if (username != null) {
                userNameField.setText(username);
            }
            constraints.weightx = 0.0;
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.insets = new Insets(6, 12, 0, 12);
            gridbag.setConstraints(userNameField, constraints);
            editorPanel.add(userNameField);

            // password
            JLabel passwordLabel = new JLabel();
            passwordLabel.setText(appSession.getLocalizedString("labelPassword"));
            constraints.weightx = 0.0;
            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.gridwidth = 1;
            constraints.insets = new Insets(6, 12, 0, 0);
            gridbag.setConstraints(passwordLabel, constraints);
            editorPanel.add(passwordLabel);

            passwordField = new JPasswordField(15);
            if (password != null) {
                passwordField.setText(password);
            }
            constraints.weightx = 0.0;
            constraints.gridx = 1;
            constraints.gridy = 2;
            constraints.gridwidth = 1;
            constraints.insets = new Insets(6, 12, 0, 12);
            gridbag.setConstraints(passwordField, constraints);
            editorPanel.add(passwordField);

            // complete dialog panel
            mainPanel.add(editorPanel);

            getContentPane().add(mainPanel, BorderLayout.CENTER);

            // Buttons
            okButton = new JButton(appSession.getLocalizedString("ok"));
            okButton.setActionCommand("OK");
            okButton.addActionListener(this);

            cancelButton = new JButton(appSession.getLocalizedString("cancel"));
            cancelButton.setActionCommand("CANCEL");
            cancelButton.addActionListener(this);

            JComponent buttonPane = CSSwingUtilities.createButtonPanel(okButton, cancelButton);
            getContentPane().add(buttonPane, BorderLayout.SOUTH);

            // Pressing Enter triggers OK.
            getRootPane().setDefaultButton(okButton);

            // Focus is requested after the dialog is realized: the user name field when no name
            // was given, otherwise the password field.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (username == null || username.length() == 0) {
                        userNameField.requestFocusInWindow();
                    }
                    else {
                        passwordField.requestFocusInWindow();
                    }
                }
            });

            // Mac-specific padding of the content pane
            MacUIUtilities.setDialogContentPaneBorder(getContentPane());
        }

        public PasswordAuthentication getResult() {
            return result;
        }

        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            if ("OK".equals(cmd)) {
                // The password is taken as a char array from the field; both buttons hide and
                // dispose the dialog, which ends the modal wait in DialogRunner.
                result = new PasswordAuthentication(userNameField.getText(), passwordField.getPassword());
                setVisible(false);
                dispose();
            }
            else if ("CANCEL".equals(cmd)) {
                result = null;
                setVisible(false);
                dispose();
            }
        }

        /**
         * Runs the dialog directly on the event dispatch thread, or via invokeAndWait from any
         * other thread; an exception there is ignored and leaves the result null.
         */
        public static PasswordAuthentication getPasswordAuthentication(String title, String message, String username, String password, ApplicationSession appSession, Window ownerWindow) {
            DialogRunner runner = new DialogRunner(title, message, username, password, appSession, ownerWindow);
            if (SwingUtilities.isEventDispatchThread()) {
                runner.run();
            }
            else {
                try {
                    SwingUtilities.invokeAndWait(runner);
                }
                catch (Exception ex) {
                    // nothing to do -> dialog is not created/shown
                }
            }
            return runner.getResult();
        }

        /**
         * Creates and gets the result of the login dialog in the EventDispatchThread.
         */
        private static class DialogRunner implements Runnable {
            /**
             * Inputs and result are kept here so the result can be read after invokeAndWait
             * returns on the calling thread.
             */
            String title;
            String message;
            String username;
            String password;
            ApplicationSession appSession;
            Window ownerWindow;

            PasswordAuthentication result;

            public DialogRunner(String title, String message, String username, String password, ApplicationSession appSession, Window ownerWindow) {
                this.title = title;
                this.message = message;
                this.username = username;
                this.password = password;
                this.appSession = appSession;
                this.ownerWindow = ownerWindow;
            }

            public void run() {
                AuthenticationDialog dialog = null;
                // The owner's type decides the dialog constructor; any other window or no window
                // gives a dialog without owner.
                if (ownerWindow instanceof Frame) {
                    dialog = new AuthenticationDialog((Frame)ownerWindow, appSession, title, message, username, password);
                }
                else if (ownerWindow instanceof Dialog) {
                    dialog = new AuthenticationDialog((Dialog)ownerWindow, appSession, title, message, username, password);
                }
                else {
                    dialog = new AuthenticationDialog((Frame)null, appSession, title, message, username, password);
                }
                dialog.pack();
                // A null reference centers the dialog on the screen rather than on the owner.
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                // Read after the modal dialog has closed, so it reflects the button that was
                // pressed.
                result = dialog.getResult();
            }

            public PasswordAuthentication getResult() {
                return result;
            }
        }
    }
}
