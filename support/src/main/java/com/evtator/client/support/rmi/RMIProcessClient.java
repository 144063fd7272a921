/*
 * Exposes a client-side process over RMI. register builds an RMIProcessImpl, whose socket setup
 * comes from a connection XML, and hands it to the session's RMI connection; after that, execute,
 * sync and cancel are called with RMICommand objects. execute reads the command XML from the
 * command's unnamed data slot, starts it on the CommandExecutor and waits a bounded time. A task
 * that is still running is kept in currentRequest so that later sync or cancel calls for the same
 * command can reach it, and only one request is tracked at a time. Deregistration and shutdown are
 * separate steps, and the flags isRegistered and isShutdown gate register, deregister and execute.
 */
package com.evtator.client.support.rmi;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.services.LoggingService;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.server.rmi.RMIClientSF;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIPortRangeSF;
import com.evtator.server.rmi.RMIProcessImpl;
import com.evtator.server.rmi.RMIProcessImplInterf;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.server.rmi.RMIServerSF;
import com.evtator.support.rmi.ProcessFacility;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements a highlevel interface on the top of the RMIProcessImplInterf class.
 * It offers an easier way to implement a RMI server.
 */
public final class RMIProcessClient implements RMIProcessImplInterf {

    /**
     * Upper bound in milliseconds for one waitForResult call from execute or sync; a task running
     * longer is reported as still active (1), and its result is picked up by a later sync.
     */
    public static final int TIMEOUT = 20000;
    public static final Logger logger = Logger.getLogger(RMIProcessClient.class.getName());

    /**
     * Value stored in state by register just before the process is handed to the server; state is
     * 0 until then.
     */
    public static final int STATE_OPEN = 3;
    public static final int STATE_RESTART = 4;

    private final String name;
    private final String id; // client ID
    private volatile int state = 0;
    /**
     * Free text set from outside through setInfo; inside this class it only names this instance in
     * deregister and shutdown log messages.
     */
    private volatile String info = "";
    /**
     * Set by unreferenced() and never cleared, so it stays true for the rest of this object's
     * life.
     */
    private volatile boolean isUnreferenced = false;
    /**
     * Remote object created by register and dropped by shutdownImpl; deregister passes it to the
     * server so that the instance which was registered is the one removed.
     */
    private RMIProcessImpl processImpl = null;
    private CommandExecutor executor;
    /**
     * Guards register against double registration and makes deregister do nothing when nothing is
     * registered.
     */
    private volatile boolean isRegistered;
    /**
     * When true, execute answers 4 without running anything; prepareShutdown and shutdownImpl set
     * it, and only register clears it.
     */
    private volatile boolean isShutdown;

    /**
     * The one command in flight, from execute until its result is written back or it fails; sync
     * and cancel find it by the command's hashCode.
     */
    private volatile CurrentRequest currentRequest;

    /**
     * Reads the socket settings from one connection XML element and, for the ssl and port-range
     * types, prepares the client and server socket factories that createRMIProcessImpl passes to
     * RMIProcessImpl.
     */
    private class BindEntry {
        private String type;
        private String mapHostNameFrom, mapHostNameTo;
        private int mapPortFrom, mapPortTo;
        private int serverPortRangeFrom, serverPortRangeTo;
        private String serverBindAddr;
        private int sendBufferSize, receiveBufferSize;
        private int soConnectTimeout, soReadTimeout, soAcceptTimeout;
        private RMIClientSocketFactory csf;
        private RMIServerSocketFactory ssf;

