/*
 * Holds one client session with a server reached through a Java RMI registry, from reading
 * hosts.xml to logging in and out. The host is picked from the hosts config; login then looks up
 * the server entry, authenticates, and stores the connection, server and session data together
 * under the object's lock. Calls to the server read the volatile connection field and, when it is
 * null, either fail with a not-online exception or skip the remote step. Commands go through
 * callReconnecting, which can log in again with the kept login parameters and repeat a call once.
 * Resources and files stream through the same connection, with progress reported by
 * ProgressMonitorAdapter and cancellation checked after each transfer; bundle folders are zipped
 * before upload and unpacked after download.
 */
package com.evtator.client.support.rmi;

import com.evtator.client.support.action.Canceler;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.oauth2.Login;
import com.evtator.client.support.util.ClientFileFactory;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIConnection;
import com.evtator.server.rmi.RMIFileInfo;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.rmi.RMIServer;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.StreamInfo;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIPipe;
import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.io.IOUtils;
import org.keycloak.adapters.KeycloakDeploymentBuilder;

/**
 * The client's connection to the server: logs in to a host of hosts.xml over Java RMI and gives
 * access to the server's commands, resources and files for the session.
 * <p>
 * The host's URL in hosts.xml names the server's registry and entry, e.g.
 * {@code rmi://server:1099/evtator}; {@code rmis://} connects over SSL.
 */
public class RMIClientConnection {

    private static final Logger logger = Logger.getLogger(RMIClientConnection.class.getName());

    /** Poll timeout of a command in ms. */
    private static final long DEFAULT_TIMEOUT = 30000;
    /** Polls of a command before it times out. */
    private static final int DEFAULT_RETRIES = 20;
    /**
     * Port used when the host's URL names none, i.e. when URI.getPort() is -1.
     */
    private static final int DEFAULT_REGISTRY_PORT = 1099;

    /** What the user entered to log in. */
    public static class LoginParameters {
        /** The name of the host in hosts.xml, null to work offline. */
        public String host;
        /**
         * When null, or when the login name is null, login asks for both through a callback,
         * except for external and Kerberos-based methods.
         */
        public char[] password;
        /**
         * When set, writeOrDeleteAutoLoginFile stores host, user and method after login; otherwise
         * it deletes that file.
         */
        public boolean enableAutoLogin;
        public boolean isCheckAdminMode;
        /**
         * Read by login only for rmis URLs, together with the host's own setting.
         */
        public boolean disableTrustManager;
        /** The authentication method as entered, see {@link AuthenticationMethod#fromString(String)}. */
        public String method;
        /** Overrides the host's method if set. */
        public AuthenticationMethod authenticationMethod;
        /**
         * Only assigned through setLoginName, so it is never an empty string.
         */
        private String loginName;

        public LoginParameters() {
        }

        public LoginParameters(String host) {
            this.host = host;
        }

        public String getLoginName() {
            return loginName;
        }

        /** An empty name counts as none. */
        public void setLoginName(String loginName) {
            this.loginName = loginName != null && loginName.isEmpty() ? null : loginName;
        }
    }

    /** How a user authenticates, as named in hosts.xml (@authentication-method). */
    public enum AuthenticationMethod {
        /**
         * Each constant carries the name used in hosts.xml and sent to the server by login;
         * fromString matches on that name, not on the constant's identifier.
         */
        EVTATOR_OLD("evtator"), CUSTOM("custom"), CUSTOM_DH("custom-dh"), EVTATOR_DH("evtator-dh"),
        KERBEROS("kerberos"), KERBEROS_WIN_SSPI("kerberos_win_sspi"), SPNEGO("spnego"), TICKET("ticket"),
        TICKET_DH("ticket-dh"), PRIVATE_PUBLIC_KEY("private-public-key"), PRIVATE_PUBLIC_KEY_SSH("private-public-key-ssh"),
        EXTERNAL("external");

        private final String name;

        AuthenticationMethod(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The method of that name (case ignored), null if unknown or empty. */
        public static AuthenticationMethod fromString(String name) {
            return fromString(name, null);
        }

        /**
         * Compares against each constant's hosts.xml name, ignoring case; equalsIgnoreCase with a
         * null argument is false, so a null name also yields dflt. Example: "Kerberos" gives
         * KERBEROS, "kerb" gives dflt.
         */
        public static AuthenticationMethod fromString(String name, AuthenticationMethod dflt) {
            for (AuthenticationMethod method : values()) {
                if (method.name.equalsIgnoreCase(name)) {
                    return method;
                }
            }
            return dflt;
        }

        /** The user is known from the system's login; no name or password is asked. */
        public boolean isKerberosBased() {
            return this == KERBEROS || this == KERBEROS_WIN_SSPI || this == SPNEGO;
        }

        /** A key instead of a password. */
        public boolean isKeyBased() {
            return this == PRIVATE_PUBLIC_KEY || this == PRIVATE_PUBLIC_KEY_SSH;
        }

        /** Login at an identity provider in the browser. */
        public boolean isExternalBased() {
            return this == EXTERNAL;
        }
    }

    /** Reads a resource's data. */
    public interface Consumer {
        /**
         * getResourceAsStream closes the stream after read returns, so the reader must finish with
         * it inside read.
         */
        void read(Map<String, String> headerFields, InputStream in) throws IOException;
    }

