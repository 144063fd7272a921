package com.evtator.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Stand-in for the server's entry object (com.evtator.server.rmi.RMIServer), bound in the RMI
 * registry under the name the path of the client's host URL gives (rmi://host:port/name).
 */
public interface RMIServer extends Remote {

    /**
     * Opens a session. Password methods pass loginName and password, external ones the access
     * token of the identity provider.
     *
     * @throws RMIServerException with key "invalidLogin" for a wrong user or password
     */
    RMIConnection login(String authenticationMethod, String loginName, char[] password, String accessToken,
            String databaseName, String clientType, String clientVersion, Locale locale)
            throws RemoteException, RMIServerException;

    /** The identity provider's client configuration (json), "{}" if none is configured. */
    String getExternalLoginConfiguration() throws RemoteException, RMIServerException;
}