        /**
         * A null XML selects the standard type with no factories; numeric attributes missing from
         * the XML default to 0.
         */
        public BindEntry(AXml connectionXml) throws IOException {
            if (connectionXml == null) {
                type = "standard";
            } else {
                type = connectionXml.get("@type", "standard");
                mapHostNameFrom = connectionXml.get("@client-map-host-from");
                mapHostNameTo = connectionXml.get("@client-map-host-to");
                mapPortFrom = connectionXml.getInt("@client-map-port-from", 0);
                mapPortTo = connectionXml.getInt("@client-map-port-to", 0);
                serverPortRangeFrom = connectionXml.getInt("@server-port-range-from", 0);
                serverPortRangeTo = connectionXml.getInt("@server-port-range-to", 0);
                serverBindAddr = connectionXml.get("@server-bind-addr");
                sendBufferSize = connectionXml.getInt("@send-buffer-size", 0);
                receiveBufferSize = connectionXml.getInt("@receive-buffer-size", 0);
                soConnectTimeout = connectionXml.getInt("@socket-connect-timeout", 0);
                soReadTimeout = connectionXml.getInt("@socket-read-timeout", 0);
                soAcceptTimeout = connectionXml.getInt("@socket-accept-timeout", 0);
                // The ssl type uses separate client and server factory objects, and the server
                // factory receives only the receive buffer size.
                if (type.equals("ssl")) {
                    csf = new RMIClientSF(mapHostNameFrom, mapHostNameTo, mapPortFrom, mapPortTo);
                    ssf = new RMIServerSF(serverPortRangeFrom, serverPortRangeTo, serverBindAddr);
                    ((RMIClientSF) csf).setBufferSizes(sendBufferSize, receiveBufferSize);
                    ((RMIClientSF) csf).setSoTimeout(soConnectTimeout, soReadTimeout, soAcceptTimeout);
                    ((RMIServerSF) ssf).setBufferSizes(receiveBufferSize);
                    ((RMIServerSF) ssf).setSoTimeout(soConnectTimeout, soReadTimeout, soAcceptTimeout);
                } else if (type.equals("port-range")) {
                    // One RMIPortRangeSF serves as both client and server factory, so the same
                    // port range, host mapping and timeouts apply on both sides.
                    RMIPortRangeSF sf = new RMIPortRangeSF(mapHostNameFrom, mapHostNameTo, mapPortFrom, mapPortTo, serverPortRangeFrom,
                            serverPortRangeTo, serverBindAddr);
                    sf.setBufferSizes(sendBufferSize, receiveBufferSize);
                    sf.setSoTimeout(soConnectTimeout, soReadTimeout, soAcceptTimeout);
                    csf = sf;
                    ssf = sf;
                } else if (type.equals("port-range-global")) {
                    RMIPortRangeSF sf = new RMIPortRangeSF(mapHostNameFrom, mapHostNameTo, mapPortFrom, mapPortTo, serverPortRangeFrom,
                            serverPortRangeTo, serverBindAddr);
                    sf.setBufferSizes(sendBufferSize, receiveBufferSize);
                    sf.setSoTimeout(soConnectTimeout, soReadTimeout, soAcceptTimeout);
                    // port-range-global installs the factory JVM-wide through RMISocketFactory
                    // instead of per object, and only if no global factory is set yet; csf and ssf
                    // stay null, so createRMIProcessImpl uses the constructor without factories.
                    if (RMISocketFactory.getSocketFactory() == null) {
                        logger.info("setting RMISocketFactory");
                        RMISocketFactory.setSocketFactory(sf);
                    } else {
                        logger.warning("RMISocketFactory already set");
                    }
                } else {
                    // Any other type value is treated as standard, so an unknown type in the XML
                    // falls back to default sockets.
                    type = "standard";
                }
            }
        }

        public RMIProcessImpl createRMIProcessImpl() throws RemoteException {
            logger.info("create RMIProcessImpl of type \"" + type + "\"");
            // Only ssl and port-range pass their factories; standard and port-range-global both
            // get the plain constructor.
            if (type.equals("ssl") || type.equals("port-range")) {
                return new RMIProcessImpl(RMIProcessClient.this, 0, csf, ssf);
            } else {
                return new RMIProcessImpl(RMIProcessClient.this);
            }
        }

    }

    // ********************************************************************************
    private static final class CurrentRequest {
        /**
         * Key that sync and cancel compare against the hashCode of the command they receive.
         */
        public final int id;
        public final RMICommand rmiCommand;
        /**
         * Null from creating the request until executeCommandAsync returns; sync and cancel refuse
         * to act while it is null.
         */
        public Task task;

