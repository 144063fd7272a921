package com.evtator.server.rmi;

import com.evtator.support.io.FileLocator;
import com.evtator.support.rmi.ProcessFacility;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Stand-in for the server's session (com.evtator.server.rmi.RMIConnection): what a logged-in
 * client calls on the server.
 */
public interface RMIConnection extends Remote {

    /** The method of a resource request. */
    public enum Method {
        GET, POST, HEAD
    }

    int getConID() throws RemoteException;

    /**
     * The session: @user-id, @login, @role, @domain, @domain2, @token, @locale and
     * @password-expired.
     */
    AXml getSessionInfo() throws RemoteException, RMIServerException;

    /** The server: @server-name, @server-version, @build-number, @server-db-version, @interface-version, @server-state, @java-version. */
    AXml getServerInfo() throws RemoteException, RMIServerException;

    /** @throws RMIServerException if the server does not support the client's version */
    void checkClientVersion() throws RemoteException, RMIServerException;

    /** Creates a command of the template with the data of input; the result holds the command. */
    RMIRequest createRMICommand(String templateName, RMIRequest input) throws RemoteException, RMIServerException;

    /** Creates a command whose template is given later by the @template of its command xml. */
    RMICommand createRMICommand() throws RemoteException, RMIServerException;

    void ping() throws RemoteException, RMIServerException;

    void logout() throws RemoteException;

    void setLocale(Locale locale) throws RemoteException, RMIServerException;

    void changePassword(String oldPassword, String newPassword) throws RemoteException, RMIServerException;

    /** Whether the given user (with password) grants admin mode to forLogin. */
    boolean authorizeAdminMode(String authenticationMethod, String loginName, char[] password, String forLogin)
            throws RemoteException, RMIServerException;

    /** Records that forLogin left or entered admin mode. */
    void trackLeaveEnterAdminMode(String forLogin, boolean leave, boolean onLogout) throws RemoteException, RMIServerException;

    /** A new access token for an external login. */
    void updateAccessToken(String accessToken) throws RemoteException, RMIServerException;

    /**
     * A resource of the server by its URL, e.g. "evtator:///service/...", with its header fields.
     *
     * @param command the command the request belongs to, or null
     * @throws java.io.FileNotFoundException if there is no such resource
     */
    RMIInputStream getResource(String url, Method method, Object postData, RMICommand command) throws IOException;

    RMIFileInfo getFileInfo(String fsName, String relURL) throws IOException;

    InputStream getInputStream(FileLocator fileLocator, int streamType, int compressionLevel) throws IOException;

    /** Writes a file; its data is committed when the stream is closed. */
    OutputStream getOutputStream(FileLocator fileLocator, int streamType, boolean isCompressed, long size) throws IOException;

    /** A new file on the temp file system of the domains, for an upload. */
    FileLocator createFileLocator(String domainId, String domain2Id, String mimetype) throws RemoteException, RMIServerException;

    String getTempFilesystemName(String domainId, String domain2Id) throws RemoteException, RMIServerException;

    void registerProcess(RMIProcess process, String name, String id, ProcessFacility pf, boolean useContext)
            throws RemoteException, RMIServerException;

    void unregisterProcess(RMIProcess process, String name, String id) throws RemoteException, RMIServerException;

    void unregisterProcessForRestart(RMIProcess process, String name, String id) throws RemoteException, RMIServerException;
}
