/*
 * Remote session object, exported over RMI with the server's socket factory, that answers one
 * logged-in client from the server's settings and store folder. Most session calls first run
 * checkOpen, which throws once logout has set closed. logout does its work only while closed is
 * still false: it releases the tracked commands, removes the session from the server's list and
 * unexports it. User details come from the user.<login>.<key> settings, with a fallback for each
 * missing key. Resources and files are read from paths resolved in the store.
 */
package com.evtator.server.standin;

import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIConnection;
import com.evtator.server.rmi.RMIFileInfo;
import com.evtator.server.rmi.RMIProcess;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.io.FileLocator;
import com.evtator.support.rmi.ProcessFacility;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.rmi.RMIOutputStream;
import com.evtator.support.xml.AXml;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * A client logged in to the stand-in server: its user, its commands, the events waiting for it.
 */
final class Session extends UnicastRemoteObject implements RMIConnection {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(Session.class.getName());
    private static final AtomicInteger nextId = new AtomicInteger(1);

    final transient StandInServer server;
    final String login;
    private final int conId = nextId.getAndIncrement();
    private final String token = UUID.randomUUID().toString();
    private volatile Locale locale;
    private volatile boolean closed;
    private final transient List<Command> commands = new CopyOnWriteArrayList<>();
    /** Registered client processes, held so that they stay referenced while registered. */
    private final transient List<RMIProcess> processes = new CopyOnWriteArrayList<>();
    /** Events for the client's event command (client.common.refresh-events). */
    final transient LinkedBlockingQueue<AXml> events = new LinkedBlockingQueue<>();

    Session(StandInServer server, String login, Locale locale) throws RemoteException {
        super(0, null, server.socketFactory);
        this.server = server;
        this.login = login;
        this.locale = locale;
    }

    String user(String key, String dflt) {
        String value = server.user(login, key);
        return value != null ? value : dflt;
    }

    Locale getLocale() {
        return locale;
    }

    void checkOpen() throws RMIServerException {
        if (closed) {
            throw new RMIServerException("sessionClosed", "The session has ended.");
        }
    }

    @Override
    public int getConID() {
        return conId;
    }

    @Override
    public AXml getSessionInfo() throws RMIServerException {
        checkOpen();
        AXml info = AXml.createElement("session");
        info.setAttr("user-id", user("id", "1"));
        info.setAttr("login", login);
        info.setAttr("role", user("role", "user"));
        info.setAttr("domain", user("domain", "root."));
        info.setAttr("domain2", user("domain2", "root."));
        info.setAttr("token", token);
        info.setAttr("locale", locale != null ? locale.toLanguageTag() : server.setting("locale", "en"));
        info.setAttr("password-expired", Boolean.parseBoolean(user("password-expired", "false")));
        return info;
    }

    @Override
    public AXml getServerInfo() {
        AXml info = AXml.createElement("server-info");
        info.setAttr("server-name", server.setting("server-name", "stand-in"));
        info.setAttr("server-version", server.setting("server-version", "1.0.0"));
        info.setAttr("build-number", server.setting("build-number", "0"));
        info.setAttr("server-db-version", server.setting("server-db-version", "1"));
        info.setAttr("interface-version", server.setting("interface-version", "1.0.0"));
        info.setAttr("server-state", server.setting("server-state", "running"));
        info.setAttr("java-version", System.getProperty("java.version"));
        return info;
    }

    /** The stand-in serves every client version. */
    @Override
    public void checkClientVersion() throws RMIServerException {
        checkOpen();
    }

    @Override
    public RMIRequest createRMICommand(String templateName, RMIRequest input) throws RemoteException, RMIServerException {
        checkOpen();
        Command command = new Command(this, templateName);
        commands.add(command);
        if (input != null) {
            command.takeInput(input);
        }
        return command.result(new String[0]);
    }

    @Override
    public RMICommand createRMICommand() throws RemoteException, RMIServerException {
        checkOpen();
        Command command = new Command(this, null);
        commands.add(command);
        return command;
    }

    void removeCommand(Command command) {
        commands.remove(command);
    }

    @Override
    public void ping() {
    }

    @Override
    public void logout() {
        if (!closed) {
            closed = true;
            for (Command command : commands) {
                command.release();
            }
            server.sessions.remove(this);
            try {
                unexportObject(this, true);
            } catch (IOException ex) {
                // already withdrawn
            }
            logger.info("logout: " + login);
        }
    }

    @Override
    public void setLocale(Locale locale) throws RMIServerException {
        checkOpen();
        this.locale = locale;
    }

    /** Writes the new password into the server's settings (in memory, not the config file). */
    @Override
    public void changePassword(String oldPassword, String newPassword) throws RMIServerException {
        checkOpen();
        if (!server.checkPassword(login, oldPassword != null ? oldPassword.toCharArray() : null)) {
            throw new RMIServerException("invalidLogin", "The old password is wrong.");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            throw new RMIServerException("invalidPassword", "The new password is empty.");
        }
        synchronized (server.config) {
            server.config.setProperty("user." + login + ".password", newPassword);
            server.config.remove("user." + login + ".password-expired");
        }
    }