        CurrentRequest(int id, RMICommand rmiCommand) {
            this.id = id;
            this.rmiCommand = rmiCommand;
        }
    }

    /** Convenience interface to hide differences between different task implementations. */
    public static interface Task {
        /**
         * Called by execute when a new command arrives while another is still tracked, and by
         * cancel for the tracked command.
         */
        public void cancelTask();
    }

    /**
     * Asynchronous interface that by-passes the RMI handshake blocking behaviour (i.e. wrapping clients in different threads that can be cancelled).
     */
    public interface CommandExecutor {

        /**
         * Execute the command and return a Task to the corresponding sync/cancel calls
         * @param rmiCommand
         * @param cmdXml
         * @return the Task to be passed to waitForResult.
         * @throws Exception
         */
        public Task executeCommandAsync(RMICommand rmiCommand, AXml cmdXml) throws Exception;

        /**
         * Called by RMIProcessClient as wait for results after sync or executeCommand.
         * @param task the Task returned by executeCommandAsync
         * @param timeout in milliseconds
         * @return the result xml if finished. To indicate still waiting return null. RMIProcessClient will immediately call back for a sync call.
         * @throws UserCancelledException
         * @throws Throwable
         */
        public AXml waitForResult(Task task, long timeout) throws UserCancelledException, Throwable;

        /**
         * Asked each time a command completes; true turns the completion code 2 into 10.
         */
        public boolean shouldRestart();
    }

    /**
     * Only stores its arguments; nothing is connected until register is called.
     */
    public RMIProcessClient(String name, String id, CommandExecutor executor) {
        this.name = name;
        this.id = id;
        this.executor = executor;

        logger.info("created new RMIProcessClient '" + name + "' - id=" + id);
    }

    /**
     * @param rmiConnectionConfig defines the RMIConnection settings.
     * @param pf the ProcessFacility that is used internally by the server
     * @throws IOException
     * @throws RMIServerException
     */
    public void register(AXml rmiConnectionConfig, ProcessFacility pf) throws IOException, RemoteException, RMIServerException {
        // Same as the three-argument form with useContext false.
        register(rmiConnectionConfig, pf, false);
    }

    /**
     * @param rmiConnectionConfig defines the RMIConnection settings.
     * @param pf the ProcessFacility that is used internally by the server
     * @throws IOException
     * @throws RMIServerException
     */
    public void register(AXml rmiConnectionConfig, ProcessFacility pf, boolean useContext) throws IOException, RemoteException, RMIServerException {
        // Repeated calls while registered return at once, keeping the existing process and
        // settings.
        if (isRegistered) {
            return;
        }
        try {
            // Cleared first, so a client that was shut down earlier serves commands again once it
            // is registered anew.
            isShutdown = false;
            BindEntry bindEntry = new BindEntry(rmiConnectionConfig);
            processImpl = bindEntry.createRMIProcessImpl();
            // State is set before the server call, so it stays STATE_OPEN even when
            // registerProcess throws and isRegistered remains false.
            setState(STATE_OPEN);
            RMIClientConnection clientConnection = ApplicationSession.getSession().getRMIConnection();
            // The process is registered under name and id, and deregister passes the same triple
            // to remove it.
            clientConnection.getRMIConnectionEx().registerProcess(processImpl, name, id, pf, useContext);
            isRegistered = true;
            return;
        } catch (final RemoteException e) {
            logger.log(Level.SEVERE, "can't register RMIProcessClient '" + name + "'", e);
            throw e;
        } catch (final RMIServerException e) {
            logger.log(Level.SEVERE, "can't register RMIProcessClient '" + name + "'", e);
            throw e;
        }
    }

    /**
     * @param log the LoggingService
     */
    public void deregisterAndShutdown(LoggingService log) {
        // Uses the plain unregister call and then shuts the remote object down, so execute answers
        // 4 afterwards.
        deregister(log, false);
        shutdownImpl();
    }

