package com.evtator.server.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;

/**
 * Stand-in for the server's process export (com.evtator.server.rmi.RMIProcessImpl): exports a
 * client process to the server and passes the server's calls on to it.
 */
public class RMIProcessImpl extends UnicastRemoteObject implements RMIProcess, Unreferenced {

    private static final long serialVersionUID = 1L;

    private final transient RMIProcessImplInterf process;

    public RMIProcessImpl(RMIProcessImplInterf process) throws RemoteException {
        this.process = process;
    }

    public RMIProcessImpl(RMIProcessImplInterf process, int port, RMIClientSocketFactory csf,
            RMIServerSocketFactory ssf) throws RemoteException {
        super(port, csf, ssf);
        this.process = process;
    }

    @Override
    public int execute(RMICommand rmiCommand) throws RMIServerException {
        return process.execute(rmiCommand);
    }

    @Override
    public int sync(RMICommand rmiCommand) throws RMIServerException {
        return process.sync(rmiCommand);
    }

    @Override
    public void cancel(RMICommand rmiCommand) throws RMIServerException {
        process.cancel(rmiCommand);
    }

    @Override
    public void unreferenced() {
        process.unreferenced();
    }

    /** Withdraws the export; calls in progress may still end. */
    public void shutdown() throws NoSuchObjectException {
        unexportObject(this, false);
    }
}
