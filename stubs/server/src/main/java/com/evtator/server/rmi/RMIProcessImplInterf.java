package com.evtator.server.rmi;

/**
 * Stand-in for the server's process callback (com.evtator.server.rmi.RMIProcessImplInterf): what a
 * client process that the server sends commands to implements. The execute and sync calls return
 * a command state ({@link CommandStates}).
 */
public interface RMIProcessImplInterf {

    int execute(RMICommand rmiCommand) throws RMIServerException;

    int sync(RMICommand rmiCommand) throws RMIServerException;

    void cancel(RMICommand rmiCommand) throws RMIServerException;

    /** Called when the server holds no reference to the process any more. */
    void unreferenced();

    boolean isUnreferenced();
}
