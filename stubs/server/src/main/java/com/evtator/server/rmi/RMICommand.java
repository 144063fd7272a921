package com.evtator.server.rmi;

import com.evtator.support.io.FileLocator;
import com.evtator.support.util.zip.DeflatedObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the server's command (com.evtator.server.rmi.RMICommand): one command running on
 * the server for a client. Its data lives in named slots; slot "" holds the command xml. Each
 * execute or sync call waits up to the given timeout (ms) and returns the command's state
 * ({@link CommandStates}); with cancelOnTimeout the command is canceled if the wait runs out.
 */
public interface RMICommand extends Remote, CommandStates {

    String getID() throws RemoteException;

    int getState() throws RemoteException, RMIServerException;

    /** Runs the command on the data of {@code input}; the result carries the expected slots. */
    RMIRequest executeSync(RMIRequest input, long timeout) throws RemoteException, RMIServerException;

    /** Runs the next step of a command in state {@link #CMD_COMPLETED}. */
    RMIRequest executeNextSync(RMIRequest input, long timeout) throws RemoteException, RMIServerException;

    /** Waits again for a running command. */
    RMIRequest sync(long timeout, boolean cancelOnTimeout) throws RemoteException, RMIServerException;

    /** Runs the command on the data set in its slots. */
    int executeSync(long timeout, boolean cancelOnTimeout) throws RemoteException, RMIServerException;

    int executeNextSync(int state, long timeout, boolean cancelOnTimeout) throws RemoteException, RMIServerException;

    int syncOld(long timeout, boolean cancelOnTimeout) throws RemoteException, RMIServerException;

    void cancelExecution() throws RemoteException, RMIServerException;

    void ping() throws RemoteException;

    void release() throws RemoteException, RMIServerException;

    void setLogLevel(String level) throws RemoteException, RMIServerException;

    String getCommandLog() throws RemoteException, RMIServerException;

    Throwable getException() throws RemoteException, RMIServerException;

    String getExceptionMessage() throws RemoteException, RMIServerException;

    String[] getSlotKeys() throws RemoteException, RMIServerException;

    Object getObject(String slot) throws RemoteException, RMIServerException;

    void setObject(String slot, Object value) throws RemoteException, RMIServerException;

    DeflatedObject getDeflatedObject(String slot, int compressionLevel) throws RemoteException, RMIServerException;

    void setDeflatedObject(String slot, DeflatedObject value) throws RemoteException, RMIServerException;

    /** A new file on the server's temp file system of the given domains, for an upload. */
    FileLocator createFileLocator(String domainId, String domain2Id, String mimetype) throws RemoteException, RMIServerException;
}