    /** Granted if the given user's password is right and the user may grant admin mode (user.X.admin). */
    @Override
    public boolean authorizeAdminMode(String authenticationMethod, String loginName, char[] password, String forLogin)
            throws RMIServerException {
        checkOpen();
        StandInServer.checkMethod(authenticationMethod);
        boolean granted = server.checkPassword(loginName, password) && Boolean.parseBoolean(server.user(loginName, "admin"));
        logger.info("admin mode for " + forLogin + " by " + loginName + ": " + (granted ? "granted" : "refused"));
        return granted;
    }

    @Override
    public void trackLeaveEnterAdminMode(String forLogin, boolean leave, boolean onLogout) {
        logger.info(forLogin + (leave ? " left" : " entered") + " admin mode" + (onLogout ? " at logout" : ""));
    }

    /** The stand-in has no external login whose token it would keep. */
    @Override
    public void updateAccessToken(String accessToken) throws RMIServerException {
        checkOpen();
    }

    // ---------------------------------------------------------------- resources and files

    /**
     * Serves "evtator:///service/<path>" (query and fragment ignored) from the store's resources
     * folder, else the file of an asset's storage item the path names.
     */
    @Override
    public RMIInputStream getResource(String url, Method method, Object postData, RMICommand command) throws IOException {
        int start = url.indexOf("service/");
        if (start < 0) {
            throw new FileNotFoundException(url);
        }
        String path = url.substring(start + "service/".length()).replaceAll("[?#].*", "");
        Path file = AssetTemplates.storageFile(server.store, path);
        file = file != null ? file : EditorTemplates.transformFile(server.store, path);
        file = file != null ? file : server.store.resolve("resources", URLDecoder.decode(path, StandardCharsets.UTF_8));
        if (file == null || !Files.isRegularFile(file)) {
            throw new FileNotFoundException(url);
        }
        InputStream data = method == Method.HEAD ? new ByteArrayInputStream(new byte[0]) : Files.newInputStream(file);
        return new RMIInputStream(new StreamPipe(data, server.socketFactory), headers(file));
    }

    private static Map<String, String> headers(Path file) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        headers.put("Content-Type", type != null ? type : "application/octet-stream");
        headers.put("Content-Length", String.valueOf(Files.size(file)));
        headers.put("Last-Modified", String.valueOf(Files.getLastModifiedTime(file).toMillis()));
        return headers;
    }

    /** The length (first 8 bytes, big endian) followed by the first 8 bytes of the MD5 of the file. */
    @Override
    public RMIFileInfo getFileInfo(String fsName, String relURL) throws IOException {
        Path file = server.store.file(fsName, relURL);
        if (!Files.isRegularFile(file)) {
            return new RMIFileInfo(false, 0, null);
        }
        byte[] md5;
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] block = new byte[65536];
            for (int n = in.read(block); n >= 0; n = in.read(block)) {
                digest.update(block, 0, n);
            }
            md5 = digest.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        byte[] hash = ByteBuffer.allocate(16).putLong(Files.size(file)).put(md5, 0, 8).array();
        return new RMIFileInfo(true, Files.getLastModifiedTime(file).toMillis(), hash);
    }

    @Override
    public InputStream getInputStream(FileLocator fileLocator, int streamType, int compressionLevel) throws IOException {
        Path file = server.store.file(fileLocator.getFsName(), fileLocator.getRelURL());
        if (!Files.isRegularFile(file)) {
            throw new FileNotFoundException(fileLocator.getFsName() + ":" + fileLocator.getRelURL());
        }
        return new RMIInputStream(new StreamPipe(Files.newInputStream(file), server.socketFactory), headers(file));
    }

    /** Writes into a temp file that replaces the target when the client closes the stream. */
    @Override
    public OutputStream getOutputStream(FileLocator fileLocator, int streamType, boolean isCompressed, long size)
            throws IOException {
        Path file = server.store.file(fileLocator.getFsName(), fileLocator.getRelURL());
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), ".upload", ".tmp");
        OutputStream out = Files.newOutputStream(temp);
        return new RMIOutputStream(new StreamPipe(out,
                () -> Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING), server.socketFactory));
    }

    @Override
    public FileLocator createFileLocator(String domainId, String domain2Id, String mimetype) throws RMIServerException {
        checkOpen();
        String fsName = getTempFilesystemName(domainId, domain2Id);
        FileLocator fileLocator = new FileLocator(server.setting("server-name", "stand-in"), fsName, null,
                UUID.randomUUID().toString(), 0);
        fileLocator.setMimetype(mimetype);
        return fileLocator;
    }

    @Override
    public String getTempFilesystemName(String domainId, String domain2Id) {
        return server.setting("temp-filesystem", "temp");
    }

    // ---------------------------------------------------------------- processes

    @Override
    public void registerProcess(RMIProcess process, String name, String id, ProcessFacility pf, boolean useContext)
            throws RMIServerException {
        checkOpen();
        processes.add(process);
        logger.info("process registered: " + name + " (" + id + ")");
    }

    @Override
    public void unregisterProcess(RMIProcess process, String name, String id) {
        processes.remove(process);
    }

    @Override
    public void unregisterProcessForRestart(RMIProcess process, String name, String id) {
        processes.remove(process);
    }
}