    /**
     * @param log the LoggingService
     */
    public void deregisterForRestart(LoggingService log) {
        // Unregisters with the restart variant where the server supports it, but keeps processImpl
        // alive and leaves isShutdown unchanged.
        deregister(log, true);
    }

    /**
     * Restart-style unregister followed by the same shutdown that deregisterAndShutdown performs.
     */
    public void deregisterForRestartAndShutdown(LoggingService log) {
        deregister(log, true);
        shutdownImpl();
    }

    /**
     * willRestart chooses the restart-specific unregister call; any failure is logged to both the
     * LoggingService and the class logger and then swallowed.
     */
    private void deregister(LoggingService log, boolean willRestart) {
        if (!isRegistered) {
            return;
        }
        try {
            log.logText(Level.INFO, "Deregister service instance \"" + this.getInfo() + "\"");
            logger.info("Deregister service instance \"" + this.getInfo() + "\"");

            RMIClientConnection clientConnection = ApplicationSession.getSession().getRMIConnection();
            // Without a live connection nothing is sent to the server, yet the client is still
            // marked unregistered below.
            if (clientConnection.getRMIConnection() != null) {
                VersionNumber currentRMIVersion = clientConnection.getInterfaceVersionNumberNoEx();
                // The restart variant is used only if the connection reports interface version
                // 4.8.21 or newer; for example, 4.8.20 falls back to unregisterProcess even when
                // willRestart is true.
                if (willRestart && currentRMIVersion.isGreaterOrEqual(4, 8, 21)) {
                    clientConnection.getRMIConnection().unregisterProcessForRestart(processImpl, name, id);
                } else {
                    clientConnection.getRMIConnection().unregisterProcess(processImpl, name, id);
                }
            }
        } catch (Throwable t) {
            log.logText(Level.WARNING, "Failed to deregister service instance \"" + this.getInfo() + "\"", t);
            logger.log(Level.WARNING, "Failed to deregister service instance \"" + this.getInfo() + "\"", t);
        } finally {
            // Cleared in finally, so a failed unregister does not block a later register call.
            isRegistered = false;
        }
    }

    private void shutdownImpl() {
        try {
            if (processImpl != null) {
                processImpl.shutdown();
            }
        } catch (final Throwable t) {
            logger.log(Level.WARNING, "can't shutdown RMIProcess '" + this.getInfo() + "'", t);
        } finally {
            // Runs even when shutdown throws, so the client ends up refusing commands and holding
            // no process object; a later register creates a new one.
            isShutdown = true;
            processImpl = null;
        }
    }

