package com.evtator.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the server's remote process (com.evtator.server.rmi.RMIProcess): the remote face
 * of a client process registered with {@link RMIConnection#registerProcess}.
 */
public interface RMIProcess extends Remote {

    int execute(RMICommand rmiCommand) throws RemoteException, RMIServerException;

    int sync(RMICommand rmiCommand) throws RemoteException, RMIServerException;

    void cancel(RMICommand rmiCommand) throws RemoteException, RMIServerException;
}