    /** Called when a lost connection has been established again. */
    public interface ReconnectCallback {
        /**
         * cause is the RemoteException that made callReconnecting log in again; this is called
         * before the failed call is repeated.
         */
        void reconnected(RMIClientConnection conn, Throwable cause);
    }

    /** Finds a hosts.xml when the environment has none. */
    public interface HostsXmlFileProvider {
        /**
         * Asked by loadHostsConfig only when the environment's hosts file is absent; a null or
         * missing file leads to an empty hosts tree.
         */
        File get();
    }

    /**
     * Reports a transfer to a progress as the fraction of the stream's length (if known) and
     * interrupts the transferring thread once an action's progress is canceled.
     */
    public static class ProgressMonitorAdapter implements RMIPipe.ProgressMonitor {
        /**
         * Takes precedence over simpleProgress, and only it can signal a cancel.
         */
        private final Progress progress;
        private final com.evtator.client.support.applet.util.Progress simpleProgress;
        /**
         * Expected byte count; when not positive, the length of a StreamInfo input is used
         * instead.
         */
        private final long length;

        public ProgressMonitorAdapter(Progress progressOpt) {
            this(progressOpt, null, -1);
        }

        public ProgressMonitorAdapter(com.evtator.client.support.applet.util.Progress progressOpt) {
            this(null, progressOpt, -1);
        }

        /**
         * The public constructors pass -1 for an unknown length; the transfer methods below pass
         * the known size here.
         */
        ProgressMonitorAdapter(Progress progress, com.evtator.client.support.applet.util.Progress simpleProgress, long length) {
            this.progress = progress;
            this.simpleProgress = simpleProgress;
            this.length = length;
        }

        @Override
        public void updateProgress(InputStream in, OutputStream out, long totalCount) {
            // Sets the copying thread's interrupt flag, which checkCanceled turns into a
            // UserCancelledException once the copy returns.
            if (progress != null && progress.isCanceled()) {
                Thread.currentThread().interrupt();
                return;
            }
            // Example: length -1 with a StreamInfo stream of 4000 bytes gives total 4000; a plain
            // stream with no known length gives -1, and nothing is reported.
            long total = length > 0 ? length : in instanceof StreamInfo ? ((StreamInfo) in).length() : -1;
            if (total > 0) {
                // Clamped to 1 in case more bytes pass than expected: 250 of 1000 gives 0.25, and
                // 1200 of 1000 gives 1.
                float done = Math.min(1f, (float) totalCount / total);
                if (progress != null) {
                    progress.progress(done);
                } else if (simpleProgress != null) {
                    simpleProgress.progress(done);
                }
            }
        }
    }

    /** A remote call, repeated once after a reconnect. */
    private interface RemoteCall<T> {
        /**
         * RMIServerException marks a refusal by the server and is never retried; only a
         * RemoteException leads to a reconnect.
         */
        T call(RMIConnection connection) throws RemoteException, RMIServerException;
    }

    /**
     * Supplies the hosts and auto login files, the client type and version, and the logout
     * callback.
     */
    final RMIEnvironment env;
    /**
     * Volatile because they are read without the lock, e.g. by isOnline and by the token refresh
     * timer's thread; a non-null connection is what online means.
     */
    private volatile RMIServer server;
    private volatile RMIConnection connection;
    /**
     * Set at the start of each login, before it can fail, and reused by callReconnecting to log in
     * again.
     */
    private LoginParameters loginParameters;
    private AXml hostsXml;
    private RMIHostsConfig hostsConfig;
    private RMIHostsConfig.Host host;
    /**
     * Kept after disconnect, but the accessors read it only while online.
     */
    private AXml sessionInfo;
    private AXml serverInfo;
    private Locale locale;
    /**
     * True when the host URL's scheme is rmis.
     */
    private boolean secure;
    /**
     * Held so disconnect can log out at the identity provider and the refresh timer can renew its
     * token.
     */
    private Login externalLogin;
    private boolean keycloakLogoutEnabled = true;
    /**
     * Daemon timer of setTokenRefreshIntervalMinutes; cancelled by disconnect and by each new
     * interval setting.
     */
    private Timer tokenRefreshTimer;

    public RMIClientConnection(RMIEnvironment env) {
        this.env = env;
    }

    // ---------------------------------------------------------------- hosts

    /**
     * Reads the hosts.xml of the environment, or if it has none the one the provider finds.
     */
    public synchronized RMIHostsConfig loadHostsConfig(HostsXmlFileProvider provider) {
        File file = env.getHostsXmlFile(false);
        // The provider is consulted only when the environment's file is missing.
        if ((file == null || !file.exists()) && provider != null) {
            file = provider.get();
        }
        AXml xml = null;
        if (file != null && file.exists()) {
            try {
                xml = CXmlUtil.parse(Files.readAllBytes(file.toPath())).getDocumentNode();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "cannot read hosts file " + file, ex);
            }
        } else {
            logger.warning("no hosts file found: " + file);
        }
        // Falls back to an empty hosts root, so hostsConfig is set after every call and host
        // lookups simply find nothing.
        if (xml == null) {
            xml = CXmlUtil.newDocument();
            xml.create("hosts");
        }
        hostsXml = xml;
        hostsConfig = new RMIHostsConfig(xml);
        return hostsConfig;
    }