    public String getName() {
        return name;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    private void setState(final int state) {
        this.state = state;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Reports whether unreferenced() has been called on this instance.
     */
    @Override
    public boolean isUnreferenced() {
        return isUnreferenced;
    }

    @Override
    public int execute(RMICommand rmiCommand) throws RMIServerException {
        // 4 is returned without touching currentRequest, so a request still in flight stays
        // tracked.
        if (isShutdown) {
            return 4; // shut down
        }
        // Read once into a local so that the checks below work on one snapshot of the volatile
        // field.
        final CurrentRequest request = currentRequest;
        // A second command is not queued while one is tracked: the old task is cancelled and
        // forgotten, and the new command takes its place.
        if (request != null) {
            try {
                final int state = request.rmiCommand.getState();
                // The fresh IllegalStateException only records the stack trace of this call in the
                // log; nothing is thrown.
                logger.log(Level.WARNING, "New RMI command received, but current request is still active. State of command is \""
                        + RMICommand.stateName[state] + "\".", new IllegalStateException());
                final Task task = request.task;
                if (task != null) { // try cancel current task
                    task.cancelTask();
                }
            } catch (final Throwable t) {
                // Failures while reading the state or cancelling are logged and do not stop the
                // new command.
                logger.log(Level.WARNING, "New RMI command received, but current request is still active.", new IllegalStateException());
            }
            currentRequest = null; // let's ignore the fact that something gone wrong during execution...
        }
        // The command's hashCode becomes the key that later sync and cancel calls must match.
        currentRequest = new CurrentRequest(rmiCommand.hashCode(), rmiCommand);

        logger.fine("execute called");
        AXml cmdXml = null;
        try {
            // The command XML lives in the data slot named by the empty string, and the result is
            // written back to that same slot.
            cmdXml = getDataSlotXml(rmiCommand, "");
            // A null slot skips the executor and falls through to the completion code below.
            if (cmdXml != null) {
                Task task = executor.executeCommandAsync(rmiCommand, cmdXml);
                currentRequest.task = task;
                // Blocks for at most TIMEOUT ms, and a null result keeps the request tracked for
                // sync; if each wait uses its full timeout, a 45 s task yields 1 here, 1 from the
                // first sync and its result from the second.
                cmdXml = executor.waitForResult(task, TIMEOUT);
                if (cmdXml == null) {
                    logger.fine("execute finished (CMD_ACTIVE)");
                    return 1; //CMD_ACTIVE
                } else {
                    // Cleared before the result is written, so a failure in setDataSlotXml leaves
                    // no stale request.
                    currentRequest = null;
                    setDataSlotXml(rmiCommand, "", cmdXml);
                }
            } else {
                logger.warning("empty command XML received - ignoring this command");
            }
            logger.fine("execute finished (CMD_COMPLETED)");
            return executor.shouldRestart() ? 10 : 2; // completed with restart : CMD_COMPLETED
        } catch (final Throwable t) {
            // Every failure, cancellation included, drops the tracked request, so a later sync for
            // this command fails with IllegalStateException.
            currentRequest = null;
            if (t instanceof UserCancelledException) {
                logger.fine("command was cancelled");
            } else if (t instanceof InterruptedException) {
                logger.fine("command was cancelled");
            } else {
                // unexpected error
                logger.fine("can't execute command: " + t);
            }
            // Callers always receive an RMIServerException; any other throwable, cancellation
            // included, is wrapped rather than rethrown as is.
            if (t instanceof RMIServerException) {
                throw (RMIServerException) t;
            } else {
                throw new RMIServerException(t);
            }
        }
    }

    @Override
    public int sync(RMICommand rmiCommand) throws RMIServerException {
        logger.fine("sync called");
        // Identity is checked only by hashCode, against the key that execute stored.
        int id = rmiCommand.hashCode();
        try {
            // Each of the three checks throws IllegalStateException, which the catch below wraps;
            // that catch also clears currentRequest, so a sync for a different command discards
            // the tracked one.
            if (currentRequest == null) {
                throw new IllegalStateException("Sync called, but no RMICommand is currently active (sync without execute?)");
            }
            if (currentRequest.id != id) {
                throw new IllegalStateException("Unknown RMICommand received in sync (sync without execute?)");
            }
            if (currentRequest.task == null) {
                throw new IllegalStateException("Sync called on RMICommand, but task not yet executed");
            }
            // Same bounded wait as in execute; a null result keeps the request so that the next
            // sync can wait again.
            AXml cmdXml = executor.waitForResult(currentRequest.task, TIMEOUT);
            if (cmdXml == null) {
                logger.fine("sync finished (CMD_ACTIVE)");
                return 1; //CMD_ACTIVE
            } else {
                currentRequest = null;
                setDataSlotXml(rmiCommand, "", cmdXml);
                logger.fine("sync finished (CMD_COMPLETED)");
                return executor.shouldRestart() ? 10 : 2; // completed with restart : CMD_COMPLETED
            }
        } catch (final Throwable t) {
            currentRequest = null;
            if (t instanceof UserCancelledException) {
                logger.fine("command was cancelled");
            } else if (t instanceof InterruptedException) {
                logger.fine("command was cancelled");
            } else {
                // unexpected error
                logger.fine("can't execute command: " + t);
            }
            if (t instanceof RMIServerException) {
                throw (RMIServerException) t;
            } else {
                throw new RMIServerException(t);
            }
        }
    }

    @Override
    public void cancel(RMICommand rmiCommand) throws RMIServerException {
        logger.fine("cancel called");
        int id = rmiCommand.hashCode();
        try {
            if (currentRequest == null) {
                throw new IllegalStateException("Cancel called, but no RMICommand is currently active (cancel without execute?)");
            }
            if (currentRequest.id != id) {
                throw new IllegalStateException("Unknown RMICommand received in sync (cancel without execute?)");
            }
            if (currentRequest.task == null) {
                throw new IllegalStateException("Cancel called on RMICommand, but task not yet executed");
            }
            // Only asks the task to cancel; currentRequest stays set, so a following sync waits on
            // the same task and clears the request when that wait returns or throws.
            currentRequest.task.cancelTask();
            logger.fine("cancel finished (CMD_CANCELED)");
        } catch (final Throwable t) {

            // Unlike execute and sync, a failed cancel does not clear currentRequest.
            if (t instanceof RMIServerException) {
                throw (RMIServerException) t;
            } else {
                throw new RMIServerException(t);
            }
        }
    }

    /**
     * Reads a data slot and casts it to AXml; a slot holding another type raises
     * ClassCastException, which execute wraps like any other failure.
     */
    private AXml getDataSlotXml(RMICommand rmiCommand, String dataSlot) throws RMIClientCommandException {
        final AXml xml = (AXml) getDataSlot(rmiCommand, dataSlot);
        // The XML is logged at FINEST through a separate XML logger, and only when that level is
        // enabled.
        final Logger xmlLogger = RMIClientCommand.getXMLLogger(null);
        if (xmlLogger.isLoggable(Level.FINEST)) {
            xmlLogger.log(Level.FINEST, "getDataSlot(" + dataSlot + ") [JavaRender Command]", xml);
        }
        return xml;
    }

    /**
     * Turns every failure of getObject into RMIClientCommandException, with a message that
     * separates connection failures (RemoteException) from other errors.
     */
    private Object getDataSlot(RMICommand rmiCommand, String dataSlot) throws RMIClientCommandException {
        logger.finer("getDataSlot(" + dataSlot + ") [JavaRender Command]");
        try {
            return rmiCommand.getObject(dataSlot);
        } catch (final RMIServerException e) {
            throw new RMIClientCommandException(e);
        } catch (final RemoteException e) {
            throw new RMIClientCommandException("Failed to connect to server", e);
        } catch (final Exception e) {
            throw new RMIClientCommandException("Failed to get data", e);
        }
    }

    /**
     * Mirrors getDataSlotXml for writing: it logs the XML at FINEST, then stores it.
     */
    private void setDataSlotXml(RMICommand rmiCommand, String dataSlot, AXml xml) throws RMIClientCommandException {
        final Logger xmlLogger = RMIClientCommand.getXMLLogger(null);
        if (xmlLogger.isLoggable(Level.FINEST)) {
            xmlLogger.log(Level.FINEST, "setDataSlot(" + dataSlot + ") [JavaRender Command]", xml);
        }
        setDataSlot(rmiCommand, dataSlot, xml);
    }

    /**
     * Only RMIServerException and RemoteException are translated here; unchecked exceptions from
     * setObject reach the caller unchanged.
     */
    private void setDataSlot(RMICommand rmiCommand, String dataSlot, Object o) throws RMIClientCommandException {
        try {
            rmiCommand.setObject(dataSlot, o);
        } catch (final RMIServerException e) {
            throw new RMIClientCommandException(e);
        } catch (final RemoteException e) {
            throw new RMIClientCommandException("Failed to connect to server", e);
        }
    }

    public String getInfo() {
        return info;
    }

    public int getState() {
        return state;
    }

    /**
     * Only records the callback in isUnreferenced; the process stays registered and is not shut
     * down here.
     */
    @Override
    public void unreferenced() {
        isUnreferenced = true;
    }

    /**
     * Makes execute refuse new commands with 4, leaving registration and the remote object
     * untouched.
     */
    public void prepareShutdown() {
        isShutdown = true;
    }

}
