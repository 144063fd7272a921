/*
 * Creates a local RMI registry on the port of the configured URL, with server sockets bound to
 * that host's address, and rebinds an Entry under the URL's path name. Entry.login checks the
 * login method and the password and returns a new Session. stop later logs out each session,
 * unexports the entry and the registry, and shuts down the command thread pool. Settings are the
 * bundled properties overlaid by the given file, and user data lives under user.<login>.<key>. The
 * store folder is the store setting, else a temp copy of store-initial, else
 * .evtator-standin-store in the user's home.
 */
package com.evtator.server.standin;

import com.evtator.server.rmi.RMIConnection;
import com.evtator.server.rmi.RMIServer;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Stand-in for the asset-management server (com.evtator.server): a small server the client can
 * log in to over Java RMI on this machine. Users, host, port and store folder come from its
 * config file (standin-server.properties); it answers the client's commands from their input and
 * the assets and files of its store folder.
 * <p>
 * Start: {@code java -cp <classpath> com.evtator.server.standin.StandInServer [config file]}.
 */
public final class StandInServer {

    private static final Logger logger = Logger.getLogger(StandInServer.class.getName());

    /** The login methods by password that the stand-in knows. */
    private static final List<String> PASSWORD_METHODS = Arrays.asList("evtator", "evtator-dh", "custom", "custom-dh");

    final Properties config;
    final Store store;
    final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stand-in command");
        thread.setDaemon(true);
        return thread;
    });
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    final RMIServerSocketFactory socketFactory;
    private final Registry registry;
    private final Entry entry;
    private final int port;

    private StandInServer(Properties config) throws IOException {
        this.config = config;
        List<Path> definitionFolders = new ArrayList<>();
        for (String folder : config.getProperty("definitions", "").split(",")) {
            if (!folder.isBlank()) {
                definitionFolders.add(Path.of(folder.trim()));
            }
        }
        String storeFolder = config.getProperty("store", "");
        String initialFolder = config.getProperty("store-initial", "");
        this.store = new Store(!storeFolder.isBlank() ? Path.of(storeFolder) : !initialFolder.isBlank()
                ? copyStore(Path.of(initialFolder)) : Path.of(System.getProperty("user.home"), ".evtator-standin-store"),
                definitionFolders);
        URI url = hostUrl(config);
        String host = url.getHost();
        this.port = url.getPort();
        String name = url.getPath().substring(1);
        System.setProperty("java.rmi.server.hostname", host);
        this.socketFactory = new BindingSocketFactory(InetAddress.getByName(host));
        this.registry = LocateRegistry.createRegistry(port, null, socketFactory);
        this.entry = new Entry();
        registry.rebind(name, entry);
        logger.info("stand-in server bound as " + url);
    }

    /**
     * The URL to serve: that of host hosts-xml.host in the hosts.xml file hosts-xml if set, else
     * rmi://host:port/name of the settings.
     */
    private static URI hostUrl(Properties config) throws IOException {
        String hostsXml = config.getProperty("hosts-xml", "");
        String url = "rmi://" + config.getProperty("host", "localhost") + ":" + config.getProperty("port", "1099") + "/"
                + config.getProperty("name", "evtator");
        if (!hostsXml.isBlank()) {
            String hostName = config.getProperty("hosts-xml.host", "localhost");
            AXml hostXml = null;
            for (AXml h : Store.parse(Files.newInputStream(Path.of(hostsXml))).findAll("host")) {
                hostXml = hostName.equals(h.get("@name")) ? h : hostXml;
            }
            if (hostXml == null) {
                throw new IOException("no host " + hostName + " in " + hostsXml);
            }
            url = hostXml.get("@url");
        }
        try {
            URI uri = new URI(url);
            return new URI("rmi", null, uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1099,
                    uri.getPath() != null && uri.getPath().length() > 1 ? uri.getPath() : "/evtator", null, null);
        } catch (URISyntaxException ex) {
            throw new IOException("invalid server url " + url, ex);
        }
    }

    /** Starts a server with the given settings (see standin-server.properties). */
    public static StandInServer start(Properties config) throws IOException {
        return new StandInServer(config);
    }

    /** The settings of the shipped standin-server.properties, overridden by those of the file, if any. */
    public static Properties loadConfig(Path fileOpt) throws IOException {
        Properties config = new Properties();
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin-server.properties")) {
            if (in != null) {
                config.load(in);
            }
        }
        if (fileOpt != null) {
            Properties file = new Properties();
            file.load(Files.newBufferedReader(fileOpt, StandardCharsets.UTF_8));
            config.putAll(file);
        }
        return config;
    }

    public int getPort() {
        return port;
    }

    /** Ends all sessions and withdraws the server from the network. */
    public void stop() throws NoSuchObjectException {
        for (Session session : sessions) {
            session.logout();
        }
        UnicastRemoteObject.unexportObject(entry, true);
        UnicastRemoteObject.unexportObject(registry, true);
        executor.shutdownNow();
    }

    String setting(String key, String dflt) {
        return config.getProperty(key, dflt);
    }

    /** The setting of the user, e.g. user(login, "role"), null if not set. */
    String user(String login, String key) {
        return login != null ? config.getProperty("user." + login + "." + key) : null;
    }

    /** Whether the password is the user's (compared in constant time). */
    boolean checkPassword(String login, char[] password) {
        String expected = user(login, "password");
        if (expected == null || password == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                new String(password).getBytes(StandardCharsets.UTF_8));
    }

    /** Refuses methods without passwords; the stand-in has no identity provider or key store. */
    static void checkMethod(String method) throws RMIServerException {
        if (method != null && !PASSWORD_METHODS.contains(method)) {
            throw new RMIServerException("unsupportedAuthentication",
                    "The stand-in server supports login by password only, not \"" + method + "\".");
        }
    }

    /** The object bound in the registry. */
    private final class Entry extends UnicastRemoteObject implements RMIServer {

        private static final long serialVersionUID = 1L;

        Entry() throws RemoteException {
            super(0, null, socketFactory);
        }

        @Override
        public RMIConnection login(String authenticationMethod, String loginName, char[] password, String accessToken,
                String databaseName, String clientType, String clientVersion, Locale locale) throws RemoteException,
                RMIServerException {
            checkMethod(authenticationMethod);
            if (!checkPassword(loginName, password)) {
                logger.info("login refused: " + loginName);
                throw new RMIServerException("invalidLogin", "Invalid user name or password.");
            }
            Session session = new Session(StandInServer.this, loginName, locale);
            sessions.add(session);
            logger.info("login: " + loginName + " (" + clientType + " " + clientVersion + ")");
            return session;
        }

        @Override
        public String getExternalLoginConfiguration() {
            return "{}";
        }
    }

    /** Server sockets bound to the configured address only. */
    private static final class BindingSocketFactory implements RMIServerSocketFactory {
        private final InetAddress address;

        BindingSocketFactory(InetAddress address) {
            this.address = address;
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, address);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof BindingSocketFactory && ((BindingSocketFactory) obj).address.equals(address);
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }
    }

    /** Copies the store folder to a new temp folder, so saving leaves the given folder as it is. */
    private static Path copyStore(Path source) throws IOException {
        Path target = Files.createTempDirectory("evtator-standin-store");
        if (Files.isDirectory(source)) {
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = target.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy);
                    }
                }
            }
        }
        return target;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(loadConfig(args.length > 0 ? Path.of(args[0]) : null));
        System.out.println("stand-in server running on port " + server.getPort() + ", store " + server.store.resolve("."));
        Thread.currentThread().join();
    }
}