    public synchronized RMIHostsConfig getHostsConfig() {
        // Loads on first use, without a provider.
        return hostsConfig != null ? hostsConfig : loadHostsConfig(null);
    }

    /** The hosts.xml tree; changes are kept by {@link #saveHosts()}. */
    public synchronized AXml getHosts() {
        getHostsConfig();
        return hostsXml;
    }

    /**
     * Writes the hosts tree to the environment's hosts.xml.
     *
     * @throws UncheckedIOException if it cannot be written
     */
    public synchronized void saveHosts() {
        File file = env.getHostsXmlFile(true);
        try {
            // Creates the folder first so the write succeeds even if the folder does not exist
            // yet.
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
            Files.write(file.toPath(), getHosts().toBytes("UTF-8"));
        } catch (IOException ex) {
            throw new UncheckedIOException("cannot write " + file, ex);
        }
        // Rebuilds the config from the saved tree so that edits made through getHosts show up in
        // getHostsConfig.
        hostsConfig = new RMIHostsConfig(hostsXml);
    }

    // ---------------------------------------------------------------- login

    /**
     * Logs in to the host of the parameters. A missing user name or password of a password
     * method is asked for. The parameters are kept, also when the login fails, for a retry.
     *
     * @throws RMIServerException with key "invalidLogin" if the server refuses user or password
     * @throws PasswordExpiredException if the user must change the password first; the session
     *         stays open for {@link #changePassword}
     */
    public void login(LoginParameters params) throws Exception {
        // Ends any current session first, so a repeated login, including the one from
        // callReconnecting, does not keep the old connection.
        disconnect();
        this.loginParameters = params;
        RMIHostsConfig.Host loginHost = getHostsConfig().getHost(params.host);
        if (loginHost == null) {
            throw new RMIConnectException("host \"" + params.host + "\" not found in hosts.xml", true);
        }
        URI uri = new URI(loginHost.getURL());
        // Only the scheme decides SSL; "rmi" or any other scheme uses plain sockets through a null
        // factory.
        boolean ssl = "rmis".equalsIgnoreCase(uri.getScheme());
        if (ssl && (params.disableTrustManager || loginHost.getDisableTrustManager())) {
            disableTrustManager(uri.getHost());
        }
        String name = uri.getPath() != null && uri.getPath().length() > 1 ? uri.getPath().substring(1) : "evtator";
        RMIClientSocketFactory csf = ssl ? (h, p) -> SSLSocketFactory.getDefault().createSocket(h, p) : null;
        Registry registry = LocateRegistry.getRegistry(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : DEFAULT_REGISTRY_PORT, csf);
        RMIServer rmiServer = (RMIServer) registry.lookup(name);

        // A method in the parameters overrides the host's; readAutoLoginFile sets it from the
        // stored name.
        AuthenticationMethod method = params.authenticationMethod != null ? params.authenticationMethod
                : loginHost.getAuthenticationMethod();
        String loginName = params.getLoginName();
        char[] password = params.password;
        String token = null;
        Login external = null;
        // External login: the server supplies the identity provider configuration, the desktop
        // login yields a token, and name and password stay as given.
        if (method.isExternalBased()) {
            external = Login.loginDesktop(KeycloakDeploymentBuilder.build(
                    IOUtils.toInputStream(rmiServer.getExternalLoginConfiguration(), StandardCharsets.UTF_8)));
            token = external.getTokenString();
        } else if (!method.isKerberosBased() && (loginName == null || password == null)) {
            NameCallback nameCallback = new NameCallback("login", loginName != null ? loginName : "");
            PasswordCallback passwordCallback = new PasswordCallback("password", false);
            new AuthCallbackHandlerImpl().handle(new Callback[] { nameCallback, passwordCallback });
            loginName = nameCallback.getName();
            password = passwordCallback.getPassword();
        }
        // Sends the method's hosts.xml name, not the enum constant's name; a locale set earlier on
        // this object takes precedence over the JVM default.
        RMIConnection con = rmiServer.login(method.getName(), loginName, password, token, loginHost.getDatabaseName(),
                env.getClientType().getName(), env.getClientVersion(), locale != null ? locale : Locale.getDefault());
        AXml session = con.getSessionInfo();
        // Assigned together under the lock, only after all remote calls above have succeeded; if
        // one of them fails, the object stays offline because disconnect already ran.
        synchronized (this) {
            this.server = rmiServer;
            this.connection = con;
            this.host = loginHost;
            this.secure = ssl;
            this.externalLogin = external;
            this.sessionInfo = session;
            this.serverInfo = con.getServerInfo();
            // An @locale reported by the server, as a language tag like "de-DE", replaces the
            // local choice.
            String localeStr = session.get("@locale");
            if (localeStr != null && !localeStr.isEmpty()) {
                this.locale = Locale.forLanguageTag(localeStr);
            }
        }
        logger.info("logged in to " + loginHost.getName() + " as " + getLoginName());
        // Thrown only after the session is stored, so the caller is online and can call
        // changePassword.
        if (session.getBoolean("@password-expired", false)) {
            throw new PasswordExpiredException();
        }
    }

    /**
     * Trusts every server certificate of the host (the user chose to connect anyway); the
     * certificates of other hosts are checked as before.
     */
    private static void disableTrustManager(final String host) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        final X509ExtendedTrustManager checked = (X509ExtendedTrustManager) factory.getTrustManagers()[0];
        final List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(host));
        TrustManager trustAll = new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                checked.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                checked.checkServerTrusted(chain, authType);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                    throws CertificateException {
                checked.checkClientTrusted(chain, authType, socket);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                    throws CertificateException {
                if (!addresses.contains(socket.getInetAddress())) {
                    checked.checkServerTrusted(chain, authType, socket);
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                    throws CertificateException {
                checked.checkClientTrusted(chain, authType, engine);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                    throws CertificateException {
                if (!host.equalsIgnoreCase(engine.getPeerHost())) {
                    checked.checkServerTrusted(chain, authType, engine);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return checked.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
        SSLContext.setDefault(context);
    }

    /** Ends the session; does nothing when offline. */
    public void logout() {
        // Read before disconnect, since getHostName returns null once offline.
        String hostName = getHostName();
        if (disconnect()) {
            env.logoutCallback(hostName);
        }
    }

    /** Ends the session without telling the environment; false if there was none. */
    private boolean disconnect() {
        // The fields are swapped out under the lock and the remote logout runs after it, so other
        // synchronized methods do not wait for the server.
        RMIConnection con;
        Login external;
        synchronized (this) {
            con = connection;
            external = externalLogin;
            connection = null;
            server = null;
            externalLogin = null;
            if (tokenRefreshTimer != null) {
                tokenRefreshTimer.cancel();
                tokenRefreshTimer = null;
            }
        }
        if (con == null) {
            return false;
        }
        try {
            con.logout();
        } catch (Exception ex) {
            logger.log(Level.FINE, "logout failed", ex);
        }
        // Logout at the identity provider is skipped when disabled through
        // setKeycloakLogoutEnabled.
        if (external != null && keycloakLogoutEnabled) {
            external.logout();
        }
        return true;
    }

    public boolean isOnline() {
        return connection != null;
    }

    public boolean isSecureConnection() {
        // secure keeps its last value after logout, so it is combined with isOnline.
        return isOnline() && secure;
    }

    public LoginParameters getLoginParameters() {
        return loginParameters;
    }

    /** Whether logging out also logs out at the identity provider of an external login. */
    public void setKeycloakLogoutEnabled(boolean enabled) {
        this.keycloakLogoutEnabled = enabled;
    }

    /** Refreshes the access token of an external login every given minutes (0: never). */
    public synchronized void setTokenRefreshIntervalMinutes(int minutes) {
        // An earlier timer is cancelled even if no new one is started, so passing 0 stops
        // refreshing.
        if (tokenRefreshTimer != null) {
            tokenRefreshTimer.cancel();
            tokenRefreshTimer = null;
        }
        final Login external = externalLogin;
        // Only an external login has a token; this must be called after login, since login sets
        // externalLogin and disconnect cancels the timer.
        if (external == null || minutes <= 0) {
            return;
        }
        tokenRefreshTimer = new Timer("token refresh", true);
        // Long arithmetic avoids int overflow; 5 minutes gives 300000 ms, with the first run one
        // period after scheduling.
        long period = minutes * 60000L;
        tokenRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                external.refreshToken();
                // Reads the volatile field on each run, so nothing is sent while offline.
                RMIConnection con = connection;
                try {
                    if (con != null) {
                        con.updateAccessToken(external.getTokenString());
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "cannot pass the refreshed token to the server", ex);
                }
            }
        }, period, period);
    }

    /**
     * Asks the server whether the user of the parameters grants admin mode to the given login.
     */
    public boolean authorizationForAdminMode(LoginParameters params, String login) throws RemoteException, RMIServerException {
        // The method is chosen as in login: the parameters' method, else the host's, else
        // EVTATOR_OLD when no host was ever set.
        AuthenticationMethod method = params.authenticationMethod != null ? params.authenticationMethod
                : host != null ? host.getAuthenticationMethod() : AuthenticationMethod.EVTATOR_OLD;
        // Fails with a ConnectException when offline.
        return getRMIConnectionEx().authorizeAdminMode(method.getName(), params.getLoginName(), params.password, login);
    }

    /** Reports to the server that the user left or entered admin mode; failures are logged. */
    public void trackLeaveEnterAdminMode(String login, boolean leave, boolean onLogout) {
        try {
            getRMIConnectionEx().trackLeaveEnterAdminMode(login, leave, onLogout);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "cannot track admin mode change of " + login, ex);
        }
    }

    public void changePassword(String oldPassword, String newPassword) throws RemoteException, RMIServerException {
        getRMIConnectionEx().changePassword(oldPassword, newPassword);
    }

    public void ping() throws RemoteException, RMIServerException {
        getRMIConnectionEx().ping();
    }

    // ---------------------------------------------------------------- auto login

    /**
     * The host, user and method of the auto login file, null if there is none. The password is
     * never stored; it is asked for at login.
     */
    public LoginParameters readAutoLoginFile(String filename) throws IOException {
        File file = env.getAutoLoginFile(filename, false);
        // A missing file, or a folder of that name, means no auto login.
        if (file == null || !file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        LoginParameters params = new LoginParameters(props.getProperty("host"));
        // An empty user counts as none.
        params.setLoginName(props.getProperty("user"));
        params.method = props.getProperty("method");
        // An unknown or missing method leaves authenticationMethod null, so login falls back to
        // the host's method.
        params.authenticationMethod = AuthenticationMethod.fromString(params.method);
        return params;
    }

    /** Writes the auto login file for this session if auto login is enabled, else deletes it. */
    public void writeOrDeleteAutoLoginFile(String filename) throws IOException {
        File file = env.getAutoLoginFile(filename, true);
        // Without a file location from the environment, there is nothing to write or delete.
        if (file == null) {
            return;
        }
        LoginParameters params = loginParameters;
        // Only an online session with auto login enabled is stored; in every other case an
        // existing file is removed.
        if (isOnline() && params != null && params.enableAutoLogin) {
            Properties props = new Properties();
            props.setProperty("host", params.host);
            // The user written is the session's @login, not the name in the parameters.
            if (getLoginName() != null) {
                props.setProperty("user", getLoginName());
            }
            if (params.method != null) {
                props.setProperty("method", params.method);
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, "auto login");
            }
        } else if (file.exists() && !file.delete()) {
            // A failed delete is reported, since a remaining file would still be read by
            // readAutoLoginFile.
            throw new IOException("cannot delete " + file);
        }
    }

    // ---------------------------------------------------------------- session data

    public RMIConnection getRMIConnection() {
        // May return null; getRMIConnectionEx is the variant that throws.
        return connection;
    }

    /** @throws java.rmi.ConnectException when offline */
    public RMIConnection getRMIConnectionEx() throws RemoteException {
        // Reads the volatile field once, so the null check and the return see the same value.
        RMIConnection con = connection;
        if (con == null) {
            throw new java.rmi.ConnectException("not online");
        }
        return con;
    }

    public RMIServer getRMIServer() {
        return server;
    }

    /** The host logged in to, null when offline. */
    public RMIHostsConfig.Host getHost() {
        // host keeps the last host after logout; this check hides it then, as do the next two
        // getters.
        return isOnline() ? host : null;
    }

    public String getHostName() {
        return isOnline() ? host.getName() : null;
    }

    public String getDatabaseName() {
        return isOnline() ? host.getDatabaseName() : null;
    }

    /**
     * Session attributes are hidden while offline, even though sessionInfo is kept.
     */
    private String session(String attr) {
        AXml session = isOnline() ? sessionInfo : null;
        return session != null ? session.get(attr) : null;
    }

    private int sessionInt(String attr) {
        AXml session = isOnline() ? sessionInfo : null;
        // A missing attribute gives the default of -1, as does being offline.
        return session != null ? session.getInt(attr, -1) : -1;
    }

    public String getLoginName() {
        return session("@login");
    }

    /** The user's party id, -1 when offline. */
    public int getUserID() {
        return sessionInt("@user-id");
    }

    public String getRole() {
        return session("@role");
    }

    /** The token that authorizes requests of this session, e.g. in URLs. */
    public String getClientToken() {
        return session("@token");
    }

    public DomainAccess getDomainAccess() {
        // A new object on each call, built from the session's @domain and @domain2.
        return isOnline() ? new DomainAccess(session("@domain"), session("@domain2")) : null;
    }

    public TransactionContext getTransactionContext() {
        // Built anew on each call from the session's user id, both domains and role.
        return isOnline() ? new TransactionContext(getUserID(), session("@domain"), session("@domain2"), getRole()) : null;
    }

    /** The server's description, null when offline. */
    public AXml getServerInfoXml() {
        return isOnline() ? serverInfo : null;
    }

    public String getServerName() {
        AXml info = getServerInfoXml();
        return info != null ? info.get("@server-name") : null;
    }

    public String getServerVersion() {
        AXml info = getServerInfoXml();
        return info != null ? info.get("@server-version") : null;
    }

    /** The version of the server's RMI interface. */
    public VersionNumber getInterfaceVersionNumber() throws RemoteException {
        // Called only so that it throws when offline; serverInfo is then read directly.
        getRMIConnectionEx();
        return new VersionNumber(serverInfo.get("@interface-version"));
    }

    /** As {@link #getInterfaceVersionNumber()}, {@link VersionNumber#UNKNOWN} if not known. */
    public VersionNumber getInterfaceVersionNumberNoEx() {
        AXml info = getServerInfoXml();
        // A null from fromStringNoEx, like being offline, ends in UNKNOWN.
        VersionNumber version = info != null ? VersionNumber.fromStringNoEx(info.get("@interface-version")) : null;
        return version != null ? version : VersionNumber.UNKNOWN;
    }

    /** The host's compression level for command data. */
    public int getDataCompressionLevel() {
        RMIHostsConfig.Host h = host;
        // Unlike getHost, this is not limited to online: after logout it returns the last host's
        // level, and 0 before any login.
        return h != null ? h.getCompressionLevel() : 0;
    }

    public long getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    public int getDefaultRetries() {
        return DEFAULT_RETRIES;
    }

    public Locale getLocale() {
        return locale;
    }

    /** Sets the locale of the session, also on the server when online. */
    public void setLocale(Locale locale) throws RemoteException, RMIServerException {
        // The local value is kept even if the server call throws.
        this.locale = locale;
        RMIConnection con = connection;
        // While offline, the locale is only stored and sent with the next login.
        if (con != null) {
            con.setLocale(locale);
        }
    }

    // ---------------------------------------------------------------- commands

    /**
     * Runs the call; if the connection is lost and a callback is given, logs in again once,
     * tells the callback and repeats the call.
     */
    private <T> T callReconnecting(RemoteCall<T> call, ReconnectCallback callback) throws RMIClientCommandException {
        // Read once; a null connection fails at once, without trying to reconnect.
        RMIConnection con = connection;
        if (con == null) {
            throw new RMINotOnlineException();
        }
        try {
            return call.call(con);
        } catch (RMIServerException ex) {
            // Refusals by the server are wrapped and never retried.
            throw new RMIClientCommandException(ex);
        } catch (RemoteException ex) {
            // Without a callback (as for the file locator calls) or without earlier login
            // parameters, a lost connection is only reported.
            if (callback == null || loginParameters == null) {
                throw new RMIConnectException(ex, true);
            }
            logger.log(Level.WARNING, "connection lost, logging in again", ex);
            try {
                // login disconnects first, and it prompts again if the kept parameters lack a name
                // or password.
                login(loginParameters);
                callback.reconnected(this, ex);
                // The repeat uses the new connection; any failure of the login, the callback or
                // the repeat, a server refusal included, becomes an RMIConnectException.
                return call.call(getRMIConnectionEx());
            } catch (Exception ex2) {
                throw new RMIConnectException(ex2, true);
            }
        }
    }

    /** A command whose template is given by its command xml. */
    public RMIClientCommand createRmiCommand(ReconnectCallback callback) throws RMIClientCommandException {
        // The RMIClientCommand constructor can throw RemoteException and RMIServerException; they
        // are mapped as in callReconnecting, but without reconnecting.
        RMICommand command = callReconnecting(con -> con.createRMICommand(), callback);
        try {
            return new RMIClientCommand(this, command, null);
        } catch (RemoteException ex) {
            throw new RMIConnectException(ex, true);
        } catch (RMIServerException ex) {
            throw new RMIClientCommandException(ex);
        }
    }

    /** A command of the template, created with the data of input. */
    public RMIClientCommand createRmiCommand(String templateName, RMIRequest input, ReconnectCallback callback)
            throws RMIClientCommandException {
        // The server returns the created request, which the new client command wraps together with
        // the template name.
        RMIRequest created = callReconnecting(con -> con.createRMICommand(templateName, input), callback);
        return new RMIClientCommand(this, created, templateName);
    }

    /**
     * Creates a command of the template and runs it on input; the command returned holds the
     * result in {@link RMIClientCommand#getRequest()}.
     */
    public RMIClientCommand executeSyncRmiCommand(String templateName, RMIRequest input, Canceler canceler,
            ReconnectCallback callback) throws RMIClientCommandException {
        // Created with an empty request; the input is only sent by executeSync.
        RMIClientCommand command = createRmiCommand(templateName, new RMIRequest(), callback);
        if (canceler != null) {
            // The canceler is tied to the command before it runs, so a cancel during executeSync
            // reaches it.
            canceler.setToCancel(command);
            command.setCanceler(canceler);
        }
        RMIRequest result = command.executeSync(input);
        RMIClientCommand resultCommand = new RMIClientCommand(this, result, templateName);
        // A result that has not finished is wrapped in a new command that takes over the canceler;
        // a finished one needs none.
        if (canceler != null && !RMIClientCommand.isFinishedState(result.getResultState())) {
            canceler.setToCancel(resultCommand);
            resultCommand.setCanceler(canceler);
        }
        return resultCommand;
    }

    /** Logs the slots of the request to the xml logger of the template. */
    public static void logRequestData(String message, String templateName, RMIRequest request) {
        // Returns before iterating unless the template's xml logger logs at FINEST.
        if (request == null || !RMIClientCommand.getXMLLogger(templateName).isLoggable(Level.FINEST)) {
            return;
        }
        // Example label: message "in", slot "data" and template "t" give "in(data) [t]".
        for (Map.Entry<String, Object> slot : request.getSlots().entrySet()) {
            RMIClientCommand.logData(message + "(" + slot.getKey() + ") [" + templateName + "]", templateName, slot.getValue());
        }
        for (Map.Entry<String, AXml> append : request.getAppendData().entrySet()) {
            RMIClientCommand.logData(message + " append(" + append.getKey() + ") [" + templateName + "]", templateName,
                    append.getValue());
        }
    }

    // ---------------------------------------------------------------- resources

    private RMIConnection connectionForIO() throws IOException {
        // Offline shows up as an IOException with RMINotOnlineException as its cause, so the
        // stream methods need to declare only IOException.
        RMIConnection con = connection;
        if (con == null) {
            throw new IOException("not online", new RMINotOnlineException());
        }
        return con;
    }

    private RMIInputStream openResource(String url, RMIConnection.Method method, Object postData, RMICommand command)
            throws IOException {
        RMIInputStream in = connectionForIO().getResource(url, method, postData, command);
        // A null stream from the server means the resource does not exist.
        if (in == null) {
            throw new FileNotFoundException(url);
        }
        return in;
    }

    public RMIResource getResourceInternal(String resourceURL, RMIConnection.Method method, Object postData,
            RMICommand command) throws IOException {
        // The opened stream is handed to the RMIResource, not closed here.
        return new RMIResource(resourceURL, openResource(resourceURL, method, postData, command));
    }

    public RMIResource getResource(String resourceURL) throws IOException {
        return getResourceInternal(resourceURL, RMIConnection.Method.GET, null, null);
    }

    public RMIResource getResource(String resourceURL, RMIConnection.Method method, Object postData) throws IOException {
        return getResourceInternal(resourceURL, method, postData, null);
    }

    /** The data of a file on the server. */
    public RMIResource getResource(FileLocator fileLocator) throws IOException {
        return new RMIResource(fileLocator, connectionForIO().getInputStream(fileLocator, 0, 0));
    }

    /** The data of a storage of an asset. */
    public RMIResource getResource(StorageItem storageItem) throws IOException {
        // Goes through a remote file locator that also carries the storage's mime type.
        return getResource(createFileLocatorForDownload(storageItem));
    }

    public RMIResource2 getResourceAs(RMIResultType type, String resourceURL) throws IOException, FileNotFoundException {
        return getResourceAs(type, resourceURL, RMIConnection.Method.GET, null, null);
    }

    public RMIResource2 getResourceAs(RMIResultType type, String resourceURL, RMIConnection.Method method,
            Object postData) throws IOException, FileNotFoundException {
        return getResourceAs(type, resourceURL, method, postData, null);
    }

    /** Reads a resource into a string (UTF-8), xml or bytes. */
    public RMIResource2 getResourceAs(RMIResultType type, String resourceURL, RMIConnection.Method method,
            Object postData, RMICommand command) throws IOException, FileNotFoundException {
        // The whole resource is read into memory, and the stream is closed before returning; the
        // header fields are taken before that.
        try (RMIInputStream in = openResource(resourceURL, method, postData, command)) {
            byte[] data = IOUtils.toByteArray(in);
            Object result;
            if (type == RMIResultType.STRING) {
                result = new String(data, StandardCharsets.UTF_8);
            } else if (type == RMIResultType.XML) {
                try {
                    // Empty data gives a null xml result instead of a parse error; unparsable data
                    // becomes an IOException naming the URL.
                    result = data.length > 0 ? CXmlUtil.parse(data) : null;
                } catch (Exception ex) {
                    throw new IOException("resource is no xml: " + resourceURL, ex);
                }
            } else {
                // Any other type, bytes included, keeps the raw array.
                result = data;
            }
            return new RMIResource2(in.getHeaderFields(), result);
        }
    }

    public void getResourceAsStream(Consumer reader, String resourceURL) throws IOException, FileNotFoundException {
        getResourceAsStream(reader, resourceURL, RMIConnection.Method.GET, null, null);
    }

    /** Hands the header fields and the data stream of a resource to the reader. */
    public void getResourceAsStream(Consumer reader, String resourceURL, RMIConnection.Method method, Object postData,
            RMICommand command) throws IOException, FileNotFoundException {
        try (RMIInputStream in = openResource(resourceURL, method, postData, command)) {
            reader.read(in.getHeaderFields(), in);
        }
    }

    // ---------------------------------------------------------------- files

    public FileLocator createFileLocatorForDownload(String fsName, String relPath) throws IOException {
        // The factory is bound to the current connection; getting the connection throws
        // IOException when offline.
        ClientFileFactory factory = ClientFileFactory.getInstance(connectionForIO());
        // The locator is keyed by the server name from the server info, the file system name and
        // the relative path.
        FileLocator fileLocator = factory.get(getServerName(), fsName, relPath);
        fileLocator.setAsRemote(factory, null);
        return fileLocator;
    }

    public FileLocator createFileLocatorForDownload(StorageItem storage) throws IOException {
        FileLocator fileLocator = createFileLocatorForDownload(storage.getFilesysName(), storage.getRelpath());
        fileLocator.setMimetype(storage.getMimetype());
        return fileLocator;
    }

    /** A new file on the server's temp file system of the domains. */
    public FileLocator createFileLocatorForUpload(DomainAccess domainAccess, String mimeType) throws RMIClientCommandException {
        // No reconnect callback is given, so a lost connection fails with RMIConnectException.
        FileLocator fileLocator = callReconnecting(
                con -> con.createFileLocator(domainAccess.getDomainID(), domainAccess.getDomain2ID(), mimeType), null);
        fileLocator.setAsRemote(ClientFileFactory.getInstance(connection), null);
        return fileLocator;
    }

    public String getTempFilesystemName(DomainAccess domainAccess) throws RMIClientCommandException {
        return callReconnecting(con -> con.getTempFilesystemName(domainAccess.getDomainID(), domainAccess.getDomain2ID()), null);
    }

    public RMIFileInfo getFileInfo(String fsName, String relURL) throws IOException {
        return connectionForIO().getFileInfo(fsName, relURL);
    }

    /** Writes the data of in to the server file; in is closed. */
    public void putInputStream(InputStream in, FileLocator target, int streamType, long size, Progress progress)
            throws IOException, UserCancelledException {
        // size goes both to the server stream and to the progress adapter, which reports fractions
        // of it.
        try (OutputStream out = connectionForIO().getOutputStream(target, streamType, false, size)) {
            ClientFileFactory.streamCopy(in, out, new ProgressMonitorAdapter(progress, null, size));
        }
        // Checked after the copy: a canceled progress, or an interrupt raised by the adapter, ends
        // in UserCancelledException even when the copy finished.
        checkCanceled(progress);
    }

    private static void checkCanceled(Progress progress) throws UserCancelledException {
        // && binds before ||, so this throws if the progress is canceled, or if the thread is
        // interrupted whatever the progress.
        if (progress != null && progress.isCanceled() || Thread.currentThread().isInterrupted()) {
            throw new UserCancelledException();
        }
    }

    public void putFileEx(FileURL sourceFile, FileLocator targetFileLocator, Progress progress)
            throws RMIClientCommandException, UserCancelledException {
        try {
            // RAW uploads the file as it is; an IOException is wrapped, while a cancel still
            // propagates as UserCancelledException.
            putFileEx(sourceFile, targetFileLocator, progress, FileConversionOption.RAW);
        } catch (IOException ex) {
            throw new RMIClientCommandException("Failed to upload " + sourceFile, ex);
        }
    }

    /** Uploads a file, a macOS bundle (a folder) zipped for {@link FileConversionOption#MAC_BUNDLE_ZIPPED}. */
    public void putFileEx(FileURL sourceFile, FileLocator targetFileLocator, Progress progress,
            FileConversionOption conversion) throws RMIClientCommandException, IOException, UserCancelledException {
        File source = sourceFile;
        // Only a folder is zipped; a plain file with MAC_BUNDLE_ZIPPED is sent as it is.
        if (conversion == FileConversionOption.MAC_BUNDLE_ZIPPED && source.isDirectory()) {
            File zip = File.createTempFile("bundle", ".zip");
            try {
                zipFolder(source.toPath(), zip);
                // The size reported is the zip's length, not the folder's.
                putInputStream(new FileInputStream(zip), targetFileLocator, 0, zip.length(), progress);
            } finally {
                // The temp zip is removed whether or not the upload succeeded.
                zip.delete();
            }
        } else {
            putInputStream(new FileInputStream(source), targetFileLocator, 0, source.length(), progress);
        }
    }

    public void getFileEx(FileLocator sourceFileLocator, FileURL targetFile, long fileSize, Progress progress)
            throws RMIClientCommandException, UserCancelledException {
        try {
            getFileEx(sourceFileLocator, targetFile, fileSize, progress, FileConversionOption.RAW);
        } catch (IOException ex) {
            throw new RMIClientCommandException("Failed to download " + sourceFileLocator, ex);
        }
    }

    /**
     * Downloads a server file; for {@link FileConversionOption#MAC_BUNDLE_ZIPPED} the zip is
     * unpacked into the target folder. A failed download leaves no partial target.
     */
    public void getFileEx(FileLocator sourceFileLocator, FileURL targetFile, long fileSize, Progress progress,
            FileConversionOption conversion) throws RMIClientCommandException, IOException, UserCancelledException {
        File target = targetFile;
        // Parent folders are created first, so a target in a new folder can be written.
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        // A plain download goes to "target.part" next to the target, and a bundle goes to a temp
        // zip; e.g. "/x/a.pdf" is written as "/x/a.pdf.part".
        File download = conversion == FileConversionOption.MAC_BUNDLE_ZIPPED
                ? File.createTempFile("bundle", ".zip") : new File(target.getPath() + ".part");
        try {
            InputStream in = connectionForIO().getInputStream(sourceFileLocator, 0, 0);
            try (OutputStream out = new FileOutputStream(download)) {
                // fileSize lets the progress report fractions, whether or not the server stream
                // knows its length.
                ClientFileFactory.streamCopy(in, out, new ProgressMonitorAdapter(progress, null, fileSize));
            }
            // On cancel, the partial file is deleted in finally and the target stays untouched.
            checkCanceled(progress);
            if (conversion == FileConversionOption.MAC_BUNDLE_ZIPPED) {
                unzipFolder(download, target.toPath());
            } else {
                // The finished file replaces an existing target in one move; the delete in finally
                // then finds no .part.
                Files.move(download.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Removes the temp zip, or a .part left behind by a failed or canceled copy.
            download.delete();
        }
    }

    private static void zipFolder(Path folder, File zip) throws IOException {
        // Files.walk lists the folder itself first, then its contents depth first, so each folder
        // entry comes before its files.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Names are relative to the folder's parent, so they begin with the folder's own
                // name: for /tmp/App.app, the file /tmp/App.app/Contents/Info.plist becomes
                // "App.app/Contents/Info.plist" and the folder itself becomes "App.app".
                String name = folder.getParent() != null ? folder.getParent().relativize(file).toString() : file.toString();
                // Zip entries use '/' on every platform.
                name = name.replace(File.separatorChar, '/');
                if (Files.isDirectory(file)) {
                    // A trailing slash marks a folder entry.
                    out.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(file, out);
                }
                out.closeEntry();
            }
        }
    }

    /** Unpacks a zipped bundle so that its top folder becomes target. */
    private static void unzipFolder(File zip, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String name = entry.getName();
                // Everything up to the first slash, the bundle's top folder name, is dropped:
                // "App.app/Contents/Info.plist" goes to target/Contents/Info.plist and "App.app/"
                // goes to target itself.
                int slash = name.indexOf('/');
                Path file = target.resolve(slash >= 0 ? name.substring(slash + 1) : name).normalize();
                // After normalize, a name whose ".." parts lead out of target is rejected with an
                // IOException instead of being written elsewhere.
                if (!file.startsWith(target)) {
                    throw new IOException("zip entry outside of the bundle: " + name);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    // Parents are created for each file, since a zip need not list folder entries
                    // first.
                    Files.createDirectories(file.getParent());
                    // Files.copy reads only the current entry from the zip stream; existing files
                    // are overwritten.
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
